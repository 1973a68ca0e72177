/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

/**
 * Builds a chunk's render node and collision mesh from its blocks and stores them on the chunk.
 */
public interface ChunkMeshGenerator {
    void createAndSetNodeAndCollisionMesh(Chunk chunk);
}
