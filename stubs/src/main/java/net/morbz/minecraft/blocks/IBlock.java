/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

/**
 * A block as Minecraft before 1.13 stores it: a numeric id and a 4-bit data value.
 */
public interface IBlock {
    int getBlockId();

    int getBlockData();
}
