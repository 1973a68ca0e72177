/*
 * Holds a world's key, description and default start coordinate, set only by the constructor and
 * exposed through getters.
 */
package talveno.minecraft.terrain3d;

import talveno.minecraft.core.Coordinate;

public class WorldConfig {

    private String key;
    private String description;
    private Coordinate defaultStartLocation;

    public WorldConfig(String key, String description, Coordinate defaultStartLocation) {
        this.key = key;
        this.description = description;
        this.defaultStartLocation = defaultStartLocation;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public Coordinate getDefaultStartLocation() {
        return defaultStartLocation;
    }
}
