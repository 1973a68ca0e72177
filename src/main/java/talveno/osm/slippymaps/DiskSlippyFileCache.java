/*
 * Keeps each tile's bytes in a file named from its x, y and zoom, inside a two-level subfolder of
 * the base directory. The subfolder comes from hashing the file name of a parent tile at zoom 13
 * or 8, so tiles at deeper zooms that fall inside one parent share a folder. addTile writes a
 * temporary file in the base directory and renames it into place. getTile, exists and getDateAdded
 * all resolve the same path through getFile.
 */
package talveno.osm.slippymaps;

import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import talveno.osm.Coordinate;

/**
 * Stores tile files on disk, spread over hashed subfolders of a base directory.
 */
public class DiskSlippyFileCache implements SlippyFileCache {

    private File directory;

    public DiskSlippyFileCache(File directory) {
        // The base directory must already exist; only the missing subfolders are created, by
        // addTile.
        if (!directory.exists()) {
            throw new IllegalArgumentException("directory " + directory + " does not exist");
        }
        this.directory = directory;
    }

    public static File getFile(File baseFolder, SlippyTileNumber tile) {
        // Only the folder depends on the parent tile; the file inside it is always named after the
        // tile itself.
        SlippyTileNumber parentTile = getParentTile(tile); // check some limits between 8 and 13
        String parentFileName = getFileName(parentTile);

        File subfolder = getStorageFolder(baseFolder, parentFileName);
        String fileName = getFileName(tile);
        return new File(subfolder, fileName);
    }

    /**
     * get the parent tile for this tile.
     */
    private static SlippyTileNumber getParentTile(SlippyTileNumber tile) {
        // For zoom 15 the folder comes from the zoom-13 tile that contains this tile's centre;
        // zooms 9 to 12 use the zoom-8 tile; zoom 13 and zooms up to 8 use the tile itself.
        if (tile.getZoom() > 13) {
            return getParentTile(tile, 13);
        }
        if (tile.getZoom() == 13) {
            return tile;
        }
        if (tile.getZoom() > 8) {
            return getParentTile(tile, 8);
        }
        // zoom <= 8: the tile is its own parent
        return tile;
    }

    /**
     * return a tile at zoom level parentZoom that contains the centre of this tile
     */
    private static SlippyTileNumber getParentTile(SlippyTileNumber tile, int parentZoom) {
        // The centre of the tile's bounds is converted back to a tile number at the coarser zoom.
        Coordinate centre = tile.getBounds().asGeoRectangle().getCentreCoordinate();
        return SlippyTileNumber.getSlippyTileFromLatLng(centre.getLatitude(), centre.getLongitude(), parentZoom);
    }

    /**
     * return the date downloaded in milliseconds, or 0 if not downloaded.
     */
    @Override
    public long getDateAdded(SlippyTileNumber slippyTileNumber) {
        File file = getFile(slippyTileNumber);
        if (file.exists()) {
            // BackgroundSlippyDiskFetcher compares this last-modified time with its stale interval
            // to decide whether to download the tile again.
            return file.lastModified();
        }
        return 0;
    }

    @Override
    public boolean exists(SlippyTileNumber slippyTileNumber) {
        return getFile(slippyTileNumber).exists();
    }

    private File getFile(SlippyTileNumber slippyTileNumber) {
        return getFile(directory, slippyTileNumber);
    }

    private static String[] getSubfolderNames(String fileName) {
        int wholeNumber;
        // The remainder is taken before Math.abs, which gives 0 to 999 even for negative hashes;
        // for example 427 gives the folders "4" and "27", for at most 10 by 100 subfolders.
        wholeNumber = Math.abs(fileName.hashCode() % 1000);
        int firstNumber = wholeNumber / 100;
        int secondNumber = wholeNumber % 100;
        return new String[] { Integer.toString(firstNumber), Integer.toString(secondNumber) };
    }

    public static File getStorageFolder(File baseFolder, String filename) {
        String[] folderNames = getSubfolderNames(filename);
        File firstFolder = new File(baseFolder, folderNames[0]);
        return new File(firstFolder, folderNames[1]);
    }

    @Override
    public void addTile(SlippyTileNumber tile, byte[] data) throws IOException {
        // The data is first written to a temporary file directly in the base directory, so the
        // final path never holds a half-written tile.
        File outputFile = new File(this.directory, getFileName(tile) + ".tmp");
        InputStream bufferedInput = new ByteArrayInputStream(data);
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            ByteStreams.copy(bufferedInput, outputStream);
        }
        File newFile = getFile(tile);
        // File.renameTo can fail when the target exists, so any older copy is deleted first; a
        // failed delete only prints a warning, and the rename below then decides the outcome.
        if (newFile.exists()) {
            boolean deleted = newFile.delete();
            if (!deleted) {
                System.out.println(
                        "Warning: file " + newFile + " could not be deleted for some reason; when replacing Tile.");
            }
        }
        File subfolder = newFile.getParentFile();
        if (!subfolder.isDirectory()) {
            boolean created = subfolder.mkdirs();
            if (!created) {
                // if this fails at this point we will get other strange errors
                throw new IOException("Could not create folder " + subfolder);
            }
        }
        // A failed rename throws IOException, which BackgroundSlippyFetcher counts as a download
        // failure and retries.
        boolean renamed = outputFile.renameTo(newFile);
        if (!renamed) { // copy failed for some reason (file in use etc)
            throw new IOException("File " + outputFile + " could not be renamed to " + newFile);
        }
    }

    @Override
    public byte[] getTile(SlippyTileNumber slippyTileNumber) throws IOException {
        File file = getFile(slippyTileNumber);
        if (!file.exists()) {
            // A null return means the tile is not stored; BackgroundSlippyDiskFetcher then queues
            // an internet download.
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    public static String getFileName(SlippyTileNumber tile) {
        // For x=3, y=5, zoom=4 this gives "3x5y4"; the same name, taken from the parent tile,
        // feeds the subfolder hash.
        return tile.getX() + "x" + tile.getY() + "y" + tile.getZoom();
    }
}
