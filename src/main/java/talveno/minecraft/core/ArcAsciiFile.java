/*
 * Reads a gridded elevation file in a plain-text layout into memory and can produce a coarser copy
 * of it. readArcFile uses ArcAsciiFileHeader to consume the header lines from the same reader,
 * then parses one text line per grid row into a float array indexed [column][row]. It also tracks
 * the range of non-negative elevations. changeCellSize builds a new instance through the private
 * constructor, which makes a fresh header from the resampled grid's size. Getters expose the
 * header values so callers need not reach into the header.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class ArcAsciiFile {

    private ArcAsciiFileHeader header;
    /**
     * Indexed [x][y]: the first index is the column and the second is the row in file order.
     */
    private final float[][] data;
    /**
     * Both bounds cover only values >= 0. If no such value exists, max stays 0 and min stays
     * Float.MAX_VALUE.
     */
    private float maxElevation;
    private float minElevation;

    public static ArcAsciiFile readArcFile(File inputFile) throws IOException {
        try (BufferedReader br = Files
                .asCharSource(inputFile, StandardCharsets.UTF_8)
                .openBufferedStream()) {

            // The header constructor reads the first five lines. The reader is then positioned
            // where the next call continues.
            ArcAsciiFileHeader header = new ArcAsciiFileHeader(br);
            // Discards the line after the five parsed header lines, so the next read returns the
            // first data row.
            br.readLine();

            float[][] elevations = new float[header.getNumberOfColumns()][header.getNumberOfRows()];
            Splitter splitter = Splitter.on(' ');

            float maxElevation = 0f;
            float minElevation = Float.MAX_VALUE;
            for (int y = 0; y < header.getNumberOfRows(); y++) {
                String line = br.readLine();
                // Splits on a single space, so any empty tokens between repeated spaces would
                // reach parseFloat.
                Iterator<String> values = splitter.split(line).iterator();
                for (int x = 0; x < header.getNumberOfColumns(); x++) {
                    float elevation = Float.parseFloat(values.next());
                    elevations[x][y] = elevation;
                    // Negative samples are stored in the grid but ignored for the range. For
                    // example, the values -9, 3 and 7 give min 3 and max 7.
                    if (elevation >= 0) {
                        maxElevation = Math.max(maxElevation, elevation);
                        minElevation = Math.min(minElevation, elevation);
                    }
                }
            }
            return new ArcAsciiFile(header, elevations, maxElevation, minElevation);
        }
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public float getMinElevation() {
        return minElevation;
    }

    /**
     * Downsamples by taking the first-column, first-row sample of each ratio-by-ratio block, with
     * no averaging. For example, cell size 2 to 10 gives ratio 5, and 1003 columns become 200,
     * dropping the last 3. The corners and the input's elevation range are copied unchanged, not
     * recomputed.
     */
    public static ArcAsciiFile changeCellSize(ArcAsciiFile inputFile, int newCellSize) {
        if (newCellSize < inputFile.getCellSize()) {
            throw new IllegalArgumentException(
                    "New cell Size " + newCellSize + " cannot be less than original cell size: " + inputFile.getCellSize());
        }
        if (newCellSize % inputFile.getCellSize() != 0) {
            throw new IllegalArgumentException(
                    "New Cellsize " + newCellSize + " must be multiple of original cellsize: " + inputFile.getCellSize());
        }

        float[][] inputCells = inputFile.getData();
        final int ratio = newCellSize / inputFile.getCellSize();

        final int newColumnCount = inputCells.length / ratio;
        // Reads the row count from the first column, so the grid needs at least one column.
        final int newRowCount = inputCells[0].length / ratio;
        float[][] newCells = new float[newColumnCount][newRowCount];
        for (int x = 0; x < newCells.length; x++) {
            for (int y = 0; y < newCells[x].length; y++) {
                newCells[x][y] = inputCells[x * ratio][y * ratio];
            }
        }
        return new ArcAsciiFile(inputFile.getXllcorner(),
                inputFile.getYllcorner(),
                newCellSize,
                newColumnCount,
                newCells,
                inputFile.getMaxElevation(),
                inputFile.getMinElevation());

    }

    public ArcAsciiFile(ArcAsciiFileHeader header, float[][] data, float maxElevation, float minElevation) {
        this.header = header;
        this.data = data;
        this.maxElevation = maxElevation;
        this.minElevation = minElevation;
    }

    private ArcAsciiFile(int xllcorner,
                         int yllcorner,
                         int cellSize,
                         int numberOfColumns,
                         float[][] data,
                         float maxElevation,
                         float minElevation) {
        // The row count comes from the grid itself, so the header always matches the array passed
        // in.
        header = new ArcAsciiFileHeader(xllcorner, yllcorner, cellSize, numberOfColumns, data[0].length);
        this.data = data;
        this.maxElevation = maxElevation;
        this.minElevation = minElevation;
    }


    public float[][] getData() {
        return data;
    }

    public int getXllcorner() {
        return header.getXllcorner();
    }

    public int getYllcorner() {
        return header.getYllcorner();
    }

    public int getCellSize() {
        return header.getCellSize();
    }

    public int getNumberOfColumns() {
        return header.getNumberOfColumns();
    }

    public int getNumberOfRows() {
        return header.getNumberOfRows();
    }

    public ArcAsciiFileHeader getHeader() {
        return header;
    }
}
