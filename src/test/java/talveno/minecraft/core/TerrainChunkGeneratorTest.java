package talveno.minecraft.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
        File folder = AscFolder.write(40, (x, y) -> 100 + x);
        World world = new World(folder, new AwtImageReader(3), new States());

        DesktopAssetManager assetManager = new DesktopAssetManager(true);
        BlocksConfig.initialize(assetManager);
        BlocksConfig.getInstance().setChunkSize(new Vec3i(32, 64, 32));
        TerrainChunkGenerator generator = new TerrainChunkGenerator(1, 32, 64, assetManager, 6, 20);
        generator.addBlocks = true;
        generator.initialise(world, 20);

        // Ground at 100 to 139 m is 50 to 70 cells of 2 m, so chunk y 1 (64 to 127) holds its top.
        Vec3i location = new Vec3i(0, 1, 0);
        Chunk chunk = generator.generate(location);
        BlocksConfig.getInstance().getChunkMeshGenerator().createAndSetNodeAndCollisionMesh(chunk);

        assertEquals(new Vector3f(0, 64, 0), chunk.getNode().getLocalTranslation());
        assertTrue(chunk.getNode().getQuantity() > 0);
        assertTrue(chunk.getNode().getChild(0) instanceof Geometry);
        assertTrue(chunk.getCollisionMesh().getTriangleCount() > 0);
    }
}
