package talveno.minecraft.minecraft;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;

/** Utility class for converting on-screen points to image points,
 * for displayed images with various sizes and zoom.
 */
class ImageGeometry {

    /** Returns the point in the underlying image, when you have clicked a component point on a zoomable on-panel image.
     * @param displayedImage The background image that is currently displayed.
     * @param componentPoint The point within the panel.
     * @param displayDimension The dimensions of the panel.
     * @param zoomed Whether or not the image is zoomed.
     * @return The point on the background image.
     */
    public static Point getImagePoint(BufferedImage displayedImage, Point componentPoint, Dimension displayDimension, boolean zoomed) {
        double ratio=1;
        if (!zoomed) {
            ratio = calculateSizeRatio(displayedImage, displayDimension);
        }
        
        // Margin between panel edge and image when the scaled image is narrower than the panel,
        // else 0. Example: panel 800 wide, image 400 at ratio 1 gives 200.
        int imageSmallerX = (int)Math.max(0,displayDimension.width/2.0 - ratio*displayedImage.getWidth()/2);
        int imageSmallerY = (int)Math.max(0,displayDimension.height/2.0 - ratio*displayedImage.getHeight()/2);
        
        // Only nonzero when the image overflows the panel; the negative offset is then subtracted,
        // shifting the click right into the image. The panel size is halved in integers here, unlike
        // the margin above.
        int offsetX = imageSmallerX == 0 ? (int)((displayDimension.width / 2) - ratio*displayedImage.getWidth() / 2) : 0;
        int offsetY = imageSmallerY == 0 ? (int)((displayDimension.height / 2) - ratio*displayedImage.getHeight() / 2) : 0;
        // Mutates the caller's Point in place; pass a copy if the original is still needed.
        componentPoint.translate(-offsetX, -offsetY);
        
        // Kompenserar för skalbyte.
        componentPoint.translate(-imageSmallerX, -imageSmallerY);
        
        // Undoes the fit scaling, e.g. click 150 at ratio 0.5 maps to image pixel 300.
        return new Point((int)(componentPoint.getX()/ratio), (int)(componentPoint.getY()/ratio));
    }
    
    /**
     * Largest scale that fits the whole image in the panel, e.g. 800x600 panel and 1600x800 image
     * give min(0.5, 0.75) = 0.5.
     */
    private static double calculateSizeRatio(BufferedImage image, Dimension displaySize){
        double horizontalRatio = displaySize.getWidth()/image.getWidth(null);
        double verticalRatio = displaySize.getHeight()/image.getHeight(null);
        return Math.min(horizontalRatio, verticalRatio);
    }
}
