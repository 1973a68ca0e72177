/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.simsilica.mathd.Vec3i;

/**
 * The blocks of one chunk, with a margin of one cell on every side that holds the neighbouring
 * chunks' blocks, and the node and collision mesh made from them.
 */
public class Chunk {
    private final Vec3i location;
    private final Vec3i size;
    private Block[] blocks;
    private Node node;
    private Mesh collisionMesh;

    private Chunk(Vec3i location, Vec3i size) {
        this.location = new Vec3i(location.x, location.y, location.z);
        this.size = size;
        this.blocks = new Block[(size.x + 2) * (size.y + 2) * (size.z + 2)];
    }

    public static Chunk createAt(Vec3i location) {
        return new Chunk(location, BlocksConfig.getInstance().getChunkSize());
    }

    public Vec3i getLocation() {
        return location;
    }

    public Vec3i getSize() {
        return size;
    }

    /**
     * Cells from -1 to size on each axis; others are ignored. A later block replaces an earlier
     * one.
     */
    public void addBlock(int x, int y, int z, Block block) {
        int index = index(x, y, z);
        if (index >= 0) {
            blocks[index] = block;
        }
    }

    /**
     * The block in a cell from -1 to size on each axis, or null.
     */
    public Block getBlock(int x, int y, int z) {
        int index = index(x, y, z);
        return index >= 0 ? blocks[index] : null;
    }

    private int index(int x, int y, int z) {
        if (x < -1 || y < -1 || z < -1 || x > size.x || y > size.y || z > size.z) {
            return -1;
        }
        return ((x + 1) * (size.y + 2) + y + 1) * (size.z + 2) + z + 1;
    }

    /**
     * Null drops the block data once the chunk is meshed; the node and mesh stay.
     */
    public void setBlocks(Block[] blocks) {
        this.blocks = blocks;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Mesh getCollisionMesh() {
        return collisionMesh;
    }

    public void setCollisionMesh(Mesh collisionMesh) {
        this.collisionMesh = collisionMesh;
    }

    public Vector3f getWorldLocation() {
        return new Vector3f(location.x * size.x, location.y * size.y, location.z * size.z);
    }

    public void cleanup() {
        if (node != null) {
            node.removeFromParent();
        }
        node = null;
        collisionMesh = null;
        blocks = null;
    }
}
