package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.Set;

/**
 * Calculates the maximum and minimum elevations of the Arc Ascii Files that lie within this Chunk.
 */
public class ChunkElevations {

    private int chunkWidth;
    private int chunkHeight;

    protected World world;
    protected ElevationRepository elevationRepository;

    protected int seaLevelWc;

    /**
     * seaLevelWc is in world coordinates and is the floor for every elevation recorded.
     */
    public ChunkElevations(final int chunkWidth, final int chunkHeight, final World world, final int seaLevelWc) {
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.world = world;
        this.elevationRepository = world.getElevationRepository();
        this.seaLevelWc = seaLevelWc;
    }

    /**
     * For a chunk coordinate, calculate the lowest and highest elevation data point.
     * @param location Chunk Coordinate on the 2D floor grid.
     * @return Object containing min and max Elevation, in world coordinates.
     * @throws ElevationRepository.TileNotAvailableYetException if the tiles required aren't currently in the cache.
     */
    public ChunkElevationData getChunkElevations(Point location) throws ElevationRepository.TileNotAvailableYetException {
        final int cellSize = world.getCellSize();
        // X adds the chunk offset and Y subtracts it, because chunk Z runs opposite to the tile's
        // northing.
        Set<Point> filesRequired = TerrainChunkGenerator.getTilesRequired(location.getX() + world.getChunkOffsetX(), location.getY() - world.getChunkOffsetY(), cellSize, chunkWidth, elevationRepository.getColumnsPerTile());
        Vec3i location3D = new Vec3i(location.getX(), 0, location.getY());
        BlockAdder.ChunkContext chunkData = new BlockAdder.ChunkContext(location3D, world.getChunkOffsetX(), world.getChunkOffsetY(), chunkWidth, chunkHeight);

        ChunkElevationData result = new ChunkElevationData();

        for (final Point ascFile : filesRequired) {
            TerrainDataTile terrainData = elevationRepository.getTerrainData(ascFile, true);
            // Tiles the repository returns as null are skipped. If every tile is skipped, the
            // result keeps its initial values.
            if (terrainData == null) {
                continue;
            }
            // The arcFile origin is converted to the same coordinate system as BlockAdder.
            ArcAsciiFile arcFile = terrainData.getArcAsciiFile();
            int arcMinX_arcC = arcFile.getXllcorner() / cellSize;
            // Rows are stored top-down, so the lower-left Y is negated and shifted by rows-1. For
            // example, yll 2000, cell size 10 and 100 rows give -(200 + 99) = -299.
            int arcMinY_arcC = -((arcFile.getYllcorner() / cellSize) + (arcFile.getNumberOfRows() -1));

            for (int chunkX = 0; chunkX < chunkWidth; chunkX++) {
                int sourceX = chunkData.chunk_minX_arcC - arcMinX_arcC + chunkX;
                // Cells outside this tile are skipped; another tile in filesRequired covers them.
                if (sourceX < 0 || sourceX >= arcFile.getNumberOfColumns()) {
                    continue;
                }

                // Uses chunkWidth for both axes, so chunks are treated as square in X and Z.
                for (int chunkZ = 0; chunkZ < chunkWidth; chunkZ++) {
                    int sourceY = chunkData.chunk_minY_arcC - arcMinY_arcC + chunkZ;
                    if (sourceY < 0 || sourceY >= arcFile.getNumberOfRows()) {
                        continue;
                    }
                    calculateMaxMinElevations(result, terrainData, sourceX, sourceY);
                }
            }
        }
        return result;
    }

    /**
     * Check if the new elevation is higher than previously seen, and assign it as the max. Min likewise.
     * @param result Mutable result array containing min and max values.
     * @param terrainData DataTile containing the elevation data we're interested in.
     * @param sourceX Column to check the elevation data for.
     * @param sourceY Row to check the elevation data for.
     */
    protected void calculateMaxMinElevations(ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY) {
        // The cell's height is the ground or the tallest vegetation level, whichever is higher, in
        // raw units before scaling.
        float rawElevation = terrainData.getArcAsciiFile().getData()[sourceX][sourceY];
        float[] vegetationLevels = terrainData.getVegetationHeights(sourceX, sourceY);
        if (vegetationLevels != null) {
            for (final float nextElevation : vegetationLevels) {
                if (nextElevation > rawElevation) {
                    rawElevation = nextElevation;
                }
            }
        }
        // Scale down by the cell size into world coordinates, never below sea level.
        float worldElevation = rawElevation / world.getCellSize();
        worldElevation = Math.max(worldElevation, seaLevelWc);
        result.maxElevation = Math.max(result.maxElevation, worldElevation);
        result.minElevation = Math.min(result.minElevation, worldElevation);
    }

    /**
     * Container for min and max elevations.
     */
    public static class ChunkElevationData {

        public float minElevation;
        public float maxElevation;

        public ChunkElevationData() {
            minElevation = Float.MAX_VALUE;
            maxElevation = -Float.MAX_VALUE;
        }
    }
}
