/*
 * Turns LiDAR .laz point files into PNG height images. main walks the input folder and skips files
 * whose PNG already exists in the output folder. compress reads each remaining file with LASReader
 * and writes a raw PNG to a temp folder through compressData. compressPngImage then writes an
 * optimised copy under the same name into the output folder. compressData takes per-cell height
 * lists from LazVegetationAdder and stores the highest value of each cell, scaled, as the pixel's
 * RGB integer.
 */
package talveno.minecraft.terrain3d.util;

import com.github.mreutegg.laszip4j.LASReader;
import com.google.common.io.Files;
import com.googlecode.pngtastic.core.PngImage;
import com.googlecode.pngtastic.core.PngOptimizer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import talveno.minecraft.core.TerrainDataTile;
import talveno.minecraft.terrain3d.LazVegetationAdder;

public class LazCompressor {

    /**
     * Multiplier from height to pixel value; it also appears in the output and temp folder names,
     * e.g. source_pngs_scale1.5.
     */
    private static final float SCALE = 1.5F;
    /**
     * Cell size handed to LazVegetationAdder together with the tile width.
     */
    private static final int CELLSIZE = 2;
    
    static int tileWidth = 1000;
    static int tileHeight = 1000;

    public static void main(String[] args) {
        File inputFolder = new File("/home/builder/projects/terrainexplorer/lidar/source");
        File outputFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_pngs_scale" + SCALE);
        outputFolder.mkdirs();
        File tempFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_temp_scale" + SCALE);
        tempFolder.mkdirs();
        // Both folders are created before this check, so they appear even when the input folder is
        // missing.
        if (!inputFolder.isDirectory()) {
            System.out.println("Input Folder does not exist: " + inputFolder.getAbsolutePath());
            return;
        }
        File[] lazFiles = inputFolder.listFiles((dir, name) -> name.endsWith(".laz"));
        int processed = 0;
        for (File lazFile : lazFiles) {
            processed++;
            File finalFile = new File(outputFolder, lazFile.getName().replace(".laz", ".png"));
            // Existence of the final PNG is the only record of progress, so a rerun resumes where
            // it stopped; the counter still counts skipped files.
            if (finalFile.exists()) {
                System.out.println("Skipping " + lazFile + " as already processed");
                continue;
            }
            File defaultPngFile = compress(lazFile, tempFolder);
            compressPngImage(defaultPngFile, new File(outputFolder, defaultPngFile.getName()));
            System.out.println("Processed " + processed + " out of " + lazFiles.length);
        }
    }

    private static void compressPngImage(File inputFile, File outputFile) {
        try {
            String logLevel = "error";
            PngImage png = new PngImage(inputFile.getAbsolutePath(), logLevel);
            PngOptimizer optimizer = new PngOptimizer(logLevel);
            optimizer.setCompressor("ImageOptim", 1);
            optimizer.optimize(png, outputFile.getAbsolutePath(), true, 9);
        } catch (IOException e) {
            // A failed optimisation is only printed, so the loop goes on and that file's output
            // PNG may be absent.
            e.printStackTrace();
        }
    }

    private static File compress(File lazFile, File outputFolder) {
        LASReader lasReader = new LASReader(lazFile);
        String outputFilename = lazFile.getName().replace(".laz", ".png");
        File outputFile = new File(outputFolder, outputFilename);
        compressData(lasReader, outputFile, SCALE);
        return outputFile;
    }

    static void compressData(LASReader data, File outputFile, float scale) {
        BufferedImage image = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_RGB);
        Int2ObjectMap<float[]> dataMap = LazVegetationAdder.getVegetationBlocksFromLaz(data, tileWidth, CELLSIZE);
        for (int i=0; i < tileWidth; i++) {
            for (int j=0; j < tileHeight; j++) {
                int index = TerrainDataTile.calculateVegetationIndex(tileWidth, i, j);
                float[] heights = dataMap.get(index);
                // Cells with no entry stay black, since a new TYPE_INT_RGB image starts with every
                // pixel zero.
                if (heights == null || heights.length == 0) {
                    continue;
                }
                // Starting at zero means negative heights give 0, as does a cell whose values are
                // all negative.
                float maxHeight = 0;
                for (float value : heights) {
                    maxHeight = Math.max(maxHeight, value);
                }
                // A top height of 12.4 gives (int)(12.4 * 1.5) = 18, stored in the blue byte;
                // values above 255 spill into green.
                int value = (int) (maxHeight * scale);
                image.setRGB(i, j, value);
            }
        }
        try {
            ImageIO.write(image, "png", outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every .prj file in a folder and prints how many distinct texts they hold, with
     * duplicates collapsing in the set.
     */
    public static void lookatPrjFiles() {
        File folder = new File("D:\\Projects\\Terrain Explorer\\DataLake");
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".prj"));
        Set<String> strings = new HashSet<>();
        for (File file : files) {
            String fileString = null;
            try {
                fileString = Files.asCharSource(file, StandardCharsets.UTF_8).read();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            strings.add(fileString);
        }
        System.out.println("Size of strings = " + strings.size());
    }
}
