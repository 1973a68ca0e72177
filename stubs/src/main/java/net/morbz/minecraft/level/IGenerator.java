/*
 * Stand-in for the Minecraft world writer library (net.morbz.minecraft), which no package
 * registry serves. Written for this project from its own callers in talveno.minecraft.minecraft,
 * with only the members they use; it writes pre-1.13 (1.12.2 Anvil) worlds.
 */
package net.morbz.minecraft.level;

/**
 * How the game generates the chunks the program did not write.
 */
public interface IGenerator {
    String getGeneratorName();

    String getGeneratorOptions();
}
