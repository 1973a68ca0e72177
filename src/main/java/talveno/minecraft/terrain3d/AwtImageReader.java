/*
 * Implements ImageFileReader by reading elevation and vegetation rasters from PNG and JPEG XL
 * images and vegetation from LAZ files, handing TIFF work to TiffFile. Image pixels hold 24-bit
 * values that are divided by pngScale, or half of it for vegetation, to give heights. An image's
 * location and cell size are parsed from its underscore-separated file name. Results are
 * ArcAsciiFile objects or sparse maps from a row-major cell index to values.
 */
package talveno.minecraft.terrain3d;

import com.github.mreutegg.laszip4j.LASReader;
import com.google.common.base.Splitter;
import com.traneptora.jxlatte.JXLDecoder;
import com.traneptora.jxlatte.JXLImage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.ImageFileReader;

public class AwtImageReader implements ImageFileReader {

    private int pngScale;

    public AwtImageReader(int pngScale) {
        this.pngScale = pngScale;
    }

    @Override
    public ArcAsciiFile readPngFile(File file) throws IOException {
        // Names ending in .jxl are decoded as JPEG XL; any other name goes through ImageIO, which
        // returns null for formats it cannot read, ending in the NullPointerException below.
        if (file.getName().endsWith(".jxl")) {
            return readArcAsciiFileFromJxl(file);
        } else {
            return readArcAsciiFileFromPng(file);
        }
    }

    @Override
    public ArcAsciiFile readTiffFile(File file) throws IOException {
        return TiffFile.readTiffFile(file);
    }

    private ArcAsciiFile readArcAsciiFileFromJxl(File jxlFile) throws IOException {
        return readArcAsciiFileFromImage(decodeJxl(jxlFile), jxlFile);
    }

    private static BufferedImage decodeJxl(File jxlFile) throws IOException {
        try (InputStream input = new BufferedInputStream(new FileInputStream(jxlFile))) {
            JXLDecoder decoder = new JXLDecoder(input);
            JXLImage jxlimage = decoder.decode();
            return jxlimage.asBufferedImage();
        }
    }

    private ArcAsciiFile readArcAsciiFileFromPng(File pngFile) throws IOException {
        BufferedImage image = ImageIO.read(pngFile);
        return readArcAsciiFileFromImage(image, pngFile);
    }
    private ArcAsciiFile readArcAsciiFileFromImage(BufferedImage image, File imageFile) {
        if (image == null) {
            throw new NullPointerException("image is null for file " + imageFile.getAbsolutePath());
        }
        // Field 1 of the underscore-split name is a seven-digit key and field 5 the cell size; a
        // name with fewer than six fields throws IndexOutOfBoundsException here.
        List<String> fields = Splitter.on('_').splitToList(imageFile.getName());
        String key = fields.get(1);

        //   xllCorner	352 470
        //   yllCorner	6 261 723
        //   cellsize	2 m
        //
        if (key.length() != 7) {
            throw new IllegalArgumentException("Not recognised name: " + imageFile);
        }
        // The key's first three digits give xllCorner and its last four yllCorner, each in
        // thousands: key 1234567 gives 123000 and 4567000.
        int xllCorner = Integer.parseInt(key.substring(0, 3)) * 1000;
        int yllCorner = Integer.parseInt(key.substring(3, 7)) * 1000;

        String cellSizeString = fields.get(5).trim();
        if (cellSizeString.length() != 6) {
            throw new IllegalArgumentException("Cell Size string should be e.g. 2m : " +  cellSizeString);
        }

        // Only the first character is parsed, so the cell size is a single digit.
        int cellSize = Integer.parseInt(cellSizeString.substring(0, 1));

        ArcAsciiFileHeader header = new ArcAsciiFileHeader(xllCorner, yllCorner, cellSize, image.getWidth(), image.getHeight());
        // Data is indexed [x][y] with y counting image rows from the top; readLidarJxl flips rows
        // instead.
        float[][] data = new float[image.getWidth()][image.getHeight()];


        // maxElevation starting at 0 means it is never reported below 0; minElevation starts at
        // Integer.MAX_VALUE so the first pixel replaces it.
        float maxElevation = 0;
        float minElevation = Integer.MAX_VALUE;
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                int rgbValue = image.getRGB(i, j);

                // The elevation is stored as a 24 bit number; adding 2^24 removes the alpha bits returned by getRGB.
                int correctedrgbValue = rgbValue + 16777215 + 1;
                // For an opaque pixel with RGB value 1000, getRGB returns 1000 - 16777216, the
                // correction restores 1000, and pngScale 10 gives 100.0.
                float actualElevation =  (float) correctedrgbValue / pngScale;

                data[i][j] = actualElevation;
                maxElevation = Math.max(maxElevation, actualElevation);
                minElevation = Math.min(minElevation, actualElevation);
            }
        }
        return new ArcAsciiFile(header, data, maxElevation, minElevation);
    }

    @Override
    public Collection<ArcAsciiFileHeader> readArcFileTifHeaders(File directoryWithFiles) {
        List<ArcAsciiFileHeader> result = new ArrayList<>();
        if (!(directoryWithFiles.exists())) {
            throw new IllegalArgumentException("Directory does not exist: " + directoryWithFiles);
        }
        if (!(directoryWithFiles.isDirectory())) {
            throw new IllegalArgumentException("File exists, but is not a directory: " + directoryWithFiles);
        }
        // Only names ending in .tif are taken; listFiles returns null if the directory cannot be
        // read.
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".tif"));
        if (files == null) {
            throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);
        }
        for (File file : files) {
            ArcAsciiFileHeader nextArcFile;
            try {
                nextArcFile = TiffFile.getHeaderFromTif(file);
            } catch (IOException e) {
                // One unreadable TIFF stops the whole listing rather than being skipped.
                throw new RuntimeException(e);
            }
            result.add(nextArcFile);
        }
        return result;
    }

    @Override
    public String extractKeyFromTiff(File file) {
        try {
            ArcAsciiFileHeader header = TiffFile.getHeaderFromTif(file);
            // The key is the lower-left corner rounded to thousands, x then y, with no padding:
            // 123456 and 4567890 give "123" + "4568" = "1234568".
            String xPart = roundCoordinate(header.getXllcorner());
            String yPart = roundCoordinate(header.getYllcorner());
            return xPart + yPart;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String calculateEPSGCodeFromTiff(File file) throws IOException {
        return TiffFile.calculateEPSGCode(file);
    }

    @Override
    public Int2ObjectMap<float[]> readLazFile(File file, int numberOfColumns, int cellSize) throws IOException {
        try {
            LASReader lasReader = getLazReader(file);
            return LazVegetationAdder.getVegetationBlocksFromLaz(lasReader, numberOfColumns, cellSize);
        } catch (IOException e) {
            // I/O failures pass through unchanged, while any other exception from reading the LAZ
            // data is wrapped unchecked.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Int2ObjectMap<float[]> readLidarJxl(File file, int numberOfColumns, int cellSize) throws IOException {
        BufferedImage image = null;
        // Names ending in .jxl or .veg are decoded as JPEG XL and .png through ImageIO; any other
        // name, or a PNG that ImageIO cannot read, returns null instead of a map.
        if (file.getName().endsWith(".jxl") || file.getName().endsWith(".veg")) {
            image = decodeJxl(file);
        }

        if (file.getName().endsWith(".png")) {
            image = ImageIO.read(file);
        }
        if (image == null) {
            return null;
        }

        System.out.println("Getting vegetation data from " + file.getName());

        Int2ObjectMap<float[]> result = new Int2ObjectOpenHashMap<>();
        // Vegetation uses half the elevation scale: with pngScale 10, a corrected value of 1000
        // gives 1000 / 5 = 200.
        float vegScale = pngScale / 2f;
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                int rgbValue = image.getRGB(i, j);
                int correctedrgbValue = rgbValue + 16777215 + 1;
                float actualElevation =  correctedrgbValue / vegScale;
                // Cells without a positive value are left out, so the map is sparse.
                if (actualElevation <= 0) {
                    continue;
                }
                // image rows run top to bottom, the index counts rows from the bottom
                int yValue = image.getHeight() - 1 - j;
                // Row-major index from the bottom row: in a 100-row image, pixel (i, 0) lands at
                // 99 * numberOfColumns + i.
                int index = (yValue * numberOfColumns) + i;
                result.put(index, new float[] { actualElevation });
            }
        }
        return result;
    }
    private static String roundCoordinate(int coordinate) {
        double section = coordinate / 1000d;
        // Math.round rounds halves up, so 123500 gives "124".
        return Long.toString(Math.round(section));
    }

    private LASReader getLazReader(File file) throws IOException {
        // Checking first turns a missing file into a FileNotFoundException, which readLazFile
        // passes on as an IOException.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return new LASReader(file);
    }
}
