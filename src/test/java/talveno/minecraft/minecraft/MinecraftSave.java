/*
 * Reads a saved world back for assertions: the level settings from level.dat, and single block ids
 * from Anvil region files. Each blockId call opens the region file holding the block and finds the
 * chunk through the file's header. It then inflates the chunk's NBT and indexes the matching
 * section's Blocks array.
 */
package talveno.minecraft.minecraft;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

/**
 * Reads back a saved world: level.dat, and single blocks from the region files.
 */
final class MinecraftSave {
    private MinecraftSave() {
    }

    static CompoundBinaryTag levelData(File worldFolder) throws IOException {
        // level.dat is gzipped NBT whose settings sit in the Data compound.
        return BinaryTagIO.reader().read(new File(worldFolder, "level.dat").toPath(), BinaryTagIO.Compression.GZIP).getCompound("Data");
    }

    /**
     * The block id at (x, height y, z), or 0 for air.
     */
    static int blockId(File worldFolder, int x, int y, int z) throws IOException {
        // An arithmetic shift divides by 16 rounding down, so block x = -1 falls in chunk -1.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Each region file holds 32 x 32 chunks.
        File file = new File(worldFolder, "region/r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        try (RandomAccessFile region = new RandomAccessFile(file, "r")) {
            // The header holds one 4-byte entry per chunk, at index x + 32z within the region.
            region.seek(4L * ((chunkX & 31) + (chunkZ & 31) * 32));
            int location = region.readInt();
            // A zero entry means the chunk was never written, so it reads as air.
            if (location == 0) {
                return 0;
            }
            // The top three bytes give the offset in 4096-byte sectors, and the shift drops the
            // low byte, which is the sector count.
            region.seek((location >> 8) * 4096L);
            // The stored length counts the compression-type byte, so one is subtracted and that
            // byte is skipped before the data.
            byte[] record = new byte[region.readInt() - 1];
            region.readByte();
            region.readFully(record);
            CompoundBinaryTag chunk = BinaryTagIO.reader().read(new ByteArrayInputStream(record), BinaryTagIO.Compression.ZLIB);
            for (BinaryTag tag : chunk.getCompound("Level").getList("Sections")) {
                CompoundBinaryTag section = (CompoundBinaryTag) tag;
                if (section.getByte("Y") == y >> 4) {
                    // Blocks are ordered y, then z, then x within a 16-block section. For example,
                    // (10, 40, 7) is 8 << 8 | 7 << 4 | 10 = 2170. The mask returns ids above 127,
                    // such as 201, as positive values.
                    return section.getByteArray("Blocks")[(y & 15) << 8 | (z & 15) << 4 | x & 15] & 0xFF;
                }
            }
            return 0;
        }
    }
}
