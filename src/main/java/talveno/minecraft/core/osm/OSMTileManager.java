/*
 * Supplies OSM data for a tile keyed by its top-left coordinate, either as a block map or as raw
 * XML text.
 */
package talveno.minecraft.core.osm;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.IOException;

import talveno.minecraft.core.Coordinate;

public interface OSMTileManager
{
    Long2ByteMap getTile(Coordinate topLeft) throws IOException;

    String getOSMXMLText(Coordinate topLeftCoordinate) throws IOException;
}
