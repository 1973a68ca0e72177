package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Tells whether a page may hold terrain, by comparing its vertical band with the elevation range
 * of the chunk at the page's x/z.
 */
public class ElevationPageFilter implements Predicate<Vec3i> {

    // all chunks within one filtered page are nearby, so assume the same elevation data is used repeatedly
    private Map<Point, ChunkElevations.ChunkElevationData> chunkElevationsCache = new HashMap<>();
    private ChunkElevations chunkElevations;
    private int chunkHeight;
    private int seaLevelWc;

    public ElevationPageFilter(ChunkElevations chunkElevations, int chunkHeight, int seaLevelWc) {
        this.chunkElevations = chunkElevations;
        this.chunkHeight = chunkHeight;
        this.seaLevelWc = seaLevelWc;
    }

    @Override
    public boolean test(Vec3i pageLocation) {
        // The page's z is used as the second map coordinate, so the cache key is the horizontal
        // column only.
        Point xy = new Point(pageLocation.x, pageLocation.z);
        ChunkElevations.ChunkElevationData chunkElevationData = chunkElevationsCache.get(xy);
        if (chunkElevationData == null) {
            try {
                chunkElevationData = chunkElevations.getChunkElevations(xy);
            } catch (ElevationRepository.TileNotAvailableYetException e) {
                // While the tile is still loading the page is kept, and nothing is cached so a
                // later call retries.
                return true;
            }
            chunkElevationsCache.put(xy, chunkElevationData);
        }
        // get the relevant y band
        int pageMinElevation = pageLocation.y * chunkHeight;
        // never treat the page as lower than sea level
        pageMinElevation = Math.max(pageMinElevation, seaLevelWc);
        // Derived from the clamped minimum, so a page below sea level is still tested as the band
        // starting at sea level. With chunkHeight 16 and seaLevelWc 40, page y 1 gives 40..56.
        int pageMaxElevation = pageMinElevation + chunkHeight;
        // Always at least sea level, since the minimum was already clamped.
        pageMaxElevation = Math.max(pageMaxElevation, seaLevelWc);
        // reject if the whole page is above the local maximum elevation, keeping a margin of one chunk height
        boolean reject = pageMinElevation > chunkElevationData.maxElevation + chunkHeight 
                // or the whole page is below the minimum elevation
                || pageMaxElevation <= (int) chunkElevationData.minElevation;
        return !reject;
    }

}
