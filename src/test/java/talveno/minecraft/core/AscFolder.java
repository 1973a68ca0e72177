package talveno.minecraft.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes a local data folder as the loader expects it: an Arc ASCII grid named
 * dem_<key>_56_..._2m.asc (key 3526262: lower-left corner 352000, 6262000 in EPSG:28356) and its
 * .prj. The cell in column x, row y from the north edge holds elevation.at(x, y).
 */
public final class AscFolder {
    public interface Elevation {
        float at(int x, int y);
    }

    private AscFolder() {
    }

    public static File write(int size, Elevation elevation) throws IOException {
        File folder = Files.createTempDirectory("ascfolder").toFile();
        // The header follows Arc ASCII order. cellsize 2 matches the _2m in the file name.
        StringBuilder asc = new StringBuilder("ncols        " + size + "\nnrows        " + size
                + "\nxllcorner    352000\nyllcorner    6262000\ncellsize     2\nNODATA_value -9999\n");
        // Rows run from the north edge first, as Arc ASCII lists them; each row ends with a
        // newline instead of a space.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                asc.append(elevation.at(x, y)).append(x < size - 1 ? " " : "\n");
            }
        }
        // The .prj must sit beside the grid under the same base name.
        Files.writeString(new File(folder, "dem_3526262_56_0001_0001_2m.asc").toPath(), asc);
        Files.writeString(new File(folder, "dem_3526262_56_0001_0001_2m.prj").toPath(),
                "PROJCS[\"GDA94 / MGA zone 56\",AUTHORITY[\"EPSG\",28356]]");
        return folder;
    }
}
