/*
 * Tests three terrain tools. AscShrinker halves a 1 m ASCII grid. TerrainCompressor packs a grid
 * into a PNG tile that AwtImageReader reads back. LazCompressor turns a LAS point cloud into a
 * vegetation image. lasFile builds minimal LAS bytes for these tests and for other test classes.
 */
package talveno.minecraft.terrain3d.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.github.mreutegg.laszip4j.LASReader;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.terrain3d.AwtImageReader;

public class TerrainToolsTest {

    @Test
    public void oneMetreGridShrinksToTwoMetres() throws IOException {
        File folder = Files.createTempDirectory("shrink").toFile();
        File input = new File(folder, "dem_3526262_56_1m.asc");
        StringBuilder asc = new StringBuilder("ncols 2000\nnrows 2000\nxllcorner 352000\nyllcorner 6262000\ncellsize 1\nNODATA_value -9999\n");
        for (int row = 0; row < 2000; row++) {
            for (int col = 0; col < 2000; col++) {
                // Only cells with even column and row hold col + row / 1000, and the rest hold -1,
                // so a match shows the shrinker keeps the even cell of each pair.
                asc.append(col % 2 == 0 && row % 2 == 0 ? col + row / 1000f : -1).append(col < 1999 ? " " : "\n");
            }
        }
        Files.writeString(input.toPath(), asc);
        File output = new File(folder, "dem_3526262_56_2m.asc");

        // A machine whose locale writes a comma as the decimal mark still writes a readable grid.
        Locale locale = Locale.getDefault();
        // The German locale writes a comma as the decimal mark. The old default is restored in
        // finally, so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            AscShrinker.shrinkOneMetreFile(input, output);
        } finally {
            Locale.setDefault(locale);
        }

        ArcAsciiFile shrunk = ArcAsciiFile.readArcFile(output);
        assertEquals(2, shrunk.getCellSize());
        // 2000 columns of 1 m become 1000 columns of 2 m.
        assertEquals(1000, shrunk.getNumberOfColumns());
        assertEquals(352000, shrunk.getXllcorner());
        // Output column 7, row 3 is input column 14, row 6.
        assertEquals(14.006f, shrunk.getData()[7][3], 1e-4f);
    }

    @Test
    public void gridCompressesToAnElevationTileTheViewerReads() throws IOException {
        // With the factor 3, heights are kept in thirds of a metre with the remainder dropped:
        // 900.5 * 3 = 2701.5 keeps 2701 and reads back as 900.33. The no-data value -9999 reads
        // back as 0.
        float[][] data = {{900.5f, 901f}, {1000f, -9999f}, {0f, 123.4f}};
        File tile = new File(Files.createTempDirectory("tiles").toFile(), "bm_2506264_56_0002_0002_2m.png");

        TerrainCompressor.compressData(data, tile, 3);

        ArcAsciiFile read = new AwtImageReader(3).readPngFile(tile);
        assertEquals(900.33f, read.getData()[0][0], 0.01f);
        assertEquals(1000f, read.getData()[1][0], 0.01f);
        assertEquals(0f, read.getData()[1][1], 0.01f);
        assertEquals(123.33f, read.getData()[2][1], 0.01f);
        assertEquals(250000, read.getXllcorner());
    }

    @Test
    public void pointCloudBecomesAVegetationImage() throws IOException {
        // Cells of 2 m from (250000, 6264000): a tree point 25 m high in column 5, row 2 from the
        // south edge, and a ground point in column 6, which is left out.
        File las = File.createTempFile("cloud", ".las");
        // Classification 5 is high vegetation and 2 is ground in the LAS standard.
        Files.write(las.toPath(), lasFile(new double[][] {{250010.5, 6264004.5, 25, 5}, {250012.5, 6264004.5, 900, 2}}));
        File image = File.createTempFile("vegetation", ".png");

        LazCompressor.compressData(new LASReader(las), image, 1.5f);

        BufferedImage result = ImageIO.read(image);
        // The image is 1000 pixels high with row 0 at the north, so south row 2 is pixel row 997.
        // 25 m * 1.5 = 37.5 is stored as 37, and the mask drops alpha.
        assertEquals(37, result.getRGB(5, 999 - 2) & 0xFFFFFF);
        assertEquals(0, result.getRGB(6, 999 - 2) & 0xFFFFFF);
    }

    /**
     * A LAS 1.2 file of point format 0; each point is x, y, z and classification.
     */
    public static byte[] lasFile(double[][] points) {
        // A LAS 1.2 header is 227 bytes, and each point format 0 record is 20 bytes.
        ByteBuffer las = ByteBuffer.allocate(227 + 20 * points.length).order(ByteOrder.LITTLE_ENDIAN);
        // The signature, then version 1.2 at offset 24, then a jump to the header-size field at
        // 94.
        las.put("LASF".getBytes()).position(24).put((byte) 1).put((byte) 2).position(94);
        // Header size, offset to the points, zero variable-length records, point format 0, record
        // length and point count. The position then skips the per-return counts to reach the scale
        // factors at 131.
        las.putShort((short) 227).putInt(227).putInt(0).put((byte) 0).putShort((short) 20).putInt(points.length).position(131);
        // The scale is 0.01 on each axis with zero offsets.
        las.putDouble(0.01).putDouble(0.01).putDouble(0.01).putDouble(0).putDouble(0).putDouble(0);
        // Bounds in LAS order: max x, min x, max y, min y, max z, min z.
        las.putDouble(252000).putDouble(250000).putDouble(6266000).putDouble(6264000).putDouble(1000).putDouble(0);
        for (double[] point : points) {
            // Coordinates are stored as whole hundredths to match the 0.01 scale: 250010.5 becomes
            // 25001050.
            las.putInt((int) Math.round(point[0] * 100)).putInt((int) Math.round(point[1] * 100)).putInt((int) Math.round(point[2] * 100));
            // Intensity, return bits, classification, then four zero bytes for scan angle, user
            // data and point source id, making the 20-byte record.
            las.putShort((short) 0).put((byte) 0).put((byte) point[3]).putInt(0);
        }
        return las.array();
    }
}
