/*
 * Stand-in for part of GeoTools (GeoTIFF reading), which no package registry here serves.
 * Written for this project from its own caller, talveno.minecraft.terrain3d.TiffFile.
 */
package org.geotools.gce.geotiff;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.io.imageio.geotiff.GeoTiffIIOMetadataDecoder;
import org.geotools.geometry.GeneralBounds;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.factory.Hints;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a GeoTIFF with the JDK's TIFF reader. The constructor reads only the header and tags of
 * the first image; read decodes its pixels. Each opens and closes the file itself.
 */
public class GeoTiffReader {
    private static final String TIFF_METADATA_FORMAT = "javax_imageio_tiff_image_1.0";
    private static final int USER_DEFINED = 32767;

    private final File file;
    private final int width;
    private final int height;
    private final GeoTiffIIOMetadataDecoder metadata;
    private final Rectangle2D bounds;
    private final GeoTiffCrs crs;

    /**
     * The hints are ignored here, unlike GeoTools, which uses them when it builds the reference
     * system and the coverage.
     */
    public GeoTiffReader(File file, Hints hints) throws IOException {
        this.file = file;
        ImageInputStream input = open(file);
        ImageReader reader = tiffReader(input);
        try {
            reader.setInput(input, true, false);
            width = reader.getWidth(0);
            height = reader.getHeight(0);
            metadata = new GeoTiffIIOMetadataDecoder(TIFFDirectory.createFromMetadata(reader.getImageMetadata(0)));
        } finally {
            reader.dispose();
            input.close();
        }
        bounds = calculateBounds();
        crs = new GeoTiffCrs(calculateEpsgCode(), calculateCrsName());
    }

    /**
     * The parameters are ignored, so the whole first image is always decoded at full size.
     * GeoTools honours read parameters such as a requested grid geometry.
     */
    public GridCoverage2D read(Object[] parameters) throws IOException {
        ImageInputStream input = open(file);
        ImageReader reader = tiffReader(input);
        try {
            reader.setInput(input, true, true);
            RenderedImage image = reader.read(0);
            return new GridCoverage2D(image, new GridGeometry2D(new ReferencedEnvelope(bounds)));
        } finally {
            reader.dispose();
            input.close();
        }
    }

    public GeoTiffCrs getCoordinateReferenceSystem() {
        return crs;
    }

    public GeneralBounds getOriginalEnvelope() {
        return new GeneralBounds(bounds);
    }

    public GeoTiffIIOMetadataDecoder getMetadata() {
        return metadata;
    }

    public ImageLayout getImageLayout() {
        return new ImageLayout(width, height);
    }

    /**
     * Nothing stays open between calls.
     */
    public void dispose() {
    }

    /**
     * The size of the first image as its header gives it.
     */
    public static class ImageLayout {
        private final int width;
        private final int height;

        ImageLayout(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * The fallback is ignored because the header always gives a size. JAI's ImageLayout uses
         * the fallback only when no width has been set.
         */
        public int getWidth(RenderedImage fallback) {
            return width;
        }

        public int getHeight(RenderedImage fallback) {
            return height;
        }
    }

    private static ImageInputStream open(File file) throws IOException {
        ImageInputStream input = file.isFile() ? ImageIO.createImageInputStream(file) : null;
        if (input == null) {
            throw new IOException("Cannot open " + file);
        }
        return input;
    }

    private static ImageReader tiffReader(ImageInputStream input) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        while (readers.hasNext()) {
            ImageReader reader = readers.next();
            if (TIFF_METADATA_FORMAT.equals(reader.getOriginatingProvider().getNativeImageMetadataFormatName())) {
                return reader;
            }
        }
        input.close();
        throw new IOException("Not a TIFF file this reader can read: " + input);
    }

    /**
     * Cell-edge bounds from the first tie point and the pixel scale, else from the
     * transformation matrix. A tie point at a cell centre (raster type PixelIsPoint) is moved half
     * a cell to the corner.
     */
    private Rectangle2D calculateBounds() throws IOException {
        double[] scale = metadata.getDoubles(GeoTiffIIOMetadataDecoder.MODEL_PIXEL_SCALE);
        double[] tiepoint = metadata.getDoubles(GeoTiffIIOMetadataDecoder.MODEL_TIEPOINT);
        double[] transformation = metadata.getDoubles(GeoTiffIIOMetadataDecoder.MODEL_TRANSFORMATION);
        double scaleX;
        double scaleY;
        double minX;
        double maxY;
        if (scale != null && tiepoint != null) {
            scaleX = scale[0];
            scaleY = scale[1];
            minX = tiepoint[3] - tiepoint[0] * scaleX;
            maxY = tiepoint[4] + tiepoint[1] * scaleY;
            if (Integer.valueOf(2).equals(metadata.getGeoKey(1025))) {
                minX -= scaleX / 2;
                maxY += scaleY / 2;
            }
        } else if (transformation != null) {
            scaleX = transformation[0];
            scaleY = -transformation[5];
            minX = transformation[3];
            maxY = transformation[7];
        } else {
            throw new IOException("No GeoTIFF georeferencing (pixel scale and tie point, or transformation) in " + file);
        }
        double x1 = minX + width * scaleX;
        double y1 = maxY - height * scaleY;
        return new Rectangle2D.Double(Math.min(minX, x1), Math.min(maxY, y1), Math.abs(x1 - minX), Math.abs(maxY - y1));
    }

    /**
     * The projected system's code (key 3072), or for a geographic model (key 1024 = 2) the
     * geographic system's (key 2048); null when user-defined or missing.
     */
    private Integer calculateEpsgCode() {
        Integer modelType = metadata.getGeoKey(1024);
        Integer code = Integer.valueOf(2).equals(modelType) ? metadata.getGeoKey(2048) : metadata.getGeoKey(3072);
        if (code == null && modelType == null) {
            code = metadata.getGeoKey(2048);
        }
        return code != null && code >= 1 && code < USER_DEFINED ? code : null;
    }

    /**
     * The citation of the projected system, else of the whole model, else of the geographic
     * system; never null.
     */
    private String calculateCrsName() {
        for (int key : new int[]{3073, 1026, 2049}) {
            String citation = metadata.getGeoKeyAscii(key);
            if (citation != null) {
                return citation;
            }
        }
        return "";
    }
}
