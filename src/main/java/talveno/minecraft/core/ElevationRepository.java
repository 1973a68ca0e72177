/*
 * Finds, loads and caches elevation tiles (PNG/JXL, TIFF or ASC grids) and vegetation data
 * (LAS/LAZ or VEG) by a tile key derived from projected coordinates. One constructor indexes files
 * from a FileDownloader's listing, downloads them on demand and loads water levels. The other
 * indexes files already in a local folder. getTerrainData checks the cache and the file indexes.
 * It then either throws TileNotAvailableYetException or builds the tile on the calling thread
 * through ThreadedTileBuilder, which makes concurrent requests for one key wait for a single
 * build. getTerrainHeight turns latitude/longitude into a projected point and reads the cell from
 * the tile's grid.
 */
package talveno.minecraft.core;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.CharStreams;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import talveno.minecraft.core.osm.OSMTileManager;
import talveno.minecraft.core.osm.OSMWater;

/**
 * a Data Repository for elevation grid files
 */
public class ElevationRepository {
	/**
	 * Sentinel that getTerrainHeight returns when no tile exists for the point.
	 */
	public static int ELEVATION_RESULT_NOT_AVAILABLE = -3000;
	private final File folder;
	private File vegetationFolder;
	private final Map<String, String> availableArcFiles;
	private final Map<String, String> availablePngFiles;
	private Map<String, String> availableLasFiles;
	private Map<String, String> availableVegFiles;
	private final Map<String, String> availableTifFiles;
	/**
	 * Keyed by the tile key from calculateNumberString; init bounds its size to maxCacheSize.
	 */
	private Map<String, TerrainDataTile> dataTileCache;
	private Map<String, Int2ObjectMap<float[]>> vegetationDataCache;
	/**
	 * Tile key to water levels; HashMultimap allows several levels per key but drops duplicate
	 * key/value pairs.
	 */
	private Multimap<String, Float> waterLevels;
	private final ImageFileReader imageFileReader;
	private final int cellSize;
	private final int columnsPerTile;
	private final int rowsPerTile;
	/**
	 * Once a put makes the cache hold 21 entries, the eldest is evicted.
	 */
	private int maxCacheSize = 20;

	private FileDownloader fileDownloader;
	private OSMTileManager osmTileManager;
	private final CoordinateTranslator coordinateTranslator;
	private StateCoordinateSystem state;
	private ThreadedDownloader threadedDownloader;
	private ThreadedLasLoader threadedLasLoader;
	private ThreadedTileBuilder threadedTileBuilder;

	public ElevationRepository(ImageFileReader imageFileReader, FileDownloader fileDownloader, CoordinateTranslator coordinateTranslator, File cacheLocation, int cellSize, int columnsPerTile, int rowsPerTile) {
		if (!cacheLocation.isDirectory()) {
			throw new IllegalArgumentException("File is not a directory: " + cacheLocation);
		}
		this.imageFileReader = imageFileReader;
		this.fileDownloader = fileDownloader;
		this.coordinateTranslator = coordinateTranslator;
		this.folder = cacheLocation;
		this.vegetationFolder = cacheLocation;
		this.cellSize = cellSize;
		this.columnsPerTile = columnsPerTile;
		this.rowsPerTile = rowsPerTile;
		// init must follow the imageFileReader and cellSize assignments, because it hands both to
		// the LAS loader.
		init();
		// Collectors.toMap throws IllegalStateException if two listed files give the same key,
		// such as a .png and a .jxl of one tile.
		availablePngFiles = compileAvailablePngs(fileDownloader.getAvailableFiles());
		availableVegFiles = compileAvailableVeg(fileDownloader.getAvailableFiles());
		// load water levels from file if available
		try {
			// A failed download leaves an empty multimap, so tiles simply get no water levels.
			waterLevels = compileWaterLevels(fileDownloader);
		} catch (IOException e) {
			System.out.println("INFO: Water levels could not be downloaded");
			waterLevels = HashMultimap.create();
		}
		// This constructor builds no local ASC or TIF index, and its LAS index stays empty until
		// setLocalVegetationDataFolder is called.
		availableLasFiles = new HashMap<>();
		availableArcFiles = new HashMap<String, String>();
		availableTifFiles = new HashMap<String, String>();
		threadedDownloader = new ThreadedDownloader(fileDownloader);
	}
	
	private void init() {
		vegetationDataCache = new HashMap<>();
		// Synchronized because tile builders, chunk generators and the page filter use it at once.
		dataTileCache = Collections.synchronizedMap(new LinkedHashMap<String, TerrainDataTile>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > maxCacheSize;
			}
		});
		// The loader gets the same vegetation cache map that getVegetationData reads.
		threadedLasLoader = new ThreadedLasLoader(imageFileReader, cellSize, vegetationDataCache);
		threadedTileBuilder = new ThreadedTileBuilder();
	}
	
	public void setLocalVegetationDataFolder(File vegetationFolder) throws IOException {
		// A path that is not a directory is ignored, keeping the previous folder and LAS index.
		if (!vegetationFolder.isDirectory()) {
			return;
		}
		this.vegetationFolder = vegetationFolder;
		// Replaces the whole LAS index; .veg files found here go into the LAS index too.
		availableLasFiles = findAvailableFiles(vegetationFolder, ".las", ".laz", ".veg");
	}
	
	
	
	private Multimap<String, Float> compileWaterLevels(FileDownloader fileDownloader) throws IOException {
		String filename = "waterlevels.txt";
		Multimap<String, Float> result = HashMultimap.create();
		if (!fileDownloader.getAvailableFiles().contains(filename)) {
			return result;
		}
		byte[] data = fileDownloader.downloadFile(filename);
		InputStream stream = new BufferedInputStream(new ByteArrayInputStream(data));
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		// Each line must be "key level" with exactly one space. "1234567 2.5" stores 2.5 under
		// 1234567, while a double space yields three fields and the line is skipped.
		Splitter splitter = Splitter.on(' ');
		var lines = CharStreams.readLines(reader);
		for (String line: lines) {
			List<String> values = splitter.splitToList(line);
			if (values.size() != 2) {
				System.out.println("Ignoring line \"" + line + "\"");
			} else {
				result.put(values.get(0), Float.parseFloat(values.get(1)));
			}
		}
		return result;
	}

	public ElevationRepository(ImageFileReader imageFileReader, CoordinateTranslator coordinateTranslator, File folder, int cellSize, int columnsPerTile, int rowsPerTile) throws IOException {
		this.imageFileReader = imageFileReader;
		this.coordinateTranslator = coordinateTranslator;
		this.folder = folder;
		this.vegetationFolder = folder;
		this.cellSize = cellSize;
		this.columnsPerTile = columnsPerTile;
		this.rowsPerTile = rowsPerTile;
		this.waterLevels = HashMultimap.create();
		init();
		
		// JXL and PNG files share one index, so the two would collide on a common key.
		availablePngFiles = findAvailableFiles(folder, ".jxl", ".png");
		availableArcFiles = findAvailableFiles(folder, ".asc");
		availableTifFiles = findAvailableFiles(folder, ".tif");
		availableLasFiles = findAvailableFiles(folder, ".laz", ".las");
		availableVegFiles = new HashMap<>();
	}

	public void setOsmTileManager(OSMTileManager osmTileManager) {
		this.osmTileManager = osmTileManager;
	}

	
	public int getColumnsPerTile() {
		return columnsPerTile;
	}
	
	public File getVegetationFolder() {
		return vegetationFolder;
	}
	
	public Map<String, String> getAvailableLasFiles() {
		return availableLasFiles;
	}

	private Map<String, String> compileAvailablePngs(List<String> availableFiles) {
		return availableFiles.stream().filter(p -> p.endsWith(".png") || p.endsWith(".jxl")).collect(Collectors.toMap(ElevationRepository::extractKey, p -> p));
	}
	
	private Map<String, String> compileAvailableVeg(List<String> availableFiles) {
		return availableFiles.stream().filter(p -> p.endsWith(".veg")).collect(Collectors.toMap(ElevationRepository::extractKey, p -> p));
	}

	
	/**
	 * maps the tile key of each file in the folder with one of the given extensions to its file name
	 */
	private Map<String, String> findAvailableFiles(File folder, String... extensions) throws IOException {
		// Names are lowercased before matching, so the extensions passed in must be lowercase to
		// match in any case.
		File[] files = folder.listFiles((dir, name) -> {
			for (String extension : extensions) {
				if (name.toLowerCase().endsWith(extension)) {
					return true;
				}
			}
			return false;
		});
		if (files == null) {
			throw new IOException("files could not be listed in folder: " + folder);
		}
		// Keys that repeat make toMap throw IllegalStateException.
		return Stream.of(files).collect(Collectors.toMap(p -> extractKey(p), File::getName));
	}
		
	private String extractKey(File file) {
		// TIFF keys come from the file itself through imageFileReader; all other keys come from
		// the file name.
		if (file.getName().toLowerCase(Locale.ROOT).contains(".tif")) {
			return imageFileReader.extractKeyFromTiff(file);
		}
		return extractKey(file.getName());
	}
	
	private static String extractKey(String fileName) {
		if (fileName.contains("_DEM_")) {
			// Queensland
			return extractKeyQueensland(fileName);
		}
		return extractKeyNSWTasmania(fileName);
	}
	
	private static String extractKeyQueensland(String fileName) {
		List<String> fields = Splitter.on('_').splitToList(fileName);
		if (fields.size() < 6) {
			System.out.println("Could not extract fields from filename: " + fileName);
			return null;
		}
		// Joins the first 3 characters of field 4 with the first 4 of field 5. For
		// a_b_c_d_123x_4567y that gives "1234567", so those fields must be at least 3 and 4
		// characters long.
		String result = fields.get(4).substring(0, 3) + fields.get(5).substring(0, 4);
		if (result.length() != 7)  {
			System.out.println("Key does not look right: " + result);
		}
		return result;
	}
	
	private static String extractKeyNSWTasmania(String fileName) {
		List<String> fields = Splitter.on('_').splitToList(fileName);
		if (fields.size() < 2) {
			System.out.println("Could not extract fields from filename: " + fileName);
			return null;
		}
		// Uses the second underscore field as the key, so X_1234567_Y.asc gives "1234567"; a key
		// of the wrong length is only logged.
		String result = fields.get(1);
		if (result.length() != 7)  {
			System.out.println("Key does not look right: " + result);
		}
		return result;
	}
	
	public TerrainDataTile getTerrainData(Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
		String numberString = calculateNumberString(ascCoordinate);
		
		// The cache is read first, so built tiles are served without consulting the file indexes.
		TerrainDataTile terrainDataTile = dataTileCache.get(numberString);
		if (terrainDataTile != null) {
			return terrainDataTile;
		}
		// if no elevation file is available for this tile move on
		// we only check this after reading from the cache
		if (!availableArcFiles.containsKey(numberString) 
				&& !availablePngFiles.containsKey(numberString) 
				&& !availableTifFiles.containsKey(numberString)) {
			return null;		
		}
		// A caller that cannot wait gets the exception whenever the tile is not cached. The page
		// filter in this document catches it and keeps the page.
		if (throwExceptionIfTileNotAvailableYet) {
			throw new TileNotAvailableYetException();
		}
		// Builds on the calling thread, then reads the tile back from the cache; the result is
		// null if the build produced nothing.
		threadedTileBuilder.buildTile(numberString, ascCoordinate, throwExceptionIfTileNotAvailableYet);
		return dataTileCache.get(numberString);
	}

	public Int2ObjectMap<float[]> getVegetationData(Point ascCoordinate) {
		String numberString = calculateNumberString(ascCoordinate);

		Int2ObjectMap<float[]> vegetationDataTile = vegetationDataCache.get(numberString);
		if (vegetationDataTile != null) {
			return vegetationDataTile;
		}

		// if no vegetation file is available for this tile move on
		// we only check this after reading from the cache
		if (!availableLasFiles.containsKey(numberString) && !availableVegFiles.containsKey(numberString)) {
			return null;
		}

		// vegetation data is only used together with an elevation tile
		if (!availableArcFiles.containsKey(numberString) && !availablePngFiles.containsKey(numberString) 
				&& !availableTifFiles.containsKey(numberString)) {
			return null;
		}

		// LAS data wins when a tile has both a LAS and a VEG file.
		if (availableLasFiles.containsKey(numberString)) {
			try {
				String fileName = availableLasFiles.get(numberString);
				File lasFile = new File(getVegetationFolder(), fileName);
				Int2ObjectMap<float[]> result = threadedLasLoader.getLasData(lasFile, numberString, columnsPerTile);
				setTileVegetationData(ascCoordinate, result);
				return result;
			} catch (IOException e) {
				return null;
			}
		}

		if (availableVegFiles.containsKey(numberString)) {
			try {
				// Unlike the LAS path, this path stores its result in the cache here.
				Int2ObjectMap<float[]> result = getVegFile(numberString, false);
				vegetationDataCache.put(numberString, result);
				setTileVegetationData(ascCoordinate, result);
				return result;
			} catch (IOException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Builds the elevation tile if needed; if that build fails there is no tile to hold the data.
	 */
	private void setTileVegetationData(Point ascCoordinate, Int2ObjectMap<float[]> vegetationData) {
		// Passing false makes this call build a missing elevation tile instead of throwing.
		TerrainDataTile terrainData = getTerrainData(ascCoordinate, false);
		if (terrainData != null) {
			terrainData.setVegetationData(vegetationData);
		}
	}

	private ArcAsciiFile getPngFile(String numberString, boolean throwExceptionIfTileNotAvailableYet) throws IOException {
		File pngFile = new File(folder, availablePngFiles.get(numberString));
		if (!pngFile.exists()) {
			if (throwExceptionIfTileNotAvailableYet) {
				throw new TileNotAvailableYetException();
			}
			// Downloads through threadedDownloader, then checks again that the file exists before
			// reading it.
			downloadFile(availablePngFiles.get(numberString), pngFile);
			if (!pngFile.exists()) {
				System.out.println("Png File " + pngFile + " for " + numberString + " does not exist after downloading");
				return null;
			}
		}
		return imageFileReader.readPngFile(pngFile);
	}
	
	private Int2ObjectMap<float[]> getVegFile(String numberString, boolean throwExceptionIfTileNotAvailableYet) throws IOException {
		File vegFile = new File(folder, availableVegFiles.get(numberString));
		if (!vegFile.exists()) {
			if (throwExceptionIfTileNotAvailableYet) {
				throw new TileNotAvailableYetException();
			}
			downloadFile(availableVegFiles.get(numberString), vegFile);
			if (!vegFile.exists()) {
				System.out.println("Veg File " + vegFile + " for " + numberString + " does not exist after downloading");
				return null;
			}
		}
		return imageFileReader.readLidarJxl(vegFile, columnsPerTile, cellSize);
	}

	/**
	 * Unlike the PNG path, there is no flag here, so a missing TIFF is always downloaded.
	 */
	private ArcAsciiFile getTiffFile(String numberString) throws IOException {
		File tifFile = new File(folder, availableTifFiles.get(numberString));
		if (!tifFile.exists()) {
			downloadFile(availableTifFiles.get(numberString), tifFile);
			if (!tifFile.exists()) {
				System.out.println("Tif File " + tifFile + " for point " + numberString + " does not exist after downloading");
				return null;
			}
		}
		return imageFileReader.readTiffFile(tifFile);
	}

	private ArcAsciiFile getAscFile(String numberString) throws IOException {
		// ASC files are never downloaded; a missing file just yields null.
		File ascFile = new File(folder, availableArcFiles.get(numberString));
		if (!ascFile.exists()) {
			System.out.println("File " + ascFile + " for point " + numberString + " does not exist");
			return null;
		}
		return ArcAsciiFile.readArcFile(ascFile);
	}
	
	/**
	 * Snaps the point to its tile origin in kilometres and joins x and y without a separator. With
	 * 2000 columns of 1 m, x 513456 gives 256*2000/1000 = 512 and y 6987654 gives 6986, so the key
	 * is "5126986". Integer division truncates toward zero.
	 */
	private String calculateNumberString(Point ascCoordinate) {
		int widthInMetres = columnsPerTile * cellSize;
		int heightInMetres = rowsPerTile * cellSize;
		int x = (ascCoordinate.getX() / widthInMetres) * widthInMetres / 1000;
		int y = (ascCoordinate.getY() / heightInMetres) * heightInMetres / 1000;
		return String.valueOf(x) + y;
	}

	private void addWaterLevels(TerrainDataTile result, String numberString) {
		// For a key with no entry, the multimap returns an empty collection, not null.
		result.setWaterLevels(waterLevels.get(numberString));
	}

	private void addWatercourseData(TerrainDataTile dataTile, Point ascCoordinate) {
		// Without an OSM tile manager, tiles get no watercourse data.
		if (osmTileManager == null) {
			return;
		}
		OSMWater water = new OSMWater(osmTileManager, this.coordinateTranslator, dataTile.getArcAsciiFile());
		try {
			boolean[][] data = water.getCreekData(ascCoordinate);
			dataTile.setWaterCourseData(data);
		} catch (IOException e) {
			// The failure is only logged; the tile is still cached without watercourse data.
			System.out.println("Warning: exception reading waterCourse data for coordinate: " + ascCoordinate);
		}
	}

	private void downloadFile(String filepath, File targetFile) throws IOException {
		threadedDownloader.downloadFile(filepath, targetFile);
	}

	@PublicApi
	public float getTerrainHeight(double latitude, double longitude, boolean throwExceptionIfTileNotAvailableYet) {
		// The projected point is truncated to whole units by convertGpsToAsc.
		Point ascCoordinate = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(latitude, longitude));
		return getTerrainHeight(ascCoordinate, throwExceptionIfTileNotAvailableYet);
	}

	public float getTerrainHeight(Point ascCoordinate) {
		return getTerrainHeight(ascCoordinate, false);
	}

	public float getTerrainHeight(Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
		TerrainDataTile terrainData = getTerrainData(ascCoordinate, throwExceptionIfTileNotAvailableYet);
		if (terrainData == null) {
			return ELEVATION_RESULT_NOT_AVAILABLE;
		}
		ArcAsciiFile ascFile = terrainData.getArcAsciiFile();
		// These are cell offsets from the lower-left corner: with cellSize 1 and xllcorner 512000,
		// x 512345 gives column 345. Rows are stored north first, so with 2000 rows ascY 10 reads
		// row 1989.
		int ascX = (ascCoordinate.getX() - ascFile.getXllcorner()) / cellSize;
		int ascY = (ascCoordinate.getY() - ascFile.getYllcorner()) / cellSize;
		// flip N , Y
		return ascFile.getData()[ascX][ascFile.getNumberOfRows() - 1 - ascY];
				
	}

	
	public float convertRealHeightToWorldHeight(float rawHeight) {
		// Divides metres by the cell size, so 37.5 m with cellSize 2 gives 18.75; negative heights
		// clamp to 0.
		float cellHeight = rawHeight / cellSize;
		// should we do lower limit in ElevationRepository?
		return Math.max(cellHeight, 0);
	}
	
	public FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public Collection<String> getAvailableFiles() {
		if (fileDownloader != null) {
			return fileDownloader.getAvailableFiles();
		}
		// Without a downloader, the cache folder's own file names are listed.
		return Arrays.asList(folder.list());
	}

	public CoordinateTranslator getCoordinateTranslator() {
		return coordinateTranslator;
	}

	public int getCellSize() {
		return cellSize;
	}

	public void setState(StateCoordinateSystem state) {
		this.state = state;
	}
	
	public StateCoordinateSystem getState() {
		return state;
	}
	
	public OSMTileManager getOsmTileManager() {
		return osmTileManager;
	}
	

	/**
	 * Coordinates builds per tile key: a caller that finds a build in progress polls every 100 ms
	 * until it ends, then reuses the cached result.
	 */
	class ThreadedTileBuilder {
        private Set<String> tileBuildsInProgress =  ConcurrentHashMap.newKeySet();
        void buildTile(String numberString, Point ascCoordinate, boolean throwExceptionIfTileNotAvailableYet) {
            if (tileBuildsInProgress.contains(numberString)) {
                if (throwExceptionIfTileNotAvailableYet) {
                    throw new TileNotAvailableYetException();
                }
				try {
					while (tileBuildsInProgress.contains(numberString)) {
						// wait for data tile generation to complete if it is in progress
						Thread.sleep(100);
					}
					// wait one more cycle to ensure that cache will be available
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// If the other build left nothing in the cache, this thread goes on to build the
				// tile itself.
				if (dataTileCache.containsKey(numberString)) {
					// the tile was built by the other request
					return;
				}
            }
			// The key is marked before loading, so later callers for the same tile wait instead of
			// loading it again.
			tileBuildsInProgress.add(numberString);
			try {
				ArcAsciiFile arcFile;
				// The source is chosen in order: PNG/JXL first, then TIFF, then ASC.
				if (availablePngFiles.containsKey(numberString)) {
					arcFile = getPngFile(numberString, throwExceptionIfTileNotAvailableYet);
				} else if (availableTifFiles.containsKey(numberString)) {
					arcFile = getTiffFile(numberString);
				} else {
					arcFile = getAscFile(numberString);
				}
				if (arcFile == null) {
					return;
				}
				// A grid with a different cell size is resampled, so that getTerrainHeight's cell
				// arithmetic holds.
				if (arcFile.getCellSize() != cellSize) {
					arcFile = ArcAsciiFile.changeCellSize(arcFile, cellSize);
				}
				TerrainDataTile result = new TerrainDataTile(arcFile, coordinateTranslator);
				// Water data is attached before the put, so readers of the cache only see finished
				// tiles.
				addWatercourseData(result, ascCoordinate);
				addWaterLevels(result, numberString);
				dataTileCache.put(numberString, result);
				
			} catch (IOException e) {
				// the tile stays unavailable
			}
			finally {
				// The finally block runs on every exit, including the null return and a
				// TileNotAvailableYetException from getPngFile. Without it, waiting threads would
				// never leave their polling loop.
				tileBuildsInProgress.remove(numberString);
				
			}
	        
		
		}
		
		
	}

	/**
	 * It is unchecked, so it passes through getTerrainData and getTerrainHeight without throws
	 * clauses.
	 */
	public static class TileNotAvailableYetException extends RuntimeException {
	}

}
