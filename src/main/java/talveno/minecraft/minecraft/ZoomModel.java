/*
 * Holds a zoom level and a zoomed flag; zoomToScreen, the only mutator, resets them to 0 and
 * false.
 */
package talveno.minecraft.minecraft;

public class ZoomModel {
    private int zoomLevel;

    private boolean zoomed;

    public int getZoomLevel() {
        return zoomLevel;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public void zoomToScreen() {
        zoomed = false;
        zoomLevel = 0;
    }
}
