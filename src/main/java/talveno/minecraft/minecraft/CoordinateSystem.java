package talveno.minecraft.minecraft;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mappanel.Point;

/**
 * Contains a rectangular area on the earths surface defined in (latitude, longitude) coordinates. It 
 * can calculate the size of the area in metres as well as maintain a new modified coordinate system where
 * every point corresponds to one metre away from the top Left Corner.
 * 
 *
 */
public class CoordinateSystem {
	private final GeoRectangle area;
	private final int widthInMetres;
	private final int heightInMetres;
	
	/**
	 * 
	 * @param area the area of the planet that this coordinate system covers
	 */
	public CoordinateSystem(GeoRectangle area) {
		this.area = area;
		
		// Sizes are truncated to whole metres; getCoordinate divides by them, so an area under one
		// metre on either side divides by zero.
		heightInMetres = (int) CoordinateImpl.distanceInMetres(area.getTopLeft(), area.getBottomLeft());
		widthInMetres = (int) CoordinateImpl.distanceInMetres(area.getTopLeft(), area.getTopRight());					
	}	

	public int getWidthInMetres() {
		return widthInMetres;
	}
	public int getHeightInMetres() {
		return heightInMetres;
	}
	
	/**
	 * Returns true if the given coordinate is in the area. 
	 */
	public boolean contains(Coordinate coordinate) {
		return area.contains(coordinate);
	}
	
	/**
	 * Gets an equivalent point based on a coordinate system that treats the top left corner of the area as 
	 * the origin and measures everything else in metres. It assumes the world is a square plane, so Longitude measurements
	 * will be more accurate near the equator and useless near the poles. 
	 */
	public Point getPoint(Coordinate coordinate) {
		//Calculate the x, y value by getting the distance between various known points on the map. 	        		
		int x = (int) CoordinateImpl.distanceInMetres(area.getTopLeft(), new CoordinateImpl(area.getTopLeft().getLatitude(), coordinate.getLongitude()));
		int y = (int) CoordinateImpl.distanceInMetres(area.getTopLeft(), new CoordinateImpl(coordinate.getLatitude(), area.getTopLeft().getLongitude()));
		
		return new Point(x, y);
	}
	
	public Coordinate getCoordinate(Point point) {
		// Linear degrees-per-metre scaling, the inverse of getPoint only while the area is small
		// enough to treat as flat.
		double latitude = area.getMaxY() - (area.getHeight() / heightInMetres * point.getY());
		double longitude = area.getLongitude() + (area.getWidth() / widthInMetres  * point.getX());
		CoordinateImpl coordinate = new CoordinateImpl(latitude, longitude);
		
		// Rejects points past the area, e.g. x greater than widthInMetres.
		if (!this.area.contains(coordinate)) {		
			throw new IllegalStateException("Coordinate " + coordinate + " is not in area " + area);
		}
		
		return coordinate;
	}
}
