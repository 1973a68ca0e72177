/*
 * Checks two things: a TerrainChunkGenerator built over a local elevation folder yields a chunk
 * that meshes at its world position, and road block choice rounds a near-whole surface up to a
 * full block. The first test writes a 40-cell grid and a projection file and builds a World from
 * them. It then configures the Blocks library for 32 x 64 x 32 chunks and meshes one generated
 * chunk. The second test only needs Blocks initialised before BlockTypes is built.
 */
package talveno.minecraft.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.simsilica.mathd.Vec3i;

import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.states.States;

public class TerrainChunkGeneratorTest {

    @Test
    public void chunkOfALocalWorldIsMeshedAtItsWorldLocation() throws Exception {
        // Elevation rises one metre per column from 100, so the 40 columns span 100 to 139 m.
        File folder = AscFolder.write(40, (x, y) -> 100 + x);
        // A projection file as GIS programs write it: quoted codes, the projected system's last.
        Files.writeString(new File(folder, "dem_3526262_56_0001_0001_2m.prj").toPath(), "PROJCS[\"GDA94 / MGA zone 56\",GEOGCS[\"GDA94\","
                + "SPHEROID[\"GRS 1980\",6378137,298.257222101,AUTHORITY[\"EPSG\",\"7019\"]],AUTHORITY[\"EPSG\",\"4283\"]],AUTHORITY[\"EPSG\",\"28356\"]]");
        World world = new World(folder, new AwtImageReader(3), new States());

        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        // The BlocksConfig singleton is initialised before the chunk size is set, and before the
        // generator and the mesher read it.
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        TerrainChunkGenerator generator = new TerrainChunkGenerator(1, 32, 64, assetManager, 6, 20);
        // Turns block placement on, which the node and collision-mesh assertions below rely on.
        generator.addBlocks = true;
        generator.initialise(world, 20);

        // Ground at 100 to 139 m is 50 to 70 cells of 2 m, so chunk y 1 (64 to 127) holds its top.
        Vec3i location = new Vec3i(0, 1, 0);
        Chunk chunk = generator.generate(location);
        BlocksConfig.getInstance().getChunkMeshGenerator().createAndSetNodeAndCollisionMesh(chunk);

        // The node sits at chunk location times chunk size: y 1 times a height of 64 gives 64, and
        // x and z stay 0.
        assertEquals(new Vector3f(0, 64, 0), chunk.getNode().getLocalTranslation());
        assertTrue(chunk.getNode().getQuantity() > 0);
        assertTrue(chunk.getNode().getChild(0) instanceof Geometry);
        assertTrue(chunk.getCollisionMesh().getTriangleCount() > 0);
    }

    @Test
    public void roadWhoseSurfaceRoundsUpToAWholeBlockIsAFullBlock() {
        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        BlockTypes blockTypes = new BlockTypes(assetManager, new int[] {4});

        // A surface of 0.9 of a block rounds up to a whole one, so the full sand block is returned
        // rather than a partial one.
        assertEquals("sand", blockTypes.getBlockFromHighwayType(HighwayType.FIRETRAIL, 0.9f, 4).getName());
    }
}
