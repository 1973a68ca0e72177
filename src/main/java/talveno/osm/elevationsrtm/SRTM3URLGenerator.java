/*
 * Builds a tile's download URL from a prefix, the tile's continent directory, the coordinate
 * string and a suffix.
 */
package talveno.osm.elevationsrtm;

public class SRTM3URLGenerator implements ElevationZipFetcher.URLStringGenerator {

    /**
     * Read once at class load. An override needs a trailing "/" because it is concatenated
     * directly.
     */
    private static final String PREFIX = System.getenv().getOrDefault("TALVENO_SRTM3_URL", "http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/");
    private static final String SUFFIX = ".hgt.zip";

    private SRTMContinents srtmContinents = new SRTMContinents();

    public SRTM3URLGenerator() {
    }

    @Override
    public String getUrlString(TilePoint tile) {
        // http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/Australia/S12E133.hgt.zip
        String continent = srtmContinents.getContinent(tile);
        // Tiles with no known continent yield a null URL rather than an exception, so callers must
        // check for it.
        if (continent == null) {
            return null;
        }
        return PREFIX
                + continent
                + "/"
                + ElevationZipFetcher.getCoordinateString(tile)
                + SUFFIX;
    }


}
