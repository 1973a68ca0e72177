/*
 * Reads GeoTIFF elevation data through GeoTools into an ArcAsciiFile grid with a header, and finds
 * the file's EPSG code. Each public method opens its own GeoTiffReader and disposes of it in a
 * finally block.
 */
package talveno.minecraft.terrain3d;

import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.imageio.geotiff.GeoTiffIIOMetadataDecoder;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.GeneralBounds;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.geotools.util.factory.Hints;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.CoordinateTranslator;

public class TiffFile {

    public static ArcAsciiFile readTiffFile(File file) throws IOException {

        GeoTiffReader reader = new GeoTiffReader(file, new Hints());
        try {
            GridCoverage2D grid = reader.read(null);
            Raster gridData = grid.getRenderedImage().getData();
            int width = gridData.getWidth();
            int height = gridData.getHeight();
            ArcAsciiFileHeader header = getHeaderFromTif(reader);
            // Indexed [x][y], that is column first, unlike the row order of the raster.
            float[][] data = new float[width][height];
            float minValue = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, so if every sample is negative the
            // maximum stays at that and the minimum stays at Float.MAX_VALUE.
            float maxValue = Float.MIN_VALUE;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Only band 0 is read.
                    float value = gridData.getSampleFloat(x, y, 0);
                    // Negative samples are left out of the min/max range and stored as 0, so -5
                    // becomes 0.
                    if (value >= 0f) {
                        maxValue = Math.max(maxValue, value);
                        minValue = Math.min(minValue, value);
                    }
                    value = Math.max(0f, value);
                    data[x][y] = value;
                }
            }
            return new ArcAsciiFile(header, data, maxValue, minValue);
        } finally {
            reader.dispose();
        }
    }

    /**
     * The false flag asks GeoTools for a quick match instead of a full database scan. When that
     * finds nothing, the EPSG code is taken from the text of the CRS name; the CRS was fetched
     * before the reader was disposed, so it is still usable.
     */
    public static String calculateEPSGCode(File file) throws IOException {
        GeoTiffReader reader = new GeoTiffReader(file, new Hints());
        CoordinateReferenceSystem referenceSystem = reader.getCoordinateReferenceSystem();
        String result = null;
        try {
            Integer epsgCode = CRS.lookupEpsgCode(referenceSystem, false);
            if (epsgCode != null) {
                result = epsgCode.toString();
            }
        } catch (FactoryException e) {
            throw new RuntimeException(e);
        } finally {
            reader.dispose();
        }

        if (result == null) { // try finding EPSG code in file-text
            ReferenceIdentifier name = referenceSystem.getName();
            result = CoordinateTranslator.getEpsgCodeFromFileText(name.getCode());
        }

        return result;
    }

    public static ArcAsciiFileHeader getHeaderFromTif(File file) throws IOException {
        GeoTiffReader reader = new GeoTiffReader(file, new Hints());
        try {
            return getHeaderFromTif(reader);
        } finally {
            reader.dispose();
        }
    }

    /**
     * The origin is the envelope's X and Y truncated to int. The cell size is the X pixel scale
     * truncated to int; if that falls below 1, the whole coverage is read and the envelope width
     * is divided by the pixel count, so 30000 units over 1000 pixels gives 30.
     */
    private static ArcAsciiFileHeader getHeaderFromTif(GeoTiffReader reader) throws IOException {
        GeneralBounds envelope = reader.getOriginalEnvelope();
        Rectangle2D rectangle = envelope.toRectangle2D();
        GeoTiffIIOMetadataDecoder meta = reader.getMetadata();
        int cellSize = (int) meta.getModelPixelScales().getScaleX();
        if (cellSize < 1) { // pixel scale unusable - instead calculate cell-size by dividing region-width by number of pixels
            GridCoverage2D grid = reader.read(null);
            Raster gridData = grid.getRenderedImage().getData();
            int width = gridData.getWidth();
            ReferencedEnvelope env = grid.getGridGeometry().getEnvelope2D();
            cellSize = (int) (env.getWidth() / width); // cellSize = regionWidth / pixelCount
        }
        // Width and height come from the image layout, whichever way the cell size was found.
        int width = reader.getImageLayout().getWidth(null);
        int height = reader.getImageLayout().getHeight(null);
        return new ArcAsciiFileHeader((int) rectangle.getX(), (int) rectangle.getY(), cellSize,
                width, height);
    }
}
