/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocks by name. Registering a name again replaces the block; an unknown name gives null.
 */
public class BlockRegistry {
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();

    public void register(String name, Block block) {
        blocks.put(name, block);
    }

    public Block get(String name) {
        return blocks.get(name);
    }
}
