/*
 * Holds the georeference of an elevation grid: the lower-left corner, the cell size and the column
 * and row counts. It is built in one of three ways: from explicit values, from the next five lines
 * of a reader, or from the underscore-separated name of an image file. The reader constructor
 * depends on the header lines arriving in a fixed order with fixed-width keywords. ArcAsciiFile
 * shares this reader, so the constructor must leave it just after the fifth line. equals compares
 * all five values.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ArcAsciiFileHeader {

    private final int xllcorner;
    private final int yllcorner;
    private final int cellSize;
    private final int numberOfColumns;
    private final int numberOfRows;

    public static ArcAsciiFileHeader getHeaderFromFile(File inputFile) throws IOException {
        // duplicate of code in ArcAsciiFile.readArcFile()

        try (BufferedReader br = Files
                .asCharSource(inputFile, StandardCharsets.UTF_8)
                .openBufferedStream()) {

            // Reads only the five header lines. Try-with-resources closes the file without reading
            // the grid.
            return new ArcAsciiFileHeader(br);
        }
    }

    public ArcAsciiFileHeader(int xllcorner, int yllcorner, int cellSize, int numberOfColumns, int numberOfRows) {
        this.xllcorner = xllcorner;
        this.yllcorner = yllcorner;
        this.cellSize = cellSize;
        this.numberOfColumns = numberOfColumns;
        this.numberOfRows = numberOfRows;
    }

    /**
     * The lines must appear in this order: ncols, nrows, xllcorner, yllcorner, cellsize. Each
     * value is taken after a fixed character offset equal to the keyword length plus one space,
     * and any remaining padding is trimmed.
     */
    public ArcAsciiFileHeader(BufferedReader br) throws IOException {
        String line = br.readLine();
        // lines are in the form "ncols  1000"
        this.numberOfColumns = Integer.parseInt(line.substring(6).trim());

        line = br.readLine();
        // lines are in the form "nrows  1000"
        this.numberOfRows = Integer.parseInt(line.substring(6).trim());

        line = br.readLine();
        // lines are in the form "xllcorner  321000.000000"
        this.xllcorner = (int) Double.parseDouble(line.substring(10).trim());

        line = br.readLine();
        // lines are in the form "yllcorner  666000.000000"
        this.yllcorner = (int) Double.parseDouble(line.substring(10).trim());

        line = br.readLine();
        // lines are in the form "cellsize 2"
        this.cellSize = (int) Double.parseDouble(line.substring(9).trim());
    }

    /**
     * Takes the corner from the second field of the name, scaled from kilometres to metres. The
     * grid size is always fixed at 1000 by 1000. A name with fewer than two fields fails at
     * values.get(1).
     */
    public static ArcAsciiFileHeader getHeaderFromPng(String fileName) {
        // the second '_'-separated field holds the lower-left corner in kilometres: 3 digits x, 4 digits y
        List<String> values = Splitter.on('_').splitToList(fileName);
        String geoRef = values.get(1);

        if (geoRef.length() != 7) {
            throw new IllegalArgumentException("Not recognised name: " + fileName);
        }

        // For example, the field "3210666" gives x = 321 * 1000 = 321000 and y = 0666 * 1000 =
        // 666000.
        int xllCorner = Integer.parseInt(geoRef.substring(0, 3)) * 1000;
        int yllCorner = Integer.parseInt(geoRef.substring(3, 7)) * 1000;

        // default value
        int cellSize = 2;
        // The cell size is read only when there is a sixth field. That field must be exactly six
        // characters long, and only its first character is parsed, so only single-digit sizes can
        // be read.
        if (values.size() > 5) {
            String cellSizeString = values.get(5);
            if (cellSizeString.length() != 6) {
                throw new IllegalArgumentException(
                        "Cell Size string should be e.g. 2m : >" + cellSizeString + "< for filename=>" + fileName + "<");
            }
            cellSize = Integer.parseInt(cellSizeString.substring(0, 1));
        }
        return new ArcAsciiFileHeader(xllCorner, yllCorner, cellSize, 1000, 1000);
    }


    public int getXllcorner() {
        return xllcorner;
    }

    public int getYllcorner() {
        return yllcorner;
    }

    public int getCellSize() {
        return cellSize;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArcAsciiFileHeader that = (ArcAsciiFileHeader) o;
        return xllcorner == that.xllcorner && (yllcorner == that.yllcorner && cellSize == that.cellSize)
                && numberOfColumns == that.numberOfColumns
                && numberOfRows == that.numberOfRows;
    }

    @Override
    public String toString() {
        return "numberOfRows=" + numberOfRows + " numberOfColumns=" + numberOfColumns + " xllCorner=" + xllcorner + " yllCorner="
                + yllcorner + " cellSize=" + cellSize;
    }

}
