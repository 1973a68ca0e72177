/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

public interface ChunkManagerListener {
    void onChunkUpdated(Chunk chunk);

    void onChunkAvailable(Chunk chunk);
}
