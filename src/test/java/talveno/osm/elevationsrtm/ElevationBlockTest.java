/*
 * Checks how ElevationBlock.getIndex maps coordinates to grid points for a 1201-point tile read
 * from a test resource file, with its corner at (-32, 151). Every case uses latitude -32.0, the
 * south edge, so y is expected to be the bottom row 1200, and the longitude is nudged around whole
 * and half cells to check rounding.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.CoordinateImpl;

public class ElevationBlockTest {
    private final ElevationBlock elevationBlock;
    int cellSize = 1200;
    /**
     * One grid step in degrees: 1201 points span one degree in 1200 steps.
     */
    private final double oneCell = 1.0 / cellSize;

    public ElevationBlockTest() {

        final File resourcesDirectory = new File("src/test/resources");

        final File elevationFile = new File(resourcesDirectory, "S33E150.hgt");
        byte[] data;
        try (FileInputStream input = new FileInputStream(elevationFile)) {
            data = ByteStreams.toByteArray(input);
        } catch (IOException e) {
            // A missing or unreadable resource fails construction, so every test fails.
            throw new RuntimeException(e);
        }
        elevationBlock = new ElevationBlock(data, new TilePoint(-32, 151), 1201);
    }

    @Test
    public void testBottomLeft() {
        final ElevationBlock.Point bottomLeft = elevationBlock.getIndex(new CoordinateImpl(-32.0, 151.0));
        Assert.assertEquals(0, bottomLeft.x);
        Assert.assertEquals(bottomLeft.y, cellSize);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNextTile() {
        // Longitude 152.0 floors to 152, the next tile east, so getIndex throws.
        elevationBlock.getIndex(new CoordinateImpl(-32.0, 152.0));
    }

    @Test
    public void testAlmostBottomRight() {
        // Just under 152: fraction times 1200 is 1199.99, which rounds to 1200, the east edge.
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 152.0 - oneCell / 100.0));
        Assert.assertEquals(cellSize, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testPastHalfMinus() {
        // 1200 - 0.51 = 1199.49 rounds down to 1199, just inside the half-cell boundary.
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 152.0 - oneCell / 2.0 - oneCell / 100.0));
        Assert.assertEquals(cellSize - 1, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testOneOver() {
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 151.0 + oneCell));
        Assert.assertEquals(1, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testAlmostHalfOver() {
        // 0.49 of a cell rounds down to column 0.
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 151.0 + oneCell / 2.0 - oneCell / 100.0));
        Assert.assertEquals(0, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void test() {
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 151.0 + oneCell / 2.0 - oneCell / 100.0));
        Assert.assertEquals(0, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }

    @Test
    public void testPastHalfOver() {
        // 0.51 of a cell rounds up to column 1.
        final ElevationBlock.Point oneOver = elevationBlock.getIndex(new CoordinateImpl(-32.0, 151.0 + oneCell / 2.0 + oneCell / 100.0));
        Assert.assertEquals(1, oneOver.x);
        Assert.assertEquals(cellSize, oneOver.y);
    }
}
