/*
 * Draws overlays after the map tiles on each paint, using its own Graphics copy.
 */
package talveno.osm.mappanel;

import java.awt.Graphics2D;

public interface MapPanelPainter {

    void paintOnMap(Graphics2D g2, MapPanel mapPanel);
}
