package talveno.osm.slippymaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The access point for requesting slippy tiles. This class will try to find tiles stored locally and
 * remotely.
 */
public class SlippyTileSource
{

    /**
     * Upper bound on zoom applied in isLegalTileCoordinate, on top of the per-source maximumZoom.
     */
    public final static int GLOBAL_TILE_MAX_ZOOM = 17;

    /**
     * The default number of days when a tile is consider stale and needs to be downloaded again.
     */
    private final static int DEFAULT_TILE_STALE_INTERVAL_DAYS = 30;

    /**
     * The memory cache will store tiles as buffered images.
     */
    private MemorySlippyTileCache memoryCache;

    private SlippyFileCache slippyFileCache;

    private BackgroundSlippyFetcher internetSource;
    private BackgroundSlippyDiskFetcher diskSource;

    /**
     * Tiles awaiting a fresh download, mapped to the disk date they had when the refresh was
     * requested.
     */
    private Map<SlippyTileNumber, Date> refreshList;

    private InternetSlippyTileFetcher internetSlippyTileFetcher;

    private boolean immediateFetch;

    private long tileStaleInterval;

    private String name;

    private int maximumZoom;

    public SlippyTileSource(SlippyFileCache slippyFileCache, int RAMcacheSizeInTiles, InternetSlippyTileFetcher internetSlippyTileFetcher, Comparator<SlippyTileNumber> tilePriority, int maximumZoom)
    {

        this.internetSlippyTileFetcher = internetSlippyTileFetcher;
        this.slippyFileCache = slippyFileCache;
        memoryCache = new MemorySlippyTileCache(RAMcacheSizeInTiles);
        internetSource = new BackgroundSlippyFetcher(this.slippyFileCache, internetSlippyTileFetcher, tilePriority);
        // The disk fetcher gets the internet fetcher so tiles missing on disk can be passed on to
        // it.
        diskSource = new BackgroundSlippyDiskFetcher(this.slippyFileCache, memoryCache, internetSource, tilePriority);
        refreshList = new HashMap<>();
        name = "";

        this.maximumZoom = maximumZoom;

        // set the default stale interval here
        setTileStaleInterval(DEFAULT_TILE_STALE_INTERVAL_DAYS);

    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setImmediateFetch(boolean immediateFetch)
    {
        this.immediateFetch = immediateFetch;
    }

    /**
     * Set the tile stale interval.
     *
     * @param days
     *     the number of days a tile must be valid before it is re-considered stale and needs to be re-fetched.
     */
    public void setTileStaleInterval(int days)
    {
        if (days < 0)
            throw new IllegalArgumentException("days cannot be negative: " + days);

        // The long literals force 64-bit arithmetic; with int, 30 days = 2,592,000,000 ms would
        // overflow.
        tileStaleInterval = days * 24l * 60l * 60l * 1000l;
        // Guards against overflow for very large day counts.
        if (tileStaleInterval < 0)
            throw new IllegalStateException("tileStaleInterval is negative: " + tileStaleInterval);
    }



    /**
     * Get the image associated with the tile number. If the image is not in the cache then an
     * loading attempt is performed in the background so that in the future the tile should
     * be in one of the caches.
     *
     * @param tileNumber
     *     the tile number to retrieve
     *
     * @return the image associated with the tile number or null if the image is not in the cache.
     *
     * @throws java.io.IOException
     *     if the tile image cannot be retrieved.
     */
    public BufferedImage getTileImage(SlippyTileNumber tileNumber) throws IOException
    {
        // A refreshed tile keeps its old image in memory until the disk copy is newer than the
        // date recorded at refresh time.
        if (refreshList.containsKey(tileNumber))
        {
            long modifiedDate = slippyFileCache.getDateAdded(tileNumber);
            if (modifiedDate > refreshList.get(tileNumber).getTime())
            {
                // modified after the refresh was requested
                memoryCache.clearTile(tileNumber);
                refreshList.remove(tileNumber);
            }
        }

        // Returns null on a miss; the caller gets the image on a later call once the background
        // fetch has filled the cache.
        BufferedImage result = memoryCache.getImage(tileNumber);

        if (result == null)
        {
            diskSource.queueTileToFetch(tileNumber);
        }
        return result;
    }


    /**
     * Returns null when ImageIO finds no reader for the bytes; read errors become unchecked
     * exceptions.
     */
    private BufferedImage readImage(byte[] data)
    {
        try
        {
            BufferedImage rawResult = ImageIO.read(new ByteArrayInputStream(data));
            if (rawResult == null)
                return null;
            return Util.getCompatibleImage(rawResult);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Return true if the image specifier by the tile number is in the memory cache or on the file system.
     */
    public boolean hasImage(SlippyTileNumber tileNumber)
    {
        // The disk check only tests for existence and does not load the tile into memory.
        return memoryCache.hasImage(tileNumber) || slippyFileCache.exists(tileNumber);
    }

    public void setListener(SlippyTileDownloadListener listener)
    {
        diskSource.setTileDownloadListener(listener);
    }

    /**
     * Remembers the download dates of the given tiles that exist on disk and queues the tiles to be
     * fetched again from the internet.
     */
    public void refreshTiles(List<SlippyTileNumber> tiles)
    {
        for (SlippyTileNumber slippyTileNumber : tiles)
        {
            long downloadDate = slippyFileCache.getDateAdded(slippyTileNumber);
            // A date of zero or less means the tile is not on disk, so there is nothing to compare
            // a new version against.
            if (downloadDate > 0)
            {
                refreshList.put(slippyTileNumber, new Date(downloadDate));
            }
        }

        // if the tile later has a timestamp after this time then it is consider the new version and will
        // be fetched from disk.
        for (SlippyTileNumber slippyTileNumber : tiles)
        {
            // Every tile is queued, including ones not recorded above.
            internetSource.queueTileToFetch(slippyTileNumber);
        }
    }

    public boolean isLegalTileCoordinate(SlippyTileNumber slippyTileNumber)
    {
        // The smaller of the global and per-source limits wins.
        if (slippyTileNumber.getZoom() > GLOBAL_TILE_MAX_ZOOM || slippyTileNumber.getZoom() > maximumZoom)
        {
            return false;
        }
        return internetSlippyTileFetcher.isLegalTileCoordinate(slippyTileNumber);

    }

    public SlippyFileCache getSlippyFileCache()
    {
        return slippyFileCache;
    }

    public boolean isImmediateFetch()
    {
        return immediateFetch;
    }
}
