/*
 * Static helpers that check and describe a folder of elevation files before a world is built from
 * it: they read ASC headers (or derive them from PNG and JXL file names), choose a cell size,
 * measure the covered area and build a coordinate translator. validateDirectoryWithFiles runs its
 * checks cheapest first and returns a user-facing message at the first problem, or null when the
 * folder passes; checkForIncompatibleFiles adds the projection and area-size checks. A translator
 * comes from the first .prj file, else the first .html file, else the given EPSG code when .tif
 * files are present.
 */
package talveno.minecraft.core;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class to hold static methods for working with ASC map files.
 */
public class TerrainData {
    // Maximum number of cells allowed in the area covered by the files
    private static final int CELL_LIMIT = 400_000_000;

    private TerrainData() {
    }

    /**
     * Returns null when the folder has no .prj, .html or .tif files.
     */
    public static CoordinateTranslator createCoordinateTranslator(File directoryWithFiles, String EPSGCode) throws IOException {
        CoordinateTranslator result = createCoordinateTranslatorFromPrj(directoryWithFiles);
        if (result != null)
            return result;

        result = createCoordinateTranslatorFromHtml(directoryWithFiles);
        if (result != null)
            return result;

        return createCoordinateTranslatorFromTiff(directoryWithFiles, EPSGCode);
    }

    private static CoordinateTranslator createCoordinateTranslatorFromTiff(File directoryWithFiles, String epsgCode) {
        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".tif"));
        if (files == null || files.length == 0)
            return null;

        // The EPSG code is only used once a .tif file shows the folder holds GeoTIFF data.
        return CoordinateTranslator.getCoordinateTranslatorFromEPSGCode(epsgCode);
    }


    public static void printMem() {
        System.out.println("Total Memory = " + formatRam(Runtime.getRuntime().totalMemory()));
        System.out.println("Free Memory = " + formatRam(Runtime.getRuntime().freeMemory()));
        System.out.println("Used Memory = " + formatRam(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        System.out.println();
    }

    private static String formatRam(long bytes) {
        // Integer division rounds down to whole megabytes, so 1.9 MB shows as "1MB".
        return (bytes / (1024 * 1024)) + "MB";
    }

    /**
     * @return Width and height of the area covered by the files
     */
    private static Rectangle getAreaDimensions(Collection<ArcAsciiFileHeader> arcFiles, int cellSize) {
        // Both width and height use the column count of the first header, so the result holds for
        // files with equal, square grids; an empty collection throws NoSuchElementException here.
        int columnsInFile = arcFiles.iterator().next().getNumberOfColumns();

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Only lower-left corners are compared, and the furthest tile's own extent is added
        // afterwards: corners at x 0 and 2000 with cellSize 2 and 1000 columns give 2000 / 2 +
        // 1000 = 2000 cells wide.
        for(ArcAsciiFileHeader arcFile:arcFiles) {
            minX = Math.min(minX, arcFile.getXllcorner());
            minY = Math.min(minY, arcFile.getYllcorner());

            maxX = Math.max(maxX, arcFile.getXllcorner());
            maxY = Math.max(maxY, arcFile.getYllcorner());
        }

        // Width and height in cells
        int widthInCells = ((maxX - minX)/cellSize) + columnsInFile;
        int heightInCells = ((maxY - minY)/cellSize) + columnsInFile;

        System.out.println("WidthInCells=" + widthInCells + " HeightInCells=" + heightInCells);
        return new Rectangle(minX, minY, widthInCells, heightInCells);
    }

    /**
     * Returns a message when the files disagree or one cannot be read, and null when they agree or
     * the folder cannot be listed. Files whose code comes back null are ignored.
     */
    private static String checkForDifferentProjections(File directoryWithFiles) {
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".prj") || name.endsWith(".html"));
        if (files == null) {
            return null;
        }

        Set<String> epsgCodes = new HashSet<>();

        try {
            for (File file : files) {
                String epsgCode = CoordinateTranslator.getEPSGCodeFromFile(file);
                if (epsgCode != null)
                    epsgCodes.add(epsgCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "There was a problem reading the files in that directory. " + e.getMessage();
        }

        // If there's any discrepancy, tell the user about it
        if (epsgCodes.size() > 1) {
            String epsgCodeList = Joiner.on(", ").join(epsgCodes);
            return ".prj and .html files with different projections were found in that folder. " + epsgCodeList + ".";
        }

        return null;
    }



    /**
     * Only the first .prj file is read, and File.list gives no ordering guarantee, so which one
     * that is can vary.
     */
    private static CoordinateTranslator createCoordinateTranslatorFromPrj(File directoryWithFiles) throws IOException {
        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".prj"));
        if (files == null || files.length == 0)
            return null;

        return CoordinateTranslator.getTranslatorFromFile(new File(directoryWithFiles, files[0]));
    }

    /**
     * As with .prj files, only the first .html file found is read.
     */
    private static CoordinateTranslator createCoordinateTranslatorFromHtml(File directoryWithFiles) throws IOException {
        String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".html"));
        if (files == null || files.length == 0)
            return null;

        return CoordinateTranslator.getTranslatorFromFile(new File(directoryWithFiles, files[0]));
    }

    /**
     * @return The largest cell size in metres; throws an exception if more than two different cell sizes are found.
     */
    public static int calculateCellSize(Collection<ArcAsciiFileHeader> arcFiles) {
        // Up to two distinct sizes are accepted, such as 1 and 2, which returns 2; three distinct
        // sizes throw.
        if (arcFiles.isEmpty()) throw new IllegalArgumentException("List of arcFiles is empty");

        Set<Integer> cellSizes = new HashSet<>();
        for (ArcAsciiFileHeader arcFile : arcFiles) {
            cellSizes.add(arcFile.getCellSize());
        }

        if (cellSizes.size() > 2) {
            throw new IllegalStateException("Incompatible cell sizes found in that directory: " + cellSizes);
        }

        return Collections.max(cellSizes);
    }

    /**
     * An IOException from any single header stops the whole read and propagates.
     */
    public static List<ArcAsciiFileHeader> readArcFileHeaders(File directoryWithFiles) throws IOException {
        List<ArcAsciiFileHeader> result = new ArrayList<>();

        if (!directoryWithFiles.exists())
            throw new IllegalArgumentException("Directory does not exist: " + directoryWithFiles);
        if (!directoryWithFiles.isDirectory())
            throw new IllegalArgumentException("File exists, but is not a directory: " + directoryWithFiles);

        // Get a list of ASC files from that folder
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));
        if (files == null)
            throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);

        for(File file: files) {
            // Read the header of the ASC file
            ArcAsciiFileHeader nextArcFile = ArcAsciiFileHeader.getHeaderFromFile(file);
            result.add(nextArcFile);
        }

        return result;
    }

    /**
     * No file is opened here; each header is built from the file name alone.
     */
    public static List<ArcAsciiFileHeader> readArcFilePngHeaders(File directoryWithFiles) {
        List<ArcAsciiFileHeader> result = new ArrayList<>();

        if (!directoryWithFiles.exists())
            throw new IllegalArgumentException("Directory does not exist: " + directoryWithFiles);
        if (!directoryWithFiles.isDirectory())
            throw new IllegalArgumentException("File exists, but is not a directory: " + directoryWithFiles);

        // Get a list of PNG and JXL files from that folder
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".jxl"));
        if (files == null)
            throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);

        for(File file: files) {
            // The header is derived from the file name
            ArcAsciiFileHeader nextArcFile = ArcAsciiFileHeader.getHeaderFromPng(file.getName());
            result.add(nextArcFile);
        }

        return result;
    }

    /**
     * Returns null when the folder passes every check, otherwise the first problem found.
     */
    public static String validateDirectoryWithFiles(File directoryWithFiles) {
        if (!directoryWithFiles.exists())
            return "Directory " + directoryWithFiles + " does not exist";
        if (!directoryWithFiles.isDirectory())
            return directoryWithFiles + " is not a directory";

        // Get a list of ASC files from that folder
        File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));
        if (files == null)
            return "List of files is null (should not happen): " + directoryWithFiles;
        if (files.length == 0)
            return "No files with extension \".asc\" were found in that directory: " + directoryWithFiles;

        Set<String> cellSizes = new HashSet<>();
        List<ArcAsciiFileHeader> headers = new ArrayList<>();
        try {
            for(File file: files) {
                // Read the header of the ASC file
                ArcAsciiFileHeader header = ArcAsciiFileHeader.getHeaderFromFile(file);
                headers.add(header);
                // Sizes are kept as strings with an "m" suffix so the later removal of "1m"
                // matches 1-metre files exactly.
                cellSizes.add(header.getCellSize() + "m");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "There was a problem reading the files in that directory. " + e.getMessage();
        }

        // If there's any discrepancy, tell the user about it
        // But ignore 1m
        if (cellSizes.size() > 1)
        {
            // With {1m, 2m} the folder passes, while {2m, 5m} or {1m, 2m, 5m} is still reported as
            // incompatible.
            cellSizes.remove("1m");
            if (cellSizes.size() > 1) {
                String cellSizeString = Joiner.on(", ").join(cellSizes);
                return ".arc files with incompatible cell sizes were found in that folder. " + cellSizeString + ".";
            }
        }

        // Area is measured with the first header's cell size, so in a mixed 1m and 2m folder the
        // result depends on which file was listed first.
        Rectangle areaShape = getAreaDimensions(headers, headers.getFirst().getCellSize());

        String errorMessage = checkForIncompatibleFiles(directoryWithFiles, areaShape);

        // This check is expensive. Do it last.
        return errorMessage;
    }

    /**
     * Check everything necessary to tell if these arc files would work together
     */
    public static String checkForIncompatibleFiles(File directoryWithFiles, Rectangle areaShape) {
        // The projection check runs first so its message can take priority when the area is also
        // too large.
        String projectionWarning = checkForDifferentProjections(directoryWithFiles);

        // The product is taken in long so large grids do not overflow int: 20000 by 20000 is
        // exactly the limit and passes, while 20001 by 20000 is over it.
        long areaSize = (long) areaShape.height * areaShape.width;
        // Don't allow a world over the cell limit
        if (areaSize > CELL_LIMIT) {
            // When the area is too large, a projection conflict takes priority in the message.
            if (projectionWarning != null)
                return projectionWarning;
            return "That folder contains map data covering too wide an area. Remove some files and try again.";
        }

        return projectionWarning;
    }
}
