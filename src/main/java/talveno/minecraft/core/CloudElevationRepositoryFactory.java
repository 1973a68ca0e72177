/*
 * Builds an ElevationRepository for one world from the list of files it can download, reusing
 * copies in the cache folder where they exist. The constructor works in order: it reads the cached
 * file list, hands it to a FileDownloader, and saves the list the downloader reports back. Next it
 * reads or downloads the projection text and builds a coordinate translator from it. It then turns
 * each .png or .jxl name into a header and derives the cell size from those headers. The headers
 * and the repository are then only read through getters.
 */
package talveno.minecraft.core;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CloudElevationRepositoryFactory {

    private final List<ArcAsciiFileHeader> headers;
    private final ElevationRepository elevationRepository;

    public CloudElevationRepositoryFactory(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, int rescale) throws IOException {
        // rescale multiplies the cell size and divides the 1000 passed twice to the repository, so
        // rescale 2 doubles the cell size and passes 500; any rescale above 1000 makes that
        // integer division 0.
        if (rescale < 1) throw new IllegalArgumentException("Rescale must be a positive integer");
        // The folder is created if it is missing, and construction stops with an IOException if
        // creation fails.
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) throw new IOException("Could not create cache folder: "+cacheFolder);

        List<String> cachedAvailableFiles = readAvailableFilesFromCache(cacheFolder, worldUniqueKey);
        FileDownloader fileDownloader = new FileDownloader(worldUniqueKey, cachedAvailableFiles);
        List<String> availableFiles = fileDownloader.getAvailableFiles();
        // Each run overwrites the cached list with the downloader's list, so the next run starts
        // from it.
        saveFileListToCache(cacheFolder, availableFiles, worldUniqueKey);

        String prjFileContents = readPrjFileContents(cacheFolder, fileDownloader, availableFiles, worldUniqueKey);

        CoordinateTranslator coordinateTranslator = CoordinateTranslator.getTranslatorFromFileText(prjFileContents);
        this.headers = CloudElevationRepositoryFactory.readArcFilePngHeadersFromCloud(availableFiles);
        int cellSize = TerrainData.calculateCellSize(this.headers) * rescale;
        this.elevationRepository = new ElevationRepository(imageFileReader, fileDownloader, coordinateTranslator, cacheFolder, cellSize, 1000/rescale, 1000/rescale);
    }

    public List<ArcAsciiFileHeader> getHeaders() {
        return headers;
    }

    public ElevationRepository getElevationRepository() {
        return this.elevationRepository;
    }

    private static List<ArcAsciiFileHeader> readArcFilePngHeadersFromCloud(Collection<String> allFiles) {
        return allFiles.stream().filter(s -> s.endsWith(".png") || s.endsWith(".jxl")).map(ArcAsciiFileHeader::getHeaderFromPng).collect(Collectors.toList());
    }

    /**
     * A missing or unreadable cache file yields an empty list, so the downloader gets nothing
     * cached; read errors are printed, not thrown.
     */
    private List<String> readAvailableFilesFromCache(File cacheFolder, String worldUniqueKey) {
        File cachedFile = new File(cacheFolder, FileDownloader.getFilelistFilename(worldUniqueKey));
        if (!cachedFile.exists()){
            return new ArrayList<>();
        }
        try (InputStream fileStream = new BufferedInputStream(new FileInputStream(cachedFile));
             BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream))) {
            return CharStreams.readLines(reader);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Write failures are printed and swallowed, so construction goes on without an updated cache.
     */
    private void saveFileListToCache(File cacheFolder, List<String> availableFiles, String worldUniqueKey) {
        try {
            Files.asCharSink(new File(cacheFolder, FileDownloader.getFilelistFilename(worldUniqueKey)), StandardCharsets.UTF_8).writeLines(availableFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the first download the projection text is kept per world key and read from that file
     * from then on, so a changed remote projection is not seen until the file is deleted.
     */
    private String readPrjFileContents(File cacheFolder, FileDownloader fileDownloader, List<String> availableFiles, String worldUniqueKey) throws IOException {
        File cachedPrjFile = new File(cacheFolder,"projectionFileText_" + worldUniqueKey + ".txt");
        if (cachedPrjFile.exists()) {
            return Files.asCharSource(cachedPrjFile, StandardCharsets.UTF_8).read();
        } else {
            String result = downloadPrjFileContents(fileDownloader, availableFiles);
            Files.asCharSink(cachedPrjFile, StandardCharsets.UTF_8).write(result);
            return result;
        }
    }

    private String downloadPrjFileContents(FileDownloader fileDownloader, List<String> availableFiles) throws IOException {
        // Takes the first name ending in .prj or .html in list order; new String decodes the
        // downloaded bytes with the platform default charset.
        List<String> files = availableFiles.stream().filter(s -> s.endsWith(".prj") || s.endsWith(".html")).toList();
        if (files.isEmpty()) {
            throw new IllegalStateException("Couldn't find any .prj or .html files online");
        }
        return new String(fileDownloader.downloadFile(files.getFirst()));
    }
}
