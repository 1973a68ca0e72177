/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.jme3.material.Material;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The material of each block type, by name. Registering a name again replaces the material.
 */
public class TypeRegistry {
    private final Map<String, Material> materials = new ConcurrentHashMap<>();

    public void register(String name, Material material) {
        materials.put(name, material);
    }

    public Material get(String name) {
        return materials.get(name);
    }
}
