/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.simsilica.mathd.Vec3i;

public interface PagerListener<T> {
    void onPageDetached(Vec3i location, T page);

    void onPageAttached(Vec3i location, T page);

    void onPageUpdated(Vec3i location, T oldPage, T newPage);
}
