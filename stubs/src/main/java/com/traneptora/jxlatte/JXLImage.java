/*
 * Stand-in for the jxlatte JPEG XL decoder, which no package registry serves. Written for this
 * project from its own callers (AwtImageReader, CompareJxlPerformance); the decoding is handed on
 * to libjxl through Debian's libjpegxl-java (org.jpeg.jpegxl.wrapper), which must be installed.
 */
package com.traneptora.jxlatte;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A decoded image: opaque 0xRRGGBB pixels, rows from the top.
 */
public class JXLImage {
    private final int width;
    private final int height;
    private final int[] rgb;

    JXLImage(int width, int height, int[] rgb) {
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    /**
     * A new TYPE_INT_RGB image holding the stored 8-bit samples unchanged.
     */
    public BufferedImage asBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(rgb, 0, pixels, 0, rgb.length);
        return image;
    }
}
