/*
 * Builds a tile's download URL from a prefix, the shared coordinate string and a fixed suffix.
 */
package talveno.osm.elevationsrtm;

public class SRTM1URLGenerator implements ElevationZipFetcher.URLStringGenerator {

    /**
     * Read once at class load. It is joined without a separator, so an override must end with "/".
     */
    private static final String PREFIX = System.getenv().getOrDefault("TALVENO_SRTM1_URL", "http://e4ftl01.cr.usgs.gov/SRTM/SRTMGL1.003/2000.02.11/");
    private static final String SUFFIX = ".SRTMGL1.hgt.zip";

    public SRTM1URLGenerator() {
    }

    @Override
    public String getUrlString(TilePoint tile) {
        /*e4ftl01.cr.usgs.gov/SRTM/SRTMGL1.003/2000.02.11/S12E133.SRTMGL1.hgt.zip*/
        return PREFIX
                + ElevationZipFetcher.getCoordinateString(tile)
                + SUFFIX;
    }

}
