package talveno.osm.mappanel;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * A interface for observable that will inform the caller about the download status
 */
public interface TileDownloadListener {
    /**
     * Called with the tile whose download completed.
     */
    void tileDownloaded(SlippyTileNumber slippyTileNumber);

    /**
     * Called with the tile whose download did not succeed.
     */
    void downloadFailed(SlippyTileNumber slippyTileNumber);
}
