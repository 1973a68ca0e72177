/*
 * Serves elevations from smoothed, rounded copies of SRTM tiles: it finds the raw tile through the
 * wrapped ElevationServiceSRTM, builds a RoundedElevationBlock for it on first use and reuses it
 * afterwards. Download queueing passes straight through to the wrapped service.
 */
package talveno.osm.elevationsrtm;

import java.util.HashMap;
import java.util.Map;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevation.ElevationsListener;

/**
 * Smoothes and rounds the elevation data from SRTM
 */
public class ElevationServiceSmoothedSRTM implements ElevationService {
    /**
     * Keyed by ElevationBlock, whose equality is its tile corner, so each tile gets one rounded
     * block even when the raw block is reloaded.
     */
    private Map<ElevationBlock, RoundedElevationBlock> blocks = new HashMap<ElevationBlock, RoundedElevationBlock>();
    private ElevationServiceSRTM elevationServiceSRTM;

    public ElevationServiceSmoothedSRTM(ElevationServiceSRTM elevationServiceSRTM) {
        this.elevationServiceSRTM = elevationServiceSRTM;
    }

    @Override
    public int getElevation(Coordinate coordinate) {
        ElevationBlock elevationBlock = elevationServiceSRTM.findElevationBlock(coordinate);
        if (elevationBlock == null) {
            // No tile in either cache gives -1.
            return -1;
        } else {

            RoundedElevationBlock roundedBlock = blocks.get(elevationBlock);
            if (roundedBlock == null) {
                roundedBlock = new RoundedElevationBlock(elevationBlock);
                blocks.put(elevationBlock, roundedBlock);
            }
            return roundedBlock.getElevation(coordinate);
        }
    }


    @Override
    public int getElevation(Location location) {
        return getElevation((Coordinate) location);
    }

    @Override
    public void queueAreaDownload(GeoRectangle bounds) {
        // Queueing needs enableElevationFetching on the wrapped service; without it nothing is
        // queued.
        elevationServiceSRTM.queueAreaDownload(bounds);
    }

    @Override
    public String getName() {
        return "Smoothed Elevation SRTM";
    }

    @Override
    public void addElevationDownloadListener(ElevationsListener elevationsListener) {
        // listeners are ignored by this service
    }
}
