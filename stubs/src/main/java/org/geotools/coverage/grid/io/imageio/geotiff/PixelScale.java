/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.coverage.grid.io.imageio.geotiff;

/**
 * The width of one cell in the units of the reference system.
 */
public class PixelScale {
    private final double scaleX;

    public PixelScale(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleX() {
        return scaleX;
    }
}
