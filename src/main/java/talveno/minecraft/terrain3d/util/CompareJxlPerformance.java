/*
 * Times how long it takes to read the first ten images of a directory of JPEG XL files, or of
 * matching PNG or JPEG copies in a second directory, printing each width and the elapsed
 * milliseconds. main lists and sorts the .jxl files, whose names also select the PNG and JPEG
 * files. It then runs the JPEG read twice over the same files.
 */
package talveno.minecraft.terrain3d.util;

import com.traneptora.jxlatte.JXLDecoder;
import com.traneptora.jxlatte.JXLImage;
import com.traneptora.jxlatte.JXLOptions;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class CompareJxlPerformance {

    private static final File jxlDir = new File("D:\\Projects\\Terrain Explorer\\DataLake_jxl_scale3");

    private static final File pngDir = new File("D:\\Projects\\Terrain Explorer\\DataLake_pngs_scale3");

    public static void main(String[] args) {
        File[] jxlFiles = jxlDir.listFiles((dir, name) -> name.endsWith(".jxl"));
        List<File> fileList = Arrays.asList(jxlFiles);
        // Arrays.asList is a view backed by the array, so sorting the list sorts jxlFiles itself
        // by path, which fixes which ten files the tests read.
        Collections.sort(fileList);
        // Each test indexes the array directly, so a directory with fewer than this many files
        // throws ArrayIndexOutOfBoundsException.
        int number = 10;
        try {
            testJpg(jxlFiles, number);
            testJpg(jxlFiles, number);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void testJxl(File[] jxlFiles, int number) throws IOException {
        // Elapsed time is wall-clock milliseconds and includes opening files and console printing,
        // not only decoding.
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < number; i++) {
            File jxlFile = jxlFiles[i];
            JXLOptions options = new JXLOptions();
            options.threads = 1;
            InputStream input = new BufferedInputStream(new FileInputStream(jxlFile));
            JXLDecoder decoder = new JXLDecoder(input);
            JXLImage jxlimage = decoder.decode();
            // Converting to BufferedImage makes the result comparable with what ImageIO returns in
            // the PNG and JPEG tests.
            BufferedImage image = jxlimage.asBufferedImage();
            System.out.println("image.width=" + image.getWidth());
        }
        System.out.println("Time to process " + number + " jxl files is " + (System.currentTimeMillis() - startTime));
    }

    private static void testJxlOther(File[] jxlFiles, int number) throws IOException {
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < number; i++) {
            File jxlFile = jxlFiles[i];
            JXLOptions options = new JXLOptions();
            options.threads = 2;
            // Builds the decoder from the file path rather than from a buffered stream.
            JXLDecoder decoder = new JXLDecoder(jxlFile.getAbsolutePath());
            JXLImage jxlimage = decoder.decode();
            BufferedImage image = jxlimage.asBufferedImage();
            System.out.println("image.width=" + image.getWidth());
        }
        System.out.println("Time to process " + number + " jxl files is " + (System.currentTimeMillis() - startTime));
    }

    private static void testPng(File[] jxlFiles, int number) throws IOException {
        long pngStartTime = System.currentTimeMillis();
        for (int i = 0; i < number; i++) {
            File jxlFile = jxlFiles[i];
            File pngFile = new File(pngDir, jxlFile.getName().replace(".jxl", ".png"));
            System.out.println("Png file is " + pngFile.getAbsolutePath());
            // ImageIO.read returns null when no installed reader accepts the file, which would
            // make getWidth throw.
            BufferedImage image = ImageIO.read(pngFile);
            System.out.println("image.width=" + image.getWidth());
        }
        System.out.println("Time to process " + number + " png files is " + (System.currentTimeMillis() - pngStartTime));
    }

    private static void testJpg(File[] jxlFiles, int number) throws IOException {
        long jpgStartTime = System.currentTimeMillis();
        for (int i = 0; i < number; i++) {
            File jxlFile = jxlFiles[i];
            // JPEG copies are also looked up in pngDir, under the .jxl name with its extension
            // changed.
            File jpgFile = new File(pngDir, jxlFile.getName().replace(".jxl", ".jpg"));
            System.out.println("Jpg file is " + jpgFile.getAbsolutePath());
            BufferedImage image = ImageIO.read(jpgFile);
            System.out.println("image.width=" + image.getWidth());
        }
        System.out.println("Time to process " + number + " jpg files is " + (System.currentTimeMillis() - jpgStartTime));
    }
}
