/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.level;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import java.io.File;
import java.io.IOException;

/**
 * The settings saved in level.dat. The name is also the world's folder name.
 */
public class Level {
    private static final int DATA_VERSION = 1343;

    private final String name;
    private final IGenerator generator;
    private GameType gameType = GameType.CREATIVE;
    private boolean allowCommands;
    private boolean mapFeatures = true;
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;

    public Level(String name, IGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public void setMapFeatures(boolean mapFeatures) {
        this.mapFeatures = mapFeatures;
    }

    /**
     * y is the height.
     */
    public void setSpawnPoint(int x, int y, int z) {
        this.spawnX = x;
        this.spawnY = y;
        this.spawnZ = z;
    }

    /**
     * Writes worldFolder/level.dat: gzipped NBT as Minecraft 1.12.2 writes it.
     */
    public void write(File worldFolder) throws IOException {
        CompoundBinaryTag data = CompoundBinaryTag.builder()
                .putInt("version", 19133)
                .putInt("DataVersion", DATA_VERSION)
                .put("Version", CompoundBinaryTag.builder().putInt("Id", DATA_VERSION).putString("Name", "1.12.2").putByte("Snapshot", (byte) 0).build())
                .putString("LevelName", name)
                .putString("generatorName", generator.getGeneratorName())
                .putInt("generatorVersion", 0)
                .putString("generatorOptions", generator.getGeneratorOptions())
                .putLong("RandomSeed", name.hashCode())
                .putInt("GameType", gameType.getValue())
                .putByte("allowCommands", (byte) (allowCommands ? 1 : 0))
                .putByte("MapFeatures", (byte) (mapFeatures ? 1 : 0))
                .putInt("SpawnX", spawnX)
                .putInt("SpawnY", spawnY)
                .putInt("SpawnZ", spawnZ)
                .putByte("initialized", (byte) 1)
                .putLong("LastPlayed", System.currentTimeMillis())
                .build();
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("Data", data).build(),
                new File(worldFolder, "level.dat").toPath(), BinaryTagIO.Compression.GZIP);
    }
}
