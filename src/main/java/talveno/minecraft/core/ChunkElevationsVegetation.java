/*
 * Narrows a chunk's elevation range with vegetation taken into account. For each cell that the
 * parent's getChunkElevations visits, the override takes the highest of the terrain elevation and
 * that cell's vegetation heights. It divides that value by the world cell size and raises it to
 * sea level if it falls below. The result then widens the chunk's running min and max.
 */
package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

public class ChunkElevationsVegetation extends ChunkElevations {

    public ChunkElevationsVegetation(final int chunkWidth, final int chunkHeight, final World world, final int seaLevelWc) {
        super(chunkWidth, chunkHeight, world, seaLevelWc);
    }

    /**
     * Older per-cell step that reads vegetation heights from the repository's map for the tile,
     * keyed by the tile's lower-left corner and a cell index. It folds in only their own min and
     * max, with no bare terrain height and no sea-level floor. A tile without vegetation data, or
     * a cell without an entry, leaves the result unchanged.
     */
    protected void calculateMaxMinElevationsOld(ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY) {
        final Int2ObjectMap<float[]> data = elevationRepository.getVegetationData(new Point(terrainData.getArcAsciiFile().getXllcorner(), terrainData.getArcAsciiFile().getYllcorner()));
        if (data == null) {
            return;
        }
        final int index = TerrainDataTile.calculateVegetationIndex(terrainData.getArcAsciiFile(), sourceX, sourceY);
        float[] vegetationLevels = data.get(index);
        if (vegetationLevels != null) {
            float maxElevation = Float.MIN_VALUE;
            float minElevation = Float.MAX_VALUE;
            for (final float nextElevation : vegetationLevels) {
                if (nextElevation > maxElevation) {
                    maxElevation = nextElevation;
                }
                if (nextElevation < minElevation) {
                    minElevation = nextElevation;
                }
            }
            result.maxElevation = Math.max(result.maxElevation, maxElevation / world.getCellSize());
            result.minElevation = Math.min(result.minElevation, minElevation / world.getCellSize());
        }
    }

    @Override
    protected void calculateMaxMinElevations(ChunkElevationData result, TerrainDataTile terrainData, int sourceX, int sourceY) {
        float rawElevation = terrainData.getArcAsciiFile().getData()[sourceX][sourceY];
        float[] vegetationLevels = terrainData.getVegetationHeights(sourceX, sourceY);
        if (vegetationLevels != null) {
            for (final float nextElevation : vegetationLevels) {
                if (nextElevation > rawElevation) {
                    rawElevation = nextElevation;
                }
            }
        }
        // For example, a raw height of 120 with cell size 10 gives 12 world units, and with
        // seaLevelWc at 15 that becomes 15.
        float worldElevation = Math.max(rawElevation / world.getCellSize(), seaLevelWc);
        result.maxElevation = Math.max(result.maxElevation, worldElevation);
        result.minElevation = Math.min(result.minElevation, worldElevation);
    }
}
