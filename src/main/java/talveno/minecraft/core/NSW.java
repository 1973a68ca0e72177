/*
 * Accepts .asc files; the EPSG code is "283" plus the third underscore-separated name field, so
 * a_b_56_c.asc gives 28356.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;

import java.io.File;
import java.util.List;

public class NSW implements StateCoordinateSystem
{
	@Override
	public boolean matches(String filename)
	{
		return filename.endsWith(".asc");
	}

	@Override
	public String getEPSGCode(File file)
	{
		 List<String> fields = Splitter.on("_").splitToList(file.getName());
		 return "283" + fields.get(2);
	}
}
