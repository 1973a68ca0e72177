/*
 * Stand-in for part of the Blocks voxel library for jMonkeyEngine, which no package registry
 * serves. Written for this project from its own callers (Terrain3D, VideoTaker, minecraft.blocks
 * and minecraft.core), with only the members they use.
 */
package com.rvandoosselaer.blocks;

import com.jme3.material.Material;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3i;
import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Map;
import java.util.TreeMap;

/**
 * Meshes the inner cells of a chunk: one geometry per block type holding the faces that no
 * opaque neighbour covers, and a collision mesh of the solid blocks' faces. The margin cells only
 * hide faces. Stateless, so the pager threads share one instance.
 */
public class FaceCullingMeshGenerator implements ChunkMeshGenerator {
    // Per face: the neighbour's direction, then the four corners (x, y, z; y 0 = start, 1 = end)
    // counter-clockwise seen from outside.
    private static final int[][] FACES = {
            {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
            {-1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1}};
    private static final float[][] SIDE_UV = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    @Override
    public void createAndSetNodeAndCollisionMesh(Chunk chunk) {
        if (chunk == null) {
            return;
        }
        BlocksConfig config = BlocksConfig.getInstance();
        Vec3i size = chunk.getSize();
        Map<String, MeshData> meshesByType = new TreeMap<>();
        MeshData collision = new MeshData();
        for (int x = 0; x < size.x; x++) {
            for (int y = 0; y < size.y; y++) {
                for (int z = 0; z < size.z; z++) {
                    Block block = chunk.getBlock(x, y, z);
                    Shape shape = block == null ? null : config.getShapeRegistry().get(block.getShape());
                    if (shape == null) {
                        continue;
                    }
                    MeshData mesh = meshesByType.computeIfAbsent(block.getType(), type -> new MeshData());
                    for (int[] face : FACES) {
                        if (isFaceVisible(chunk, config, x, y, z, shape, face)) {
                            mesh.addFace(x, y, z, shape, face);
                            if (block.isSolid()) {
                                collision.addFace(x, y, z, shape, face);
                            }
                        }
                    }
                }
            }
        }
        Vec3i location = chunk.getLocation();
        Node node = new Node("chunk " + location.x + "," + location.y + "," + location.z);
        node.setLocalTranslation(chunk.getWorldLocation());
        node.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        for (Map.Entry<String, MeshData> entry : meshesByType.entrySet()) {
            if (entry.getValue().indices.isEmpty()) {
                continue;
            }
            Material material = config.getTypeRegistry().get(entry.getKey());
            if (material == null) {
                System.out.println("No material registered for block type " + entry.getKey());
                continue;
            }
            Geometry geometry = new Geometry(entry.getKey(), entry.getValue().toMesh(true));
            geometry.setMaterial(material);
            node.attachChild(geometry);
        }
        chunk.setNode(node);
        chunk.setCollisionMesh(collision.indices.isEmpty() ? new Mesh() : collision.toMesh(false));
    }

    /**
     * A face on the cell's boundary is hidden by an opaque neighbour whose shape covers it; a
     * downward face is never drawn while the shape's flag is off.
     */
    private static boolean isFaceVisible(Chunk chunk, BlocksConfig config, int x, int y, int z, Shape shape, int[] face) {
        if (face[1] < 0 && !shape.isRenderDownFace()) {
            return false;
        }
        if ((face[1] > 0 && shape.getEndY() < 1) || (face[1] < 0 && shape.getStartY() > 0)) {
            return true;
        }
        Block neighbour = chunk.getBlock(x + face[0], y + face[1], z + face[2]);
        Shape neighbourShape = neighbour == null ? null : config.getShapeRegistry().get(neighbour.getShape());
        if (neighbourShape == null || neighbour.isTransparent()) {
            return true;
        }
        if (face[1] > 0) {
            return neighbourShape.getStartY() > 0;
        }
        if (face[1] < 0) {
            return neighbourShape.getEndY() < 1;
        }
        return neighbourShape.getStartY() > 0 || neighbourShape.getEndY() < 1;
    }

    private static class MeshData {
        private final FloatArrayList positions = new FloatArrayList();
        private final FloatArrayList normals = new FloatArrayList();
        private final FloatArrayList texCoords = new FloatArrayList();
        private final IntArrayList indices = new IntArrayList();

        void addFace(int x, int y, int z, Shape shape, int[] face) {
            int first = positions.size() / 3;
            boolean side = face[1] == 0;
            for (int corner = 0; corner < 4; corner++) {
                int offset = 3 + 3 * corner;
                float height = face[offset + 1] == 0 ? shape.getStartY() : shape.getEndY();
                positions.add(x + face[offset]);
                positions.add(y + height);
                positions.add(z + face[offset + 2]);
                normals.add(face[0]);
                normals.add(face[1]);
                normals.add(face[2]);
                texCoords.add(SIDE_UV[corner][0]);
                texCoords.add(side ? height : SIDE_UV[corner][1]);
            }
            indices.addAll(IntArrayList.of(first, first + 1, first + 2, first, first + 2, first + 3));
        }

        Mesh toMesh(boolean forRendering) {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(positions.toFloatArray()));
            if (forRendering) {
                mesh.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(normals.toFloatArray()));
                mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(texCoords.toFloatArray()));
            }
            mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(indices.toIntArray()));
            mesh.updateBound();
            mesh.updateCounts();
            return mesh;
        }
    }
}
