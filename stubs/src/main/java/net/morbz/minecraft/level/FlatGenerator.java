/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.level;

/**
 * The classic superflat world: bedrock, two dirt and grass, plains, no structures.
 */
public class FlatGenerator implements IGenerator {
    @Override
    public String getGeneratorName() {
        return "flat";
    }

    @Override
    public String getGeneratorOptions() {
        return "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;";
    }
}
