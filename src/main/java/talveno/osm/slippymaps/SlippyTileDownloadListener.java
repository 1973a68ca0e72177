package talveno.osm.slippymaps;

/**
 * receive progress on the map tile downloads.
 */
public interface SlippyTileDownloadListener {

    /**
     * a tile was downloaded.
     */
    void tileDownloaded(SlippyTileNumber tile);

    /**
     * a tile could not be downloaded, because of problems with the Internet or whatever.
     */
    void downloadFailed(SlippyTileNumber tile);

    /**
     * a tile is available in the memory cache to be retrieved, after it was loaded from the disk cache.
     */
    void tileAvailable(SlippyTileNumber tile);
}
