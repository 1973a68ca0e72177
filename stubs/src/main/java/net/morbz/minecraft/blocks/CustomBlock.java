/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

public class CustomBlock implements IBlock {
    private final int blockId;
    private final int blockData;
    private final int transparency;

    /**
     * The transparency is kept as given; the writer does not use it.
     */
    public CustomBlock(int blockId, int blockData, int transparency) {
        this.blockId = blockId;
        this.blockData = blockData;
        this.transparency = transparency;
    }

    @Override
    public int getBlockId() {
        return blockId;
    }

    @Override
    public int getBlockData() {
        return blockData;
    }
}
