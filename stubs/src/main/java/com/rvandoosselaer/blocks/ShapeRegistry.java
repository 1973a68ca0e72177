/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shapes by name. Registering a name again replaces the shape.
 */
public class ShapeRegistry {
    private final Map<String, Shape> shapes = new ConcurrentHashMap<>();

    public void register(String name, Shape shape) {
        shapes.put(name, shape);
    }

    public Shape get(String name) {
        return shapes.get(name);
    }
}
