/*
 * Implements every callback with an empty body, so a subclass overrides only the mouse events it
 * needs.
 */
package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

public class MapPanelMouseAdapter implements MapPanelMouseListener {
    @Override
    public void mouseMoved(double lat, double lng, MouseEvent mouseEvent) {
    }

    @Override
    public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
    }

    @Override
    public void mousePressed(double lat, double lng, MouseEvent mouseEvent) {
    }
}
