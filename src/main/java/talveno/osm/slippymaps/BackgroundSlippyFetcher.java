/*
 * Downloads tiles on six daemon worker threads that all take from one shared priority queue.
 * queueTileToFetch adds a tile to both the queue and the allQueue set. A worker fetches the tile
 * through InternetSlippyTileFetcher, reads the body into bytes, stores them in the
 * SlippyFileCache, removes the tile from allQueue and calls tileDownloaded on each listener. On
 * any failure the listeners get downloadFailed, the tile goes back on the queue and that worker
 * sleeps before taking another.
 */
package talveno.osm.slippymaps;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Downloads slippy map tiles asynchronously. When a tile has been downloaded it is stored in the file cache and the
 * listeners are notified.
 */
class BackgroundSlippyFetcher {
    private static final int MAX_THREADS = 6;

    /**
     * Fifteen seconds in milliseconds; only the worker that hit the failure pauses, while the
     * others keep draining the queue.
     */
    private static final int THREAD_SLEEP_INTERVAL_WHEN_DOWNLOAD_FAILED = 15 * 1000;

    private static final int INITIAL_CAPACITY = 20;

    private BlockingQueue<SlippyTileNumber> queue;

    private InternetSlippyTileFetcher internetSlippyTileFetcher;

    private SlippyFileCache slippyFileCache;

    private List<SlippyTileDownloadListener> tileDownloadListeners;

    /**
     * Holds tiles that are queued or waiting for a retry, so a tile never enters the queue twice;
     * a tile leaves this set only after a successful store.
     */
    private Set<SlippyTileNumber> allQueue;

    BackgroundSlippyFetcher(SlippyFileCache slippyFileCache, InternetSlippyTileFetcher internetSlippyTileFetcher,
            Comparator<SlippyTileNumber> priority) {
        this.internetSlippyTileFetcher = internetSlippyTileFetcher;

        queue = new PriorityBlockingQueue<>();
        // Without a comparator the queue orders tiles by SlippyTileNumber.compareTo.
        if (priority != null)
            queue = new PriorityBlockingQueue<>(INITIAL_CAPACITY, priority);
        allQueue = Collections.newSetFromMap(new ConcurrentHashMap<>());
        tileDownloadListeners = new ArrayList<>();

        this.slippyFileCache = slippyFileCache;
        // The workers start here and block on queue.take() until a tile is queued; as daemon
        // threads they do not keep the JVM running.
        for (int i = 0; i < MAX_THREADS; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchTiles();
                }
            });
            thread.setDaemon(true);
            thread.setName("BackgroundSlippyFetcher_" + i);
            thread.start();
        }
    }

    private void fetchTiles() {
        try {
            for (;;) {
                boolean failure = false;
                SlippyTileNumber nextTile = null;
                nextTile = queue.take();
                InputStream inputStream = null;
                try {
                    inputStream = internetSlippyTileFetcher.getTile(nextTile);
                } catch (IOException ignore) {
                    failure = true;
                }
                if (inputStream != null) {
                    // The try-with-resources closes the stream whether the read and store succeed
                    // or throw.
                    try (InputStream tileStream = inputStream) {
                        byte[] data = ByteStreams.toByteArray(tileStream);
                        slippyFileCache.addTile(nextTile, data);
                        // The tile is removed before the listeners are notified, so a listener
                        // that reacts to the download can queue the same tile again.
                        allQueue.remove(nextTile);
                        notifyGotNewTile(nextTile);
                    } catch (IOException ignore) {
                        failure = true;
                    }
                } else {
                    failure = true;
                }

                if (failure) {
                    notifyDownloadFailed(nextTile);
                    // The tile is still in allQueue, so it is retried without queueTileToFetch
                    // adding a duplicate; the sleep slows down retries against a failing server.
                    queue.add(nextTile); // add item back again
                    Thread.sleep(THREAD_SLEEP_INTERVAL_WHEN_DOWNLOAD_FAILED);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and lets this worker thread end.
            Thread.currentThread().interrupt();
            return;
        }
    }

    private void notifyDownloadFailed(SlippyTileNumber tileNumber) {
        for (SlippyTileDownloadListener tileDownloadListener : tileDownloadListeners) {
            tileDownloadListener.downloadFailed(tileNumber);
        }
    }

    private void notifyGotNewTile(SlippyTileNumber tileNumber) {
        for (SlippyTileDownloadListener tileDownloadListener : tileDownloadListeners) {
            tileDownloadListener.tileDownloaded(tileNumber);
        }
    }

    public void queueTileToFetch(SlippyTileNumber slippyTileNumber) {
        // A rejected tile is dropped without any listener call.
        if (!internetSlippyTileFetcher.isLegalTileCoordinate(slippyTileNumber))
            return; // the tile server does not offer this tile
        if (allQueue.contains(slippyTileNumber))
            return; // already in queue
        allQueue.add(slippyTileNumber);
        queue.add(slippyTileNumber);
    }

    public void addListener(SlippyTileDownloadListener listener) {
        tileDownloadListeners.add(listener);
    }
}
