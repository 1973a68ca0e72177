/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.blocks;

import net.morbz.minecraft.blocks.states.WoodState;

public class PlanksBlock extends CustomBlock {
    public PlanksBlock(WoodState woodState) {
        super(5, woodState.getValue(), 0);
    }
}
