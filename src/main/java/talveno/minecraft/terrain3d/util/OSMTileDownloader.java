/*
 * Downloads OpenStreetMap peaks, roads and waterways for a grid of tiles from an Overpass server.
 * Each tile's XML is stored both as a file and inside a zip named by the tile key.
 */
package talveno.minecraft.terrain3d.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.ZipFile;

import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.World;
import talveno.minecraft.core.osm.OnlineOSMTileManager;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;

/**
 * Downloads OSM data for an area split into 4 tiles across (to the east) and 3 down (to the south),
 * so twelve 0.125 by 0.125 degree tiles in total.
 */
public class OSMTileDownloader {

    // top left corner of the area to download
    private static final double maxLat = -31.125;
    private static final double minLong = 148.875;

    public static void downloadTilesFromOSM(File targetFolder, World world) throws IOException {
        OSMOverpassMapDownloader downloader = new OSMOverpassMapDownloader(40000);
        double tileWidth = 0.125;
        int tilesWide = 4;
        int tilesHigh = 3;
        for (int x = 0; x < tilesWide; x++) {
            for (int y = 0; y < tilesHigh; y++) {
                // The first argument is the tile's lower latitude edge: for x = 1, y = 2 it is
                // -31.125 - 0.25 - 0.125 = -31.5, with longitude 148.875 + 0.125 = 149.0.
                GeoRectangle bounds = new GeoRectangle(maxLat - tileWidth * y - tileWidth, minLong + tileWidth * x, tileWidth, tileWidth);

                // Both output file names come from the key of the tile's top-left corner.
                String key = OnlineOSMTileManager.getKey(bounds.getTopLeft());
                File targetFile = new File(targetFolder, key + ".zip");
                System.out.println("Going to process " + targetFile.getName());
                System.out.println("Bounds = " + bounds.printBoundingBox());
                String url = buildDownloadUrl(bounds);
                System.out.println(url);
                String xml = downloader.getXML(url);
                String filename = key + ".xml";
                File xmlFile = new File(targetFolder, filename);
                // The XML file stays next to the zip after being added to it.
                Files.asCharSink(xmlFile, StandardCharsets.UTF_8).write(xml);
                ZipFile zipFile = new ZipFile(targetFile);
                zipFile.addFile(xmlFile);
                try {
                    // Waits 20 seconds after each tile so requests to the server are spaced out;
                    // an interruption is printed and the loop continues.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String buildDownloadUrl(GeoRectangle bounds) {
        // Overpass expects the box as south, west, north, east, which is the order of these four
        // getters.
        String bbox = bounds.getLatitude() + "," + bounds.getLongitude() + "," + bounds.getMaxY() + "," + bounds.getMaxX();
        // The server base comes from the TALVENO_OVERPASS_URL environment variable when it is set,
        // with the public Overpass interpreter as fallback; the query is URL-encoded as UTF-8.
        return System.getenv().getOrDefault("TALVENO_OVERPASS_URL", "http://overpass-api.de/api/interpreter") + "?data=" + URLEncoder.encode("(node[\"natural\"=\"peak\"](" + bbox + ");way[\"highway\"](" + bbox + ");node(w)->.x;way[\"waterway\"](" + bbox + ");node(w)->.x;);out;", StandardCharsets.UTF_8);
    }

    public static void main(String[] args) {
        try {
            World world = new World("bluemountains", new File("D:\\Projects\\ElevationExplorer\\DataLake_pngs_scale3"), new AwtImageReader(3), new CoordinateImpl(-33.709494, 150.39899), 1);
            downloadTilesFromOSM(new File("D:\\Projects\\ElevationExplorer\\Warrumbungles\\TwoMetreAsc_pngs_scale3"), world);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
