package talveno.minecraft.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.ArcAsciiFileHeader;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.Rectangle;
import talveno.minecraft.core.TerrainData;

/**
 * Provides access to a rectangular area of elevation data.
 * This class is mostly a wrapper around TerrainData, adding the ability to
 * use GPS coordinates
 */
public class TerrainDataMinecraft {
    private float maxElevation;
    private float minElevation;
    private int cellSize;
    private int rootX;
    private int rootY;
    private float[][] data;
    private int numberOfRows;
    private CoordinateTranslator coordinateTranslator;

    public TerrainDataMinecraft(File directoryWithFiles, int cellSizeOverride) throws IOException {
        this(directoryWithFiles, cellSizeOverride, null);
    }

    /**
     * Creates a terrain data object from a collection of arc files.
     * Works best (fastest) if you make sure the end result doesn't exceed
     * your memory.
     *
     * @param directoryWithFiles
     * @param cellSizeOverride   Override the detected cellsize if larger than this.
     */
    public TerrainDataMinecraft(File directoryWithFiles, int cellSizeOverride, String EPSGCode) throws IOException {
        List<ArcAsciiFileHeader> arcFileHeaders = TerrainData.readArcFileHeaders(directoryWithFiles);
        System.out.println("After reading Arc files");
        printMem();

        if (arcFileHeaders.isEmpty()) {
            throw new IllegalArgumentException("No files with .arc extension found in folder: " + directoryWithFiles);
        }

        cellSize = TerrainData.calculateCellSize(arcFileHeaders);
        // The override only ever coarsens the grid: a smaller value than the detected size is
        // ignored.
        cellSize = Math.max(cellSize, cellSizeOverride);
        coordinateTranslator = TerrainData.createCoordinateTranslator(directoryWithFiles, EPSGCode);

        Rectangle area = getAreaDimensions(arcFileHeaders, cellSize);
        rootX = area.x;
        rootY = area.y;

        String projectionWarning = TerrainData.checkForIncompatibleFiles(directoryWithFiles, area);
        if (projectionWarning != null) {
            // TODO Issue some warning instead.
            throw new IllegalArgumentException(projectionWarning);
        }

        // Indexed data[x][y], column first, with y counted downward from the top of the area.
        data = new float[area.width][area.height];

        numberOfRows = area.height;
        // Starts at 0, so all-negative elevations still report a maximum of 0.
        maxElevation = 0;
        minElevation = Float.MAX_VALUE;

        // Every file is taken to be square with the first header's column count, at this cell size;
        // that count sizes both axes and each copy.
        int numberOfColumnsPerFile = getColumnsPerFile(arcFileHeaders, cellSize);
        // Lower-left y of the topmost file row, the reference from which each file's row offset
        // downward is measured.
        int maxY = (area.height - numberOfColumnsPerFile) * cellSize + area.y;

        // Headers are read from .arc files but data from .asc files; the two sets must describe
        // the same tiles for the area to fit.
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));

        if (files == null) {
            throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);
        }

        for (File file : files) {
            System.out.println("Adding " + file.getName());
            ArcAsciiFile arcFile = ArcAsciiFile.readArcFile(file);
            if (cellSizeOverride > arcFile.getCellSize()) {
                arcFile = ArcAsciiFile.changeCellSize(arcFile, cellSizeOverride);
            }
            // Placed relative to the area's left edge and top tile row.
            addArcFile(arcFile, rootX, maxY, numberOfColumnsPerFile);
            maxElevation = Math.max(maxElevation, arcFile.getMaxElevation());
            minElevation = Math.min(minElevation, arcFile.getMinElevation());
            // Suggest to GC to collect.
            System.gc();
        }
        System.out.println("After adding data");
        printMem();
    }

    public int getWidth() {
        return data.length;
    }

    public int getHeight() {
        return data[0].length;
    }

    public static void printMem() {
        System.out.println("Total Memory = " + formatRam(Runtime.getRuntime().totalMemory
                ()));
        System.out.println("Free Memory = " + formatRam(Runtime.getRuntime().freeMemory
                ()));
        System.out.println("Used Memory = " + formatRam(Runtime.getRuntime()
                .totalMemory() - Runtime.getRuntime().freeMemory()));
        System.out.println();
    }

    private static String formatRam(long bytes) {
        int megaByte = 1024 * 1024;
        return (bytes / megaByte) + "MB";
    }

    /**
     * Calculates the max and min coordinates that fit all the supplied tiles.
     *
     * @return Rectangle with width/heightImpl in cells. x,y coordinates are corner coordinates in meters thusly
     * but in the same as the arc files.
     */
    private static Rectangle getAreaDimensions(Collection<ArcAsciiFileHeader> arcFiles, int cellSize) {
        // Area size is the span of lower-left corners plus one file's size, so every tile is
        // assumed to hold that many cells per side.
        int columnsInFile = getColumnsPerFile(arcFiles, cellSize);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (ArcAsciiFileHeader arcFile : arcFiles) {
            minX = Math.min(minX, arcFile.getXllcorner());
            minY = Math.min(minY, arcFile.getYllcorner());

            maxX = Math.max(maxX, arcFile.getXllcorner());
            maxY = Math.max(maxY, arcFile.getYllcorner());
        }
        // Example: corners at 0 and 2000 with cellSize 1 and 1000 columns give 2000/1 + 1000 =
        // 3000 cells.
        int widthInCells = (maxX - minX) / cellSize + columnsInFile;
        int heightInCells = (maxY - minY) / cellSize + columnsInFile;

        System.out.println("WidthInCells=" + widthInCells + " HeightInCells=" + heightInCells);

        return new Rectangle(minX, minY, widthInCells, heightInCells);
    }

    /**
     * The first file's columns at the given cell size, which is its own or a multiple of it when
     * the files are resampled: 1000 columns of 2 m are 500 of 4 m.
     */
    private static int getColumnsPerFile(Collection<ArcAsciiFileHeader> arcFiles, int cellSize) {
        ArcAsciiFileHeader first = arcFiles.iterator().next();
        return first.getNumberOfColumns() * first.getCellSize() / cellSize;
    }

    public float getMaxElevation() {
        return maxElevation;
    }

    public float getMinElevation() {
        return minElevation;
    }


    private void addArcFile(ArcAsciiFile arcFile, int minX, int maxY, int numberOfColumns) {
        float[][] fileData = arcFile.getData();
        // Add elevation points to data.
        int xOffset = (arcFile.getXllcorner() - minX) / cellSize;
        // Tiles with a higher lower-left corner sit nearer the top, so their y offset is smaller.
        int yOffset = (maxY - arcFile.getYllcorner()) / cellSize;

        // This is a typical memory "thrash" spot.
        // I don't think we can do much about it though, as the somewhat 
        // linear nature of the data's creation is counter to the cache optimization, 
        // horizontal per-row optimization used here.
        // TODO Is it actually a problem?
        for (int x = 0; x < fileData.length; x++) {
            int targetX = xOffset + x;
            // Columns beyond the right edge are dropped; rows past the bottom edge are not checked
            // and make arraycopy throw.
            if (targetX >= data.length) {
                break;
            }
            // Faster than a loop.
            System.arraycopy(fileData[x], 0, data[targetX], yOffset, numberOfColumns);
        }

        // Also done by the caller after this returns; repeating it has no effect on the result.
        maxElevation = Math.max(maxElevation, arcFile.getMaxElevation());
        minElevation = Math.min(minElevation, arcFile.getMinElevation());
    }

    public int getCellSize() {
        return cellSize;
    }

    /**
     * The coordinate system is the same as for all other "Cartesian"
     * methods where X is the horizonal axis and Y is the vertical.
     * Returns the data array itself, not a copy.
     */
    public float[][] getData() {
        return data;
    }

    /**
     * The datumX and datumY is in the same coordinate system as the .asc-files.
     */
    public Point translateDatumToLocalCoordinate(double datumX, double datumY) {
        double offsetY = datumY - rootY;
        // Turns a datum y measured upward into a row counted from the top, e.g. 1000 rows,
        // cellSize 2, 200 above root gives row 900.
        double inverseY = numberOfRows - offsetY / cellSize;
        // The cast applies before dividing, so the x offset is truncated to whole meters first.
        return new Point((int) (datumX - rootX) / cellSize, (int) inverseY);
    }

    /**
     * Returns a datum corresponding to the top left of the cell
     * indexed by Point.
     */
    public Coordinate translateLocalCoordinateToGPS(int x, int y) {
        if (coordinateTranslator == null) {
            // Without a translator no GPS conversion is possible, and null is returned rather than
            // throwing.
            return null;
        }
        // Y needs to be "flipped" because local coordinates have their origin at the top.
        int inverseY = numberOfRows - y;
        return coordinateTranslator.convertAscToGps(rootX + x * cellSize, rootY + inverseY * cellSize);
    }

    public CoordinateTranslator getCoordinateTranslator() {
        return coordinateTranslator;
    }

    /**
     * Use this and its sibling example for easy reference to whatever position you're interested in.
     */
    public Point translateGPSToLocalCoordinate(Coordinate coordinate) {
        return translateGPSToLocalCoordinate(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * @return The Point, where x refers to a horizontal coordinate (like on a map)
     * and y refers to points from the top (like on a screen).
     */
    private Point translateGPSToLocalCoordinate(double lat, double lon) {
        // Check that parameters are valid, which they might not be if you mess up the signs i.e. lat,lon!
        if (!CoordinateImpl.isLegalCoordinate(lat, lon)) {
            throw new IllegalArgumentException("Not a legal GPS coordinate: " + lat + "," + lon);
        }
        if (coordinateTranslator == null) {
            // TODO Might this cause unfortunate caller errors?
            // TODO Consider a NullCoordinate Type instead.
            return null;
        }
        Point ascPoint = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(lat, lon));
        int offsetY = ascPoint.getY() - rootY;
        // Integer division, so points within one cell share a row; points south of rootY give rows
        // past numberOfRows.
        int inverseY = numberOfRows - offsetY / cellSize;
        return new Point((ascPoint.getX() - rootX) / cellSize, inverseY);
    }

    public GeoRectangle getBounds() {
        if (coordinateTranslator == null) {
            return null;
        }
        Coordinate topLeft = translateLocalCoordinateToGPS(0, 0);
        // Passes width and height themselves, which are one cell past the last index, so the box
        // covers the far edges of the edge cells.
        Coordinate bottomRight = translateLocalCoordinateToGPS(data.length, data[0].length);
        return GeoRectangle.getBoundingBox(topLeft, bottomRight);
    }

    public boolean contains(Point point) {
        return contains(point.getX(), point.getY());
    }

    public boolean contains(int x, int y) {
        // Assumes data has at least one column; data[0] throws on an empty area.
        return x >= 0 && x < data.length && y >= 0 && y < data[0].length;
    }
}
