/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.simsilica.mathd.Vec3i;

/**
 * Fills the chunk at a chunk location with blocks; may return null when it fails.
 */
public interface ChunkGenerator {
    Chunk generate(Vec3i location);
}
