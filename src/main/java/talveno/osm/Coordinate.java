/*
 * A read-only latitude/longitude pair in degrees, with a default great-circle distance in metres.
 */
package talveno.osm;

public interface Coordinate {
    double getLatitude();
    double getLongitude();

    default double distanceInMetres(Coordinate other) {
        return CoordinateImpl.distanceInMetres(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
    }

}
