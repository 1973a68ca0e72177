/*
 * Answers elevation queries from one-degree SRTM tiles, looking each tile up first in a RAM cache
 * and then in a disk cache, and can queue missing tiles for background download into the disk
 * cache. Downloading is off until enableElevationFetching builds the fetcher; before that,
 * queueing and listener registration do nothing. Reads never download: a tile absent from both
 * caches gives ELEVATION_RESULT_NOT_AVAILABLE, and queueAreaDownload must be called to fetch it.
 */
package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Stores or fetches SRTM elevation data.
 * <p>
 * Checks RAM cache, then hard disk cache. If not present, downloads into the disk cache
 */
public class ElevationServiceSRTM implements ElevationService {
    private MemoryElevationSRTMTileCache ramCache;
    private FileSRTMCache diskCache;
    private BackgroundSRTMElevationFetcher fetchQueue;
    private ElevationZipFetcher.URLStringGenerator urlStringGenerator;

    public ElevationServiceSRTM(MemoryElevationSRTMTileCache ramCache, FileSRTMCache diskCache, ElevationZipFetcher.URLStringGenerator urlStringGenerator) {
        this.ramCache = ramCache;
        this.diskCache = diskCache;
        this.urlStringGenerator = urlStringGenerator;
    }

    public void enableElevationFetching() {
        // Only the first call creates a fetcher, so a single background thread is started however
        // often this runs.
        if (fetchQueue != null) {
            return;
        }
        ElevationZipFetcher elevationFetcher = new ElevationZipFetcher(urlStringGenerator);
        this.fetchQueue = new BackgroundSRTMElevationFetcher(elevationFetcher, diskCache);
    }

    @Override
    public String getName() {
        return urlStringGenerator.getClass().getName();
    }

    /**
     * Dont call before calling enableElevationFetching
     */
    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        if (fetchQueue != null) {
            fetchQueue.addElevationDownloadListener(elevationsListener);
        }
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        ElevationBlock block = findElevationBlock(coordinate);

        if (block != null) {
            return block.getElevation(coordinate);
        } else {
            return ELEVATION_RESULT_NOT_AVAILABLE;
        }
    }

    public FileSRTMCache getDiskCache() {
        return diskCache;
    }

    public ElevationBlock findElevationBlock(Coordinate coordinate) {
        TilePoint tileNumber = calculateTileNumber(coordinate);
        ElevationBlock result = ramCache.getElevationBlock(tileNumber);
        if (result == null) {
            result = diskCache.get(tileNumber);
            // The disk result, possibly null, is passed to the RAM cache on every RAM miss.
            ramCache.addTile(tileNumber, result);
        }
        return result;
    }

    private TilePoint calculateTileNumber(Coordinate coordinate) {
        // Floor rounds toward negative infinity, so latitude -32.3 gives tile -33 and longitude
        // 151.7 gives 151; a plain cast would give -32.
        return new TilePoint((int) Math.floor(coordinate.getLatitude()), (int) Math.floor(coordinate.getLongitude()));
    }

    public void queueAreaDownload(Coordinate coordinate) {
        if (fetchQueue == null) return;
        TilePoint tile = calculateTileNumber(coordinate);
        // Tiles already on disk are not queued.
        if (diskCache.get(tile) == null) {
            fetchQueue.queueDownload(tile);
        }
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        if (fetchQueue == null) return;
        double lowerX = bounds.getLongitude();
        double upperX = bounds.getMaxX();
        double lowerY = bounds.getLatitude();
        double upperY = bounds.getMaxY();
        // start on whole degrees so every tile touched by the bounds is visited
        for (double x = Math.floor(lowerX); x <= upperX; x += 1) {
            // E.g. longitudes 150.5 to 152.2 visit x = 150, 151 and 152; each whole-degree corner
            // maps to its own tile.
            for (double y = Math.floor(lowerY); y <= upperY; y += 1) {
                TilePoint tilePoint = calculateTileNumber(new CoordinateImpl(y, x));
                if (diskCache.get(tilePoint) == null) {
                    fetchQueue.queueDownload(tilePoint);
                }
            }
        }
    }

    @Override
    public int getElevation(Location location) {
        // The cast throws ClassCastException for a Location that is not a Coordinate.
        return getElevation((Coordinate) location);
    }

    public int getTileSizeInPoints() {
        return diskCache.getRowSizeInPoints();
    }
}
