/*
 * Runs WorldGenerator end to end from an SRTM height tile and a cached OSM tile. It then checks
 * the saved world's spawn point and the blocks at and beside a drawn street. The inputs go to
 * temporary folders, the world is written under target, and MinecraftSave reads it back.
 */
package talveno.minecraft.minecraft;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import talveno.osm.CoordinateImpl;
import talveno.osm.GeoRectangle;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mappanel.Point;
import talveno.osm.slippymaps.SlippyTileNumber;

public class WorldGeneratorTest {

    @Test
    public void srtmAndOsmBecomeAWorldWithTheStreetDrawn() throws Exception {
        File elevationFolder = Files.createTempDirectory("srtm").toFile();
        File osmFolder = Files.createTempDirectory("osm").toFile();
        // An SRTM1 tile at a flat 600 m.
        ByteBuffer hgt = ByteBuffer.allocate(3601 * 3601 * 2);
        // Fills all 3601 x 3601 two-byte samples of an SRTM1 tile. ByteBuffer writes big-endian by
        // default, which is the byte order .hgt files use.
        while (hgt.hasRemaining()) {
            hgt.putShort((short) 600);
        }
        // The tile name gives its south-west corner, 35° S 149° E, so it covers the area at
        // -34.306, 149.988.
        Files.write(new File(elevationFolder, "S35E149.hgt").toPath(), hgt.array());
        GeoRectangle area = new GeoRectangle(-34.3060, 149.9880, 0.002, 0.002);
        // A one-way street drawn from east to west.
        new FileOSMTileCache(osmFolder).addTile(SlippyTileNumber.getSlippyTileFromLatLng(area.getLatitude(), area.getLongitude(), 10),
                "<osm><node id='1' lat='-34.3050' lon='149.9895'/><node id='2' lat='-34.3050' lon='149.9885'/>"
                        + "<way id='5'><nd ref='1'/><nd ref='2'/><tag k='highway' v='residential'/><tag k='oneway' v='yes'/></way></osm>");

        // The world is written to target/worldgenerator-test, the folder the assertions read back.
        new WorldGenerator(elevationFolder.getPath(), osmFolder.getPath(), 520).generateWorld("target/worldgenerator-test", area);

        File worldFolder = new File("target/worldgenerator-test");
        // A coordinate system built from the same area gives the expected spawn and street cells
        // in the generator's own mapping.
        CoordinateSystem coordinateSystem = new CoordinateSystem(area);
        CompoundBinaryTag level = MinecraftSave.levelData(worldFolder);
        // The spawn sits at the middle of the area's width and height in metres.
        assertEquals(coordinateSystem.getWidthInMetres() / 2, level.getInt("SpawnX"));
        // Two blocks above the spawn column's terrain block, (600 - 520) / 2 = 40.
        assertEquals(42, level.getInt("SpawnY"));
        assertEquals(coordinateSystem.getHeightInMetres() / 2, level.getInt("SpawnZ"));
        // (600 - 520) / 2 = 40 blocks: stone where the street runs, dirt beside it.
        Point street = coordinateSystem.getPoint(new CoordinateImpl(-34.3050, 149.9890));
        // Block ids follow the classic numbering: 1 is stone, 3 dirt and 24 sandstone.
        assertEquals(1, MinecraftSave.blockId(worldFolder, street.getX(), 40, street.getY()));
        // Twenty rows south of the street the surface is plain dirt.
        assertEquals(3, MinecraftSave.blockId(worldFolder, street.getX(), 40, street.getY() + 20));
        // The block below the street surface is sandstone.
        assertEquals(24, MinecraftSave.blockId(worldFolder, street.getX(), 39, street.getY()));
    }
}
