package talveno.osm.mappanel;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * These tests fetch over the network and fail without access to the tile servers.
 */
public class TileDownloadTest {

    /**
     * Tile at zoom 14 that contains the given lat/lng.
     */
    public static final SlippyTileNumber NAVIGATION_LOCATION_LOFTUS = TileGeometry.getSlippyTileFromNavigationLocation(new NavigationLocation(-34.0436, 151.0480, 14));

    @Test
    public void testMapnikSource() throws IOException {
        InternetSlippyTileFetcher fetcher = new InternetSlippyTileFetcher("http://tile.openstreetmap.org");
        InputStream inputStream = fetcher.getTile(NAVIGATION_LOCATION_LOFTUS);
        byte[] bytes = inputStream.readAllBytes();
        // Only checks that some bytes arrived, not that they form a valid image.
        Assert.assertTrue("Tile should have data: " + bytes.length, bytes.length > 0);
    }

    @Test
    public void testCycleMapSource() throws IOException {
        InternetSlippyTileFetcher fetcher = new InternetSlippyTileFetcher("http://tile.thunderforest.com/cycle");
        InputStream tile = fetcher.getTile(NAVIGATION_LOCATION_LOFTUS);
        byte[] bytes = tile.readAllBytes();
        Assert.assertTrue("Tile should have data: " + bytes.length, bytes.length > 0);
    }


}
