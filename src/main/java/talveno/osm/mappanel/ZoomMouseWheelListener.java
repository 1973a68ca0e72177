package talveno.osm.mappanel;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import talveno.osm.Coordinate;
import talveno.osm.slippymaps.SlippyTileNumber;

/**
 * Allow user to change the zoom level with the mouse wheel
 */
class ZoomMouseWheelListener implements MouseWheelListener {

    /**
     * At 1, every wheel step changes zoom and the remainder check never returns early. Larger
     * values need that many steps per level.
     */
    private static final int RATIO = 1; // wheel steps per zoom level
    private MapPanel mapPanel;
    private int virtualZoom;

    public ZoomMouseWheelListener(MapPanel mapPanel) {
        this.mapPanel = mapPanel;
        virtualZoom = mapPanel.getNavigationLocation().getZoom() * RATIO;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {

        // Wheel up (negative rotation) zooms in and wheel down zooms out, one step per event
        // regardless of amount; a high-resolution wheel's events below one notch do nothing.
        if (e.getWheelRotation() == 0) {
            return;
        }
        int difference = (e.getWheelRotation() < 0) ? 1 : -1;

        int currentZoom = mapPanel.getNavigationLocation().getZoom();
        // The panel's zoom may have been changed elsewhere, so the counter resyncs to it before
        // stepping.
        if (currentZoom != virtualZoom / RATIO) {
            virtualZoom = currentZoom * RATIO;
        }
        virtualZoom += difference;
        if (virtualZoom % RATIO != 0) {
            return;
        }
        NavigationLocation navigationLocation = mapPanel.getNavigationLocation();

        int newZoom = virtualZoom / RATIO;

        // 0..MAX_ZOOM is the accepted zoom range. Outside it the step is dropped, but virtualZoom keeps
        // the out-of-range value until the resync above.
        if (newZoom > MapPanel.MAX_ZOOM || newZoom < 0) {
            return;
        }
        // Coordinate under the mouse. The new view is centred on it rather than kept on the old
        // corner.
        Coordinate centreCoordinate = mapPanel.getCoordinate(e.getX(), e.getY());

        // we must be in an illegal area, so just ignore
        if (centreCoordinate == null) return;

        NavigationLocation zoomedLocation = new NavigationLocation(navigationLocation.getLat(), navigationLocation.getLng(), newZoom);
        SlippyTileNumber zoomedSlippyTileNumber = TileGeometry.getSlippyTileFromNavigationLocation(zoomedLocation);
        // View size in degrees at the new zoom, measured with the tile under the old corner.
        double viewWidthInDegrees = TileGeometry.xPixelsToDegreesLongitude(zoomedSlippyTileNumber, mapPanel.getWidth());
        double viewHeightInDegrees = TileGeometry.yPixelsToDegreesLatitude(zoomedSlippyTileNumber, mapPanel.getHeight());

        // Top-left sits half a view north and west of the pointer. A result beyond ±90/±180 makes
        // the constructor throw.
        NavigationLocation newLocation = new NavigationLocation(centreCoordinate.getLatitude() + (viewHeightInDegrees / 2.0),
                centreCoordinate.getLongitude() - (viewWidthInDegrees / 2.0), newZoom);
        mapPanel.setNavigationLocation(newLocation);
    }
}
