/*
 * Mouse callbacks that carry the pointer's latitude and longitude; MapPanel sends right clicks to
 * its popup menu instead of mouseClicked.
 */
package talveno.osm.mappanel;

import java.awt.event.MouseEvent;

public interface MapPanelMouseListener {
    void mouseMoved(double lat, double lng, MouseEvent mouseEvent);

    void mouseClicked(double lat, double lng, MouseEvent mouseEvent);

    void mousePressed(double lat, double lng, MouseEvent mouseEvent);
}
