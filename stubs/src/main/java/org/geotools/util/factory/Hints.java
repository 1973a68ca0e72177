/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.util.factory;

/**
 * Reading options; the GeoTIFF stand-in takes none.
 */
public class Hints {
}
