/*
 * Converts between metres and degrees on a sphere with the same radius as CoordinateImpl, and
 * measures point-to-line distances. The degree/metre conversions treat a longitude degree as
 * shrinking with the cosine of latitude, while a latitude degree stays constant. The line and
 * segment distances work directly in degree units on a flat plane, not in metres. closestLocation
 * instead compares true haversine distances through Coordinate.
 */
package talveno.osm;

public class Geography {

    private static final double EARTH_RADIUS_KM = 6371.009;

    /**
     * The circle of latitude has radius R·cos(lat). For example, 100 m at 45° is 100 / (6371009 ×
     * 0.7071) rad, which is about 0.0012718 degrees.
     */
    public static double convertMetresToDegreesLongitude(double latitude, double distance) {
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Latitude must be between -90 and 90: " + latitude);
        }

        double earthRadiusAtLatitude = Geography.EARTH_RADIUS_KM * Math.cos(Geography.deg2rad(latitude));
        double diffLong = distance / earthRadiusAtLatitude / 1000;
        return Geography.rad2deg(diffLong);
    }

    //Longitude doesn't vary with distance so we don't need to pass it in.
    public static double convertMetresToDegreesLatitude(double distance) {
        // Dividing by the radius in km and then by 1000 is the same as dividing by the radius in
        // metres; 1000 m is about 0.008993 degrees.
        double diffLat = distance / EARTH_RADIUS_KM / 1000;
        return rad2deg(diffLat);
    }

    /**
     * This is the inverse of convertMetresToDegreesLatitude; one degree gives about 111,195 m.
     */
    public static double latitudeToMetres(double degreesLatitude) {
        double diffLat = deg2rad(degreesLatitude);
        double km = diffLat * Geography.EARTH_RADIUS_KM;
        return km * 1000;
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * The result is in degrees, not metres, and measures the distance to the full line, not just
     * the segment between p1 and p2.
     */
    private static double distanceToInfiniteLine(Coordinate coordinate, Coordinate p1, Coordinate p2) {

        double x0 = coordinate.getLongitude();
        double y0 = coordinate.getLatitude();

        double x1 = p1.getLongitude();
        double x2 = p2.getLongitude();
        double y1 = p1.getLatitude();
        double y2 = p2.getLatitude();

        //Distance from a point to the line through p1 and p2
        double numerator = Math.abs((y2 - y1) * x0 - (x2 - x1) * y0 + x2 * y1 - y2 * x1);
        double denominator = Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));

        return numerator / denominator;
    }

    private static double sqr(double x) {
        return x * x;
    }

    private static double distanceSquared(Coordinate p1, Coordinate p2) {
        return sqr(p1.getLongitude() - p2.getLongitude()) + sqr(p1.getLatitude() - p2.getLatitude());
    }

    /**
     * The result is a squared distance in degrees. Example: from (lat 0, lng 0) to (lat 0, lng 2)
     * with p at (lat 1, lng 1), lineLength is 4 and t = (1×2 + 1×0) / 4 = 0.5, so the projection
     * is (0, 1) and the result is 1.
     */
    public static double distToSegmentSquared(Coordinate p, Coordinate lineStart, Coordinate lineEnd) {

        //Project p onto the segment and clamp the projection to its end points

        double lineLength = distanceSquared(lineStart,lineEnd);
        // A zero-length segment is a single point, and this return also avoids dividing by zero
        // when computing t.
        if( lineLength == 0.0 ) {
            return distanceSquared(p, lineStart);
        }

        double t = ((p.getLongitude() - lineStart.getLongitude()) * (lineEnd.getLongitude() - lineStart.getLongitude()) + (p.getLatitude() - lineStart.getLatitude()) * (lineEnd.getLatitude() - lineStart.getLatitude())) / lineLength;
        // A t below 0 or above 1 means the projection falls beyond an end point, so the nearer end
        // point is used instead.
        if (t < 0) {
            return distanceSquared(p, lineStart);
        } else if (t > 1) {
            return distanceSquared(p, lineEnd);
        }

        Coordinate coordinate = new CoordinateImpl(lineStart.getLatitude() + t * (lineEnd.getLatitude() - lineStart.getLatitude()), lineStart.getLongitude() + t * (lineEnd.getLongitude() - lineStart.getLongitude()));
        return distanceSquared(p, coordinate);
    }

    /**
     * Treats the two points as sharing one latitude, so only the longitude term of haversine
     * remains. At latitude 0, one degree gives about 111,195 m.
     */
    public static double longitudeToMetres(double longitude, double latitude) {
        //needs latitude to work properly. This is the Haversine Formula for one Lat value only.
        double dLon = longitude * Math.PI / 180;
        double a =
                Math.cos(latitude * Math.PI / 180.0) * Math.cos(latitude * Math.PI / 180.0) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS_KM * c;
        return d * 1000; // meters
    }

    /**
     * Returns null when no targets are given. On a tie the first target wins, because only a
     * strictly smaller distance replaces the result.
     */
    public static Coordinate closestLocation(Coordinate from, Coordinate... targets) {
        Coordinate result = null;
        double closestDistance = Double.MAX_VALUE;
        for (Coordinate coordinate : targets) {
            double distance = from.distanceInMetres(coordinate);
            if (distance < closestDistance) {
                result = coordinate;
                closestDistance = distance;
            }
        }

        return result;
    }
}
