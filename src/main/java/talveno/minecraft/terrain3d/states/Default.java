/*
 * Recognises any TIFF by its .tif or .tiff extension in any letter case, and reads the EPSG code
 * from the file contents through TiffFile, rethrowing read failures as unchecked exceptions.
 */
package talveno.minecraft.terrain3d.states;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.terrain3d.TiffFile;

public class Default implements StateCoordinateSystem {

    @Override
    public boolean matches(String filename) {
        return filename.toLowerCase(Locale.ROOT).endsWith(".tif")
                || filename.toLowerCase(Locale.ROOT).endsWith(".tiff");
    }

    @Override
    public String getEPSGCode(File file) {
        try {
            return TiffFile.calculateEPSGCode(file);
        } catch (IOException e) {
                throw new RuntimeException(e);
        }
    }
}
