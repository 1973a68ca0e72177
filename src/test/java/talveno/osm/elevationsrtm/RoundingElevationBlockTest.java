/*
 * Loads a sample .hgt file as a 1201-point ElevationBlock and checks how RoundedElevationBlock
 * maps coordinates to fine-grid indices at tile edges, one-cell steps and either side of half-cell
 * boundaries.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.CoordinateImpl;

public class RoundingElevationBlockTest {

    /**
     * JUnit 4 builds a new instance for each test, so the constructor reloads the file and
     * reassigns this field before every test.
     */
    private static RoundedElevationBlock roundingElevationBlock;

    int cellSize = 1200;
    /**
     * 1201 * 3 - 1 = 3602, one less than the rounded grid's row length of 3603. The highest index
     * calculateIndex returns is therefore explodedSize - 1 = 3601.
     */
    int explodedSize = ((cellSize + 1) * 3) - 1;
    /**
     * With a scale of 3600, one cell of 1/1200 degree moves the index by 3.
     */
    private final double oneCell = 1 / (double) cellSize;

    public RoundingElevationBlockTest() {

        File resourcesDirectory = new File("src/test/resources");
        File elevationFile = new File(resourcesDirectory, "S33E150.hgt");

        byte[] data;
        try (FileInputStream input = new FileInputStream(elevationFile)) {
            data = ByteStreams.toByteArray(input);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        ElevationBlock elevationBlock = new ElevationBlock(data, new TilePoint(-32, 151), cellSize + 1);
        roundingElevationBlock = new RoundedElevationBlock(elevationBlock);

    }

    @Test
    public void testWholeNumber() {
        // Fraction 0 gives 0 * 3600, rounded, plus 1, which is 1.
        Assert.assertEquals(1, roundingElevationBlock.calculateIndex(151));
    }

    @Test
    public void testBottomLeft() {
        RoundedElevationBlock.Point bottomLeft = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151));
        Assert.assertEquals(1, bottomLeft.x);
        Assert.assertEquals(bottomLeft.y, explodedSize - 1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNextTile() {
        // Longitude 152 floors to the next tile, so getIndex throws.
        roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152));
    }

    @Test()
    public void testAlmostBottomRight() {
        // Fraction about 0.9999917 times 3600 is 3599.97, which rounds to 3600, plus 1 gives 3601.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152 - (oneCell / 100)));
        Assert.assertEquals(explodedSize - 1, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testPastHalfMinus() {
        // 3600 - 1.5 - 0.03 = 3598.47, which rounds to 3598, plus 1 gives 3599.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 152 - (oneCell/2) - (oneCell/100)));
        Assert.assertEquals(explodedSize - 3, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testOneOver() {
        // 1/1200 of a degree scales to exactly 3, plus 1 gives 4.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + oneCell));
        Assert.assertEquals(4, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testAlmostHalfOver() {
        // 1.5 - 0.03 = 1.47, which rounds down to 1, plus 1 gives 2.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + (oneCell/2) - (oneCell / 100)));
        Assert.assertEquals(2, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void test() {
        // Uses the same coordinate and expectations as the almost-half case.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + (oneCell / 2) - (oneCell / 100)));
        Assert.assertEquals(2, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }

    @Test
    public void testPastHalfOver() {
        // 1.5 + 0.03 = 1.53, which rounds up to 2, plus 1 gives 3.
        RoundedElevationBlock.Point oneOver = roundingElevationBlock.getIndex(new CoordinateImpl(-32, 151 + (oneCell/2) + (oneCell/100)));
        Assert.assertEquals(3, oneOver.x);
        Assert.assertEquals(explodedSize - 1, oneOver.y);
    }
}
