package talveno.minecraft.terrain3d.states;

import java.io.File;
import java.io.IOException;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.ImagingException;

import talveno.minecraft.core.StateCoordinateSystem;

public class Queensland implements StateCoordinateSystem {

    @Override
    public boolean matches(String filename) {
        // Case-sensitive: a name ending ".TIF" or containing "_dem_" does not match.
        return filename.contains("_DEM_") && filename.endsWith(".tif");
    }

    @Override
    public String getEPSGCode(File file) {
        // Any other extension yields null rather than an attempt to read the image metadata.
        if (!file.getName().endsWith(".tif")) {
            return null;
        }
        try {
            ImageInfo info = Imaging.getImageInfo(file);
            // Only comments carrying GeoAsciiParamsTag are searched; the first one that yields a
            // code wins.
            for (String comment : info.getComments()) {
                if (!comment.contains("GeoAsciiParamsTag")) {
                    continue;
                }
                /*
                 * /*Metadata=GDALVersionNumber=3040200
EncodingType=Windows-1252
AREA_OR_POINT=Area
axis_mapping=GeoAsciiParamsTag:Mask=Element:1;Attribute:all;Axis1:SE(-),Axis2:NE(+)^EGeoAsciiParamsTag=pcs:GDA2020 / MGA zone 56|VERT_CS["unknown",DATUM["Host datum",SPHEROID["GRS 1980",6378137,298.257222101,AUTHORITY["EPSG","7019"]],AUTHORITY["EPSG","8500"]],AXIS["Easting",EAST],AXIS["Northing",NORTH],UNIT["metre",1,AUTHORITY["EPSG","9001"]]]
                 */
                String searchString = "AUTHORITY[\"EPSG\",";
                // Takes the last EPSG authority in the text: a projected system's own authority
                // closes its WKT, after those of its spheroid, datum and units.
                int index = comment.lastIndexOf(searchString);
                if (index < 0) {
                    System.out.println("Could not find AUTHORITY string in GeoAsciiParamsTag: " + info);
                    continue;
                }
                int startIndex = index + searchString.length();
                int endIndex = comment.indexOf(']', startIndex);
                // Returns the text between the comma and the closing bracket without its quotes,
                // e.g. "28356" for AUTHORITY["EPSG","28356"]. If no ']' follows, endIndex is -1 and
                // substring throws.
                return comment.substring(startIndex, endIndex).replace("\"", "");
            }
        } catch (ImagingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no comment has the tag or the read failed; callers then get null.
        System.out.println("Could not read EPSGCode from " + file.getName());
        return null;
    }
}
