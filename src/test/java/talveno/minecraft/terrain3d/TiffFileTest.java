/*
 * Writes a small GeoTIFF with the JDK's TIFF writer and checks that a World loads it. The checks
 * cover the cell size, the EPSG code, heights looked up by projected point with the image's top
 * row as north, and conversion of the corner to latitude and longitude. writeGeoTiff is a
 * package-visible static method.
 */
package talveno.minecraft.terrain3d;

import static org.junit.Assert.assertEquals;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.states.States;

public class TiffFileTest {

    /**
     * Writes a float GeoTIFF of 4 x 4 cells of 2 m whose lower-left corner is (352000, 6262000)
     * in EPSG:28356; the cell in column x, row y from the top holds 100 + 10y + x.
     */
    static void writeGeoTiff(File file) throws IOException {
        // A one-band gray model of floats, so each sample holds an elevation as a 32-bit float.
        ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        WritableRaster raster = colorModel.createCompatibleWritableRaster(4, 4);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // setSample takes column then row, which match x and y in the method's comment.
                raster.setSample(x, y, 0, 100f + 10 * y + x);
            }
        }
        BufferedImage image = new BufferedImage(colorModel, raster, false, null);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Starts from the writer's default metadata, so the baseline TIFF fields are present
        // before the GeoTIFF fields are added.
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
        GeoTIFFTagSet tags = GeoTIFFTagSet.getInstance();
        // ModelPixelScale (tag 33550): 2 m per pixel in x and y, 0 in z.
        directory.addTIFFField(new TIFFField(tags.getTag(33550), TIFFTag.TIFF_DOUBLE, 3, new double[]{2, 2, 0}));
        // ModelTiepoint (tag 33922) ties raster (0, 0, 0) to model (352000, 6262008, 0), the
        // top-left corner. Four rows of 2 m below that corner put the bottom edge at 6262000.
        directory.addTIFFField(new TIFFField(tags.getTag(33922), TIFFTag.TIFF_DOUBLE, 6, new double[]{0, 0, 0, 352000, 6262008, 0}));
        // GeoKey directory (tag 34735): version 1, revision 1.0 and three keys. These are model
        // type 1024 set to 1, citation 1026 read from tag 34737 as 20 characters at offset 0, and
        // projected system 3072 set to 28356.
        char[] keys = {1, 1, 0, 3, 1024, 0, 1, 1, 1026, 34737, 20, 0, 3072, 0, 1, 28356};
        directory.addTIFFField(new TIFFField(tags.getTag(34735), TIFFTag.TIFF_SHORT, keys.length, keys));
        // The 20-character citation ends with the pipe that separates GeoTIFF ASCII parameters.
        directory.addTIFFField(new TIFFField(tags.getTag(34737), TIFFTag.TIFF_ASCII, 1, new String[]{"GDA94 / MGA zone 56|"}));
        try (ImageOutputStream output = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(output);
            // Writing with the directory's metadata puts the GeoTIFF fields into the file.
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), param);
        }
        writer.dispose();
    }

    @Test
    public void folderOfGeoTiffsLoadsAsAWorld() throws IOException {
        File folder = Files.createTempDirectory("geotiff").toFile();
        writeGeoTiff(new File(folder, "elevation.tif"));

        World world = new World(folder, new AwtImageReader(3), new States());

        assertEquals(2, world.getCellSize());
        // The EPSG code is returned as a string.
        assertEquals("28356", TiffFile.calculateEPSGCode(new File(folder, "elevation.tif")));
        // The bottom row of the image is the southern edge: (352002, 6262000) is column 1, row 3.
        assertEquals(131f, world.getElevationRepository().getTerrainHeight(new Point(352002, 6262000)), 0f);
        // Northing 6262006 lies in the top row, so column 0 of row 0 holds 100.
        assertEquals(100f, world.getElevationRepository().getTerrainHeight(new Point(352000, 6262006)), 0f);
        // MGA zone 56 easting 352000, northing 6262000 lies near Sydney.
        Coordinate corner = world.getElevationRepository().getCoordinateTranslator().convertAscToGps(new Point(352000, 6262000));
        assertEquals(-33.77, corner.getLatitude(), 0.01);
        assertEquals(151.40, corner.getLongitude(), 0.01);
    }
}
