/*
 * Holds a latitude and a longitude that the constructor checks against -90..90 and -180..180.
 * toString writes them as "lat,long" with six decimals, and fromCommaString parses that comma form
 * back. A private helper computes the great-circle distance in metres with the spherical law of
 * cosines.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;

import java.text.DecimalFormat;
import java.util.List;

public class CoordinateImpl implements Coordinate {

    private double latitude;
    private double longitude;
    private static final double EARTH_RADIUS_KM = 6371.009;

    /**
     * The pattern always prints six decimals but no leading zero, so 0.5 prints as ".500000" and
     * -0.5 as "-.500000".
     */
    private static final DecimalFormat df = new DecimalFormat("#.000000");


    public CoordinateImpl(double latitude, double longitude) {
        // NaN fails both comparisons here and is accepted.
        if (latitude > 90 || latitude < -90) {
            throw new IllegalArgumentException("Latitude must be between -90 and 90: " + latitude);
        }
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitude must be between -180 and 180: " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }


    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return df.format(latitude) + "," + df.format(longitude);
    }

    private static double distanceInMetresSphericalLawOfCosines(double lat1, double long1, double lat2, double long2) {
        final double lat1Rad = lat1 * Math.PI / 180f;
        final double lat2Rad = lat2 * Math.PI / 180f;
        final double long1Rad = long1 * Math.PI / 180f;
        final double long2Rad = long2 * Math.PI / 180f;
        // Cosine of the central angle between the points.
        double angRad = Math.sin(lat1Rad) * Math.sin(lat2Rad)
                + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(long2Rad - long1Rad);
        // acos turns the cosine into the central angle in radians; multiplying by the mean Earth
        // radius in km and by 1000 gives metres, so a quarter circle, pi/2, comes to about
        // 10,007,558 m.
        return Math.acos(angRad) * EARTH_RADIUS_KM * 1000;
    }

    public static boolean isLegalCoordinate(double latitude, double longitude) {
        return latitude >= -90 && latitude <= 90 &&
                longitude >= -180 && longitude <= 180;
    }

    /**
     * Splits on every comma without trimming, but parseDouble ignores surrounding whitespace, so
     * "10.5, 20.25" parses. A third value or a missing comma throws IllegalArgumentException, and
     * a non-number throws NumberFormatException, a subclass of it.
     */
    public static CoordinateImpl fromCommaString(String stringValue) {
        List<String> values = Splitter.on(',').splitToList(stringValue);
        if (values.size() != 2) {
            throw new IllegalArgumentException("String Value must have 2 numbers: " + stringValue);
        }
        double latitude = Double.parseDouble(values.get(0));
        double longitude = Double.parseDouble(values.get(1));
        return new CoordinateImpl(latitude, longitude);
    }
}
