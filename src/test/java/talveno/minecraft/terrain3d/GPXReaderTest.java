/*
 * Checks that GPXReader returns one list of points per track segment or route. A route written by
 * GPXWalk loads back with its coordinates. When a file holds both a route and a track, the track's
 * points come first.
 */
package talveno.minecraft.terrain3d;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.Location;

public class GPXReaderTest {

    @Test
    public void routeSavedAsGpxLoadsBack() throws Exception {
        List<Coordinate> route = List.of(new CoordinateImpl(-33.732842, 150.303806), new CoordinateImpl(-33.730210, 150.307126));
        File file = File.createTempFile("route", ".gpx");
        Files.writeString(file.toPath(), new GPXWalk(route, null).toString(), StandardCharsets.UTF_8);

        List<List<Location>> loaded = GPXReader.getCoordinatesFromGPX(file);

        // The single route gives one list holding both of its points.
        assertEquals(1, loaded.size());
        assertEquals(2, loaded.get(0).size());
        assertEquals(-33.730210, loaded.get(0).get(1).getLatitude(), 1e-9);
        assertEquals(150.307126, loaded.get(0).get(1).getLongitude(), 1e-9);
    }

    @Test
    public void tracksComeBeforeRoutes() throws Exception {
        File file = File.createTempFile("walk", ".gpx");
        // The route is written before the track, so the result order does not follow document
        // order.
        Files.writeString(file.toPath(), "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<gpx xmlns='http://www.topografix.com/GPX/1/1' version='1.1' creator='test'>"
                + "<rte><rtept lat='-33.1' lon='150.1'/></rte>"
                + "<trk><trkseg><trkpt lat='-33.2' lon='150.2'><time>2024-01-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat='-33.3' lon='150.3'><time>2024-01-01T10:02:05Z</time></trkpt></trkseg></trk></gpx>");

        List<List<Location>> loaded = GPXReader.getCoordinatesFromGPX(file);

        assertEquals(2, loaded.size());
        // Track points that carry time elements still load; their times are not checked here.
        assertEquals(-33.2, loaded.get(0).get(0).getLatitude(), 1e-9);
        assertEquals(2, loaded.get(0).size());
        // The one-point route comes back as the second list.
        assertEquals(-33.1, loaded.get(1).get(0).getLatitude(), 1e-9);
    }
}
