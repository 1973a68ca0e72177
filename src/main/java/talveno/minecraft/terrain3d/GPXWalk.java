/*
 * Builds, once in the constructor, a GPX 1.1 document holding one route made from a list of
 * coordinates, and returns it through toString. Each route point gets an ele child only when an
 * elevation service was given. In that case the service is asked once per point while the text is
 * built.
 */
package talveno.minecraft.terrain3d;

import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.osm.elevation.ElevationService;

public class GPXWalk {
    private final ElevationService elevationService;
    private String gpxFile;

    public GPXWalk(List<? extends Coordinate> walk, ElevationService elevationService) {
        this.elevationService = elevationService;
        // Built up front, so later toString calls do no elevation lookups and return the same
        // text.
        gpxFile = getGPX(walk);
    }

    private String getGPX(List<? extends Coordinate> coordinates) {
        StringBuilder builder = new StringBuilder();
        builder.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" creator=\"talveno\">\n");
        builder.append("<rte>\n");
        for (Coordinate coordinate : coordinates) {
            appendPoint(builder, coordinate);
        }
        builder.append("</rte>\n");
        builder.append("</gpx>\n");
        return builder.toString();
    }

    private void appendPoint(StringBuilder builder, Coordinate location) {
        builder.append("<rtept lat=\"");
        builder.append(location.getLatitude());
        builder.append("\" lon=\"");
        builder.append(location.getLongitude());
        builder.append("\">");
        // Lines inside a point end with the platform line separator, but the wrapper tags use
        // "\n".
        builder.append(System.lineSeparator());
        if(elevationService != null) {
            // The coordinate is converted with Translate.toOsm before the elevation lookup.
            builder.append("<ele>").append(elevationService.getElevation(Translate.toOsm(location))).append("</ele>");
            builder.append(System.lineSeparator());
        }
        builder.append("</rtept>");
    }

    @Override
    public String toString() {
        return gpxFile;
    }
}
