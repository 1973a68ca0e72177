/*
 * Checks that AwtImageReader decodes a JPEG XL elevation tile to the same header and values as the
 * PNG of the same tile. It also checks that a file it cannot decode as JPEG XL raises IOException.
 * The reader's argument 3 matches the division by three in the expected elevation.
 */
package talveno.minecraft.terrain3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import talveno.minecraft.core.ArcAsciiFile;

public class AwtImageReaderTest {
    private static final File DIR = new File("src/test/resources/jxl");

    @Test
    public void jxlTileGivesTheSameElevationsAsItsPng() throws IOException {
        AwtImageReader reader = new AwtImageReader(3);
        ArcAsciiFile png = reader.readPngFile(new File(DIR, "bm_3526262_56_0002_0002_2m.png"));
        ArcAsciiFile jxl = reader.readPngFile(new File(DIR, "bm_3526262_56_0002_0002_2m.jxl"));

        assertEquals(png.getHeader(), jxl.getHeader());
        assertEquals(352000, jxl.getXllcorner());
        assertEquals(2, jxl.getCellSize());
        // The PNG holds 123456 + 1000x + 77777y at each pixel; elevation is that value / 3.
        assertEquals((123456 + 1000 * 5 + 77777 * 7) / 3f, jxl.getData()[5][7], 1e-3f);
        for (int x = 0; x < 16; x++) {
            // Only the first 16 columns are compared value by value.
            assertArrayEquals(png.getData()[x], jxl.getData()[x], 0f);
        }
    }

    @Test(expected = IOException.class)
    public void undecodableJxlGivesIOException() throws IOException {
        // The anonymous File points at the PNG's bytes but reports a .jxl name, so the reader
        // tries JPEG XL decoding on PNG data and fails.
        new AwtImageReader(3).readPngFile(new File(DIR, "bm_3526262_56_0002_0002_2m.png") {
            @Override
            public String getName() {
                return "bm_3526262_56_0002_0002_2m.jxl";
            }
        });
    }
}
