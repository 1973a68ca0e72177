/*
 * Loads vegetation point data from a LAS/LAZ or .veg file through an ImageFileReader and stores it
 * in a cache keyed by a number string. When several threads ask for the same tile, one thread
 * reads it while the others wait. getLasData marks the key as in progress, calls createLasData,
 * caches the result and clears the mark in a finally block. A caller that finds the mark polls
 * every 100 ms until it is cleared, then reads the cache.
 */
package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ThreadedLasLoader {

    /**
     * Keys currently being loaded, shared by every calling thread, so it is a concurrent set that
     * can be tested, added to and removed from at once.
     */
    private Set<String> downloadsInProgress = ConcurrentHashMap.newKeySet();
    /**
     * Supplied by the caller, so loaded data is visible to whatever else holds this map.
     */
    private Map<String, Int2ObjectMap<float[]>> vegetationDataCache;

    private ImageFileReader imageFileReader;
    private int cellSize;

    public ThreadedLasLoader(ImageFileReader imageFileReader,
                             int cellSize,
                             Map<String, Int2ObjectMap<float[]>> vegetationDataCache)
    {
        this.vegetationDataCache = vegetationDataCache;
        this.imageFileReader = imageFileReader;
        this.cellSize = cellSize;
    }

    public Int2ObjectMap<float[]> getLasData(File lasFile, String numberString, int numberOfColumns) throws IOException {
        if (downloadsInProgress.contains(numberString)) {
            try {
                // another thread is loading this file, wait for it to finish
                while (downloadsInProgress.contains(numberString)) {
                    Thread.sleep(100);
                }
                Thread.sleep(100); // short extra delay once loading has finished
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns whatever the loading thread stored under this key once its mark has gone.
            return vegetationDataCache.get(numberString);
        } else {
            // otherwise load it on this thread and put it in the cache
            downloadsInProgress.add(numberString);

            try {
                Int2ObjectMap<float[]> vegetationData = createLasData(lasFile, numberOfColumns);
                vegetationDataCache.put(numberString, vegetationData);
                return vegetationData;
            } finally {
                // Removing the mark in finally clears it even when reading throws, so waiting
                // threads stop polling.
                downloadsInProgress.remove(numberString);
            }
        }
    }



    private Int2ObjectMap<float[]> createLasData(File lasFile, int numberOfColumns) throws IOException {
        Int2ObjectMap<float[]> result = null;

        String fileName = lasFile.getName();

        System.out.println("Loading " + fileName);

        // The reader is chosen by extension; any other extension leaves result null, which is
        // returned as is.
        if (fileName.endsWith(".laz")
            || fileName.endsWith(".las")) {
            result = imageFileReader.readLazFile(lasFile, numberOfColumns, cellSize);
        } else if (fileName.endsWith(".veg")) {
            result = imageFileReader.readLidarJxl(lasFile, numberOfColumns, cellSize);
        }

        System.out.println("Finished loading " + fileName);
        return result;
    }
}
