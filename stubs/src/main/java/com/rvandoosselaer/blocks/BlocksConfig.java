/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.rvandoosselaer.blocks.shapes.Cube;
import com.rvandoosselaer.blocks.shapes.Slab;
import com.simsilica.mathd.Vec3i;

/**
 * The process-wide settings: chunk size, render and physics grids, the registries and the mesh
 * generator.
 */
public class BlocksConfig {
    private static volatile BlocksConfig instance;

    private volatile Vec3i chunkSize = new Vec3i(32, 32, 32);
    private volatile Vec3i grid = new Vec3i(9, 5, 9);
    private volatile Vec3i physicsGrid = new Vec3i(3, 3, 3);
    private final BlockRegistry blockRegistry = new BlockRegistry();
    private final TypeRegistry typeRegistry = new TypeRegistry();
    private final ShapeRegistry shapeRegistry = new ShapeRegistry();
    private final ChunkMeshGenerator chunkMeshGenerator = new FaceCullingMeshGenerator();

    /**
     * Makes a new instance with the default shapes, types (plain colours) and blocks.
     */
    public static void initialize(AssetManager assetManager) {
        BlocksConfig config = new BlocksConfig();
        Cube cube = new Cube();
        config.shapeRegistry.register("cube", cube);
        config.shapeRegistry.register("cube_up", cube);
        // A slab is the lower half of a cell and a double slab two of them: a whole cell.
        config.shapeRegistry.register("slab_up", new Slab(0f, 0.5f));
        config.shapeRegistry.register("double_slab_up", new Slab(0f, 1f));

        String[] names = {"dirt", "sand", "gravel", "cobblestone", "birch_log", "water"};
        ColorRGBA[] colours = {new ColorRGBA(0.45f, 0.32f, 0.2f, 1f), new ColorRGBA(0.86f, 0.8f, 0.6f, 1f),
                ColorRGBA.Gray, ColorRGBA.DarkGray, new ColorRGBA(0.9f, 0.87f, 0.78f, 1f), ColorRGBA.Blue};
        for (int i = 0; i < names.length; i++) {
            Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            material.setColor("Color", colours[i]);
            config.typeRegistry.register(names[i], material);
            // Water is opaque and solid, as the project's own partial water slabs are.
            config.blockRegistry.register(names[i], Block.builder().name(names[i]).shape("cube").type(names[i])
                    .usingMultipleImages(false).transparent(false).solid(true).build());
        }
        instance = config;
    }

    public static BlocksConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BlocksConfig.initialize has not been called");
        }
        return instance;
    }

    public Vec3i getGrid() {
        return grid;
    }

    public void setGrid(Vec3i grid) {
        this.grid = grid;
    }

    public Vec3i getPhysicsGrid() {
        return physicsGrid;
    }

    public void setPhysicsGrid(Vec3i physicsGrid) {
        this.physicsGrid = physicsGrid;
    }

    public Vec3i getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Vec3i chunkSize) {
        this.chunkSize = chunkSize;
    }

    public ChunkMeshGenerator getChunkMeshGenerator() {
        return chunkMeshGenerator;
    }

    public TypeRegistry getTypeRegistry() {
        return typeRegistry;
    }

    public BlockRegistry getBlockRegistry() {
        return blockRegistry;
    }

    public ShapeRegistry getShapeRegistry() {
        return shapeRegistry;
    }
}
