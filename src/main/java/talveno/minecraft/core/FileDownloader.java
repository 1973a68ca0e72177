/*
 * Fetches per-world data files over HTTP from a base URL taken from the TALVENO_TERRAIN_DATA_URL
 * environment variable or a default. The constructor loads the world's file list from the server,
 * falling back to a caller-supplied cached list when that fetch fails. downloadFile then reads any
 * named file under the same world folder fully into memory.
 */
package talveno.minecraft.core;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads terrain data files from the data server.
 */
public class FileDownloader
{
	/**
	 * Read once at class load, so later changes to the environment have no effect; it needs a
	 * trailing slash because the world key is appended directly.
	 */
	private static final String baseURL = System.getenv().getOrDefault("TALVENO_TERRAIN_DATA_URL", "https://terrain-data.example/data/");
	private String worldUniqueKey;

	private List<String> availableFiles;

	public FileDownloader(String worldUniqueKey, List<String> cachedAvailableFiles) throws IOException {
		this.worldUniqueKey = worldUniqueKey;
		readAvailableFiles(cachedAvailableFiles);
	}

	/**
	 * The filename of the file containing the list of available files on the server.
	 * Each world in Minecraft has a singular filename list file.
	 */
	public static String getFilelistFilename(String worldName) {
		return "fileList_" + worldName + ".txt";
	}

	public byte[] downloadFile(String filepath) throws IOException
	{
		System.out.println("Downloading file " + filepath);
		// The path is appended as given, e.g. key "w1" and "a/b.png" give <base>w1/a/b.png.
		URL url = new URL(getDataFolderURLString() + filepath);

		try (InputStream stream = new BufferedInputStream(url.openStream())) {
			return ByteStreams.toByteArray(stream);
		}
	}

	private String getDataFolderURLString() {
		return baseURL + worldUniqueKey + "/";
	}

	public List<String> getAvailableFiles() {
		// Defensive copy
		return new ArrayList<>(this.availableFiles);
	}

	private void readAvailableFiles(List<String> availableFiles) throws IOException {
		// Always null when reached from the constructor, so the list is fetched on construction.
		if(this.availableFiles == null) {
			try {
				URL url = new URL(getDataFolderURLString() + FileDownloader.getFilelistFilename(worldUniqueKey));
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(url.openStream())))) {
					// Each line of the server's text file becomes one list entry.
					this.availableFiles = CharStreams.readLines(reader);
				}
			}
			catch(IOException e) {
				// An empty fallback cannot replace the server list, so the network error
				// propagates and construction fails.
				if(availableFiles.isEmpty()) {
					throw e;
				}
				System.out.println("Could not read file list from server. Using fallback list");
				this.availableFiles = availableFiles;
			}
		}
	}
}
