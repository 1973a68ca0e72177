package talveno.minecraft.terrain3d.search;

import talveno.osm.GeoRectangle;

/**
 * A place the search found: its name and the area to show for it.
 */
public class SearchResult {
	private final String displayName;
	private final GeoRectangle viewWindow;

	public SearchResult(String displayName, GeoRectangle viewWindow) {
		this.displayName = displayName;
		this.viewWindow = viewWindow;
	}

	public GeoRectangle getViewWindow() {
		return viewWindow;
	}

	@Override
	public String toString() {
		// The JList shows this text, so the display name is what the user picks from.
		return displayName;
	}
}
