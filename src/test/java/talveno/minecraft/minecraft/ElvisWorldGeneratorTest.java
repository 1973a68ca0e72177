package talveno.minecraft.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.morbz.minecraft.world.World;
import standin.StandInServer;
import talveno.StandIn;
import talveno.minecraft.core.AscFolder;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.terrain3d.util.TerrainToolsTest;

public class ElvisWorldGeneratorTest {

    @Test
    public void ascFolderBecomesASavedWorldWithTerrainColumnsAndRoutes() throws Exception {
        // 101 + 2x metres at 2 m cells is x + 0.5 blocks above the lowest cell (50.5 blocks).
        File folder = AscFolder.write(40, (x, y) -> 101 + 2 * x);
        TerrainDataMinecraft terrainData = new TerrainDataMinecraft(folder, -1);
        // An OpenStreetMap track along row 30 and a GPX track down column 30, from x = 2 to 37
        // and from y = 2 to 20.
        Coordinate[] ends = {cell(terrainData, 2, 30), cell(terrainData, 37, 30), cell(terrainData, 30, 2), cell(terrainData, 30, 20)};
        StandInServer server = StandIn.start(Files.createTempDirectory("overpass").toFile(), "<osm version='0.6'>"
                + "<node id='1' lat='" + ends[0].getLatitude() + "' lon='" + ends[0].getLongitude() + "'/>"
                + "<node id='2' lat='" + ends[1].getLatitude() + "' lon='" + ends[1].getLongitude() + "'/>"
                + "<way id='3'><nd ref='1'/><nd ref='2'/><tag k='highway' v='track'/></way></osm>", "");
        Files.writeString(new File(folder, "walk.gpx").toPath(), "<gpx xmlns='http://www.topografix.com/GPX/1/1' version='1.1'><trk><trkseg>"
                + "<trkpt lat='" + ends[2].getLatitude() + "' lon='" + ends[2].getLongitude() + "'/>"
                + "<trkpt lat='" + ends[3].getLatitude() + "' lon='" + ends[3].getLongitude() + "'/></trkseg></trk></gpx>");
        ElvisWorldGenerator generator = new ElvisWorldGenerator(folder, terrainData);
        World world;
        try {
            world = generator.createWorld("Test World", false);
        } finally {
            server.stop();
        }
        File saves = Files.createTempDirectory("saves").toFile();
        world.setOutputPrintStream(null);
        world.save(saves);

        File worldFolder = new File(saves, "Test World");
        CompoundBinaryTag level = MinecraftSave.levelData(worldFolder);
        assertEquals("Test World", level.getString("LevelName"));
        assertEquals(19133, level.getInt("version"));
        assertEquals("flat", level.getString("generatorName"));
        assertEquals(1, level.getInt("GameType"));
        assertEquals(255, level.getInt("SpawnY"));
        assertEquals(40 - 25, level.getInt("SpawnZ"));

        // Column x = 10, row 7: dirt on top at 10, sandstone below down to the lowest neighbour
        // less two (9 - 2), air, then granite at the bottom.
        int[] expected = {1, 0, 0, 0, 0, 0, 0, 24, 24, 24, 3, 0};
        for (int height = 0; height < expected.length; height++) {
            assertEquals("height " + height, expected[height], MinecraftSave.blockId(worldFolder, 10, height, 7));
        }

        // The surface of column x is at height x: the firetrail (sandstone, 4 m = two rows wide)
        // on rows 29 and 30, the GPS track (block 201, one column wide) on column 30.
        for (int x = 2; x <= 37; x++) {
            // Both road rows carry sandstone at the column's surface height x.
            assertEquals("x " + x, 24, MinecraftSave.blockId(worldFolder, x, x, 30));
            assertEquals("x " + x, 24, MinecraftSave.blockId(worldFolder, x, x, 29));
            // Row 31 is plain dirt, so the firetrail covers only rows 29 and 30.
            assertEquals("x " + x, 3, MinecraftSave.blockId(worldFolder, x, x, 31));
        }
        for (int y = 2; y <= 20; y++) {
            assertEquals("y " + y, 201, MinecraftSave.blockId(worldFolder, 30, 30, y));
            // Column 31 beside the track is plain dirt at its own surface height, 31.
            assertEquals("y " + y, 3, MinecraftSave.blockId(worldFolder, 31, 31, y));
        }
        // The track ends at row 20, so row 21 below it is plain dirt again.
        assertEquals(3, MinecraftSave.blockId(worldFolder, 30, 30, 21));
    }

    @Test
    public void cellSizeOverrideResamplesTheGrid() throws Exception {
        // 40 cells of 2 m become 20 of 4 m, each the first of its pair: 100 + 2 * 2x metres.
        TerrainDataMinecraft terrainData = new TerrainDataMinecraft(AscFolder.write(40, (x, y) -> 100 + 2 * x), 4);
        assertEquals(20, terrainData.getWidth());
        assertEquals(20, terrainData.getHeight());
        // Column 10 of the 4 m grid is column 20 of the 2 m grid: 100 + 2 * 20 = 140 m, whatever
        // the row.
        assertEquals(140f, terrainData.getData()[10][5], 0.01f);
    }

    @Test
    public void pointCloudReachingPastTheTerrainStillGivesTrees() throws Exception {
        // Tree points 20 m above the 100 m ground: one 10 m west of the grid, one in column 10, row 19.
        File folder = AscFolder.write(40, (x, y) -> 100);
        // Class 5 marks tree points. 352021 lies in column 10 (352020 to 352022). 6262041 is 39 m
        // below the 6262080 north edge, so it falls in row 19. 351990.5 is 9.5 m west of the grid.
        Files.write(new File(folder, "trees.las").toPath(), TerrainToolsTest.lasFile(new double[][] {{351990.5, 6262041, 120, 5}, {352021, 6262041, 120, 5}}));
        ElvisWorldGenerator generator = new ElvisWorldGenerator(folder, new TerrainDataMinecraft(folder, -1));
        generator.setAddOSMFeatures(false);
        World world = generator.createWorld("Trees", false);
        File saves = Files.createTempDirectory("saves").toFile();
        world.setOutputPrintStream(null);
        world.save(saves);

        // A trunk (block 17) up to the leaves (block 18), 20 m = 10 blocks above the ground.
        assertEquals(17, MinecraftSave.blockId(new File(saves, "Trees"), 10, 5, 19));
        assertEquals(18, MinecraftSave.blockId(new File(saves, "Trees"), 10, 10, 19));
    }

    @Test
    public void folderWithTwoProjectionsIsRefused() throws Exception {
        File folder = AscFolder.write(40, (x, y) -> 100);
        Files.writeString(new File(folder, "zone55.prj").toPath(), "PROJCS[\"GDA94 / MGA zone 55\",AUTHORITY[\"EPSG\",28355]]");

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> new TerrainDataMinecraft(folder, -1));
        // The message must name the cause, not only the exception type.
        assertTrue(refused.getMessage(), refused.getMessage().contains("different projections"));
    }

    /**
     * A point inside the cell in column x, row y from the north edge (lower-left corner 352000,
     * 6262000, 40 rows of 2 m), as the generator maps coordinates to cells.
     */
    private static Coordinate cell(TerrainDataMinecraft terrainData, int x, int y) {
        // The grid's north edge is 6262080, and row y is mapped from 6262081 - 2y. Row 30 is
        // 6262021 and column 2 is 352005.
        return terrainData.getCoordinateTranslator().convertAscToGps(352000 + 2 * x + 1, 6262000 + 81 - 2 * y);
    }
}
