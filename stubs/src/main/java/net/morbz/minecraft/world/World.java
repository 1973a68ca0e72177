/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.world;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.level.Level;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The blocks of a world, kept in memory until saved as level.dat and region files.
 */
public class World {
    private final Level level;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private PrintStream output = System.out;

    public World(Level level) {
        this.level = level;
    }

    /**
     * Progress lines go here while saving; null means none.
     */
    public void setOutputPrintStream(PrintStream output) {
        this.output = output;
    }

    /**
     * x east, y the height (blocks outside 0..255 are left out), z south. A later block replaces
     * an earlier one.
     */
    public void setBlock(int x, int y, int z, IBlock block) {
        if (y < 0 || y > 255) {
            return;
        }
        long key = (long) (x >> 4) << 32 | (z >> 4) & 0xFFFFFFFFL;
        chunks.computeIfAbsent(key, k -> new Chunk(x >> 4, z >> 4)).setBlock(x & 15, y, z & 15, block);
    }

    /**
     * Writes the world into ./<level name>/.
     */
    public void save() throws IOException {
        save(new File("."));
    }

    /**
     * Writes the world into directory/<level name>/: level.dat and region/r.X.Z.mca files.
     */
    public void save(File directory) throws IOException {
        File worldFolder = new File(directory, level.getName());
        File regionFolder = new File(worldFolder, "region");
        if (!regionFolder.isDirectory() && !regionFolder.mkdirs()) {
            throw new IOException("Cannot create " + regionFolder);
        }
        level.write(worldFolder);
        Map<Long, List<Long>> regions = new TreeMap<>();
        for (long key : chunks.keySet()) {
            regions.computeIfAbsent((key >> 37) << 32 | (int) key >> 5 & 0xFFFFFFFFL, k -> new ArrayList<>()).add(key);
        }
        int written = 0;
        for (Map.Entry<Long, List<Long>> region : regions.entrySet()) {
            File file = new File(regionFolder, "r." + (int) (region.getKey() >> 32) + "." + (int) (long) region.getKey() + ".mca");
            writeRegion(file, region.getValue());
            written++;
            if (output != null) {
                output.println("Saved region " + written + " of " + regions.size() + ": " + file.getName());
            }
        }
    }

    /**
     * A region file: 1024 chunk offsets (in 4 KiB sectors) and 1024 time stamps, then each chunk
     * as its length, compression type 2 and zlib-compressed NBT, padded to whole sectors.
     */
    private void writeRegion(File file, List<Long> keys) throws IOException {
        try (RandomAccessFile region = new RandomAccessFile(file, "rw")) {
            region.setLength(0);
            region.write(new byte[8192]);
            int sector = 2;
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            for (long key : keys) {
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                BinaryTagIO.writer().write(chunks.get(key).toNbt(), compressed, BinaryTagIO.Compression.ZLIB);
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(record);
                out.writeInt(compressed.size() + 1);
                out.writeByte(2);
                compressed.writeTo(out);
                int sectors = (record.size() + 4095) / 4096;
                int index = ((int) (key >> 32) & 31) + ((int) key & 31) * 32;
                region.seek(index * 4L);
                region.writeInt(sector << 8 | sectors);
                region.seek(4096 + index * 4L);
                region.writeInt(timestamp);
                region.seek(sector * 4096L);
                region.write(record.toByteArray());
                region.write(new byte[sectors * 4096 - record.size()]);
                sector += sectors;
            }
        }
    }
}
