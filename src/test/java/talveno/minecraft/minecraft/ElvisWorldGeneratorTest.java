package talveno.minecraft.minecraft;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.morbz.minecraft.world.World;
import talveno.minecraft.core.AscFolder;

public class ElvisWorldGeneratorTest {

    @Test
    public void ascFolderBecomesASavedWorldWithTerrainColumns() throws Exception {
        // 101 + 2x metres at 2 m cells is x + 0.5 blocks above the lowest cell (50.5 blocks).
        File folder = AscFolder.write(40, (x, y) -> 101 + 2 * x);
        TerrainDataMinecraft terrainData = new TerrainDataMinecraft(folder, -1);
        ElvisWorldGenerator generator = new ElvisWorldGenerator(folder, terrainData);
        World world = generator.createWorld("Test World", false);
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
    }
}
