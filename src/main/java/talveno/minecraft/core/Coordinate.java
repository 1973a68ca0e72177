package talveno.minecraft.core;

public interface Coordinate {
    double getLatitude();
    double getLongitude();

    /**
     * The Haversine distance is symmetric, so a.distanceInMetres(b) equals b.distanceInMetres(a).
     */
    default double distanceInMetres(Coordinate other) {
        return distanceInMetres(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
    }

    /**
     * Great-circle metres on a sphere of radius 6371.009 km, by the same Haversine formula as
     * talveno.osm.CoordinateImpl, so both packages agree on distances.
     */
    static double distanceInMetres(double latitude1, double longitude1, double latitude2, double longitude2) {
        return talveno.osm.CoordinateImpl.distanceInMetres(latitude1, longitude1, latitude2, longitude2);
    }
}
