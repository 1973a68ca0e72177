package talveno.osm.elevation;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;

public interface ElevationService {
    /**
     * Both sentinels are far below any real elevation, so callers can tell them apart from data.
     */
    int ELEVATION_RESULT_NOT_DOWNLOADED_YET = -2000;
    int ELEVATION_RESULT_NOT_AVAILABLE = -3000;

    /**
     * Gets an elevation (in metres) of a coordinate
     *
     * @param coordinate the coordinate to find the elevation of
     * @return the elevation, or ELEVATION_RESULT_NOT_DOWNLOADED_YET if not present, or ELEVATION_RESULT_NOT_AVAILABLE if not available.
     */
    public int getElevation(Coordinate coordinate);

    /**
     * Gets an elevation (in metres) of a coordinate
     *
     * @param location the coordinate to find the elevation of
     * @return the elevation
     */
    public int getElevation(Location location);

    /**
     * Queues background fetching for the tiles covering the area. Implementations may do nothing
     * if fetching is off.
     */
    public void queueAreaDownload(GeoRectangle areaToDownload);

    String getName();

    void addElevationDownloadListener(ElevationsListener elevationsListener);

}
