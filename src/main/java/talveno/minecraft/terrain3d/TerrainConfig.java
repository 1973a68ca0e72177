/*
 * Holds the terrain settings, checks their ranges, and stores them in the Java Preferences user
 * node for this package. loadFromPreferences passes every stored value through the setters, so a
 * stored value that is out of range keeps the field default.
 */
package talveno.minecraft.terrain3d;

import java.util.prefs.Preferences;

public class TerrainConfig {

    private static final String USE_PHYSICS = "usePhysics";
    private static final String VIEW_DISTANCE = "viewDistance";
    private static final String DETAIL_LEVEL = "detailLevel";
    private static final String VEGETATION_FOLDER = "vegetationFolder";

    public static final int DEFAULT_VIEW_DISTANCE = 7;
    public static final int DEFAULT_DETAIL_LEVEL = 1;
    public static final int MAX_VIEW_DISTANCE = 30;

    private boolean usePhysics = true;
    /**
     * A fresh instance starts at 10, but loading with no stored value gives DEFAULT_VIEW_DISTANCE,
     * which is 7.
     */
    private int viewDistance = 10;
    private int detailLevel = DEFAULT_DETAIL_LEVEL;
    private String vegetationFolder;

    public boolean isUsePhysics() {
        return usePhysics;
    }

    public void setUsePhysics(boolean usePhysics) {
        this.usePhysics = usePhysics;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /**
     * Values outside 1 to 30 are ignored without error and the previous value is kept; for
     * example, a stored 50 leaves 10.
     */
    public void setViewDistance(int viewDistance) {
        if (viewDistance <= 0 || viewDistance > MAX_VIEW_DISTANCE) {
            return;
        }
        this.viewDistance = viewDistance;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    /**
     * Only 0, 1 and 2 are accepted; anything else keeps the current level.
     */
    public void setDetailLevel(int detailLevel) {
        if (detailLevel < 0 || detailLevel > 2) {
            return;
        }
        this.detailLevel = detailLevel;
    }

    public String getVegetationFolder() {
        return vegetationFolder;
    }

    /**
     * An empty string is allowed, and loadFromPreferences supplies one when nothing is stored.
     */
    public void setVegetationFolder(String vegetationFolder) {
        if (vegetationFolder == null) {
            throw new NullPointerException();
        }
        this.vegetationFolder = vegetationFolder;
    }

    public static TerrainConfig loadFromPreferences() {
        Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        TerrainConfig result = new TerrainConfig();
        result.setViewDistance(preferences.getInt(VIEW_DISTANCE, DEFAULT_VIEW_DISTANCE));
        result.setUsePhysics(preferences.getBoolean(USE_PHYSICS, true));
        result.setDetailLevel(preferences.getInt(DETAIL_LEVEL, DEFAULT_DETAIL_LEVEL));
        result.setVegetationFolder(preferences.get(VEGETATION_FOLDER, ""));
        return result;
    }

    /**
     * The vegetation folder must already be set, because Preferences.put rejects a null value.
     */
    public static void saveToPreferences(TerrainConfig terrainConfig) {
        Preferences preferences = Preferences.userNodeForPackage(TerrainConfig.class);
        preferences.putInt(VIEW_DISTANCE, terrainConfig.getViewDistance());
        preferences.putBoolean(USE_PHYSICS, terrainConfig.isUsePhysics());
        preferences.putInt(DETAIL_LEVEL, terrainConfig.getDetailLevel());
        preferences.put(VEGETATION_FOLDER, terrainConfig.getVegetationFolder());
    }

    @Override
    public String toString() {
        // The vegetation folder is left out of this text.
        return "usePhysics=" + usePhysics + " viewDistance=" + viewDistance
                + " detailLevel=" + detailLevel;
    }
}
