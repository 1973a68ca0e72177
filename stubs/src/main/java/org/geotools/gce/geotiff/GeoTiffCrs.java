/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.gce.geotiff;

import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

/**
 * The reference system a GeoTIFF's keys name: its EPSG code, if any, and its citation text.
 */
public class GeoTiffCrs implements CoordinateReferenceSystem {
    private final Integer epsgCode;
    private final String name;

    public GeoTiffCrs(Integer epsgCode, String name) {
        this.epsgCode = epsgCode;
        this.name = name;
    }

    public Integer getEpsgCode() {
        return epsgCode;
    }

    @Override
    public ReferenceIdentifier getName() {
        return () -> name;
    }
}
