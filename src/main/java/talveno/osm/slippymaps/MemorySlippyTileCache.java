/*
 * Holds decoded tile images in a bounded map that several threads share; once more than cacheSize
 * tiles are present, the earliest added entry is dropped.
 */
package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * a cache of images of tiles in memory.
 */
public class MemorySlippyTileCache {

    private final Map<SlippyTileNumber, BufferedImage> cache;

    public MemorySlippyTileCache(int cacheSize) {
        if (cacheSize <= 0)
            throw new IllegalArgumentException("cache size must be greater than 0: " + cacheSize);
        // A default LinkedHashMap keeps insertion order, so eviction removes the oldest added tile
        // rather than the least recently read one; with cacheSize 2, adding A, B and then C drops
        // A.
        Map<SlippyTileNumber, BufferedImage> tempCache = new LinkedHashMap<SlippyTileNumber, BufferedImage>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<SlippyTileNumber, BufferedImage> eldest) {
                return size() > cacheSize; // clean up cache, so it doesn't overflow
            }
        };
        // The map is wrapped so the disk loader thread can add images while other threads read
        // them.
        cache = Collections.synchronizedMap(tempCache);
    }

    public BufferedImage getImage(SlippyTileNumber tile) {
        return cache.get(tile);
    }

    public void addTile(SlippyTileNumber tileNumber, BufferedImage tile) {
        cache.put(tileNumber, tile);
    }

    public void clearTile(SlippyTileNumber tileNumber) {
        cache.remove(tileNumber); // if exists
    }

    public boolean hasImage(SlippyTileNumber tileNumber) {
        return cache.containsKey(tileNumber);
    }
}
