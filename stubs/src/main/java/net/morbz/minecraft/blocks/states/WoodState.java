/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks.states;

/**
 * The kind of wood, as the data value of planks.
 */
public enum WoodState {
    ACACIA(4);

    private final int value;

    WoodState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
