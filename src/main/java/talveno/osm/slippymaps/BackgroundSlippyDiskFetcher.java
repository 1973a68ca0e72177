package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Loads slippy map tiles from disk. Downloads the images using another background process if it can't find them stored
 * on disk. Then displays them when they arrive.
 */
public class BackgroundSlippyDiskFetcher {
    /**
     * Tiles waiting to be read from the disk cache. Freshly downloaded tiles come back through
     * here so they get read into memory.
     */
    private BlockingQueue<SlippyTileNumber> queue;

    /**
     * Tiles queued here or waiting for a download. A tile stays in this set until it is read from
     * disk or its download fails, so it is never queued twice meanwhile.
     */
    private Set<SlippyTileNumber> allQueue;

    private SlippyFileCache slippyFileCache; // disk

    private MemorySlippyTileCache memoryCache; // memory

    private BackgroundSlippyFetcher backgroundSlippyFetcher; // internet

    private SlippyTileDownloadListener tileDownloadListener;

    /**
     * Only tiles downloaded before this interval ago will be redownloaded anew (none are deleted).
     */
    private long tileStaleInterval;

    private static final int INITIAL_CAPACITY = 20;

    private static final int DEFAULT_TILE_STALE_INTERVAL_DAYS = 30;

    public BackgroundSlippyDiskFetcher(SlippyFileCache slippyFileCache, MemorySlippyTileCache memoryCache,
            BackgroundSlippyFetcher backgroundSlippyFetcher, Comparator<SlippyTileNumber> tilePriority) {
        this.slippyFileCache = slippyFileCache;
        this.backgroundSlippyFetcher = backgroundSlippyFetcher;
        this.memoryCache = memoryCache;
        // Without a comparator the order falls back to SlippyTileNumber.compareTo, which rates
        // every tile equal.
        queue = new PriorityBlockingQueue<>();
        if (tilePriority != null)
            queue = new PriorityBlockingQueue<>(INITIAL_CAPACITY, tilePriority);
        allQueue = Collections.newSetFromMap(new ConcurrentHashMap<>());

        backgroundSlippyFetcher.addListener(new SlippyTileDownloadListener() {
            @Override
            public void tileDownloaded(SlippyTileNumber tile) {
                // The tile is now on disk and is read into memory by fetchTiles. Its allQueue
                // entry is kept until that read happens.
                queue.add(tile);
                if (tileDownloadListener != null)
                    tileDownloadListener.tileDownloaded(tile);
            }

            @Override
            public void downloadFailed(SlippyTileNumber tile) {
                // Dropping the tile from allQueue lets a later queueTileToFetch request it again.
                allQueue.remove(tile);
                if (tileDownloadListener != null)
                    tileDownloadListener.downloadFailed(tile); // pass up a chain
            }

            @Override
            public void tileAvailable(SlippyTileNumber tile) {
            }
        });

        setTileStaleInterval(DEFAULT_TILE_STALE_INTERVAL_DAYS);

        Thread thread = new Thread(this::fetchTiles);
        thread.setDaemon(true);
        thread.setName("BackgroundSlippyDiskFetcher");
        thread.start();
    }

    public void queueTileToFetch(SlippyTileNumber tileNumber) {
        if (allQueue.contains(tileNumber))
            return; // already queued or in the middle of being loaded
        allQueue.add(tileNumber);
        queue.add(tileNumber);
    }

    public void setTileDownloadListener(SlippyTileDownloadListener tileDownloadListener) {
        this.tileDownloadListener = tileDownloadListener;
    }

    public void setTileStaleInterval(int days) {
        if (days < 0)
            throw new IllegalArgumentException("days cannot be negative: " + days);
        // The 24L forces long arithmetic. For example, 30 days is 30 * 86,400,000 = 2,592,000,000
        // ms, which would overflow an int.
        this.tileStaleInterval = days * 24L * 60 * 60 * 1000;
        if (tileStaleInterval < 0)
            throw new IllegalStateException("tileStaleInterval is negative: " + tileStaleInterval);
    }

    /**
     * Runs on one daemon thread until interrupted. A tile found on disk is shown first and is only
     * re-downloaded afterwards if it is stale. A tile missing from disk is handed to the download
     * fetcher.
     */
    private void fetchTiles() {
        while (true) {
            try {
                SlippyTileNumber nextTile = null;
                try {
                    nextTile = queue.take();
                    byte[] data = slippyFileCache.getTile(nextTile);
                    if (data != null) {
                        BufferedImage result = readImage(data);
                        memoryCache.addTile(nextTile, result);
                        allQueue.remove(nextTile);
                        if (tileDownloadListener != null)
                            tileDownloadListener.tileAvailable(nextTile);

                        long downloadDate = slippyFileCache.getDateAdded(nextTile);
                        // A date of 0 or less means the age is unknown, and an interval of 0 turns
                        // refetching off.
                        if (downloadDate > 0 && tileStaleInterval > 0
                                && (System.currentTimeMillis() - downloadDate) > tileStaleInterval) {
                            backgroundSlippyFetcher.queueTileToFetch(nextTile);
                        }
                    } else {
                        backgroundSlippyFetcher.queueTileToFetch(nextTile);
                    }
                } catch (InterruptedException e) {
                    // Rethrown so the outer handler restores the interrupt flag and ends the loop.
                    throw e;
                } catch (IOException e) {
                    // A disk read error skips this tile, and the loop carries on with the next
                    // one; the tile leaves allQueue so a later request tries it again.
                    e.printStackTrace();
                    allQueue.remove(nextTile);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Returns null when no ImageIO reader recognises the data, and throws IOException when the
     * data cannot be decoded, so the loader thread skips the tile. Otherwise it returns the image
     * passed through Util.getCompatibleImage.
     */
    private BufferedImage readImage(byte[] data) throws IOException {
        BufferedImage rawResult = ImageIO.read(new ByteArrayInputStream(data));
        if (rawResult == null)
            return null;
        return Util.getCompatibleImage(rawResult);
    }
}
