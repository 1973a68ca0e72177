package talveno.minecraft.core;

import java.io.File;

/**
 * The logic needed to retrieve the EPSGCode from the filename of each state.
 */
public interface StateCoordinateSystem
{
	/**
	 * The filename is tested on its own, without its folder.
	 */
	boolean matches(String filename);
	String getEPSGCode(File file);
}
