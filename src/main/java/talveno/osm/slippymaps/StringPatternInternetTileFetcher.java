/*
 * Builds a tile URL by putting the tile's x, y and zoom into the pattern's placeholders, then
 * fetches it through the inherited string-based getTile.
 */
package talveno.osm.slippymaps;

import java.io.IOException;
import java.io.InputStream;

public class StringPatternInternetTileFetcher extends InternetSlippyTileFetcher
{
    private String urlPattern;

    public StringPatternInternetTileFetcher(String urlPattern)
    {
        super(urlPattern);
        this.urlPattern = urlPattern;
    }

    @Override
    public InputStream getTile(SlippyTileNumber tile) throws IOException
    {
        // Each replace swaps every copy of its placeholder, so a pattern without one simply omits
        // that value.
        String url = urlPattern.replace("{x}", Integer.toString(tile.getX()));
        url = url.replace("{y}", Integer.toString(tile.getY()));
        url = url.replace("{z}", Integer.toString(tile.getZoom()));
        return getTile(url);
    }
}
