package talveno.minecraft.core;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface ImageFileReader {

    /**
     * The PNG and TIFF readers both return the same ArcAsciiFile type, so callers can treat the
     * formats alike.
     */
    ArcAsciiFile readPngFile(File png) throws IOException;

    ArcAsciiFile readTiffFile(File tiffFile) throws IOException;

    /**
     * Creates a list of headers corresponding to the geotiff files in a folder.
     */
    Collection<ArcAsciiFileHeader> readArcFileTifHeaders(File dir);

    /**
     * Both tx and ty are passed through together with the file. Their meaning is left to the
     * implementation.
     */
    String extractKeyFromTiff(File tiffFile);

    /**
     * @return the EPSG code, or null if it couldn't be calculated.
     */
    String calculateEPSGCodeFromTiff(File tiffFile) throws IOException;

    /**
     * Reads the specified laz file.
     */
    Int2ObjectMap<float[]> readLazFile(File lazFile, int tx, int ty) throws IOException;

    /**
     * Reads the specified lidar jxl file.
     */
    Int2ObjectMap<float[]> readLidarJxl(File jxlFile, int tx, int ty) throws IOException;
}
