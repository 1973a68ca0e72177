/*
 * Pins TileGeometry's pixel arithmetic to fixed values at one zoom-17 location: which tiles cover
 * a viewport, where a point and a tile land relative to the view origin, and that a pan shifts a
 * tile's paint point by exactly the pixel deltas.
 */
package talveno.osm.mappanel;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.slippymaps.SlippyTileNumber;

public class TileGeometryTest {

    /**
     * The expected count of 15 below depends on these sizes.
     */
    public static final int VIEWPORT_WIDTH = 1024, VIEWPORT_HEIGHT = 600;

    @Test
    public void testTilesAtLoftus() throws Exception {
        TileGeometry tileGeometry = new TileGeometry();
        NavigationLocation navigationLocation = new NavigationLocation(-34.0436, 151.0480, 17);
        List<SlippyTileNumber> tileNumbers = tileGeometry.getTiles(navigationLocation, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        SlippyTileNumber sampleTile = new SlippyTileNumber(120530, 78732, 17);

        System.out.println(tileNumbers.get(0));

        Assert.assertTrue(tileNumbers.contains(sampleTile));
        System.out.println("TileSize=" + tileNumbers.size());
        // The location lies 231 pixels right of and 5 below its tile's corner:
        // ((1024 + 231)/256 + 1) * ((600 + 5)/256 + 1) = 5 * 3 = 15.
        Assert.assertEquals(15, tileNumbers.size());
        // 500 pixels from 231 into the tile reach into a third column.
        Assert.assertEquals(3, tileGeometry.getTiles(navigationLocation, 500, 200).size());

        // the navigation location itself maps to the origin
        Assert.assertEquals("Base of NavigationLocation should be at 0,0", new Point(0, 0), tileGeometry.getPoint(navigationLocation, 151.0480, -34.0436));

        // getPoint gives positive y for points south of the location, as screen y grows downward.
        double offset = 0.01;
        Point samplePoint = tileGeometry.getPoint(navigationLocation, 151.0480 + offset, -34.0436 - offset);
        // x: 0.01 degrees divided by a zoom-17 tile width of 360/131072 ≈ 0.00275 degrees is about
        // 3.64 tiles, and 3.64 × 256 truncates to 932.
        Assert.assertEquals("Point calculation should be correct", new Point(932, 1124), samplePoint);
    }

    @Test
    public void testGetPaintPoint() {
        TileGeometry tileGeometry = new TileGeometry();
        NavigationLocation navigationLocation = new NavigationLocation(-34.0436, 151.0480, 17);
        SlippyTileNumber testTile = new SlippyTileNumber(120531, 78733, 17);
        Point point = tileGeometry.getPaintPoint(navigationLocation, testTile);
        // This tile is one column right of and one row below the location's own tile, so its
        // corner sits 256 - 231 = 25 and 256 - 5 = 251 pixels from the origin.
        Assert.assertEquals("Paint point should be as expected", new Point(25, 251), point);
    }

    @Test
    public void testTranslateNavigation() {
        TileGeometry tileGeometry = new TileGeometry();
        NavigationLocation navigationLocation = new NavigationLocation(-34.0436, 151.0480, 17);
        SlippyTileNumber testTile = new SlippyTileNumber(120531, 78733, 17);
        Point point = tileGeometry.getPaintPoint(navigationLocation, testTile);
        // A drag of 50 right and 60 down moves the origin west and north, so the fixed tile's
        // paint point moves by +50 and +60.
        NavigationLocation newLocation = TileGeometry.translateNavigation(navigationLocation, testTile, 50, 60);
        Point newPoint = tileGeometry.getPaintPoint(newLocation, testTile);
        Assert.assertEquals("XTranslation should be correct: ", 50, newPoint.getX() - point.getX());
        Assert.assertEquals("YTranslation should be correct: ", 60, newPoint.getY() - point.getY());
    }
}
