/*
 * Turns OSM data for a tile one eighth of a degree square into a per-tile feature map and keeps
 * each result in memory. getTile first checks the in-memory map by tile key. On a miss it calls
 * getOSMXMLText, which checks the server listing, downloads and unzips the tile into the cache
 * folder only when its XML file is absent, and reads the XML as UTF-8. A tile missing from the
 * server yields an empty map, which is cached like any other.
 */
package talveno.minecraft.core.osm;

import com.google.common.io.Files;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.FileDownloader;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.World;

/**
 * Manages downloading and cacheing of OSM data that can be used to add OSM features to the world.
 * The data is checked for in a local cache and downloaded through the file downloader if not available locally.
 *
 */
public class OnlineOSMTileManager implements OSMTileManager {
	/**
	 * Tiles are 1/KEY_SCALE of a degree on each side, so tileWidth must stay equal to 1.0 /
	 * KEY_SCALE.
	 */
	public static final int KEY_SCALE = 8;
	private static final double tileWidth = 0.125;

	/**
	 * Holds one map per tile key, including empty ones, so a repeat request returns the stored map
	 * without touching disk or network.
	 */
	private Map<String, Long2ByteMap> maps;
	private FileDownloader fileDownloader;
	private ThreadedZipDownloader threadedZipDownloader;
	private File cacheFolder;
	private World world;

	public OnlineOSMTileManager(FileDownloader fileDownloader, File cacheFolder, World world) {
		this.fileDownloader = fileDownloader;
		this.cacheFolder = cacheFolder;
		this.world = world;
		this.maps = new HashMap<>();

		this.threadedZipDownloader = new ThreadedZipDownloader(fileDownloader);
	}

	@Override
	public Long2ByteMap getTile(Coordinate topLeft) throws IOException {
		String key = getKey(topLeft);

		Long2ByteMap result = maps.get(key);
		if (result != null) {
			return result;
		}

		String xmlText = getOSMXMLText(topLeft);
		// Null means the server lists no zip for this key; caching an empty map stops later calls
		// from re-checking the listing.
		if (xmlText == null) {
			result = new Long2ByteOpenHashMap();
		}
		else {
			// Bounds snap longitude and latitude down to the eighth-degree grid, so any coordinate
			// inside a tile gives the same rectangle.
			GeoRectangle bounds = calculateBounds(topLeft);
			OSMFeatureAdder osmFeatureAdder = new OSMFeatureAdder(world, bounds);
			result = osmFeatureAdder.getOsmFeatures(xmlText);
		}
		maps.put(key, result);

		return result;
	}
		
	/**
	 * Gets the block of OSM data for the given topLeft coordinate, downloading it if it is not cached.
	 */
	@Override
	public String getOSMXMLText(Coordinate topLeft) throws IOException {
		String key = getKey(topLeft);
		String zipFileName = key + ".zip";
		
		//Check that this file exists on the server.		
		if (!fileDownloader.getAvailableFiles().contains(zipFileName)) {
			return null;
		}
		
		String xmlfileName = key + ".xml";
		File xmlFile = new File(cacheFolder, xmlfileName);
		// Only the unzipped XML is checked, so a zip left in the cache without its XML is
		// downloaded again.
		if (!xmlFile.exists()) {
			downloadOsmXmlFile(zipFileName, xmlFile);
		}
			
		return Files.asCharSource(xmlFile, StandardCharsets.UTF_8).read();
	}
	
	private GeoRectangle calculateBounds(Coordinate coordinate) {
		double scaledX = Math.floor(coordinate.getLongitude() * KEY_SCALE)/ KEY_SCALE;
		double scaledY = Math.floor(coordinate.getLatitude() * KEY_SCALE)/ KEY_SCALE;
			
		return new GeoRectangle(scaledY, scaledX, tileWidth, tileWidth);
	}

	private void downloadOsmXmlFile(String zipFilename, File targetUnzippedFile) throws IOException {
		File zipFile = new File(cacheFolder, zipFilename);

		threadedZipDownloader.downloadZipFile(zipFilename, zipFile, targetUnzippedFile);

		System.out.println("Downloaded zip to " + zipFile.getAbsolutePath());
	}
	
	public static String getKey(Coordinate topLeft) {
		String xKey = getKey(topLeft.getLongitude());
		// Latitude is negated before flooring, so southern latitudes give positive key parts; e.g.
		// -33.7 becomes 33.7, floors to 33.625 and gives "3362".
		String yKey = getKey(-topLeft.getLatitude());
		
		return "osm" + xKey + "_" + yKey;
	}

	private static String getKey(double doubleValue) {
		double scaled = Math.floor(doubleValue * KEY_SCALE) / KEY_SCALE;
		// Multiplying by 100 and truncating keeps two decimals; e.g. longitude 151.3 floors to
		// 151.25 and gives "15125".
		int valueInt = (int) (scaled * 100);
		return Integer.toString(valueInt);
	}
}
