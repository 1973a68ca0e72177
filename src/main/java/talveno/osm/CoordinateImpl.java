/*
 * An immutable, range-checked latitude/longitude point in degrees, with static helpers for
 * distances in metres, range checking and parsing. Every public distance method ends in the
 * haversine formula on a sphere of radius EARTH_RADIUS_KM. toString and fromCommaString use the
 * same "lat,lng" layout, so a printed value can be parsed back.
 */
package talveno.osm;

import com.google.common.base.Splitter;

import java.text.DecimalFormat;
import java.util.List;

public class CoordinateImpl implements Coordinate {

    private double latitude;
    private double longitude;

    /**
     * Mean earth radius; Geography uses the same figure, so distances and degree conversions agree
     * between the two classes.
     */
    private static final double EARTH_RADIUS_KM = 6371.009;

    /**
     * The integer part is optional and the fraction is fixed at six places, so 0.5 prints as
     * ".500000".
     */
    private static final DecimalFormat df = new DecimalFormat("#.000000");

    /**
     * Both bounds are inclusive, so exactly ±90 and ±180 are accepted.
     */
    public CoordinateImpl(double latitude, double longitude) {
        if (latitude > 90 || latitude < -90) {
            throw new IllegalArgumentException("Latitude must be between -90 and 90: " + latitude);
        } else if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitude must be between -180 and 180: " + longitude);
        }

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public CoordinateImpl(Coordinate other) {
        this(other.getLatitude(), other.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String toString() {
        return df.format(latitude) + "," + df.format(longitude);
    }

    public double distanceInMetres(Coordinate other) {
        return distanceInMetres(latitude, longitude, other.getLatitude(), other.getLongitude());
    }

    public static double distanceInMetres(Coordinate A, Coordinate B) {
        return distanceInMetres(A.getLatitude(), A.getLongitude(), B.getLatitude(), B.getLongitude());
    }

    public static double distanceInMetres(double latitude1, double longitude1, double latitude2, double longitude2) {
        return distanceInMetresHaversine(latitude1, longitude1, latitude2, longitude2);
    }


    private static double distanceInMetresSphericalLawOfCosines(double latitude1, double longitude1, double latitude2, double longitude2) {
        return Math.acos( Math.sin(latitude1*Math.PI/180)*Math.sin(latitude2*Math.PI/180) + Math.cos(latitude1*Math.PI/180)*Math.cos(latitude2*Math.PI/180)*Math.cos(longitude2*Math.PI/180-longitude1*Math.PI/180) ) * EARTH_RADIUS_KM * 1000;
    }

    /**
     * Worked example: one degree of latitude gives dLat ≈ 0.017453 rad, so a ≈ 7.615e-5 and c ≈
     * 0.017453, and the result is about 111,195 m.
     */
    private static double distanceInMetresHaversine(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = (latitude2 - latitude1) * Math.PI / 180;
        double dLon = (longitude2 - longitude1) * Math.PI / 180;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(latitude1 * Math.PI / 180) * Math.cos(latitude2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the angle between the points in radians; atan2 keeps it stable for very close
        // points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS_KM * c;
        return d * 1000; // meters
    }

    /**
     * Uses the same inclusive bounds as the constructor, so callers can test values before
     * constructing without catching an exception.
     */
    public static boolean isLegalCoordinate(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /**
     * Expects exactly one comma, as in "-33.9673,151.1025"; any other count throws. An unparsable
     * part throws NumberFormatException from Double.parseDouble, and a number out of range throws
     * from the constructor.
     */
    public static CoordinateImpl fromCommaString(String stringValue) {
        List<String> values = Splitter.on(',').splitToList(stringValue);
        if (values.size() != 2) {
            throw new IllegalArgumentException("String Value must have 2 numbers: " + stringValue);
        }
        double latitude = Double.parseDouble(values.get(0));
        double longitude = Double.parseDouble(values.get(1));
        return new CoordinateImpl(latitude,longitude);
    }
}
