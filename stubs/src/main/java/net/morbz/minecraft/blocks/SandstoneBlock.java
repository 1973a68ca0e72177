/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

public class SandstoneBlock extends CustomBlock {
    public static final SandstoneBlock NORMAL = new SandstoneBlock(24, 0);

    private SandstoneBlock(int blockId, int blockData) {
        super(blockId, blockData, 0);
    }
}
