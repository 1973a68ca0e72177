/*
 * Keeps elevation tiles on disk as unzipped ".hgt" files in one directory, with each file named
 * from the tile's coordinate string. writeTile takes a downloaded zip, checks that its first entry
 * holds exactly rowSizeInPoints squared two-byte points, and only then writes the file. get reads
 * that same file back into an ElevationBlock, or returns null when the tile has not been written.
 * Both paths build the filename through getUnzippedTileFilename, so a write followed by a get
 * finds the same file.
 */
package talveno.osm.elevationsrtm;

import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

public class FileSRTMCache {

    private File storageDirectory;
    private int rowSizeInPoints;

    public FileSRTMCache(File storageDirectory, int rowSizeInPoints) {

        // A path that does not exist also fails this check, so the directory must be created
        // before construction.
        if (!storageDirectory.isDirectory()) {
            throw new IllegalArgumentException("File is not a directory: " + storageDirectory);
        }

        this.storageDirectory = storageDirectory;
        this.rowSizeInPoints = rowSizeInPoints;
    }

    public ElevationBlock get(TilePoint tilePoint) {
        byte[] bytes = getBytes(tilePoint);
        if (bytes == null) {
            return null;
        }
        return new ElevationBlock(bytes, tilePoint, rowSizeInPoints);
    }

    private byte[] getBytes(TilePoint tilePoint) {
        String filename = getUnzippedTileFilename(tilePoint);
        File file = new File(storageDirectory, filename);
        // A missing tile is reported as null, while a read failure on an existing file is rethrown
        // unchecked.
        if (!file.exists()) {
            return null;
        }

        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void unzipToFile(byte[] zippedElevationData, File file) {
        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zippedElevationData));

        // Two bytes per point, so a 1201-point row gives 1201 * 1201 * 2 = 2,884,802 bytes.
        int expectedSize = rowSizeInPoints * rowSizeInPoints * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(expectedSize);

        try {
            // Only the first entry is read. An archive with no entries yields zero bytes and fails
            // the size check below.
            zipStream.getNextEntry(); // moves to the first file.
            long bytesRead = ByteStreams.copy(zipStream, out);
            // The check runs before the output file is opened, so data of the wrong size never
            // creates or overwrites a tile file.
            if (bytesRead != expectedSize) {
                throw new IllegalStateException("Number of bytes in elevation tile is incorrect. " + bytesRead);
            }
            try (BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file))) {
                out.writeTo(fileOut);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeTile(TilePoint tile, byte[] zippedElevationData) {
        String filename = getUnzippedTileFilename(tile);
        File file = new File(storageDirectory, filename);
        unzipToFile(zippedElevationData, file);
    }

    private String getUnzippedTileFilename(TilePoint tile) {
        return ElevationZipFetcher.getCoordinateString(tile) + ".hgt";
    }

    public int getRowSizeInPoints() {
        return rowSizeInPoints;
    }

}
