package talveno.osm.slippymaps;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of a SlippyFilecache that keeps the files in memory.
 */
public class MemorySlippyFileCache implements SlippyFileCache {

    private LinkedHashMap<SlippyTileNumber, byte[]> cache;

    /**
     * Every tile shares this one time, so a tile only counts as stale once the whole cache is
     * older than the interval.
     */
    private long timestamp = System.currentTimeMillis();

    public MemorySlippyFileCache(int maxSize) {
        // The map keeps insertion order, so the entry added first is dropped once the size exceeds
        // maxSize. Putting an existing key again does not move it.
        cache = new LinkedHashMap<SlippyTileNumber, byte[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public void addTile(SlippyTileNumber slippyTileNumber, byte[] data) throws IOException {
        cache.put(slippyTileNumber, data);
    }

    @Override
    public byte[] getTile(SlippyTileNumber slippyTileNumber) throws IOException {
        return cache.get(slippyTileNumber);
    }

    @Override
    public long getDateAdded(SlippyTileNumber slippyTileNumber) {
        // every stored tile gets the creation time of this cache; a missing one has none
        return exists(slippyTileNumber) ? timestamp : 0;
    }

    @Override
    public boolean exists(SlippyTileNumber slippyTileNumber) {
        return cache.containsKey(slippyTileNumber);
    }
}
