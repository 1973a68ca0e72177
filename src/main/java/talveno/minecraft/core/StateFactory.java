package talveno.minecraft.core;

import java.io.File;

/**
 * The list of supported states and their coordinate systems.
 */
public interface StateFactory {

	/**
	 * Implementations may throw IllegalArgumentException when no state matches, and the factory
	 * relies on this.
	 */
	StateCoordinateSystem getMatchingState(File folder);
}
