package talveno.minecraft.core;

import java.util.List;

/**
 * Models a geo rectangle with a latitude/longitude and width/height in degrees.
 */
public class GeoRectangle
{
	private double latitude, longitude, width, height;

	/**
	  @param latitude  The latitude in decimal degrees. Must be between -90 and 90
	  @param longitude The longitude in decimal degrees, between -180 and 180
	  @param widthInDegrees The width of the rectangle in degrees of longitude.
	  @param heightInDegrees The height of the rectangle in degrees of latitude.
	*/
	public GeoRectangle(double latitude, double longitude, double widthInDegrees, double heightInDegrees) {

		// Only latitude and longitude are range checked; width and height are stored as given and
		// may be negative.
		if (latitude < -90 || latitude > 90) {
			throw new IllegalArgumentException("Latitude must be between -90 and 90: " + latitude);
		}
		if (longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("Longitude must be between -180 and 180: " + longitude);
		}

		this.latitude = latitude;
		this.longitude = longitude;
		this.width = widthInDegrees;
		this.height = heightInDegrees;
	}

	/**
	 * The minimum latitude of this GeoRectangle.  Equivalent to the latitude of the bottom border of this GeoRectangle.
	 */
	public double getLatitude() { return latitude; }

	/**
	 * The minimum longitude of this GeoRectangle.  Equivalent to the longitude of the left border of this GeoRectangle.
	 */
	public double getLongitude() { return longitude; }

	public double getWidth() { return width; }
	public double getHeight() { return height; }

	/** The longitude at which this GeoRectangle ends (the east side of the rectangle) */
	public double getMaxX() { return longitude + width; }

	/** The latitude at which this GeoRectangle ends (the top side of the rectangle) */
	public double getMaxY() { return latitude + height; }

	/**
	  Returns a string of the format "[latitude,longitude] width w height h"
	*/
	@Override
	public String toString() {
		return "[" + latitude + "," + longitude + "] width " + width + " height " + height;
	}

	/**
	 * Returns a string of the format "lng: long1 to long2 lat: lat1 to lat2"
	 */
	public String printBoundingBox() {
		return "lng: " +
				longitude + " to " + getMaxX() +
				" lat: " +
				getLatitude() + " to " + getMaxY();
	}

	/**
	 * Both borders are inclusive, so a point on an edge or corner counts as contained.
	 */
	public boolean contains(double latitude, double longitude) {
		if(latitude < getLatitude() || latitude > getMaxY()) return false;
		if(longitude < getLongitude() || longitude > getMaxX()) return false;
		return true;
	}

	public boolean contains(Coordinate coordinate) {
		return contains(coordinate.getLatitude(), coordinate.getLongitude());
	}

	public Coordinate getCentreCoordinate() {
		// For example, latitude -34, longitude 150, width 2, height 1 gives the centre -33.5, 151.
		return new CoordinateImpl(latitude + getHeight()/2, longitude + getWidth()/2);
	}

	public Coordinate getTopLeft() {
		return new CoordinateImpl(getMaxY(), getLongitude());
	}
	public Coordinate getTopRight() {
		return new CoordinateImpl(getMaxY(), getMaxX());
	}
	public Coordinate getBottomRight() {
		return new CoordinateImpl(getLatitude(), getMaxX());
	}
	public Coordinate getBottomLeft() {
		return new CoordinateImpl(getLatitude(), getLongitude());
	}

	/**
	 * Either corner order gives the same box, because the minimum values become the origin and the
	 * absolute differences become the size.
	 */
	public static GeoRectangle getBoundingBox(Coordinate location1, Coordinate location2) {
		double longitude = Math.min(location1.getLongitude(), location2.getLongitude());
		double latitude = Math.min(location1.getLatitude(), location2.getLatitude());

		double width = Math.abs(location1.getLongitude() - location2.getLongitude());
		double height = Math.abs(location1.getLatitude() - location2.getLatitude());
		return new GeoRectangle(latitude, longitude, width, height);
	}

	public static GeoRectangle getBoundingBox(Coordinate... coordinates) {
		if (coordinates.length == 0) {
			throw new IllegalArgumentException("Coordinate list cannot be empty");
		}

		// Starting from the widest values lets any first coordinate replace them. The empty check
		// above is required, because otherwise the constructor would reject Double.MAX_VALUE as a
		// latitude.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (Coordinate coordinate : coordinates) {
			minX = Math.min(minX, coordinate.getLongitude());
			minY = Math.min(minY, coordinate.getLatitude());
			maxX = Math.max(maxX, coordinate.getLongitude());
			maxY = Math.max(maxY, coordinate.getLatitude());
		}

		return new GeoRectangle(minY, minX, maxX - minX, maxY - minY);
	}

	/**
	 * An empty list leaves minY at Double.MAX_VALUE, so the constructor throws
	 * IllegalArgumentException.
	 */
	public static GeoRectangle getBoundingBoxFromGeoRectangles(List<GeoRectangle> geoRectangles) {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		for (GeoRectangle geoRectangle : geoRectangles) {
			minX = Math.min(minX, geoRectangle.getLongitude());
			minY = Math.min(minY, geoRectangle.getLatitude());
			// The maximum edges come from getMaxX and getMaxY, so the whole extent of each
			// rectangle is covered, not just its origin.
			maxX = Math.max(maxX, geoRectangle.getMaxX());
			maxY = Math.max(maxY, geoRectangle.getMaxY());
		}

		return new GeoRectangle(minY, minX, maxX - minX, maxY - minY);
	}
}
