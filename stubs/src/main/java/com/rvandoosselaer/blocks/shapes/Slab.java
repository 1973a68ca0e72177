/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks.shapes;

import com.rvandoosselaer.blocks.Shape;

/**
 * A block from startY to endY of the cell's height.
 */
public class Slab implements Shape {
    public static volatile boolean RENDER_DOWN_FACE = true;

    private final float startY;
    private final float endY;

    public Slab(float startY, float endY) {
        this.startY = startY;
        this.endY = endY;
    }

    @Override
    public float getStartY() {
        return startY;
    }

    @Override
    public float getEndY() {
        return endY;
    }

    @Override
    public boolean isRenderDownFace() {
        return RENDER_DOWN_FACE;
    }
}
