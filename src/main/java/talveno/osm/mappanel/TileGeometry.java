package talveno.osm.mappanel;

import java.util.ArrayList;
import java.util.List;

import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * A class that do a translations between tiles and lat-long
 */
public class TileGeometry {

    // we will assume that tile will be in a fixed size.
    public static final int TILE_WIDTH = 256, TILE_HEIGHT = 256;

    public TileGeometry() {
    }

    /**
     * Get a list of tiles that fill the viewport.
     *
     * @param navigationLocation
     * @param viewportWidthInPixels
     * @param viewportHeightInPixels
     * @return
     */
    public List<SlippyTileNumber> getTiles(NavigationLocation navigationLocation, int viewportWidthInPixels, int viewportHeightInPixels) {
        // Returns tiles column by column, starting from the tile holding the top-left corner.
        List<SlippyTileNumber> result = new ArrayList<>();
        SlippyTileNumber topLeftTile = getSlippyTileFromNavigationLocation(navigationLocation);
        // The top-left tile starts at or left of and above the viewport's corner, so the width it
        // sticks out by is added. Integer division; the loops run to this value inclusive, so a
        // partial tile on the right or bottom is included. Example: a width of 500 from 200 pixels
        // into the tile gives 700/256 = 2, 3 columns.
        Point topLeftPaintPoint = getPaintPoint(navigationLocation, topLeftTile);
        int xWidth = (viewportWidthInPixels - topLeftPaintPoint.getX()) / TILE_WIDTH;
        int yWidth = (viewportHeightInPixels - topLeftPaintPoint.getY()) / TILE_HEIGHT;
        for (int x = 0; x <= xWidth; x++) {
            for (int y = 0; y <= yWidth; y++) {
                // No bounds check, so near the map edge the tile numbers can exceed the valid
                // range for the zoom.
                SlippyTileNumber newTile = new SlippyTileNumber(topLeftTile.getX() + x, topLeftTile.getY() + y, topLeftTile.getZoom());
                result.add(newTile);
            }
        }
        return result;
    }

    /**
     * Get the (x,y) pixel coordinate, relative to the navigation location, at which
     * the tile should be painted.
     *
     * @param navigationLocation
     * @param slippyTileNumber
     * @return point of where the tile should be painted.
     */
    public Point getPaintPoint(NavigationLocation navigationLocation, SlippyTileNumber slippyTileNumber) {

        // how far is this tile origin (top-left) to the viewport origin (top-left)?
        double topLeftLng = SlippyTileNumber.tile2lon(slippyTileNumber.getX(), slippyTileNumber.getZoom());
        // Degree offset is converted to pixels using this tile's own width. Linear scaling within
        // one tile is assumed.
        double xOffset = topLeftLng - navigationLocation.getLng();
        double tileWidth = slippyTileNumber.getBounds().getWidth();
        int xOffsetPixels = (int) (xOffset / tileWidth * TILE_WIDTH);

        double topLeftLat = SlippyTileNumber.tile2lat(slippyTileNumber.getY(), slippyTileNumber.getZoom());
        double yOffset = topLeftLat - navigationLocation.getLat();
        double tileHeight = slippyTileNumber.getBounds().getHeight();
        // Casting truncates toward zero, so results can be off by up to one pixel.
        int yOffsetPixels = (int) (yOffset / tileHeight * TILE_HEIGHT);

        // Latitude grows upward while screen y grows downward, hence the sign flip.
        return new Point(xOffsetPixels, -yOffsetPixels); // negative because it is screen coordinate.
    }


    /**
     * Given that current navigation location (in longitude, latitude, zoom), pan the viewport by the given pixel deltas
     *
     * @param currentLocation
     * @param slippyTileNumber
     * @param deltaX
     * @param deltaY
     * @return the new navigation location generated from the panning
     */
    public static NavigationLocation translateNavigation(NavigationLocation currentLocation, SlippyTileNumber slippyTileNumber, int deltaX, int deltaY) {
        // Degrees per pixel depend on zoom, so a tile from another zoom level would give the wrong
        // scale.
        if (slippyTileNumber.getZoom() != currentLocation.getZoom()) {
            throw new IllegalArgumentException("Tile zoom must be same as navigationLocation zoom: tile=" + slippyTileNumber.getZoom() + " <> " + currentLocation.getZoom());
        }

        double deltaLng = xPixelsToDegreesLongitude(slippyTileNumber, deltaX);
        double deltaLat = yPixelsToDegreesLatitude(slippyTileNumber, deltaY);

        // Dragging right moves the view west, so the pixel delta is subtracted from longitude.
        // Dragging down moves the view north, so it is added to latitude.
        double newLng = currentLocation.getLng() - deltaLng;
        // Clamped so the NavigationLocation constructor does not throw when panning past the world
        // edge.
        newLng = Math.max(newLng, -180);
        newLng = Math.min(newLng, 180);

        double newLat = currentLocation.getLat() + deltaLat;
        newLat = Math.max(newLat, -90);
        newLat = Math.min(newLat, 90);

        return new NavigationLocation(newLat, newLng, currentLocation.getZoom());
    }

    /**
     * Return the pixel coordinate of (lng,lat) relative to the current navigation location
     *
     * @param currentLocation
     * @param lng
     * @param lat
     * @return
     */
    public Point getPoint(NavigationLocation currentLocation, double lng, double lat) {
        SlippyTileNumber slippyTileNumber = getSlippyTileFromNavigationLocation(currentLocation);
        return getPoint(currentLocation, slippyTileNumber, lng, lat);
    }

    public Point getPoint(NavigationLocation currentLocation, SlippyTileNumber slippyTileNumber, double lng, double lat) {
        // Scale comes from one tile's bounds, so points far from that tile drift as latitude
        // changes.
        double xTiles = (lng - currentLocation.getLng()) / slippyTileNumber.getBounds().getWidth();
        double yTiles = (currentLocation.getLat() - lat) / slippyTileNumber.getBounds().getHeight();

        int x = (int) (xTiles * TILE_WIDTH);
        int y = (int) (yTiles * TILE_HEIGHT);
        return new Point(x, y);
    }


    /**
     * Return the geog translation of pixel coordinate translation dx
     *
     * @param slippyTileNumber
     * @param xPixels
     * @return
     */
    public static double xPixelsToDegreesLongitude(SlippyTileNumber slippyTileNumber, int xPixels) {
        // Example: a tile 0.0027 degrees wide and 128 pixels gives 0.00135 degrees.
        return slippyTileNumber.getBounds().getWidth() * xPixels / TILE_WIDTH;
    }

    /**
     * Return the geog translation of pixel coordinate translation dy
     *
     * @param slippyTileNumber
     * @param yPixels
     * @return
     */
    public static double yPixelsToDegreesLatitude(SlippyTileNumber slippyTileNumber, int yPixels) {
        return slippyTileNumber.getBounds().getHeight() * yPixels / TILE_HEIGHT;
    }


    /**
     * Tile containing the navigation location, which is the viewport's top-left corner.
     */
    public static SlippyTileNumber getSlippyTileFromNavigationLocation(NavigationLocation navigationLocation) {
        return SlippyTileNumber.getSlippyTileFromLatLng(navigationLocation.getLat(), navigationLocation.getLng(), navigationLocation.getZoom());
    }
}
