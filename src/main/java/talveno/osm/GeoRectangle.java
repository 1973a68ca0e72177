/*
 * An axis-aligned box in degrees, stored as a bottom-left corner plus a width (longitude span) and
 * a height (latitude span). Max edges, corners and the centre are all derived from those four
 * values. The static factories build boxes from two points, a list of Locations, a centre plus a
 * size in metres (through Geography), or several boxes. Containment is edge-inclusive, but
 * intersection goes through java.awt Rectangle2D, where rectangles that only touch do not count.
 */
package talveno.osm;

import java.awt.geom.Rectangle2D;
import java.util.List;

import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 *  An axis-aligned bounding rectangle specified by longitude/latitude coordinates
 *  and dimensions in degrees rather than metres.
 */
public class GeoRectangle {

    //Bottom Left of the rectangle
    private double latitude;
    /**
     * Together with latitude, this is the bottom-left corner; the other edges are found by adding
     * width and height.
     */
    private double longitude;

    private double width; //x axis
    private double height; // y axis

    /**
     * Only the corner is range-checked; width and height are stored as given.
     */
    public GeoRectangle(double latitude, double longitude, double width, double height) {
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Latitude must be between -90 and 90: " + latitude);
        } else if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitude must be between -180 and 180: " + longitude);
        }

        this.latitude = latitude;
        this.longitude = longitude;
        this.width = width;
        this.height = height;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * @return the highest x coordinate, i.e. the rightmost longitude of the rectangle
     */
    public double getMaxX() {
        return longitude + width;
    }

    /**
     * @return the highest y coordinate, i.e. the top latitude of the rectangle
     */
    public double getMaxY() {
        return latitude + height;
    }

    public String toString() {
        return "[" + latitude + "," + longitude + "] width " + width + " height " + height;
    }

    public String printBoundingBox(){
        return "lng: " + longitude + " to " + getMaxX() + " lat: " + getLatitude() + " to " + getMaxY();
    }

    /**
     * All four edges are inclusive. For corner (-34, 151) with width 1 and height 1, the top-right
     * point (-33, 152) returns true.
     */
    public boolean contains(double latitude, double longitude) {

        if (latitude < getLatitude() || latitude > getMaxY()) {
            return false;
        }

        if (longitude < getLongitude() || longitude > getMaxX()) {
            return false;
        }
        return true;
    }

    public boolean contains(Coordinate coordinate) {
        return contains(coordinate.getLatitude(),coordinate.getLongitude());
    }

    /**
     * Built through CoordinateImpl, so a centre outside the legal lat/lng range throws.
     */
    public Coordinate getCentreCoordinate() {
        return new CoordinateImpl(latitude + (getHeight() / 2.0),longitude + (getWidth() / 2.0));
    }

    /**
     * Longitude becomes x and latitude becomes y. Rectangle2D needs overlapping interiors and
     * returns false when either box has zero width or height, so boxes sharing only an edge do not
     * intersect, although contains would accept a point on that edge.
     */
    public boolean intersects(GeoRectangle otherRectangle) {
        Rectangle2D thisRect = new Rectangle2D.Double(this.longitude,this.latitude, this.width, this.height);
        Rectangle2D otherRect = new Rectangle2D.Double(otherRectangle.getLongitude(),otherRectangle.getLatitude(), otherRectangle.getWidth(), otherRectangle.getHeight());
        return thisRect.intersects(otherRect);
    }

    /**
     * Each corner getter builds a CoordinateImpl, so a box whose max edges pass ±90 or ±180 throws
     * here.
     */
    public Coordinate getTopLeft() {
        return new CoordinateImpl(getMaxY(),getLongitude());
    }

    public Coordinate getTopRight() {
        return new CoordinateImpl(getMaxY(),getMaxX());
    }

    public Coordinate getBottomRight() {
        return new CoordinateImpl(getLatitude(),getMaxX());
    }

    public Coordinate getBottomLeft() {
        return new CoordinateImpl(getLatitude(),getLongitude());
    }

    /**
     * The order of the two points does not matter. For example, (-33.9, 151.1) and (-32.9, 151.7)
     * give corner (-33.9, 151.1), width 0.6 and height 1.0.
     */
    public static GeoRectangle getBoundingBox(Coordinate location1, Coordinate location2) {
        double longitude = Math.min(location1.getLongitude(), location2.getLongitude());
        double latitude = Math.min(location1.getLatitude(), location2.getLatitude());
        double width = Math.abs(location1.getLongitude() - location2.getLongitude());
        double height = Math.abs(location1.getLatitude() - location2.getLatitude());
        return new GeoRectangle(latitude,longitude,width,height);
    }

    /**
     * A single Location gives a box of zero width and height.
     */
    public static GeoRectangle getBoundingBox(List<Location> coordinates) {
        if (coordinates.isEmpty()) {
            throw new IllegalArgumentException("Coordinate list cannot be empty");
        }

        // The minimums start at the largest double and the maximums at its negative, so the first
        // coordinate sets all four.
        double minX = Double.MAX_VALUE,
                minY = Double.MAX_VALUE,
                maxX = -Double.MAX_VALUE,
                maxY = -Double.MAX_VALUE;
        for (Coordinate coordinate : coordinates) {
            minX = min(minX,coordinate.getLongitude());
            minY = min(minY,coordinate.getLatitude());
            maxX = max(maxX,coordinate.getLongitude());
            maxY = max(maxY,coordinate.getLatitude());
        }

        return new GeoRectangle(minY,minX,maxX - minX, maxY - minY);
    }

    /**
     * The same metre length is used for both sides, so the box is square in metres but not in
     * degrees. At latitude 0 a width of 1000 m gives about 0.008993 degrees each way, centred on
     * lat, lng.
     */
    public static GeoRectangle getBoundingBoxFromCentre(double lat, double lng, int width) {
        double widthInDegrees = Geography.convertMetresToDegreesLongitude(lat, width);
        double heightInDegrees = Geography.convertMetresToDegreesLatitude(width);
        return new GeoRectangle(lat - (heightInDegrees / 2),lng - (widthInDegrees / 2),widthInDegrees,heightInDegrees);
    }

    /**
     * An empty list leaves minY at Double.MAX_VALUE, which fails the constructor's latitude check
     * and throws IllegalArgumentException.
     */
    public static GeoRectangle getBoundingBoxFromGeoRectangles(List<GeoRectangle> geoRectangles) {
        double minX = Double.MAX_VALUE,
                minY = Double.MAX_VALUE,
                maxX = -Double.MAX_VALUE,
                maxY = -Double.MAX_VALUE;
        for (GeoRectangle geoRectangle : geoRectangles) {
            minX = min(minX,geoRectangle.getLongitude());
            minY = min(minY,geoRectangle.getLatitude());
            maxX = max(maxX,geoRectangle.getMaxX());
            maxY = max(maxY,geoRectangle.getMaxY());
        }

        return new GeoRectangle(minY,minX,maxX - minX, maxY - minY);
    }
}
