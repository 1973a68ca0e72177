/*
 * Sorts vegetation data into grid cells whose keys count y * areaWidth + x. The LAZ path drops
 * ground points and turns each point's raw integers into real coordinates with the header's scale
 * and offset. It then collects the heights of all remaining points in the cell each falls in. The
 * image path takes each pixel's RGB value as the single height for that pixel's cell.
 */
package talveno.minecraft.terrain3d;

import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class LazVegetationAdder {
    /**
     * Classification 2 is the LAS ground class, so only non-ground returns such as vegetation are
     * kept.
     */
    private static short GROUND = 2;

    public static Int2ObjectMap<float[]> getVegetationBlocksFromLaz(LASReader lasReader, int areaWidth, int cellSize) {
        Int2ObjectMap<List<Float>> result = new Int2ObjectOpenHashMap<>();
        LASHeader header = lasReader.getHeader();
        for (LASPoint lasPoint : lasReader.getPoints()) {
            if(lasPoint.getClassification() == GROUND) {
                continue;
            }
            // A real coordinate is offset plus raw value times scale, so raw 12345 with scale 0.01
            // and offset 1000 gives 1123.45.
            double ptX = header.getXOffset() + lasPoint.getX() * header.getXScaleFactor();
            double ptY = header.getYOffset() + lasPoint.getY() * header.getYScaleFactor();
            float ptZ = (float) (header.getZOffset() + lasPoint.getZ() * header.getZScaleFactor());
            // A point exactly at maxX would get an xOffset equal to the extent divided by
            // cellSize, which is one past the last cell when the extent is a whole number of
            // cells.
            if(ptX == header.getMaxX() || ptY == header.getMaxY()) {
                continue; // Skip points on the max edges
            }
            // The cast applies before the division, so 7.9 units from minX with cellSize 2 becomes
            // 7 / 2 = 3.
            int xOffset = (int) (ptX - header.getMinX()) / cellSize;
            int yOffset = (int) (ptY - header.getMinY()) / cellSize;
            // Cells are stored row by row with areaWidth cells per row, so x 3 and y 2 with a
            // width of 100 gives key 203.
            int index = yOffset * areaWidth + xOffset;
            List<Float> heights = result.get(index);
            if (heights == null) {
                heights = new ArrayList<>();
                result.put(index, heights);
            }
            heights.add(ptZ);
        }

        Int2ObjectMap<float[]> actualResult = new Int2ObjectOpenHashMap<>();
        // Copies each list into a primitive array, keeping the order in which points were read.
        for (Int2ObjectMap.Entry<List<Float>> entry : result.int2ObjectEntrySet()) {
            float[] data = new float[entry.getValue().size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = entry.getValue().get(i);
            }
            actualResult.put(entry.getIntKey(), data);
        }
        return actualResult;
    }

    public static Int2ObjectMap<ShortList> getVegetationBlocksFromVegetationImage(BufferedImage image, int areaWidth, int cellSize) {
        Int2ObjectMap<ShortList> result = new Int2ObjectOpenHashMap<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The alpha byte of the packed ARGB value is dropped, leaving the 24-bit RGB number.
                // Each pixel is its own cell; cellSize is not used.
                int height = image.getRGB(x, y) & 0xFFFFFF;
                if (height > 0) {
                    int index = y * areaWidth + x;
                    ShortList shortList = new ShortArrayList();
                    // The cast to short keeps only the low 16 bits, so values from 32768 up wrap
                    // around.
                    shortList.add((short) height);
                    result.put(index, shortList);
                }
            }
        }
        return result;
    }
}
