/*
 * Immutable value for the map view's top-left corner in degrees, plus a zoom level; the
 * constructor rejects out-of-range values, so every instance holds a valid position.
 */
package talveno.osm.mappanel;

public class NavigationLocation {
    private final double lng, lat;
    private final int zoom;

    /**
     * Takes latitude before longitude, the reverse of toString's order; bounds are inclusive, so
     * ±180 and ±90 pass.
     */
    public NavigationLocation(double lat, double lng, int zoom) {
        if (lng < -180 || lng > 180) {
            throw new IllegalArgumentException("longitude must be between -180 && 180: " + lng);
        }
        if (lat < -90 || lat > 90) {
            throw new IllegalArgumentException("latitude must be between -90 && 90: " + lat);
        }
        if (zoom < 0) {
            throw new IllegalArgumentException("zoom cannot be negative: " + zoom);
        }
        this.lng = lng;
        this.lat = lat;
        this.zoom = zoom;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return lng + ", " + lat + " zoom=" + zoom;
    }
}
