/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

public class SimpleBlock extends CustomBlock {
    public static final SimpleBlock WATER = new SimpleBlock(9, 0);
    public static final SimpleBlock OBSIDIAN = new SimpleBlock(49, 0);
    public static final SimpleBlock CLAY = new SimpleBlock(82, 0);

    private SimpleBlock(int blockId, int blockData) {
        super(blockId, blockData, 0);
    }
}
