/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.api.referencing.crs;

import org.geotools.api.referencing.ReferenceIdentifier;

public interface CoordinateReferenceSystem {
    ReferenceIdentifier getName();
}
