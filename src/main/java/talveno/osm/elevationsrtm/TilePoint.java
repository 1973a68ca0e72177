/*
 * Identifies a one-degree tile by the integer latitude and longitude of its lower corner. It has
 * value equality, so it can key the tile caches.
 */
package talveno.osm.elevationsrtm;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;

public class TilePoint {

    private int longitude;
    private int latitude;

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public GeoRectangle getBoundingBox() {
        return new  GeoRectangle(latitude, longitude, 1, 1);
    }

    public TilePoint(int latitude, int longitude) {
        // Bounds are inclusive, so 90 and 180 are accepted.
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Not a legal latitude: " + latitude);
        }
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Not a legal longitude: " + longitude);
        }
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TilePoint tilePoint = (TilePoint) o;

        if (longitude != tilePoint.longitude) return false;
        if (latitude != tilePoint.latitude) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For example, (-32, 151) hashes to 151 * 31 - 32 = 4649.
        int result = longitude;
        result = 31 * result + latitude;
        return result;
    }

    @Override
    public String toString() {
        // Latitude comes first, for example "-32,151".
        return latitude + "," + longitude;
    }

    /**
     * floor rounds toward negative infinity, so latitude -32.5 falls in tile -33, not -32.
     */
    public static TilePoint calculateTilePoint(Coordinate coordinate) {
        return new TilePoint(
                (int) Math.floor(coordinate.getLatitude()),
                (int) Math.floor(coordinate.getLongitude()));
    }
}
