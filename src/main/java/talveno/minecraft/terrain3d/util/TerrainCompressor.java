/*
 * Runs a batch conversion. main lists the .asc files and skips any whose PNG already exists in the
 * output folder. For each remaining file it calls compress, which reads the grid with ArcAsciiFile
 * and writes a raw PNG to a temp folder. compressPngImage then writes an optimised copy with the
 * same name to the output folder. Each elevation becomes a pixel's RGB integer.
 */
package talveno.minecraft.terrain3d.util;

import com.google.common.io.Files;
import com.googlecode.pngtastic.core.PngImage;
import com.googlecode.pngtastic.core.PngOptimizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import talveno.minecraft.core.ArcAsciiFile;

/**
 * Converts Arc ASCII elevation files into optimised PNG images.
 */
public class TerrainCompressor {

    /**
     * Pixel value per metre of elevation, also written into the output and temp folder names.
     */
    private static final int SCALE = 3;

    private static final int LOWEST_POINT_ON_EARTH = -430;

    public static void main(String[] args) {
        File inputFolder = new File("D:\\Projects\\Terrain Explorer\\DataLake");
        File outputFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_pngs_scale" + SCALE);
        outputFolder.mkdirs();
        File tempFolder = new File(inputFolder.getParentFile(), inputFolder.getName() + "_temp_scale" + SCALE);
        tempFolder.mkdirs();
        File[] ascFiles = inputFolder.listFiles((dir, name) -> name.endsWith(".asc"));
        int processed = 0;
        for (File ascFile : ascFiles) {
            processed++;
            File finalFile = new File(outputFolder, ascFile.getName().replace(".asc", ".png"));
            // The finished PNG marks a file as done, so a rerun picks up where the last one
            // stopped.
            if (finalFile.exists()) {
                System.out.println("Skipping " + ascFile + " as already processed");
                continue;
            }
            File defaultPngFile = compress(ascFile, tempFolder);
            compressPngImage(defaultPngFile, new File(outputFolder, defaultPngFile.getName()));
            System.out.println("Processed " + processed + " out of " + ascFiles.length);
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
            // Unlike the LAZ version, failures here are rethrown and stop the whole batch.
            throw new RuntimeException(e);
        }
    }

    private static File compress(File arcFile, File outputFolder) {
        try {
            ArcAsciiFile data = ArcAsciiFile.readArcFile(arcFile);
            String outputFilename = arcFile.getName().replace(".asc", ".png");
            File outputFile = new File(outputFolder, outputFilename);
            compressData(data.getData(), outputFile, SCALE);
            return outputFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void compressData(float[][] data, File outputFile, int scale) {
        // The first index of data becomes x and the second becomes y, so data must be non-empty
        // and rectangular; an empty array throws at data[0].
        BufferedImage image = new BufferedImage(data.length, data[0].length, BufferedImage.TYPE_INT_RGB);
        for (int i=0; i < data.length; i++) {
            for (int j=0; j < data[0].length; j++) {
                // Any negative value, such as a -9999 nodata marker, becomes 0 before scaling.
                double rawValue = Math.max(data[i][j], 0);
                if (rawValue < LOWEST_POINT_ON_EARTH) {
                    rawValue = 0;
                }
                // For 123.4 m, 123.4 * 3 = 370.2 truncates to 370 (0x172), giving blue 114 and
                // green 1; heights up to about 5.59 million m fit in the 24 colour bits.
                int value = (int) (rawValue * scale);
                image.setRGB(i, j, value);
            }
        }
        try {
            ImageIO.write(image, "png", outputFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads each .prj text in the data folder into a set and prints how many distinct projection
     * texts there are; a read failure aborts with an unchecked exception.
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
