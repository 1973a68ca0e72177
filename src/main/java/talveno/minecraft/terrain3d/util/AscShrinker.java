package talveno.minecraft.terrain3d.util;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import talveno.minecraft.core.ArcAsciiFile;

public class AscShrinker {

    /**
     * Takes a one metre square file and shrinks it into a 2 metre file.
     */
    public static void shrinkOneMetreFile(File inputFile, File outputFile) throws IOException {
        // Assumes a grid of at least 1999 by 1999 cells, since indices reach 1998 in each
        // direction.
        ArcAsciiFile arcAsciiFile = ArcAsciiFile.readArcFile(inputFile);
        List<String> lines = new ArrayList<>();
        // Output is a fixed 1000 by 1000 grid whatever the input size.
        lines.add("ncols 1000");
        lines.add("nrows 1000");
        // A literal ".000" is appended, so this header is only well formed when the corner values
        // print without a fractional part.
        lines.add("xllcorner " + arcAsciiFile.getXllcorner() + ".000");
        lines.add("yllcorner " + arcAsciiFile.getYllcorner() + ".000");
        // Cellsize is fixed at 2 because every second sample is kept in each direction.
        lines.add("cellsize 2.0000");
        lines.add("nodata_value -9999");
        float[][] data = arcAsciiFile.getData();
        for (int row = 0; row < 1000; row++) {
            StringBuilder targetData = new StringBuilder();
            for (int col = 0; col < 1000; col++) {
                // Decimation, not averaging: output cell (row, col) takes input
                // data[col*2][row*2], so the first index is the column. The root locale keeps
                // the decimal mark a point whatever the machine's locale.
                targetData.append(String.format(Locale.ROOT, "%.3f", data[col*2][row*2]));
                targetData.append(' ');
            }
            lines.add(targetData.toString());
        }
        Files.asCharSink(outputFile, StandardCharsets.UTF_8).writeLines(lines);
        System.out.println("Written to " + outputFile);
    }

    public static void main(String[] args) {
        File sourceFolder = new File("D:\\Projects\\Terrain Explorer\\OneMetreAsc");
        File targetFolder = new File("D:\\Projects\\Terrain Explorer\\TwoMetreAsc");
        File[] sourceFiles = sourceFolder.listFiles((dir, name) -> name.endsWith(".asc"));
        try {
            for (File sourceFile : sourceFiles) {
                // The first IOException stops the whole batch.
                shrinkOneMetreFile(sourceFile, new File(targetFolder, sourceFile.getName().replace("_1m.asc", "_2m.asc")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
