/*
 * Identifies one map tile by x, y and zoom on a grid of 2^zoom by 2^zoom tiles, and converts
 * between tile numbers and latitude and longitude. The constructor validates the numbers and
 * computes the tile's geographic bounds at once, so each instance carries its BoundingBox.
 * Equality and hashing use only x, y and zoom, so caches and queues treat two instances of the
 * same tile as one.
 */
package talveno.osm.slippymaps;

import talveno.osm.GeoRectangle;

/**
 * Represents a slippy map tile number.
 */
public class SlippyTileNumber implements Comparable<SlippyTileNumber> {

    private static final int MAXIMUM_ZOOM = 19;

    private final int x;

    private final int y;

    // slightly confusingly do not call this zoomLevel, as that isn't the name in the slippy map wiki pages
    private final int zoom;

    private final BoundingBox bounds;

    public SlippyTileNumber(int x, int y, int zoom) {
        if (zoom < 0 || zoom > MAXIMUM_ZOOM)
            throw new IllegalArgumentException("zoom must be between 0 and 19. Zoom=" + zoom);
        // The upper bound is 2^zoom - 1; at zoom 2, x and y must lie in 0 to 3.
        if (x < 0 || x > (Math.pow(2, zoom) - 1))
            throw new IllegalArgumentException("x must be between 0 and " + (Math.pow(2, zoom) - 1) + ": " + x);
        if (y < 0 || y > (Math.pow(2, zoom) - 1))
            throw new IllegalArgumentException("y must be between 0 and " + (Math.pow(2, zoom) - 1) + ": " + y);
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.bounds = BoundingBox.tile2boundingBox(this.x, this.y, this.zoom);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public static SlippyTileNumber getSlippyTileFromLatLng(double lat, double lon, int zoom) {
        // This is the Web Mercator projection; for lat 0 and lon 0 at zoom 1, x = floor(180/360*2)
        // = 1 and y = floor((1 - log(0 + 1)/π)/2*2) = 1.
        int xTile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int yTile = (int) Math
                .floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2
                        * (1 << zoom));
        // Clamping keeps points on the far edge, such as lon 180 or latitudes beyond the
        // projection's limit, inside the grid instead of making the constructor throw.
        if (xTile < 0)
            xTile = 0;
        if (xTile >= (1 << zoom))
            xTile = ((1 << zoom) - 1);
        if (yTile < 0)
            yTile = 0;
        if (yTile >= (1 << zoom))
            yTile = ((1 << zoom) - 1);
        return new SlippyTileNumber(xTile, yTile, zoom);
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SlippyTileNumber))
            return false;

        SlippyTileNumber that = (SlippyTileNumber) o;

        // The bounds are left out because they follow from x, y and zoom.
        if (x != that.x)
            return false;
        if (y != that.y)
            return false;
        if (zoom != that.zoom)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = x;
        result = 31 * result + y;
        result = 31 * result + zoom;
        return result;
    }

    @Override
    public String toString() {
        return "SlippyMap x=" + x + " y=" + y + " zoom=" + zoom;
    }

    public static double tile2lon(int x, int z) {
        // This gives the tile's west edge: x=0 gives -180 and x=2^z gives 180.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z) {
        // This is the inverse Mercator formula for the north edge of row y; at z=1, y=1 gives n=0
        // and a latitude of 0.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Is the tile number in the range?
     */
    public static boolean isLegalTileNumber(int x, int y, int zoom) {
        // Applies the same rules as the constructor, but returns false instead of throwing.
        if (zoom < 0 || zoom > MAXIMUM_ZOOM)
            return false;
        if (x < 0 || x > (Math.pow(2, zoom) - 1))
            return false;
        if (y < 0 || y > (Math.pow(2, zoom) - 1))
            return false;
        return true;
    }

    @Override
    public int compareTo(SlippyTileNumber o) {
        return 0;
    }

    public static class BoundingBox {
        private double north;

        private double south;

        private double east;

        private double west;

        static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
            BoundingBox bb = new BoundingBox();
            // Rows count southward, so the north edge is row y and the south edge is row y+1.
            bb.north = tile2lat(y, zoom);
            bb.south = tile2lat(y + 1, zoom);
            bb.west = tile2lon(x, zoom);
            bb.east = tile2lon(x + 1, zoom);
            return bb;
        }

        @Override
        public String toString() {
            return "" + this.west + "," + this.north + " to " + this.east + "," + this.south;
        }

        public double getWidth() {
            return this.east - this.west;
        }

        /**
         * Both values are in degrees; the width is the same for every tile at a zoom, while the
         * height shrinks away from the equator.
         */
        public double getHeight() {
            return this.north - this.south;
        }

        public GeoRectangle asGeoRectangle() {
            // Passes the south and west edges, then the width and height in degrees.
            return new GeoRectangle(this.south, this.west, getWidth(), getHeight());
        }
    }

}
