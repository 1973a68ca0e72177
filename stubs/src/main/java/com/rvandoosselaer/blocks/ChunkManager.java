/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

public final class ChunkManager {
    private ChunkManager() {
    }

    /**
     * The chunk holding a world position; chunk c covers [c * size, (c + 1) * size) on each axis.
     */
    public static Vec3i getChunkLocation(Vector3f location) {
        Vec3i size = BlocksConfig.getInstance().getChunkSize();
        return new Vec3i((int) Math.floor(location.x / size.x), (int) Math.floor(location.y / size.y),
                (int) Math.floor(location.z / size.z));
    }
}
