package talveno.osm.mappanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import talveno.osm.Coordinate;
import talveno.osm.slippymaps.SlippyTileNumber;
import talveno.osm.slippymaps.SlippyTileSource;

/**
 * A class responsible for painting tile
 */
public class TilePainter {
    private TileGeometry tileGeometry;
    private int tileWidth;
    private int tileHeight;
    private SlippyTileSource tileSource;

    public TilePainter(int tileWidth, int tileHeight, SlippyTileSource tileSource) {
        if (tileWidth <= 0) {
            throw new IllegalArgumentException("tileWidth must be greater than 0: " + tileWidth);
        }
        if (tileHeight <= 0) {
            throw new IllegalArgumentException("tileHeight must be greater than 0: " + tileHeight);
        }
        if (tileSource == null) {
            throw new NullPointerException("tilesources is null");
        }
        this.tileSource = tileSource;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tileGeometry = new TileGeometry();
    }

    /**
     * Perform the paintComponent operation
     *
     * @param location       navigation location
     * @param g              graphics to use
     * @param viewportWidth  viewport width
     * @param viewportHeight viewport height
     * @param transparency   opacity of the painted tiles
     */
    public void paintMap(NavigationLocation location, Graphics2D g, int viewportWidth, int viewportHeight, float transparency) {

        // Saved so the alpha composite set below does not leak to later painting on the same
        // Graphics.
        Composite originalComposite = g.getComposite();
        // At 1.0 or above the composite is left untouched. Values outside 0..1 would make
        // AlphaComposite.getInstance throw.
        if (transparency < 1.0f) {
            Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency);
            g.setComposite(composite);
        }
        SlippyTileNumber topLeftTile = TileGeometry.getSlippyTileFromNavigationLocation(location);

        //
        // determine the tiles that should be painted in this operation
        //
        Set<SlippyTileNumber> requiredTiles = getRequiredTiles(topLeftTile, viewportWidth, viewportHeight);

        //
        // determine the tiles that are missing
        //
        Collection<SlippyTileNumber> missingTiles = new ArrayList<>();
        for (SlippyTileNumber tile : requiredTiles) {
            if (!tileSource.hasImage(tile)) {
                missingTiles.add(tile);
            }
        }

        //
        // convert each missing tile to the covering tile one zoom level up; at zoom 0 there is
        // no level up
        //
        if (location.getZoom() > 0) {
            Collection<SlippyTileNumber> upsizedTiles = new HashSet<>();
            for (SlippyTileNumber tile : missingTiles) {
                upsizedTiles.add(getUpsizedTile(tile));
            }

            // paint this first
            paintTiles(location, g, viewportWidth, viewportHeight, 2, upsizedTiles);
        }

        //
        // now paint the actual tiles. This has to be done after, so the actual tiles
        // are drawn over the upsized ones.
        //
        paintTiles(location, g, viewportWidth, viewportHeight, 1, requiredTiles);

        g.setComposite(originalComposite);
    }

    /**
     * Paint a set of tiles using a specified scale.
     *
     * @param location       location
     * @param g              graphics
     * @param viewportWidth  width of viewport
     * @param viewportHeight height of viewport
     * @param scale          scale used (1 for actual tiles, 2 for tiles one zoom level up)
     * @param tilesToPaint   tiles to paint
     */
    private void paintTiles(NavigationLocation location, Graphics2D g, int viewportWidth, int viewportHeight, int scale, Collection<SlippyTileNumber> tilesToPaint) {
        // Scale 1 keeps the zoom; scale 2 gives zoom - 1. Only these two scales map correctly.
        int zoom = location.getZoom() - scale + 1;
        NavigationLocation effectiveLocation = new NavigationLocation(location.getLat(), location.getLng(), zoom);
        SlippyTileNumber effectiveTopLeftTile = TileGeometry.getSlippyTileFromNavigationLocation(effectiveLocation);


        // calculate the pixel origin
        Point effectiveOffset = tileGeometry.getPaintPoint(effectiveLocation, effectiveTopLeftTile);
        // multiply by the scale, because we are painting the upsized pixels
        effectiveOffset = new Point(effectiveOffset.getX() * scale, effectiveOffset.getY() * scale);
        // The +1 with <= gives two extra tiles in each direction, to cover partial tiles at both
        // edges.
        for (int x = 0; x <= (viewportWidth / (tileWidth * scale)) + 1; x++) {
            for (int y = 0; y <= (viewportHeight / (tileHeight * scale)) + 1; y++) {
                // check whether or not the tiles actually exists
                // for example, if location is longitude=0 and latitude=0 at zoom 4, then the tileItem that is mathematical
                // correct could be (16,16), but it will be out of bounds, in this case 15,15
                if (SlippyTileNumber.isLegalTileNumber(effectiveTopLeftTile.getX() + x, effectiveTopLeftTile.getY() + y, zoom)) {

                    SlippyTileNumber tileNumber = new SlippyTileNumber(effectiveTopLeftTile.getX() + x, effectiveTopLeftTile.getY() + y, zoom);
                    // Only tiles in the requested set are drawn, even though the grid loop visits
                    // all positions.
                    if (tilesToPaint.contains(tileNumber)) {

                        Rectangle paintRectangle = new Rectangle(x * tileWidth * scale + effectiveOffset.getX(), y * tileHeight * scale + effectiveOffset.getY(), tileWidth * scale, tileHeight * scale);

                        // skip tiles outside of the clip
                        if (g.getClip() == null || g.getClip().intersects(paintRectangle)) {

                            // paint the tile
                            if (tileSource.isLegalTileCoordinate(tileNumber)) {
                                try {
                                    BufferedImage image = tileSource.getTileImage(tileNumber);
                                    if (image != null) {
                                        g.drawImage(image, paintRectangle.x, paintRectangle.y, paintRectangle.width, paintRectangle.height, null);
                                    }
                                } catch (IOException e) {
                                    // A failed tile is logged and skipped, so one bad tile does
                                    // not stop the rest of the map from painting.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The parent tile is found by looking up the child's centre one zoom lower, so it is only asked
     * for above zoom 0.
     */
    private SlippyTileNumber getUpsizedTile(SlippyTileNumber tile) {
        Coordinate centreCoordinate = tile.getBounds().asGeoRectangle().getCentreCoordinate();
        return SlippyTileNumber.getSlippyTileFromLatLng(centreCoordinate.getLatitude(), centreCoordinate.getLongitude(), tile.getZoom() - 1);
    }

    /**
     * Get requiredTiles to be painted.
     *
     * @param topLeftTile    top-left tile
     * @param viewportWidth  width of the viewport
     * @param viewportHeight height of the viewport
     * @return requiredTiles to paint
     */
    private Set<SlippyTileNumber> getRequiredTiles(SlippyTileNumber topLeftTile, int viewportWidth, int viewportHeight) {
        Set<SlippyTileNumber> result = new HashSet<>();
        // Same grid extent as paintTiles at scale 1, so every tile it visits can be found in this
        // set.
        for (int x = 0; x <= (viewportWidth / tileWidth) + 1; x++) {
            for (int y = 0; y <= (viewportHeight / tileHeight) + 1; y++) {
                // check whether or not the tiles actually exists
                // for example, if location is longitude=0 and latitude=0 at zoom 4, then the tileItem that is mathematical
                // correct could be (16,16), but it will be out of bounds, in this case 15,15
                if (SlippyTileNumber.isLegalTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom())) {
                    SlippyTileNumber tileNumber = new SlippyTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom());
                    result.add(tileNumber);
                }
            }
        }
        return result;
    }



}
