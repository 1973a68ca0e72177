/*
 * Converts between the core coordinate types and the osm types by copying latitude and longitude,
 * and for rectangles also width and height.
 */
package talveno.minecraft.terrain3d;

import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;

public class Translate {

    public static Coordinate toOsm(talveno.minecraft.core.Coordinate coordinate){
        return new CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public static GeoRectangle toOsm(talveno.minecraft.core.GeoRectangle geoRectangle){
        // The arguments are positional, so the order latitude, longitude, width, height must match
        // the osm constructor.
        return new GeoRectangle(geoRectangle.getLatitude(), geoRectangle.getLongitude(),
                geoRectangle.getWidth(), geoRectangle.getHeight());
    }

    public static talveno.minecraft.core.Coordinate fromOsm(Coordinate coordinate){
        return new talveno.minecraft.core.CoordinateImpl(coordinate.getLatitude(), coordinate.getLongitude());
    }
}
