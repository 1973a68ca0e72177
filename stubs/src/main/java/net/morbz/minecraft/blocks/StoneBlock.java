/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

public class StoneBlock extends CustomBlock {
    public static final StoneBlock STONE = new StoneBlock(1, 0);
    public static final StoneBlock GRANITE = new StoneBlock(1, 1);

    private StoneBlock(int blockId, int blockData) {
        super(blockId, blockData, 0);
    }
}
