/*
 * Holds a bounded number of elevation blocks in memory, keyed by tile. The LinkedHashMap keeps
 * insertion order, so once the size limit is passed the earliest-inserted tile is dropped; lookups
 * do not change that order.
 */
package talveno.osm.elevationsrtm;

import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryElevationSRTMTileCache {

    private final Map<TilePoint, ElevationBlock> cache;

    public MemoryElevationSRTMTileCache(final int cacheSize){
        // Zero and negative sizes are rejected.
        Preconditions.checkArgument(cacheSize > 0, "cache size must be greater than 0: "+cacheSize);
        this.cache = new LinkedHashMap<TilePoint, ElevationBlock>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TilePoint, ElevationBlock> eldest) {
                // The map calls this after each put, so the size already counts the new entry.
                // With cacheSize 2, the third distinct put evicts the first.
                boolean result = size() > cacheSize;
                if (result) {
                    System.out.println("REMOVED SRTM BLOCK FROM CACHE! Size="+size());
                }
                return result;
            }
        };
    }

    /**
     * Returns null on a miss.
     */
    public ElevationBlock getElevationBlock(TilePoint tile) {
        return cache.get(tile);
    }

    /**
     * Putting a key that is already present replaces the value but keeps its original insertion
     * position.
     */
    public void addTile(TilePoint tileNumber, ElevationBlock tile) {
        cache.put(tileNumber, tile);
    }

}
