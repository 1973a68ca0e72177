package talveno.osm.slippymaps;

import java.io.IOException;

/**
 * Storage of map tile files.
 */
public interface SlippyFileCache {

    /**
     * Replaces any earlier data for the tile. The data is expected to be image bytes that ImageIO
     * can decode.
     */
    void addTile(SlippyTileNumber slippyTileNumber, byte[] data) throws IOException;

    /**
     * returns the image data for a tile or null if not available.
     */
    byte[] getTile(SlippyTileNumber slippyTileNumber) throws IOException;

    /**
     * returns a date or timestamp (ie milliseconds since 1970) that the tile was downloaded, or <=0 if unknown or not
     * yet downloaded.
     */
    long getDateAdded(SlippyTileNumber slippyTileNumber);

    /**
     * does the file exist for this tile, and has been previously downloaded?
     */
    boolean exists(SlippyTileNumber slippyTileNumber);
}
