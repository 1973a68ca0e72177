package talveno.osm.mappanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Lets the user pan the map by clicking and dragging.
 */
class PanMouseListener extends MouseAdapter implements MouseMotionListener, MouseListener {
    /**
     * Location captured at press time, so every drag is measured from the same origin instead of
     * accumulating rounding.
     */
    private NavigationLocation startLocation;
    private java.awt.Point pressedPoint;
    private MapPanel mapPanel;

    public PanMouseListener(MapPanel mapPanel) {
        this.mapPanel = mapPanel;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag that did not begin with a press seen by this listener is ignored.
        if (pressedPoint == null) return;
        // work out the direction of the drag
        int xPan = (int) (e.getPoint().getX() - pressedPoint.getX());
        // Total pixel offset from the press point, not the delta since the last drag event.
        int yPan = (int) (e.getPoint().getY() - pressedPoint.getY());
        // calculate the new navigation origin
        NavigationLocation newLocation = TileGeometry.translateNavigation(startLocation,
                TileGeometry.getSlippyTileFromNavigationLocation(mapPanel.getNavigationLocation()), xPan, yPan);
        // set the new origin in the slippy map panel.
        mapPanel.setNavigationLocation(newLocation);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Press point and start location are stored together; dragging relies on both being set.
        pressedPoint = e.getPoint();
        startLocation = getCurrentLocation();
    }

    private NavigationLocation getCurrentLocation() {
        return mapPanel.getNavigationLocation();
    }


}
