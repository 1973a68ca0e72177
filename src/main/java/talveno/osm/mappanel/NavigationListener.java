/*
 * Told of each new location set by setNavigationLocation, including zooms and scrolls.
 */
package talveno.osm.mappanel;

public interface NavigationListener {
    void locationChanged(NavigationLocation location);
}
