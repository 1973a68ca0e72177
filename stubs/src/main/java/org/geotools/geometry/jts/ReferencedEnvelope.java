/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.geometry.jts;

import java.awt.geom.Rectangle2D;

/**
 * A two-dimensional area in the units of a reference system.
 */
public class ReferencedEnvelope {
    private final Rectangle2D rectangle;

    public ReferencedEnvelope(Rectangle2D rectangle) {
        this.rectangle = rectangle;
    }

    public double getWidth() {
        return rectangle.getWidth();
    }
}
