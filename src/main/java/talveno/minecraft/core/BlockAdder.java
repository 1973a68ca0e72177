/*
 * Writes the blocks for one grid cell into a voxel chunk, layer by layer. processCell converts the
 * cell's world elevation into a chunk-relative height. It then adds, in order, vegetation leaves,
 * the ground block, a cliff column down to the lowest neighbour, sea water below sea level, and
 * one top layer. That top layer is a road block, surface water or a fractional slab. The detail
 * level, current resolution and sea level are instance state set between calls and shared by all
 * cells. ChunkContext carries per-chunk offsets and CellContext carries per-cell inputs. The
 * caller refills CellContext through resetFields for every cell.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.rvandoosselaer.blocks.Block;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.shapes.Cube;
import com.rvandoosselaer.blocks.shapes.Slab;
import com.simsilica.mathd.Vec3i;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.util.Arrays;
import java.util.List;

/**
 * Decides how to combine the OSM and Arc images to produce implementations of {@link Block} for the given image
 * characteristics.
 */
class BlockAdder {
    /**
     * The first entry is the default resolution. setCurrentResolution accepts only values from
     * this list.
     */
    private final int[] validResolutions;
    private int currentResolution;
    private int seaLevelWc;
    private boolean useSatelliteImages = false;

    private final int chunkWidth; // in blocks
    private final int chunkHeight; // height of Chunks in blocks

    private final BlockTypes blockTypes;

    /**
     * Blocks may fall one cell outside the chunk on every axis; see addBlock.
     */
    private static final int marginSize = 1;

    private boolean usePartialSlabs;
    private boolean usePartialBlocks;


    /**
     * validResolutions must be stored before setCurrentResolution runs, because that method checks
     * against the stored array.
     */
    public BlockAdder(int detailLevel, int chunkWidth, int chunkHeight, AssetManager sceneAssetManager, int... validResolutions) {
        if (validResolutions.length == 0) {
            throw new IllegalArgumentException("Must provide at least one valid resolution");
        }
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.validResolutions = validResolutions;
        setCurrentResolution(validResolutions[0]);
        this.blockTypes = new BlockTypes(sceneAssetManager, validResolutions);
        // These are static switches, so turning off downward faces affects every Cube and Slab in
        // the process, not just this instance.
        Cube.RENDER_DOWN_FACE = false;
        Slab.RENDER_DOWN_FACE = false;
        setDetailLevel(detailLevel);
    }


    /**
     * Level 0 adds no fractional tops. Level 1 uses coarse half and double slabs. Level 2 or more
     * uses resolution-sized partial blocks. At most one of the two flags is ever true.
     */
    public void setDetailLevel(int detailLevel) {
        usePartialBlocks = detailLevel > 1;
        usePartialSlabs = !usePartialBlocks && detailLevel > 0;
    }

    public void setCurrentResolution(int resolution) {
        // check we have this resolution
        boolean found = false;
        for (int validResolution : validResolutions) {
            if (validResolution == resolution) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(
                    "Not a valid resolution " + resolution + ". Valid resolutions are " + Arrays.toString(validResolutions));
        }
        this.currentResolution = resolution;
    }

    public void setSeaLevelWc(int seaLevelWc) {
        this.seaLevelWc = seaLevelWc;

    }

    public int getSeaLevelWc() {
        return seaLevelWc;
    }

    public void processCell(ChunkContext chunkData, CellContext cellData) {
        Chunk chunk = chunkData.chunk;
        // chunkElevation refers to the Y part of the chunk coordinate system
        // yes, elevationWC is a float and this is floor(). But we are dealing with blocks and need to
        // be sensible about what it means to be at y=2.
        cellData.chunkElevation = (int) Math.floor(cellData.elevationWC) - chunkData.chunkMinElevation_wc;

        addVegetation(chunk, chunkData, cellData);
        if (useSatelliteImages) {
            addGroundLevelBlockEarth(chunk, cellData, chunkData);
        } else {
            addGroundLevelBlock(chunk, cellData);
        }
        // Cliffs run after the ground block and stop below it, so they fill the gap under the
        // surface without replacing it.
        addCliffBlocks(chunk, cellData, chunkData);
        // Sea water runs after the ground block, so below sea level it overwrites the ground block
        // at chunkElevation.
        addSeaBlocks(chunk, cellData, chunkData);
        // what remains is either an OSM block or - if there isn't one - water or
        // partial (i.e. slab) blocks.
        float remainder = Math.max(0, cellData.elevationWC - (int) cellData.elevationWC);
        Block osmBlock = getOSMBlock(cellData.osmHighwayType, remainder);
        if (osmBlock != null) {
            addOsmBlock(chunk, cellData, osmBlock, remainder);
        } else if (cellData.surfaceWater) {
            // no OSM block for it, but mark the cell with water if needed
            addOsmBlock(chunk, cellData, blockTypes.getWater(), -1);
        } else {
            addPartials(chunk, cellData, chunkData);
        }
    }

    private void addVegetation(Chunk chunk, ChunkContext chunkData, CellContext cellData) {
        List<Float> vegetationBlocks = cellData.vegetationBlocksWC;
        if (vegetationBlocks != null) {
            for (float elevation : vegetationBlocks) {
                // The height becomes chunk-relative. The cast then truncates toward zero to pick
                // the layer, and addBlock clips anything beyond the margin.
                float actualElevation = elevation - chunkData.chunkMinElevation_wc;
                addBlock(chunk, cellData.chunkX, (int) (actualElevation), cellData.chunkZ, blockTypes.getLeaves());
                if (usePartialSlabs || usePartialBlocks) {
                    addPartialVegetation(chunk, actualElevation, cellData);
                }
            }
        }
    }

    private void addGroundLevelBlock(Chunk chunk, CellContext cellData) {
        // add ground level block
        if (cellData.chunkElevation >= 0 && cellData.chunkElevation < chunkHeight) {
            addBlock(chunk, cellData.chunkX, cellData.chunkElevation, cellData.chunkZ, blockTypes.getDirt());
        }
    }

    private void addGroundLevelBlockEarth(Chunk chunk, CellContext cellData, ChunkContext chunkContext) {
        // add ground level block
        if (cellData.chunkElevation >= 0 && cellData.chunkElevation < chunkHeight) {
            if (cellData.cellBlock == null) {
                // cell block may not be set yet. Use layer-0 block.
                cellData.cellBlock = getEarthBlock(cellData, chunkContext, 0);
            }
            addBlock(chunk, cellData.chunkX, cellData.chunkElevation, cellData.chunkZ, cellData.cellBlock);
        }
    }

    private void addCliffBlocks(Chunk chunk, CellContext cellData, ChunkContext chunkContext) {
        float minimumAdjacentElevation =
                cellData.minimumAdjacentElevationWc < 0 ? chunkContext.chunkMinElevation_wc : cellData.minimumAdjacentElevationWc;
        float boxHeight = cellData.elevationWC - minimumAdjacentElevation;
        // For example, elevationWC 40.5, neighbour minimum 36 and chunk minimum 32 give
        // chunkElevation 8 and boxHeight 4.5. That makes boxBottom (int)3.5 = 3, so layers 3 to 7
        // are filled.
        int boxBottom = (int) (cellData.chunkElevation - boxHeight);
        boxBottom = Math.max(boxBottom, 0);
        int boxTop = Math.min(cellData.chunkElevation, chunkHeight);
        // A drop smaller than one block adds no cliff.
        if (boxHeight >= 1) {
            // add vertical cliffs etc
            for (int elevation = boxBottom; elevation < boxTop; elevation++) {
                if (useSatelliteImages && cellData.cellBlock == null) {
                    // wait till we know we need this.
                    cellData.cellBlock = getEarthBlock(cellData, chunkContext, 0);
                }
                Block blockToUse = useSatelliteImages ? cellData.cellBlock : blockTypes.getSandstone();
                addBlock(chunk, cellData.chunkX, elevation, cellData.chunkZ, blockToUse);
            }
        }
    }

    private void addSeaBlocks(Chunk chunk, CellContext cellData, ChunkContext chunkContext) {
        if (cellData.elevationWC < seaLevelWc) {
            // Sea level in chunk layers. The loop fills from the ground layer up to, but not
            // including, this layer. For example, sea level 0, chunk minimum 0 and elevation -3.2
            // give layers -4 to -1, and addBlock keeps only -1.
            int seaTopChunk = seaLevelWc - chunkContext.chunkMinElevation_wc;
            for (int chunkElevation = cellData.chunkElevation; chunkElevation < seaTopChunk; chunkElevation++) {
                addBlock(chunk, cellData.chunkX, chunkElevation, cellData.chunkZ, blockTypes.getWater());
            }
        }
    }

    private void addOsmBlock(Chunk chunk, CellContext cellData, Block osmBlock, float remainder) {
        // With no fractional part, the block replaces the ground layer. Otherwise it sits one
        // layer above the ground when the remainder rounds to at least one step at the current
        // resolution. Water goes one layer lower than other blocks.
        int offset = -1;
        if (remainder > 0) {
            // For example, with resolution 4, a remainder of 0.1 rounds to index 0, giving offset
            // -1. A remainder of 0.6 rounds to 2, giving offset 0.
            int index = Math.round(remainder * currentResolution);
            offset = index == 0 ? -1 : 0;
            if (osmBlock == blockTypes.getWater()) {
                offset--;
            }
        }
        addBlock(chunk, cellData.chunkX, cellData.chunkElevation + 1 + offset, cellData.chunkZ, osmBlock);
        // Water placed by any route also gets a sandstone block directly under it.
        if (osmBlock.getName().equals("water")) {
            addBlock(chunk, cellData.chunkX, (cellData.chunkElevation + offset), cellData.chunkZ,
                    blockTypes.getSandstone());
        }
    }

    private void addPartials(Chunk chunk, CellContext cellData, ChunkContext chunkContext) {
        // Unlike processCell, this is not clamped. A negative remainder passes neither slab
        // threshold and gives a non-positive index, so nothing is placed.
        float remainder = cellData.elevationWC - (int) cellData.elevationWC;
        if (usePartialSlabs) {
            Block partialBlock = null;
            if (remainder > 0.6f) {
                partialBlock = useSatelliteImages ? getEarthBlock(cellData, chunkContext, 2) : blockTypes.getDoubleSlab();
            } else if (remainder > 0.3f) {
                partialBlock = useSatelliteImages ? getEarthBlock(cellData, chunkContext, 1) : blockTypes.getSlab();
            }
            if (partialBlock != null) {
                addBlock(chunk, cellData.chunkX, cellData.chunkElevation + 1, cellData.chunkZ, partialBlock);
            }
        } else if (usePartialBlocks) {
            int index = Math.round(remainder * currentResolution);
            // Only remainders strictly between empty and full are drawn. For example, with
            // resolution 4, 0.6 rounds to 2, giving a 2/4 partial. 0.9 rounds to 4 and adds
            // nothing.
            if (index > 0 && index <= currentResolution - 1) {
                Block slabBlock = blockTypes.getPartialSlab("dirt", index, currentResolution);
                addBlock(chunk, cellData.chunkX, (cellData.chunkElevation + 1), cellData.chunkZ, slabBlock);
            }
        }
    }


    /**
     * elevationWC here is already chunk-relative, as passed from addVegetation. The slab goes on
     * the layer above the leaf block.
     */
    private void addPartialVegetation(Chunk chunk, float elevationWC, CellContext cellData) {
        float remainder = elevationWC - (int) elevationWC;
        Block partialBlock = null;
        if (remainder > 0.6f) {
            partialBlock = blockTypes.getVegetationDoubleSlab();
        } else if (remainder > 0.3f) {
            partialBlock = blockTypes.getVegetationSlab();
        }
        if (partialBlock != null) {
            addBlock(chunk, cellData.chunkX, (int) (elevationWC + 1), cellData.chunkZ, partialBlock);
        }
    }

    private void addBlock(Chunk chunk, int chunkX, int chunkY, int chunkZ, Block block) {
        // do not add blocks outside of the area inside the margin
        // because we add blocks based on elevation of neighbouring cells these
        // can stick out into the margin region.
        if (chunkX < -marginSize || chunkX >= chunkWidth + marginSize
                || chunkY < -marginSize || chunkY >= chunkHeight + marginSize
                || chunkZ < -marginSize || chunkZ >= chunkWidth + marginSize) {
            return;
        }
        chunk.addBlock(chunkX, chunkY, chunkZ, block);
    }

    private Block getEarthBlock(CellContext cellData, ChunkContext chunkContext, int resolutionOffset) {
        throw new UnsupportedOperationException();
    }

    private Block getOSMBlock(HighwayType highwayType, float partialElevation) {
        // No road in the cell means no road block, so processCell falls through to surface water
        // or partial slabs.
        if (highwayType == null) return null;
        return blockTypes.getBlockFromHighwayType(highwayType, partialElevation, currentResolution);
    }

    public static class ChunkContext {

        int chunk_minX_arcC; // in arc grid coordinates
        int chunk_minY_arcC; // in arc grid coordinates
        int chunk_minX_wc; // in world coordinates
        int chunk_minY_wc; // in world coordinates
        int chunkMinElevation_wc;

        int chunkMaxElevation_wc;

        Long2ByteMap osmTile;
        Chunk chunk;

        /**
         * location is the chunk index. The offsets shift only the arc-grid origin, and the Y
         * offset is subtracted from z. For example, location (2,1,3), offsets 10 and 5, width 32
         * and height 64 give arc origin (384, -64), world origin (64, 96) and elevation range 64
         * to 127.
         */
        public ChunkContext(Vec3i location, int chunkOffsetX, int chunkOffsetY, int chunkWidth, int chunkHeight) {
            this.chunk_minX_arcC = (location.x + chunkOffsetX) * chunkWidth;
            this.chunk_minY_arcC = (location.z - chunkOffsetY) * chunkWidth;
            this.chunk_minX_wc = (location.x) * chunkWidth;
            this.chunk_minY_wc = (location.z) * chunkWidth;
            this.chunkMinElevation_wc = (location.y) * chunkHeight;
            // Inclusive upper bound: the last elevation belonging to this chunk.
            this.chunkMaxElevation_wc = (location.y + 1) * chunkHeight - 1;
        }
    }

    static class CellContext {
        /**
         * Ground height relative to the chunk floor. It is set by processCell, not by resetFields.
         */
        int chunkElevation;
        float elevationWC;
        int chunkX;
        int chunkZ;
        boolean surfaceWater; // if true, water surface in this cell
        float minimumAdjacentElevationWc;

        /**
         * World elevations of the leaf blocks to place. Null means none.
         */
        List<Float> vegetationBlocksWC;
        Block cellBlock;
        HighwayType osmHighwayType;

        /**
         * Must run before each cell is filled in. The -1000 values act as "unknown";
         * addCliffBlocks treats a negative neighbour minimum as missing. chunkElevation is left
         * alone because processCell always recomputes it.
         */
        void resetFields(int chunkX, int chunkZ) {
            cellBlock = null;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minimumAdjacentElevationWc = -1000;
            this.elevationWC = -1000;
            this.surfaceWater = false;
            this.vegetationBlocksWC = null;
            this.osmHighwayType = null;
        }

    }
}
