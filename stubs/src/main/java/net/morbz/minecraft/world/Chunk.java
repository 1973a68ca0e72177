/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.world;

import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.morbz.minecraft.blocks.IBlock;

import java.util.Arrays;

/**
 * A 16 x 256 x 16 column of blocks, stored in 16-high sections made when first written.
 */
public class Chunk {
    /** How many chunks have been made. */
    public static int instances;

    private final int chunkX;
    private final int chunkZ;
    private final byte[][] blocks = new byte[16][];
    private final byte[][] data = new byte[16][];

    Chunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        instances++;
    }

    /**
     * Coordinates inside the chunk; y from 0 to 255.
     */
    void setBlock(int x, int y, int z, IBlock block) {
        int section = y >> 4;
        if (blocks[section] == null) {
            blocks[section] = new byte[4096];
            data[section] = new byte[2048];
        }
        int index = (y & 15) << 8 | z << 4 | x;
        blocks[section][index] = (byte) (block == null ? 0 : block.getBlockId());
        int value = block == null ? 0 : block.getBlockData() & 15;
        int shift = (index & 1) * 4;
        data[section][index >> 1] = (byte) (data[section][index >> 1] & ~(15 << shift) | value << shift);
    }

    /**
     * The chunk's NBT: its sections (with sky light full above the highest block of each column),
     * height map and plains biome. The game computes the light again when it loads the chunk.
     */
    CompoundBinaryTag toNbt() {
        int[] heightMap = new int[256];
        for (int section = 15; section >= 0; section--) {
            for (int column = 0; blocks[section] != null && column < 256; column++) {
                for (int y = 15; y >= 0 && heightMap[column] == 0; y--) {
                    if (blocks[section][y << 8 | column] != 0) {
                        heightMap[column] = section * 16 + y + 1;
                    }
                }
            }
        }
        ListBinaryTag.Builder<CompoundBinaryTag> sections = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (int section = 0; section < 16; section++) {
            if (blocks[section] == null) {
                continue;
            }
            byte[] skyLight = new byte[2048];
            for (int index = 0; index < 4096; index++) {
                if (section * 16 + (index >> 8) >= heightMap[index & 255]) {
                    skyLight[index >> 1] |= (byte) (15 << (index & 1) * 4);
                }
            }
            sections.add(CompoundBinaryTag.builder()
                    .putByte("Y", (byte) section)
                    .putByteArray("Blocks", blocks[section])
                    .putByteArray("Data", data[section])
                    .putByteArray("BlockLight", new byte[2048])
                    .putByteArray("SkyLight", skyLight)
                    .build());
        }
        byte[] biomes = new byte[256];
        Arrays.fill(biomes, (byte) 1);
        CompoundBinaryTag level = CompoundBinaryTag.builder()
                .putInt("xPos", chunkX)
                .putInt("zPos", chunkZ)
                .putLong("LastUpdate", 0)
                .putLong("InhabitedTime", 0)
                .putByte("TerrainPopulated", (byte) 1)
                .putByte("LightPopulated", (byte) 0)
                .putByte("V", (byte) 1)
                .putByteArray("Biomes", biomes)
                .putIntArray("HeightMap", heightMap)
                .put("Sections", sections.build())
                .put("Entities", ListBinaryTag.empty())
                .put("TileEntities", ListBinaryTag.empty())
                .build();
        return CompoundBinaryTag.builder().putInt("DataVersion", 1343).put("Level", level).build();
    }
}
