package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Elevation, vegetation and water data for a single map tile.
 */
public class TerrainDataTile {
    private final GeoRectangle bounds;
    private ArcAsciiFile arcAsciiFile;
    private Int2ObjectMap<float[]> vegetationData;
    private boolean[][] waterCourseData;
    private Collection<Float> waterLevels;
    private float maxElevation; // Includes vegetation heights
    public TerrainDataTile(ArcAsciiFile arcAsciiFile, CoordinateTranslator coordinateTranslator) {
        if (arcAsciiFile == null)
            throw new NullPointerException("arcAsciiFile");

        vegetationData = new Int2ObjectOpenHashMap<>();
        this.arcAsciiFile = arcAsciiFile;
        this.maxElevation = arcAsciiFile.getMaxElevation();
        bounds = calculateBounds(arcAsciiFile, coordinateTranslator);
        waterLevels = Collections.emptyList();
    }



    public static int calculateVegetationIndex(ArcAsciiFile arcFile, int sourceX, int sourceY) {
        return calculateVegetationIndex(arcFile.getNumberOfColumns(), sourceX, sourceY);
    }

    public static int calculateVegetationIndex(int numberOfColumns, int sourceX, int sourceY) {
        // Vegetation y values are relative to the top, and we store them in a map, leading to incompatible values
        // so here, we invert them to match the arc values, and index them using the number of columns
        // (assume it will be more useful than the number of rows)
        return (numberOfColumns - 1 - sourceY) * numberOfColumns + sourceX;
    }

    public ArcAsciiFile getArcAsciiFile() {
        return arcAsciiFile;
    }

    public boolean[][] getWaterCourseData() {
        return waterCourseData;
    }

    @PublicApi
    public GeoRectangle getBounds() {
        return bounds;
    }

    public float[] getVegetationHeights(int sourceX, int sourceY) {
        int index = calculateVegetationIndex(arcAsciiFile, sourceX, sourceY);
        return vegetationData.get(index);
    }

    public void setVegetationData(Int2ObjectMap<float[]> vegetationData) {
        this.vegetationData = vegetationData;

        // Keep track of the max elevation of our tile (used for chunk placement)
        float maxheight = Float.MIN_VALUE;
        for (float[] heights : vegetationData.values()) {
            for (float nextFloat : heights) {
                if (nextFloat > maxheight)
                    maxheight = nextFloat;
            }
        }
        // This only ever raises maxElevation, so the tile is not skipped for chunks that reach
        // into the vegetation.
        if (maxheight > maxElevation)
            maxElevation = maxheight;
    }

    public void setWaterCourseData(boolean[][] data) {
        waterCourseData = data;
    }

    public void setWaterLevels(Collection<Float> waterLevels) {
        // The input collection is copied, so later changes to the caller's collection do not
        // affect this tile.
        this.waterLevels = new ArrayList<>(waterLevels);
    }

    public Collection<Float> getWaterLevels() {
        return waterLevels;
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    private GeoRectangle calculateBounds(ArcAsciiFile arcAsciiFile, CoordinateTranslator coordinateTranslator) {
        Point point1 = new Point(arcAsciiFile.getXllcorner(), arcAsciiFile.getYllcorner());
        // The opposite corner is the origin plus the extent in metres. It is converted so the box
        // covers the whole tile.
        Point point2 = new Point(arcAsciiFile.getXllcorner() + (arcAsciiFile.getNumberOfColumns() * arcAsciiFile.getCellSize()), arcAsciiFile.getYllcorner() + (arcAsciiFile.getNumberOfRows() * arcAsciiFile.getCellSize()));
        Coordinate coordinate1 = coordinateTranslator.convertAscToGps(point1);
        Coordinate coordinate2 = coordinateTranslator.convertAscToGps(point2);
        return GeoRectangle.getBoundingBox(coordinate1, coordinate2);
    }
}
