/*
 * Builds an ElevationRepository for a local folder of elevation files. The constructor picks the
 * matching state, derives an EPSG code from a GeoTIFF or else from a filename via that state, and
 * turns it into a coordinate translator. It then gathers headers from PNG, ASCII-grid and TIFF
 * files. The first header's grid size, rounded down to even numbers, and a cell size computed over
 * all headers configure the repository.
 */
package talveno.minecraft.core;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocalElevationRepositoryFactory
{
	private final List<ArcAsciiFileHeader> headers;
	private final ElevationRepository elevationRepository;

	public LocalElevationRepositoryFactory(File folder, ImageFileReader imageFileReader, StateFactory stateFactory) throws IOException {
		StateCoordinateSystem state;
		try {
			state = stateFactory.getMatchingState(folder);
		} catch(IllegalArgumentException e) {
			throw new RuntimeException("No compatible data files found in folder: " + folder);
		}
		String epsgCode = calculateEpsgCode(imageFileReader, folder, state);
		CoordinateTranslator coordinateTranslator = TerrainData.createCoordinateTranslator(folder, epsgCode);
		if (coordinateTranslator == null) {
			throw new RuntimeException("Coordinate system could not be determined from files in folder: " + folder);
		}
		headers = TerrainData.readArcFilePngHeaders(folder);
		headers.addAll(TerrainData.readArcFileHeaders(folder));
		headers.addAll(imageFileReader.readArcFileTifHeaders(folder));

		// List.getFirst throws NoSuchElementException when no headers were found.
		ArcAsciiFileHeader sampleHeader = headers.getFirst();
		int numberOfColumns = sampleHeader.getNumberOfColumns();

		// Odd counts lose one, e.g. 1001 columns become 1000.
		if(numberOfColumns %2 != 0) {
			numberOfColumns--;
		}
		int numberOfRows = sampleHeader.getNumberOfRows();
		if(numberOfRows %2 != 0) {
			numberOfRows--;
		}
		int cellSize = TerrainData.calculateCellSize(headers);

		elevationRepository = new ElevationRepository(imageFileReader, coordinateTranslator, folder, cellSize, numberOfColumns, numberOfRows);
		elevationRepository.setState(state);
	}

	private String calculateEpsgCode(ImageFileReader imageFileReader, File folder, StateCoordinateSystem stateCoordinateSystem) throws IOException {
 		File[] files = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				String s = name.toLowerCase(Locale.ROOT);
				// ".tif" is matched with contains, so ".tiff" names also pass.
				return s.endsWith(".asc") || s.endsWith(".png") || s.contains(".tif") || s.endsWith(".jxl");
			}
		});

		// Files come in the unspecified listFiles order and the first non-null code wins; a TIFF
		// yielding no code still falls through to the state's filename rule.
		for (File file : files) {
			if(file.getName().toLowerCase(Locale.ROOT).contains(".tif")) {
				String result = imageFileReader.calculateEPSGCodeFromTiff(file);
				if(result != null) {
					return result;
				}
			}

			String result = stateCoordinateSystem.getEPSGCode(file);
			if(result != null) {
				return result;
			}
		}
		throw new IllegalArgumentException("Could not determine EPSGCode from folder " + folder);
	}

	public List<ArcAsciiFileHeader> getHeaders() {
		return headers;
	}

	public ElevationRepository getElevationRepository() {
		return elevationRepository;
	}
}
