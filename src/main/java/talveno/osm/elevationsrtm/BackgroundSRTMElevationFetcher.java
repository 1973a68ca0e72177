/*
 * Runs one daemon thread that takes tile positions from a blocking deque, skips any already in the
 * disk cache, downloads the zipped tile, writes it to the disk cache and then tells each
 * registered listener the tile's bounding box. Callers add tiles with queueDownload, which drops
 * tiles for which SRTMContinents gives no continent and tiles already waiting. The thread starts
 * in the constructor, so work begins as soon as the first tile is queued.
 */
package talveno.osm.elevationsrtm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import talveno.osm.GeoRectangle;
import talveno.osm.elevation.ElevationsListener;

/**
 * Manages a queue of tiles to download asynchronously
 */
class BackgroundSRTMElevationFetcher {
    private ElevationZipFetcher elevationZipFetcher;
    private BlockingDeque<TilePoint> queue;
    private FileSRTMCache diskCache;
    private List<ElevationsListener> elevationsListeners;
    private SRTMContinents srtmContinents;

    public BackgroundSRTMElevationFetcher(ElevationZipFetcher elevationZipFetcher, FileSRTMCache fileSRTMCache) {
        this.elevationZipFetcher = elevationZipFetcher;
        this.diskCache = fileSRTMCache;
        this.elevationsListeners = new ArrayList<ElevationsListener>();
        srtmContinents = new SRTMContinents();
        queue = new LinkedBlockingDeque<TilePoint>();
        Thread thread = createFetchThread();
        thread.start();
    }

    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        elevationsListeners.add(elevationsListener);
    }

    private void notifyElevationsDownloaded(GeoRectangle areaDownloaded) {
        for (ElevationsListener elevationsListener : elevationsListeners) {
            elevationsListener.elevationsDownloaded(areaDownloaded);
        }
    }

    private Thread createFetchThread() {
        Thread result = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a tile is queued; an interrupt ends the thread through the
                        // outer catch.
                        TilePoint tile = queue.takeFirst();
                        if (diskCache.get(tile) != null) {
                            continue;
                        }
                        try {
                            byte[] zippedTileData = elevationZipFetcher.getZippedElevationFile(tile);
                            diskCache.writeTile(tile, zippedTileData);
                            // Listeners are called on this background thread, not the caller's.
                            notifyElevationsDownloaded(tile.getBoundingBox());
                            queue.remove(tile);
                        } catch (IOException e) {
                            // tiles that fail to download are skipped
                        } catch (IllegalStateException e) {
                            System.out.println("Problem downloading SRTM data for tile " + tile);
                            e.printStackTrace();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        // Daemon, so the endless loop does not keep the JVM alive.
        result.setDaemon(true);
        return result;
    }

    public void queueDownload(TilePoint tile) {
        // Tiles with no continent are never queued, so they are never fetched.
        if (srtmContinents.getContinent(tile) == null) {
            return;
        }
        // A tile already waiting is not added twice; a tile the thread has already taken off the
        // deque can be queued again.
        if (!queue.contains(tile)) {
            queue.add(tile);
        }
    }
}
