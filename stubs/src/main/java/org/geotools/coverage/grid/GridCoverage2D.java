/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

/**
 * A decoded raster with the area it covers.
 */
public class GridCoverage2D {
    private final RenderedImage image;
    private final GridGeometry2D gridGeometry;

    public GridCoverage2D(RenderedImage image, GridGeometry2D gridGeometry) {
        this.image = image;
        this.gridGeometry = gridGeometry;
    }

    public RenderedImage getRenderedImage() {
        return image;
    }

    public GridGeometry2D getGridGeometry() {
        return gridGeometry;
    }
}
