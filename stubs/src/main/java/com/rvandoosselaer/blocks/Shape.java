/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

/**
 * A box over the whole width and depth of a cell, from startY to endY in block units (0..1).
 */
public interface Shape {
    float getStartY();

    float getEndY();

    /**
     * Whether the downward face of blocks of this shape is drawn.
     */
    boolean isRenderDownFace();
}
