/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

/**
 * Block kinds by their numeric ids.
 */
public enum Material {
    COBBLESTONE(4),
    LOG(17),
    LEAVES(18),
    TALLGRASS(31),
    STONE_SLAB(44);

    private final int value;

    Material(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
