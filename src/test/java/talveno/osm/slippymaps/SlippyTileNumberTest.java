/*
 * Checks that the SlippyTileNumber constructor rejects a negative x, y or zoom and values past the
 * zoom-dependent limits, keeps x, y and zoom as given, and that equal coordinates make equal tiles
 * while a different y does not.
 */
package talveno.osm.slippymaps;

import org.junit.Assert;
import org.junit.Test;

public class SlippyTileNumberTest
{
    @Test (expected = IllegalArgumentException.class)
    public void testConstructorNegativeZoom() throws Exception
    {
        new SlippyTileNumber(0, 0, -1);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorMaximumZoom() throws Exception
    {
        // Zoom 20 is expected to be rejected even with x and y at zero.
        new SlippyTileNumber(0, 0, 20);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorNegativeX() throws Exception
    {
        new SlippyTileNumber(-1, 0, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorMaximumX() throws Exception
    {
        // At zoom 3 there are 2^3 = 8 columns, 0 to 7, so x = 8 is one past the last and must
        // throw.
        new SlippyTileNumber(8, 0, 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorNegativeY() throws Exception
    {
        new SlippyTileNumber(0, -1, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testConstructorMaximumY() throws Exception
    {
        // At zoom 5 rows run 0 to 31 (2^5 = 32), so y = 32 must throw.
        new SlippyTileNumber(2, 32, 5);
    }

    @Test
    public void testConstructor() throws Exception
    {
        SlippyTileNumber tileNumber = new SlippyTileNumber(5, 10, 4);
        Assert.assertEquals("x value is incorrect", 5, tileNumber.getX());
        Assert.assertEquals("y value is incorrect", 10, tileNumber.getY());
        Assert.assertEquals("zoom value is incorrect", 4, tileNumber.getZoom());
    }

    @Test
    public void testEquals() throws Exception
    {
        SlippyTileNumber tile1 = new SlippyTileNumber(10, 5, 10);
        SlippyTileNumber tile2 = new SlippyTileNumber(10, 5, 10);
        // Asserted both ways so equals stays symmetric.
        Assert.assertEquals(tile1, tile2);
        Assert.assertEquals(tile2, tile1);

        SlippyTileNumber tile3 = new SlippyTileNumber(10, 6, 10);
        Assert.assertFalse("tiles should not be equal", tile3.equals(tile1));
        Assert.assertFalse("tiles should not be equal", tile1.equals(tile3));
    }
}
