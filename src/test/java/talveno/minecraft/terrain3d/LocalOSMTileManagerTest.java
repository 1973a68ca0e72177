/*
 * Checks that LocalOSMTileManager, for a world built from a local elevation folder, fetches OSM
 * data from a local server and marks track cells in a map. The map's key packs a cell's row and
 * column, and its value is a highway type index. One server serves the whole class: it is started
 * before the tests and stopped after them.
 */
package talveno.minecraft.terrain3d;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import standin.StandInServer;
import talveno.StandIn;
import talveno.minecraft.core.AscFolder;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.HighwayType;
import talveno.minecraft.terrain3d.states.States;

public class LocalOSMTileManagerTest {
    // The grid's corner (352000, 6262000) in EPSG:28356 is about -33.7718, 151.4017; the grid
    // covers 80 m to the north and east. A fire trail runs east through it, a road lies far off.
    private static final String OSM = "<osm>"
            + "<node id='1' lat='-33.7715' lon='151.4015'/><node id='2' lat='-33.7715' lon='151.4022'/><node id='5' lat='-33.7715' lon='151.4030'/>"
            + "<node id='3' lat='-33.60' lon='151.60'/><node id='4' lat='-33.61' lon='151.61'/>"
            + "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='5'/><tag k='highway' v='track'/></way>"
            + "<way id='11'><nd ref='3'/><nd ref='4'/><tag k='highway' v='primary'/></way></osm>";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server holds the OSM text above for OSMFeatureAdder to fetch for the world's bounds.
        server = StandIn.start(Files.createTempDirectory("overpass").toFile(), OSM, "");
    }

    @AfterClass
    public static void stopServer() {
        // AfterClass runs even when a test fails, so the server is always stopped.
        server.stop();
    }

    @Test
    public void localWorldFetchesItsTracksFromOverpass() throws Exception {
        World world = new World(AscFolder.write(40, (x, y) -> 100), new AwtImageReader(3), new States());
        LocalOSMTileManager manager = new LocalOSMTileManager(new OSMFeatureAdder(world, world.getBounds()), world.getBounds());

        // The tile argument is null here; the area comes from the bounds given at construction.
        Long2ByteMap cells = manager.getTile(null);
        Point onTrack = world.translateGPSToWorldCoordinate(new CoordinateImpl(-33.7715, 151.4020));
        // The key is row times the world width plus column, in world-coordinate cells, and a track
        // is stored as FIRETRAIL.
        assertEquals(HighwayType.FIRETRAIL.getIndex(), cells.get((long) onTrack.getY() * world.getWorldWidthWc() + onTrack.getX()));
        Point offTrack = world.translateGPSToWorldCoordinate(new CoordinateImpl(-33.7712, 151.4020));
        // A point 0.0003° of latitude (about 33 m) north of the track has no entry, and the map
        // returns 0 for a missing key.
        assertEquals(0, cells.get((long) offTrack.getY() * world.getWorldWidthWc() + offTrack.getX()));
    }
}
