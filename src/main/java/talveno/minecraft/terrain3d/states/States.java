/*
 * Picks the coordinate system for a folder of elevation files or for a single coordinate.
 * getMatchingState tries each system in the array against every file name in the folder and
 * returns the first that matches. getState checks fixed latitude/longitude boxes in a set order
 * and returns one of the shared constant instances.
 */
package talveno.minecraft.terrain3d.states;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.core.StateFactory;

public class States implements StateFactory {


    public static final StateCoordinateSystem TASMANIA = new Tasmania();
    public static final StateCoordinateSystem NSW = new talveno.minecraft.core.NSW();
    public static final StateCoordinateSystem QUEENSLAND = new Queensland();

    public static final StateCoordinateSystem DEFAULT = new Default();
    /**
     * Order matters: DEFAULT accepts any TIFF name, so anything placed after it is reached only
     * for folders holding no TIFFs.
     */
    private static final StateCoordinateSystem[] states = new StateCoordinateSystem[]{
            NSW, DEFAULT
    };

    @Override
    public StateCoordinateSystem getMatchingState(File folder) {
        // listFiles returns null when the folder is not a readable directory, and Arrays.asList
        // then throws.
        List<File> files = Arrays.asList(folder.listFiles());
        for (StateCoordinateSystem state : states) {
            if (files.stream().anyMatch(file -> state.matches(file.getName()))) {
                return state;
            }
        }
        throw new IllegalArgumentException("No matching state found for " + folder);
    }

    public static boolean isInNsw(Coordinate coordinate) {
        if (coordinate.getLongitude() > 141
                && coordinate.getLongitude() < 154) {
            if (coordinate.getLatitude() > -37.5
                    && coordinate.getLatitude() < -28.2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInTasmania(Coordinate coordinate) {
        if (coordinate.getLongitude() > 143.5 && coordinate.getLongitude() < 149) {
            if (coordinate.getLatitude() > -44 && coordinate.getLatitude() < -39.2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInQueensland(Coordinate coordinate) {
        if (coordinate.getLongitude() > 138 && coordinate.getLongitude() < 154) {
            if (coordinate.getLatitude() > -29.2 && coordinate.getLatitude() < -10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queensland is tested first, so the strip where its box overlaps NSW's (latitude -29.2 to
     * -28.2) goes to Queensland: (-28.5, 150) returns QUEENSLAND. Bounds are exclusive, and a
     * point outside every box gives null.
     */
    public static StateCoordinateSystem getState(Coordinate coordinate) {
        if (isInQueensland(coordinate)) {
            return QUEENSLAND;
        }
        if (isInNsw(coordinate)) {
            return NSW;
        }
        if (isInTasmania(coordinate)) {
            return TASMANIA;
        }
        return null;
    }
}
