package talveno.osm.slippymaps;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

class Util
{
    /**
     * Taken once from the default screen when the class loads, which needs a graphics environment.
     */
    private static GraphicsConfiguration graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();


    /**
     * Converts a BufferedImage to an image that has the same binary representation as one created by the local graphics
     * environment.
     */
    public static BufferedImage getCompatibleImage(BufferedImage image)
    {
        if (image == null)
        {
            throw new NullPointerException("image");
        }

        // Check whether the image raster matches the screen's color model
        final boolean isCompatible = graphicsConfiguration.getColorModel().isCompatibleRaster(image.getRaster());
        if (!isCompatible)
        {
            // Image is not compatible, need the convert it.
            BufferedImage originalImage = image;
            // The copy is OPAQUE, so any alpha channel in the source is lost on conversion.
            image = graphicsConfiguration.createCompatibleImage(originalImage.getWidth(), originalImage.getHeight(), Transparency.OPAQUE);
            Graphics2D graphics = image.createGraphics();
            graphics.drawImage(originalImage, 0, 0, null);
            // Releases the graphics context; the drawn pixels remain in the new image.
            graphics.dispose();
        }
        return image;
    }

}
