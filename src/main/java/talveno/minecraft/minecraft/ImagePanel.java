package talveno.minecraft.minecraft;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JPanel;

import org.imgscalr.Scalr;

/** Component for rendering a real image. If the size of the image is 
 * larger than the container, then the image will be rescaled
 * using bicubic interpolation.
 * Thre's two rescaling modes: 
 * ZOOMED and not zommed. If zoomed, the image will use the zoom level set.
 */
public class ImagePanel extends JPanel{
    private BufferedImage image;
    
    /** Cached rescaled copy of the image that is drawn on the panel. */
    private BufferedImage displayImage;
    private ZoomModel zoomModel=new ZoomModel();
    
    /** Returns the image that has been set on this panel.
     */
    public BufferedImage getImage(){
        return image;
    }
    
    /** Needs to be called explicitly when the zoom level changes.
     */
    public void zoomChanged(){
        // The cached copy was scaled for the old zoom level, so it must be rebuilt before
        // resizing.
        displayImage=null;
        updateSize();
        repaint();
    }
    
    public ZoomModel getZoomModel(){
        return zoomModel;
    }
    
    static private final double ZOOM_RATE=.25;
    
    /** The image on panel will have the size given by getSize() even
     * if it increases in size. So for example to keep the image centered, 
     * it is necessary to set the preferred size of the panel. The layout 
     * manager might still set it to whatever size.
     */
    public void setImage(BufferedImage newimage){
        // Passing the same image again keeps the cached scaled copy and only refreshes size and
        // painting.
        if(newimage!=image){
            // Only drop the cached display image if it's a new image.
            this.image = newimage;
            displayImage=null;
        }
        updateSize();
        repaint();
    }
    /** Call when image changes, or zoom changes.
     */
    private void updateSize(){
        // Zoom level 0 draws the original image unscaled, so the panel takes the image's own size
        // and no scaled copy is needed.
        if(zoomModel.isZoomed()&&zoomModel.getZoomLevel()==0&&image!=null){
            // TODO +0 means actual size, doesn't look good. But it is the 
            // proper way to do it.
            // Set it to the image's size.
            setSize(image.getWidth(null), image.getHeight(null));
            setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)));
        }else if(zoomModel.isZoomed()&&zoomModel.getZoomLevel()!=0&&image!=null){
            // Size depends on the scaled copy, so it is built here before width and height are
            // read.
            if(displayImage==null){
                updateDisplayImage();
            }
            setSize(displayImage.getWidth(null),displayImage.getHeight(null));
            setPreferredSize(new Dimension(displayImage.getWidth(null),displayImage.getHeight(null)));
        }else{
            // Set the panel size to be the same as the parent
            setSize(new Dimension(getParent().getWidth(), getParent().getHeight()));
            setPreferredSize(new Dimension(getParent().getWidth(), getParent().getHeight()));
        }
    }
    
    /** Creates the image that will be displayed when zoomed.
     */
    private void updateDisplayImage(){
        // Each zoom step scales by 2^0.25, so four steps double the size; negative levels shrink,
        // e.g. level -4 halves it.
        double ratio = Math.pow(2,ZOOM_RATE*zoomModel.getZoomLevel());
        
        displayImage = Scalr.resize(image,
                (int)(image.getWidth() * ratio), (int)(image.getHeight() * ratio),
                new BufferedImageOp[]{});
    }
    
    /** Paints the image component.
     */
    @Override
    public void paint(Graphics g){
        Graphics2D g2 = (Graphics2D)g;
        
        g2.setBackground(this.getBackground());
        // Clear first so an earlier, larger image leaves nothing behind and an empty panel shows
        // only the background.
        g2.clearRect(0, 0, getWidth(), getHeight());
        if(image == null){
            return;
        }
        
        double sizeRatio=calculateSizeRatio();
        if(zoomModel.isZoomed()){
            sizeRatio=1;
        }
        int imageDisplayWidth = (int)(image.getWidth(null)*sizeRatio);
        int imageDisplayHeight = (int)(image.getHeight(null)*sizeRatio);
        // When zoomed, a cached copy's real size decides the centering, overriding the fit size
        // computed above; unzoomed, the fit size is kept so a resize is noticed below.
        if(displayImage!=null && zoomModel.isZoomed()){
            imageDisplayWidth=displayImage.getWidth();
            imageDisplayHeight=displayImage.getHeight();
        }
        
        // Clamped to 0 so an image larger than the panel starts at the top-left corner instead of
        // being drawn off-screen.
        int xPosition = Math.max(0, getWidth() / 2 - imageDisplayWidth/2);
        int yPosition = Math.max(0, getHeight() / 2 - imageDisplayHeight/2);
        if(zoomModel.isZoomed()){
            if(zoomModel.getZoomLevel()==0){
                g2.drawImage(image, xPosition, yPosition, null);
            }else{
                g2.drawImage(displayImage, xPosition, yPosition, null);
            }
        }else{
            // Rescales only when the fit width changed, e.g. after the panel was resized; a copy
            // left over from zoom mode is replaced here.
            if(displayImage==null||displayImage.getWidth()!= imageDisplayWidth){
                displayImage=Scalr.resize(image, imageDisplayWidth, imageDisplayHeight, new BufferedImageOp[]{});
            }
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(displayImage, xPosition, yPosition, null);
        }
    }
    
    /**
     * Same fit ratio as in ImageGeometry, but from the panel's own size; requires image to be
     * non-null.
     */
    private double calculateSizeRatio(){
        double horizontalRatio=(double)getWidth()/image.getWidth(null);
        double verticalRatio=(double)getHeight()/image.getHeight(null);
        return Math.min(horizontalRatio, verticalRatio);
    }
}
