/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks.shapes;

import com.rvandoosselaer.blocks.Shape;

/**
 * A full block.
 */
public class Cube implements Shape {
    public static volatile boolean RENDER_DOWN_FACE = true;

    @Override
    public float getStartY() {
        return 0;
    }

    @Override
    public float getEndY() {
        return 1;
    }

    @Override
    public boolean isRenderDownFace() {
        return RENDER_DOWN_FACE;
    }
}
