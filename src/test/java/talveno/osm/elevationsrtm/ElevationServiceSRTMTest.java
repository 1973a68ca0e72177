/*
 * Tests the SRTM elevation service. The first test places a zipped one-tile height grid in a
 * temporary folder given to StandIn.start, queues an area inside that tile, waits on a latch the
 * area listener releases, and expects the unzipped tile in the disk cache and the planted height
 * back.
 */
package talveno.osm.elevationsrtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import standin.StandInServer;
import talveno.StandIn;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationData;
import talveno.osm.elevation.ElevationsListener;

public class ElevationServiceSRTMTest {

    @Test
    public void missingSrtm3TileIsDownloadedIntoTheDiskCache() throws Exception {
        // S34E150 (latitude -34 to -33, longitude 150 to 151), 1201 x 1201 samples, all 0 but
        // 742 m at column 900, row 300 from the top: latitude -33.25, longitude 150.75.
        byte[] hgt = new byte[1201 * 1201 * 2];
        // Samples are big-endian 16-bit: sample 361200 (300 * 1201 + 900) starts at byte 722400
        // and holds 2 and 230, as 2 * 256 + 230 = 742.
        hgt[(300 * 1201 + 900) * 2] = (byte) (742 >> 8);
        hgt[(300 * 1201 + 900) * 2 + 1] = (byte) 742;
        File server = Files.createTempDirectory("srtmserver").toFile();
        // Folder and file name must match the URL SRTM3URLGenerator builds for this tile, or
        // nothing is found and the latch times out.
        File continent = new File(server, "data/srtm3/Australia");
        continent.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(continent, "S34E150.hgt.zip")))) {
            zip.putNextEntry(new ZipEntry("S34E150.hgt"));
            zip.write(hgt);
        }
        StandInServer standIn = StandIn.start(server, "<osm/>", "");
        try {
            File cache = Files.createTempDirectory("srtmcache").toFile();
            ElevationServiceSRTM service = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(10),
                    new FileSRTMCache(cache, 1201), new SRTM3URLGenerator());
            service.enableElevationFetching();
            CountDownLatch downloaded = new CountDownLatch(1);
            service.addElevationDownloadListener(new ElevationsListener() {
                @Override
                public void elevationsDownloaded(GeoRectangle boundsOfArea) {
                    downloaded.countDown();
                }

                @Override
                public void elevationsDownloaded(Set<ElevationData> elevationsDownloaded) {
                }
            });

            // Both corners of this area lie inside latitude -34..-33 and longitude 150..151, so
            // only tile S34E150 is needed.
            service.queueAreaDownload(new GeoRectangle(-33.3, 150.7, 0.1, 0.1));

            assertTrue(downloaded.await(20, TimeUnit.SECONDS));
            assertTrue(new File(cache, "S34E150.hgt").isFile());
            assertEquals(742, service.getElevation(new CoordinateImpl(-33.25, 150.75)));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void tileAtTheEquatorAndMeridianIsNamedNorthAndEast() {
        // Latitude 0 to 1, longitude 6 to 7, filed under Africa.
        String url = new SRTM3URLGenerator().getUrlString(new TilePoint(0, 6));
        // Latitude 0 gets N and two digits, the longitude E and three; the URL is the failure
        // message.
        assertTrue(url, url.endsWith("/Africa/N00E006.hgt.zip"));
    }
}
