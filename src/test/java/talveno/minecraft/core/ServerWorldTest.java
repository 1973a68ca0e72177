package talveno.minecraft.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jme3.asset.DesktopAssetManager;
import com.rvandoosselaer.blocks.Block;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import standin.StandInServer;
import talveno.StandIn;
import talveno.minecraft.terrain3d.AwtImageReader;

/**
 * A server world (key bluemountains) from the stand-in: one tile of 1000 x 1000 cells of 2 m
 * from (250000, 6264000) in EPSG:28356, where column x lies at 900 + x / 10 metres, and a
 * vegetation tile with one tree of 976 m in the top row, column 500.
 */
public class ServerWorldTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The served layout is data/<key>/, holding fileList_<key>.txt and the files it names.
        File root = Files.createTempDirectory("server").toFile();
        Path world = Files.createDirectories(root.toPath().resolve("data/bluemountains"));
        Files.writeString(world.resolve("fileList_bluemountains.txt"),
                "bluemountains.prj\nbm_2506264_56_0002_0002_2m.png\nbm_2506264_56_0002_0002_2m.veg\n");
        Files.writeString(world.resolve("bluemountains.prj"), "PROJCS[\"GDA94 / MGA zone 56\",AUTHORITY[\"EPSG\",28356]]");
        BufferedImage tile = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 1000; x++) {
            for (int y = 0; y < 1000; y++) {
                // Each pixel holds the elevation times 3, the factor also passed to
                // AwtImageReader: column 500 is 950 m, stored as 2850.
                tile.setRGB(x, y, Math.round((900 + x / 10f) * 3));
            }
        }
        ImageIO.write(tile, "png", world.resolve("bm_2506264_56_0002_0002_2m.png").toFile());
        Files.copy(Path.of("src/test/resources/veg/bm_2506264_56_0002_0002_2m.veg"), world.resolve("bm_2506264_56_0002_0002_2m.veg"));
        // sydneywest lists an elevation tile that the server does not have, beside its vegetation.
        Path west = Files.createDirectories(root.toPath().resolve("data/sydneywest"));
        Files.writeString(west.resolve("fileList_sydneywest.txt"), "sydneywest.prj\nsw_2506264_56_0002_0002_2m.png\nsw_2506264_56_0002_0002_2m.veg\n");
        Files.writeString(west.resolve("sydneywest.prj"), "PROJCS[\"GDA94 / MGA zone 56\",AUTHORITY[\"EPSG\",28356]]");
        Files.copy(Path.of("src/test/resources/veg/bm_2506264_56_0002_0002_2m.veg"), west.resolve("sw_2506264_56_0002_0002_2m.veg"));
        server = StandIn.start(root, "<osm/>", "");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static World load(int rescale) throws Exception {
        // A fresh cache folder each time, so no test reads tiles cached by another.
        return new World("bluemountains", Files.createTempDirectory("cache").toFile(), new AwtImageReader(3), null, rescale);
    }

    @Test
    public void serverWorldGivesElevationsVegetationAndTerrainChunks() throws Exception {
        World world = load(1);
        ElevationRepository repository = world.getElevationRepository();
        assertEquals(2, world.getCellSize());
        // 251000 is 1000 m east of the corner, so column 500 at 900 + 50 = 950 m. The tolerance
        // allows for one stored step of 1/3 m.
        assertEquals(950f, repository.getTerrainHeight(new Point(251000, 6265000)), 0.34f);
        // Checks that the world's extent in latitude and longitude covers this point.
        assertTrue(world.containsCoordinate(new CoordinateImpl(-33.7300, 150.3070)));

        // The tree in the top row is found where the terrain asks for it.
        repository.getVegetationData(new Point(251000, 6265999));
        // 6265999 is the last metre of the 2000 m tile from 6264000, so it lies in row 0, the top
        // row.
        assertArrayEquals(new float[] {976f}, repository.getTerrainData(new Point(251000, 6265999), false).getVegetationHeights(500, 0), 0.01f);

        // The chunk (0, 7, 0) holds heights 448 to 511 (896 to 1022 m); its ground, about 947 m,
        // is the block at 25. With the sea at 960 m (480), water fills the chunk up to 31.
        Chunk chunk = generator(world, 960).generate(new Vec3i(0, 7, 0));
        assertEquals("water", blockName(chunk, 0, 31, 16));
        // One block above the water line is empty.
        assertEquals(null, blockName(chunk, 0, 32, 16));
        Chunk dry = generator(world, 0).generate(new Vec3i(0, 7, 0));
        // The same chunk with the sea at 0 has no water, and its ground block is dirt.
        assertEquals(null, blockName(dry, 0, 31, 16));
        assertEquals("dirt", blockName(dry, 0, 25, 16));
    }

    @Test
    public void scaleTwoDoublesTheCellSize() throws Exception {
        World world = load(2);
        // A rescale of 2 turns 2 m cells into 4 m cells.
        assertEquals(4, world.getCellSize());
        // One tile of 2000 m is 500 cells of 4 m.
        assertEquals(500, world.getWorldWidthWc());
        // The height at a place is the same whatever the scale.
        assertEquals(950f, world.getElevationRepository().getTerrainHeight(new Point(251000, 6265000)), 0.34f);
    }

    @Test
    public void vegetationIsReadWhereTheElevationTileIsMissing() throws Exception {
        World world = new World("sydneywest", Files.createTempDirectory("cache").toFile(), new AwtImageReader(3), null, 1);
        // The sydneywest elevation tile is listed but missing on the server; its vegetation must
        // still load.
        assertNotNull(world.getElevationRepository().getVegetationData(new Point(251000, 6265999)));
    }

    private static TerrainChunkGenerator generator(World world, int seaLevel) {
        // BlocksConfig is a single shared instance, and each call re-initialises it with a new
        // asset manager.
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        // A chunk size of 32 x 64 x 32, matching the 32 and 64 given to the generator below.
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        TerrainChunkGenerator generator = new TerrainChunkGenerator(0, 32, 64, assetManager, 6);
        generator.addBlocks = true;
        generator.initialise(world, 6);
        generator.setSeaLevel(seaLevel);
        return generator;
    }

    /**
     * The name of the block at (x, y, z) of the chunk, or null for none.
     */
    private static String blockName(Chunk chunk, int x, int y, int z) {
        Block block = chunk.getBlock(x, y, z);
        return block == null ? null : block.getName();
    }
}
