/*
 * Builds one block chunk per generate call by finding the terrain tiles whose area, padded by a
 * small margin, touches the chunk, then walking the cells of each tile that fall inside the chunk
 * plus a one-cell border. For each cell it fills a reused CellContext with elevation, optional
 * vegetation, water, lowest neighbouring elevation and highway type, then hands it to BlockAdder,
 * which places the blocks. initialise must run before generate or the sea-level accessors, because
 * it supplies the world, repository, OSM manager and cell size they read. Any exception during
 * generation is printed and the chunk comes back as null.
 */
package talveno.minecraft.core;

import com.jme3.asset.AssetManager;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkGenerator;
import com.simsilica.mathd.Vec3i;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import talveno.minecraft.core.osm.OSMTileManager;

/**
 * Builds chunks from the elevation, vegetation, water and OSM data of the tiles they overlap.
 */
public class TerrainChunkGenerator implements ChunkGenerator
{
    private static final int MOUNT_EVEREST_ELEVATION = 9000;
    private ElevationRepository elevationRepository;
    private World world;
    private int cellSize;
    private final int chunkWidth;
    private final int chunkHeight;
    /**
     * Padding, in the same map units as tile corners, added around the chunk in getTilesRequired
     * so that tiles only just touching an edge are still fetched.
     */
    private static final int marginSize = 1;
    private OSMTileManager osmTileManager;
    /**
     * When true, a tile is only built once its vegetation data is available, and each cell gets
     * vegetation heights.
     */
    public boolean addVegetation;
    public boolean addBlocks;
    private final BlockAdder blockAdder;

    public TerrainChunkGenerator(int detailLevel, int chunkWidth, int chunkHeight, AssetManager assetManager, int... validResolutions)
    {
        blockAdder = new BlockAdder(detailLevel, chunkWidth, chunkHeight, assetManager, validResolutions);
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
    }

    /**
     * Sea level arrives in metres and is stored in world cells by integer division, so it rounds
     * down: with cellSize 2, setting 5 stores 2 and getSeaLevel then returns 4. Calling this
     * before initialise divides by zero.
     */
    public void setSeaLevel(int seaLevel)
    {
        blockAdder.setSeaLevelWc(seaLevel / cellSize);
    }

    public int getSeaLevel()
    {
        return blockAdder.getSeaLevelWc() * cellSize;
    }

    public void setDetailLevel(int detailLevel) {
        blockAdder.setDetailLevel(detailLevel);
    }

    /**
     * Copies the world's cell size and data sources into fields that generate and its helpers
     * read, so this must run before the first chunk is generated.
     */
    public void initialise(World world, int resolution)
    {
        this.elevationRepository = world.getElevationRepository();
        this.world = world;
        this.osmTileManager = elevationRepository.getOsmTileManager();
        this.cellSize = world.getCellSize();
        blockAdder.setCurrentResolution(resolution);
    }


    @Override
    public Chunk generate(Vec3i location) {
        try {
            // The chunk location is shifted by the world's chunk offsets before the tile lookup;
            // the same offsets are given to ChunkContext so tile and cell coordinates agree.
            Set<Point> filesRequired = getTilesRequired(location.x + world.getChunkOffsetX(), location.z - world.getChunkOffsetY(),cellSize, chunkWidth, elevationRepository.getColumnsPerTile());
            BlockAdder.ChunkContext chunkContext = new BlockAdder.ChunkContext(location, world.getChunkOffsetX(), world.getChunkOffsetY(), chunkWidth, chunkHeight);
            // One OSM map is looked up per chunk, from its minimum corner, and may be null when no
            // OSM data applies.
            chunkContext.osmTile = getOsmTile(chunkContext);
            chunkContext.chunk = Chunk.createAt(location);
            BlockAdder.CellContext cellContext = new BlockAdder.CellContext();

            for (Point ascFile : filesRequired) {
                TerrainDataTile terrainData = elevationRepository.getTerrainData(ascFile, false);

                // Skip if there's nothing to build
                if (terrainData == null || !isArcFileInChunk(terrainData, chunkContext))
                    continue;

                Int2ObjectMap<float[]> vegetationData = null;
                if (addVegetation) {
                    vegetationData = elevationRepository.getVegetationData(ascFile);
                    // If vegetation data is still loading, skip this file for now
                    if (vegetationData == null) {
                        continue;
                    }
                }

                // Every tile in the set is tried in turn and each one only fills the cells it
                // covers, so a chunk spanning several tiles is built up from all of them.
                ArcAsciiFile arcFile = terrainData.getArcAsciiFile();

                int arcMinX_arcC = (arcFile.getXllcorner() / cellSize);
                // Tile rows are counted on a negated Y axis from the tile's top row: with
                // yllcorner 1000, cellSize 1 and 500 rows this gives -(1000 + 499) = -1499.
                int arcMinY_arcC = -((arcFile.getYllcorner() / cellSize) + arcFile.getNumberOfRows() - 1);
                // The range -1 to chunkWidth includes one cell beyond each side of the chunk, so
                // border cells also reach processCell.
                for (int chunkX = -1; chunkX < chunkWidth + 1; ++chunkX) {
                    int sourceX = chunkContext.chunk_minX_arcC - arcMinX_arcC + chunkX;
                    // Cells outside this tile are skipped here; another tile in the set supplies
                    // them.
                    if (sourceX < 0 || sourceX >= arcFile.getNumberOfColumns())
                        continue;

                    for (int chunkZ = -1; chunkZ < chunkWidth + 1; ++chunkZ) {
                        int sourceY = chunkContext.chunk_minY_arcC - arcMinY_arcC + chunkZ;
                        if (sourceY < 0 || sourceY >= arcFile.getNumberOfRows())
                            continue;

                        // One CellContext is reused for every cell, so resetFields must clear what
                        // the previous cell left behind.
                        cellContext.resetFields(chunkX, chunkZ);
                        initialiseCellContext(chunkContext, cellContext, sourceX, sourceY, terrainData, vegetationData);

                        float elevationInMetres = cellContext.elevationWC * cellSize;
                        if (elevationInMetres > MOUNT_EVEREST_ELEVATION)
                            continue; // Skip anything higher than Everest

                        blockAdder.processCell(chunkContext, cellContext);
                    }
                }
            }
            // Tiles that failed the elevation check or lacked vegetation add nothing, so the chunk
            // may be partly or wholly empty.
            return chunkContext.chunk;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * chunkElevation is the cell's height within the chunk: 130 m at cellSize 2 gives 65.0 world
     * cells, and with a chunk minimum of 64 that truncates to 1.
     */
    private void initialiseCellContext(BlockAdder.ChunkContext chunkData, BlockAdder.CellContext cellData, int sourceX, int sourceY, TerrainDataTile terrainData, Int2ObjectMap<float[]>vegetationData) {
        ArcAsciiFile arcFile = terrainData.getArcAsciiFile();
        float elevationInMetres = arcFile.getData()[sourceX][sourceY];
        cellData.elevationWC = elevationInMetres / cellSize;
        cellData.chunkElevation = (int) cellData.elevationWC - chunkData.chunkMinElevation_wc;

        if (addVegetation) {
            tagVegetation(arcFile, vegetationData, cellData, sourceX, sourceY);
        }

        // Neighbour minimum is taken in metres and converted; tile-edge cells pass in -1.
        cellData.minimumAdjacentElevationWc = elevationRepository.convertRealHeightToWorldHeight(getMinimumAdjacentElevation(arcFile.getData(), sourceX, sourceY));
        cellData.surfaceWater = isWaterBlock(terrainData, sourceX, sourceY, elevationInMetres);
        // Highway lookup uses world cell coordinates, the chunk's minimum corner plus the cell's
        // offset in the chunk.
        cellData.osmHighwayType = getHighwayType(chunkData.osmTile,  chunkData.chunk_minX_wc + cellData.chunkX, chunkData.chunk_minY_wc + cellData.chunkZ);
    }

    /**
     * Leaves vegetationBlocksWC null when the vegetation map has no entry for the cell, otherwise
     * holds each height converted to world units.
     */
    private void tagVegetation(ArcAsciiFile arcFile, Int2ObjectMap<float[]>vegetationData, BlockAdder.CellContext cellData, int sourceX, int sourceY) {
        int vegetationIndex = TerrainDataTile.calculateVegetationIndex(arcFile, sourceX, sourceY);
        float[] realWorldElevations = vegetationData.get(vegetationIndex);
        List<Float> wcElevations = null;

        if (realWorldElevations != null) {
            wcElevations = new ArrayList<>();
            for (float realElevation : realWorldElevations) {
                wcElevations.add(elevationRepository.convertRealHeightToWorldHeight(realElevation));
            }
        }

        cellData.vegetationBlocksWC = wcElevations;
    }


    /**
     * A cell counts as water when it is at or below sea level in metres, within 0.2 m of any water
     * level recorded for the tile, or marked in the tile's watercourse grid.
     */
    private boolean isWaterBlock(TerrainDataTile dataTile, int x, int y, float elevationInMetres) {
        // Todo - this isn't great. Move to a class that's aware of sea level, and ideally returns a range
        if (elevationInMetres <= (blockAdder.getSeaLevelWc() * cellSize))
            return true;

        for (double level : dataTile.getWaterLevels()) {
            if (Math.abs(elevationInMetres - level) < 0.2f)
                return true;
        }

        if (dataTile.getWaterCourseData() != null && dataTile.getWaterCourseData()[x][y])
            return true;

        return false;
    }

    /**
     * Tests whether the elevation range of the tile overlaps the elevation range of the chunk.
     * This is a quick way of avoiding processing data that isn't needed.
     */
    private boolean isArcFileInChunk(TerrainDataTile dataTile, BlockAdder.ChunkContext chunkData) {
        // If min elevation of tile is above top of chunk, return false
        if (elevationRepository.convertRealHeightToWorldHeight(dataTile.getArcAsciiFile().getMinElevation()) > chunkData.chunkMaxElevation_wc)
            return false;

        // If max elevation of tile is below bottom of chunk, return false
        if (elevationRepository.convertRealHeightToWorldHeight(dataTile.getMaxElevation()) < chunkData.chunkMinElevation_wc)
            return false;

        return true;
    }


    /**
     * Exceptions while fetching are printed and treated as no OSM data; only the first map in the
     * list is used.
     */
    private Long2ByteMap getOsmTile(BlockAdder.ChunkContext chunkData) {
        List<Long2ByteMap> osmMaps = null;
        try {
            osmMaps = getOsmMaps(chunkData.chunk_minX_wc, chunkData.chunk_minY_wc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return osmMaps != null && !osmMaps.isEmpty() ? osmMaps.getFirst() : null;
    }

    private List<Long2ByteMap> getOsmMaps(int chunkMinX, int chunkMinY) throws IOException {
        List<Long2ByteMap> result = new ArrayList<>();
        if (osmTileManager != null) {
            Coordinate topLeft = world.translateWorldCoordinateToGPS(chunkMinX, chunkMinY);
            //todo - currently taking this tile for whole chunk. let chunks extend across tiles
            Long2ByteMap tile = osmTileManager.getTile(topLeft);
            if (tile != null)
                result.add(tile);
        }
        return result;
    }


    /**
     * Keys are row-major over the whole world width, so with width 1000 the cell x 5, y 2 has key
     * 2005; the long cast keeps y times width from overflowing int. A stored value of zero or less
     * means no highway.
     */
    private HighwayType getHighwayType(Long2ByteMap osmData, int x, int y) {
        if (osmData == null)
            return null;
        long index = (long) y * world.getWorldWidthWc() + x;
        byte highwayTypeIndex = osmData.get(index);
        if (highwayTypeIndex <= 0)
            return null;
        return HighwayType.lookupHighwayType(highwayTypeIndex);
    }

    /**
     * Tile-edge cells return -1 without looking at neighbours; other cells return the lowest of
     * the 3x3 block, including the cell itself.
     */
    private float getMinimumAdjacentElevation(float[][] data, int x, int y) {
        if (x == 0 || y == 0 || x == data.length - 1 || y == data[0].length - 1)
            return -1f;

        float result = Integer.MAX_VALUE;
        for (int i = -1; i <= 1; ++i) {
            for (int j = -1; j <= 1; ++j) {
                int xx = (x + i);
                int yy = (y + j);
                if (xx < 0 || xx >= data.length || yy < 0 || yy >= data[0].length)
                    continue;
                result = Math.min(result, data[xx][yy]);
            }
        }
        return result;
    }


    /**
     * Takes the chunk's span in map units, widens it by marginSize and turns each corner into the
     * origin of the tile holding it; the HashSet drops corners that land in the same tile.
     * Example: chunkX 2, chunkY -3 (negated to 3), chunkWidth 16, cellSize 2 and 1000 columns per
     * tile give tile size 2000, X span 63 to 97 and Y span 95 to 129, all inside tile 0, so the
     * result is (0,0) and (0,-1).
     */
    public static Set<Point> getTilesRequired(int chunkX, int chunkY, int cellSize, int chunkWidth, int columnsPerTile) {
        chunkY = -chunkY;
        int startX = chunkX * chunkWidth * cellSize - marginSize;
        int endX = (chunkX + 1) * chunkWidth * cellSize + marginSize;
        int startY = chunkY * chunkWidth * cellSize - marginSize;
        int endY = (chunkY + 1) * chunkWidth * cellSize + marginSize;
        int ascSize = cellSize * columnsPerTile;
        int startXIndex = startX / ascSize;
        int startXFile = startXIndex * ascSize;
        int endXIndex = endX / ascSize;
        int endXFile = endXIndex * ascSize;
        int startYIndex = startY / ascSize;
        int startYFile = startYIndex * ascSize;
        int endYIndex = endY / ascSize;
        int endYFile = endYIndex * ascSize;
        Set<Point> result = new HashSet<>();
        result.add(new Point(startXFile, startYFile));
        result.add(new Point(startXFile, startYFile - 1));
        result.add(new Point(endXFile, startYFile));
        result.add(new Point(endXFile, startYFile - 1));
        result.add(new Point(startXFile, endYFile));
        result.add(new Point(endXFile, endYFile));
        return result;
    }
}
