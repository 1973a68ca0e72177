/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.referencing;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.gce.geotiff.GeoTiffCrs;

public final class CRS {
    private CRS() {
    }

    /**
     * The EPSG code the file's keys name, or null when they name none. There is no EPSG database
     * to search, so fullScan changes nothing.
     */
    public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) throws FactoryException {
        // Any other system throws here, where GeoTools would search its database for a match.
        if (!(crs instanceof GeoTiffCrs geoTiffCrs)) {
            throw new FactoryException("Not a GeoTIFF reference system: " + crs);
        }
        return geoTiffCrs.getEpsgCode();
    }
}
