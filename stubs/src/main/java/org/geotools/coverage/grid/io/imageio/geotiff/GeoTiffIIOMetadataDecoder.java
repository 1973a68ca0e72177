/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.coverage.grid.io.imageio.geotiff;

import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

/**
 * Reads the GeoTIFF tags of one image: pixel scale (33550), tie points (33922), transformation
 * (34264), the GeoKey directory (34735) and its ASCII parameters (34737).
 */
public class GeoTiffIIOMetadataDecoder {
    public static final int MODEL_PIXEL_SCALE = 33550;
    public static final int MODEL_TIEPOINT = 33922;
    public static final int MODEL_TRANSFORMATION = 34264;
    public static final int GEO_KEY_DIRECTORY = 34735;
    public static final int GEO_ASCII_PARAMS = 34737;

    private final TIFFDirectory directory;

    public GeoTiffIIOMetadataDecoder(TIFFDirectory directory) {
        this.directory = directory;
    }

    /**
     * The pixel scale tag's X value, else the transformation's X scale, else 0.
     */
    public PixelScale getModelPixelScales() {
        double[] scale = getDoubles(MODEL_PIXEL_SCALE);
        if (scale != null) {
            return new PixelScale(scale[0]);
        }
        double[] transformation = getDoubles(MODEL_TRANSFORMATION);
        return new PixelScale(transformation == null ? 0 : Math.abs(transformation[0]));
    }

    /**
     * The values of a DOUBLE tag, or null when the image lacks it.
     */
    public double[] getDoubles(int tag) {
        TIFFField field = directory.getTIFFField(tag);
        if (field == null) {
            return null;
        }
        double[] values = new double[field.getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = field.getAsDouble(i);
        }
        return values;
    }

    /**
     * A SHORT GeoKey's value, or null when the key is absent or stored elsewhere.
     */
    public Integer getGeoKey(int keyId) {
        int[] entry = findGeoKey(keyId);
        return entry == null || entry[1] != 0 ? null : entry[3];
    }

    /**
     * An ASCII GeoKey's text without its closing '|', or null when the key is absent.
     */
    public String getGeoKeyAscii(int keyId) {
        int[] entry = findGeoKey(keyId);
        TIFFField ascii = directory.getTIFFField(GEO_ASCII_PARAMS);
        if (entry == null || entry[1] != GEO_ASCII_PARAMS || ascii == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ascii.getCount(); i++) {
            text.append(i == 0 ? "" : "\0").append(ascii.getAsString(i));
        }
        int end = Math.min(text.length(), entry[3] + entry[2]);
        String value = text.substring(Math.min(entry[3], end), end);
        return value.endsWith("|") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * The key's entry {id, location, count, value}: a header of four SHORTs, then four a key.
     */
    private int[] findGeoKey(int keyId) {
        TIFFField keys = directory.getTIFFField(GEO_KEY_DIRECTORY);
        if (keys == null) {
            return null;
        }
        for (int i = 4; i + 3 < keys.getCount(); i += 4) {
            if (keys.getAsInt(i) == keyId) {
                return new int[]{keyId, keys.getAsInt(i + 1), keys.getAsInt(i + 2), keys.getAsInt(i + 3)};
            }
        }
        return null;
    }
}
