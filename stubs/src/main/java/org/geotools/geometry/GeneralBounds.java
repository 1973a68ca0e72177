/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

/**
 * The area a raster covers, from cell edge to cell edge, in the units of its reference system.
 */
public class GeneralBounds {
    private final Rectangle2D rectangle;

    public GeneralBounds(Rectangle2D rectangle) {
        this.rectangle = rectangle;
    }

    public Rectangle2D toRectangle2D() {
        return (Rectangle2D) rectangle.clone();
    }
}
