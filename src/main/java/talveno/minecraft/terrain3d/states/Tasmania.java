/*
 * Matches TIFF names containing "-DEM-" and derives the EPSG code from the file name alone.
 */
package talveno.minecraft.terrain3d.states;

import com.google.common.base.Splitter;

import java.io.File;
import java.util.List;

import talveno.minecraft.core.StateCoordinateSystem;

public class Tasmania implements StateCoordinateSystem {

    @Override
    public boolean matches(String filename) {
        return filename.contains("-DEM-") && filename.endsWith(".tif");
    }

    @Override
    public String getEPSGCode(File file) {
        // The third underscore-separated field, minus its extension, is appended to "283": a name
        // like x_y_55.tif gives "28355"; a name with fewer than three fields throws.
        List<String> fields = Splitter.on("_").splitToList(file.getName());
        String suffix = fields.get(2);
        suffix = suffix.replace(".tif", "");
        suffix = suffix.replace(".tfw", "");
        return "283" + suffix;
    }

    @Override
    public String toString() {
        return "Tasmania";
    }
}
