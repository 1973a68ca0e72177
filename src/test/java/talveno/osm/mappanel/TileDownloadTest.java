/*
 * Checks that two tile URLs defined on MapPanel each return a non-empty byte stream for one fixed
 * tile. One server is started in a fresh temporary directory before any test runs and stopped
 * after all of them, so both tests share it.
 */
package talveno.osm.mappanel;

import java.io.IOException;
import java.io.InputStream;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;
import talveno.StandIn;

import talveno.osm.slippymaps.InternetSlippyTileFetcher;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * These tests fetch from the tile servers the settings name; the test run points them at the
 * stand-in server.
 */
public class TileDownloadTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start(Files.createTempDirectory("tiles").toFile(), "<osm/>", "");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The zoom-14 tile containing this point, computed once when the class loads;
     * NavigationLocation takes latitude first, so -34.0436 is the latitude.
     */
    public static final SlippyTileNumber NAVIGATION_LOCATION_LOFTUS = TileGeometry.getSlippyTileFromNavigationLocation(new NavigationLocation(-34.0436, 151.0480, 14));

    @Test
    public void testMapnikSource() throws IOException {
        InternetSlippyTileFetcher fetcher = new InternetSlippyTileFetcher(MapPanel.MAPNIK_TILE_URL);
        // Try-with-resources closes the stream even if reading or the assertion fails; only a
        // non-zero length is checked, not the image content.
        try (InputStream inputStream = fetcher.getTile(NAVIGATION_LOCATION_LOFTUS)) {
            byte[] bytes = inputStream.readAllBytes();
            Assert.assertTrue("Tile should have data: " + bytes.length, bytes.length > 0);
        }
    }

    @Test
    public void testCycleMapSource() throws IOException {
        InternetSlippyTileFetcher fetcher = new InternetSlippyTileFetcher(MapPanel.THUNDERFOREST_TILE_URL);
        try (InputStream tile = fetcher.getTile(NAVIGATION_LOCATION_LOFTUS)) {
            byte[] bytes = tile.readAllBytes();
            Assert.assertTrue("Tile should have data: " + bytes.length, bytes.length > 0);
        }
    }


}
