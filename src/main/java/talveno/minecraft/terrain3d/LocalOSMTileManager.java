/*
 * Serves one OSM data block for a whole bounded area. The constructor downloads Overpass XML for
 * the bounds and turns it into a feature map with the given feature adder. Every getTile or
 * getOSMXMLText call returns that same data, whatever topLeft is passed.
 */
package talveno.minecraft.terrain3d;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.IOException;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.osm.OSMTileManager;
import talveno.osm.mapfetch.OSMOverpassMapDownloader;

public class LocalOSMTileManager implements OSMTileManager {
    /**
     * The limit applies to width times height in the bounds' own units, so 0.5 by 0.4 (0.2) is
     * fetched and 0.6 by 0.5 (0.3) is skipped.
     */
    private static final double MAX_LOCAL_AREA = 0.25;
    private Long2ByteMap osmData = new Long2ByteOpenHashMap();
    private String xmlText;

    public LocalOSMTileManager(OSMFeatureAdder osmFeatureAdder, GeoRectangle bounds) {
        if(areaIsTooLarge(bounds)) {
            System.out.println("Info: skipping OSM data as area is too large");
            // When skipped, osmData keeps its empty initial map and xmlText stays null.
            return;
        }
        try {
            xmlText = new OSMOverpassMapDownloader(30_000).getXML(Translate.toOsm(bounds));
            osmData = osmFeatureAdder.getOsmFeatures(xmlText);
        } catch (IOException e) {
            // If the download throws, the error is only printed, osmData stays empty and xmlText
            // stays null.
            e.printStackTrace();
        }
    }

    private boolean areaIsTooLarge(GeoRectangle bounds) {
        return bounds.getWidth() * bounds.getHeight() > MAX_LOCAL_AREA;
    }

    @Override
    public Long2ByteMap getTile(Coordinate topLeft) {
        return osmData;
    }

    @Override
    public String getOSMXMLText(Coordinate topLeft) {
        return xmlText;
    }
}
