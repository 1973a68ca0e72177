/*
 * Holds fixed positions for reuse across the program: a raw latitude/longitude pair for Loftus, a
 * world view for NavigationLocation, and Coordinate constants for several NSW towns plus Hobart
 * and Brisbane. Each Coordinate constant is built through CoordinateImpl, so its range check runs
 * once, when the class loads.
 */
package talveno.osm;

import talveno.osm.mappanel.NavigationLocation;

public class CommonLocations {
    public static final double LOFTUS_LAT = -34.0436;
    public static final double LOFTUS_LNG = 151.048;

    //Places in NSW
    public static NavigationLocation WHOLE_WORLD =  new NavigationLocation(60, -120, 3);
    public static Coordinate HURSTVILLE = new CoordinateImpl(-33.9673, 151.1025);
    public static Coordinate ST_LEONARDS = new CoordinateImpl(-33.8235, 151.1943);
    public static Coordinate MUSWELLBROOK = new CoordinateImpl(-32.2615, 150.8859);
    public static Coordinate MAITLAND = new CoordinateImpl(-32.7380, 151.5523);
    public static Coordinate GOSFORD = new CoordinateImpl(-33.4305, 151.3388);
    public static Coordinate NEWCASTLE = new CoordinateImpl(-32.9158, 151.7446);
    public static Coordinate ADAMSTOWN = new CoordinateImpl(-32.9340, 151.7202);

    public static Coordinate HOBART = new CoordinateImpl(-42.897010,147.236629);
    public static Coordinate BRISBANE = new CoordinateImpl(-27.503324,153.032785);
}
