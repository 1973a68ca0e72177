/*
 * Caches OpenStreetMap XML per slippy map tile as one zip file per tile in a directory that must
 * already exist, naming each file from the tile's x, y and zoom. addTile writes the XML as a
 * single zip entry into a ".tmp" file and then renames it over the tile's ".zip" file, replacing
 * any earlier copy. getOSMDataAsStream opens that zip and positions it at its first entry, so the
 * caller reads the XML directly. hasTile and getFile give the same path that both reads and writes
 * use.
 */
package talveno.osm.mapfetch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import talveno.osm.slippymaps.SlippyTileNumber;

public class FileOSMTileCache {

    private File directory;

    public FileOSMTileCache(File directory) {
        // Only existence is checked, so a plain file passed here is accepted and fails later when
        // tiles are written beside it.
        if (!directory.exists()) {
            throw new IllegalArgumentException("directory " + directory + " does not exist");
        }
        this.directory = directory;
    }

    public InputStream getOSMDataAsStream(SlippyTileNumber tile) {
        File file = getFile(tile);
        InputStream result = null;
        // Returns null when the tile has not been cached. Otherwise the caller gets an open stream
        // and must close it.
        if (file.exists()) {
            try {
                result = getZipStream(new BufferedInputStream(new FileInputStream(file)));
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public File addTile(SlippyTileNumber tile, String osmData) {
        try {
            String fileName = getFileName(tile);
            // Writing to a ".tmp" name first means the ".zip" path that hasTile checks only
            // appears once the archive is complete.
            File outputFile = new File(directory, fileName + ".tmp");

            ZipParameters zipParams = new ZipParameters();
            zipParams.setFileNameInZip(fileName + ".xml");
            try(ZipFile zipfile = new ZipFile(outputFile)) {
                // The XML is stored as UTF-8 bytes under the entry name "<fileName>.xml", the
                // entry that getZipStream opens on read.
                zipfile.addStream(new ByteArrayInputStream(osmData.getBytes(StandardCharsets.UTF_8)), zipParams);
            }
            File targetFile = getFile(tile);
            // Any old copy is removed before the rename, since File.renameTo may fail when the
            // target exists. A failed delete only warns, and a failed rename then throws.
            if (targetFile.exists() && !targetFile.delete()) {
                System.out.println("Warning: could not delete " + targetFile);
            }
            if (!outputFile.renameTo(targetFile)) {
                throw new RuntimeException("File " + outputFile + " could not be renamed to " + targetFile);
            }
            return targetFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String getFileName(SlippyTileNumber tile) {
        // For example x=3, y=5, zoom=4 gives "3x5y4", stored as "3x5y4.zip".
        return tile.getX() + "x" + tile.getY() + "y" + tile.getZoom();
    }

    public boolean hasTile(SlippyTileNumber tile) {
        File file = getFile(tile);
        return file.exists();
    }

    public File getFile(SlippyTileNumber tile) {
        return new File(directory, getFileName(tile) + ".zip");
    }

    private InputStream getZipStream(InputStream inputStream) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(inputStream);
        try {
            // getNextEntry leaves the stream at the start of the first entry's data, which is what
            // the caller then reads.
            zipStream.getNextEntry(); // this can be null, but we can't print a useful error here if it is, which is unsatisfactory really
        } catch (IOException e) {
            // The stream is closed before rethrowing so the open file is not left behind when the
            // zip header cannot be read.
            zipStream.close();
            throw e;
        }
        return zipStream;
    }
}
