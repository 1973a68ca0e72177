/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.coverage.grid;

import org.geotools.geometry.jts.ReferencedEnvelope;

/**
 * Where a grid coverage lies.
 */
public class GridGeometry2D {
    private final ReferencedEnvelope envelope;

    public GridGeometry2D(ReferencedEnvelope envelope) {
        this.envelope = envelope;
    }

    public ReferencedEnvelope getEnvelope2D() {
        return envelope;
    }
}
