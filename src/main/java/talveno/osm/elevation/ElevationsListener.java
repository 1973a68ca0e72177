package talveno.osm.elevation;

import java.util.Set;

import talveno.osm.GeoRectangle;

public interface ElevationsListener {
    /**
     * Elevations have been downloaded for this area
     */
    public void elevationsDownloaded(GeoRectangle boundsOfArea);

    /**
     * Passes per-node elevations rather than an area, for listeners that want individual values.
     */
    public void elevationsDownloaded(Set<ElevationData> elevationsDownloaded);
}
