/*
 * Holds the placement of a terrain area in a block world: the cell size, a chunk offset that puts
 * a chosen centre near the world origin, the world width in cells and a GPS bounding box. Either
 * constructor builds an ElevationRepository, from a server cache or a local folder. It then
 * derives these fields from the elevation file headers in initialiseFieldsUsingHeaders, so the
 * translation methods can be used once construction returns. Translations run between world
 * coordinates, ASC grid coordinates and GPS through the repository's CoordinateTranslator. Heights
 * are read from the repository at the translated grid point.
 */
package talveno.minecraft.core;

import com.jme3.math.Vector3f;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class World {

    private CoordinateTranslator coordinateTranslator;
    /**
     * Offset of the centre point, counted in chunks of CHUNK_WIDTH cells.
     */
    private int chunkOffsetX;
    private int chunkOffsetY;
    private int cellSize;
    private static final int CHUNK_WIDTH = 32;
    private GeoRectangle bounds;
    /**
     * Width of the whole tile area in world cells.
     */
    private int worldWidthWc;
    private ElevationRepository elevationRepository;

    public World(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, Coordinate startCoordinate, int rescale)
        throws IOException {

        initialiseFromServer(worldUniqueKey, cacheFolder, imageFileReader, startCoordinate, rescale);
    }

    public World(File folder, ImageFileReader imageFileReader, StateFactory stateFactory) throws IOException {
        initialiseFromLocalFolder(folder, imageFileReader, stateFactory);
    }

    public int getChunkOffsetX() {
        return chunkOffsetX;
    }

    public int getChunkOffsetY() {
        return chunkOffsetY;
    }

    public int getCellSize() {
        return cellSize;
    }

    public ElevationRepository getElevationRepository() {
        return elevationRepository;
    }

    public Point translateWorldToAscCoordinate(int x, int y) {
        // World x is shifted by the chunk offset and scaled by the cell size, while y is negated,
        // so world y grows as grid y falls. With cellSize 2 and offsets 10 and 20, world (5, 3)
        // becomes ((5 + 320) * 2, -(3 - 640) * 2) = (650, 1274).
        return new Point((x + (chunkOffsetX * CHUNK_WIDTH)) * cellSize, -(y - (chunkOffsetY * CHUNK_WIDTH)) * cellSize);
    }

    private Point translateAscToWorldCoordinate(Point datum) {
        // Inverse of translateWorldToAscCoordinate, so (650, 1274) returns to (5, 3). The unary
        // minus applies before the division, and integer division truncates toward zero. Grid
        // points between cell corners therefore fall into the same world cell.
        return new Point(datum.getX() / cellSize - (chunkOffsetX * CHUNK_WIDTH),
            -datum.getY() / cellSize + chunkOffsetY * CHUNK_WIDTH);
    }

    public Coordinate translateWorldCoordinateToGPS(int x, int y) {
        Point ascCoordinate = translateWorldToAscCoordinate(x, y);
        return coordinateTranslator.convertAscToGps(ascCoordinate);
    }

    public Point translateGPSToWorldCoordinate(Coordinate coordinate) {
        if (coordinate == null) {
            throw new NullPointerException("coordinate");
        }
        Point datum = coordinateTranslator.convertGpsToAsc(coordinate);
        return translateAscToWorldCoordinate(datum);
    }

    public float getWorldHeight(Point location) {
        Point ascCoordinate = translateWorldToAscCoordinate(location.getX(), location.getY());
        return elevationRepository.convertRealHeightToWorldHeight(elevationRepository.getTerrainHeight(ascCoordinate));
    }

    public float getWorldHeight(Vector3f location) {
        // jME's Y axis is vertical, so X and Z give the horizontal position; the int casts
        // truncate toward zero.
        return getWorldHeight(new Point((int) location.getX(), (int) location.getZ()));
    }

    public GeoRectangle getBounds() {
        return bounds;
    }

    public int getWorldWidthWc() {
        return worldWidthWc;
    }

    private void initialiseFromServer(String worldUniqueKey, File cacheFolder, ImageFileReader imageFileReader, Coordinate centreCoordinate, int rescale)
        throws IOException {
        CloudElevationRepositoryFactory factory = new CloudElevationRepositoryFactory(worldUniqueKey, cacheFolder, imageFileReader, rescale);
        elevationRepository = factory.getElevationRepository();
        coordinateTranslator = elevationRepository.getCoordinateTranslator();
        initialiseFieldsUsingHeaders(factory.getHeaders(), centreCoordinate, rescale);
    }

    private void initialiseFieldsUsingHeaders(List<ArcAsciiFileHeader> headers, Coordinate centreCoordinate, int rescale) {
        if (headers.isEmpty()) {
            throw new IllegalArgumentException("list of headers is empty");
        }
        // rescale multiplies the files' own cell size, so each world cell spans rescale source
        // cells.
        cellSize = TerrainData.calculateCellSize(headers) * rescale;


        // The far corner is sized from the files' own columns and rows, so it takes their own cell
        // size, not the rescaled one.
        Point[] corners = getAreaCorners(headers, cellSize / rescale);

        Point bottomLeft = corners[0];
        Point topRight = corners[1];
        // Example: headers with lower-left x 1000 and 1500, 500 columns, native cell size 1 and
        // rescale 2 give a topRight x of 1500 + 500 = 2000. That is a span of 1000 and a width of
        // 1000 / 2 = 500 world cells.
        worldWidthWc = (topRight.getX() - bottomLeft.getX()) / cellSize;

        Point centrePoint;
        if (centreCoordinate == null) { // middle of tile area
            // Midpoint on both axes; in the example above x is 1000 + 1000 / 2 = 1500.
            centrePoint = new Point(bottomLeft.getX() + (topRight.getX() - bottomLeft.getX()) / 2, topRight.getY() + (bottomLeft.getY() - topRight.getY()) / 2);
        } else { // GPS location
            centrePoint = coordinateTranslator.convertGpsToAsc(centreCoordinate);
        }

        // The two integer divisions round the centre down to a whole chunk, e.g. 1500 / 2 / 32 =
        // 23. World x 0 then maps to grid x (0 + 23 * 32) * 2 = 1472, just below the centre.
        chunkOffsetX = centrePoint.getX() / cellSize / CHUNK_WIDTH;
        chunkOffsetY = centrePoint.getY() / cellSize / CHUNK_WIDTH;

        bounds = calculateTerrainBounds(bottomLeft, topRight);
    }



    private static Point[] getAreaCorners(List<ArcAsciiFileHeader> arcFiles, int cellSize) {
        // Every file is taken to share the first file's column and row counts. The only caller has
        // already rejected an empty list, so getFirst finds an element.
        int columnsInFile = arcFiles.getFirst().getNumberOfColumns();
        int rowsInFile = arcFiles.getFirst().getNumberOfRows();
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

        Point[] result = new Point[2];
        Point bottomLeft = new Point(minX, minY);
        // The far corner is the largest lower-left corner plus one file's extent, e.g. 1500 + 500
        // * 1 = 2000.
        Point topRight = new Point(maxX + (columnsInFile * cellSize), maxY + (rowsInFile * cellSize));
        result [0] = bottomLeft;
        result [1] = topRight;
        return result;
    }

    private void initialiseFromLocalFolder(File folder, ImageFileReader imageFileReader, StateFactory stateFactory)
        throws IOException {
        LocalElevationRepositoryFactory factory = new LocalElevationRepositoryFactory(folder, imageFileReader, stateFactory);
        elevationRepository = factory.getElevationRepository();

        coordinateTranslator = elevationRepository.getCoordinateTranslator();
        cellSize = elevationRepository.getCellSize();
        List<ArcAsciiFileHeader> headers = factory.getHeaders();

        // A local folder has no start coordinate or rescale, so the area's middle becomes the
        // centre and the files' cell size is used unscaled.
        initialiseFieldsUsingHeaders(headers, null, 1);
    }

    private GeoRectangle calculateTerrainBounds(Point bottomLeft, Point topRight) {
        // All four corners are converted and boxed together, so the result covers the area even
        // when the grid's edges do not follow lines of latitude and longitude.
        Coordinate bottomLeftGPS = coordinateTranslator.convertAscToGps(bottomLeft);
        Coordinate topRightGPS = coordinateTranslator.convertAscToGps(topRight);
        Coordinate bottomRightGPS = coordinateTranslator.convertAscToGps(topRight.getX(), bottomLeft.getY());
        Coordinate topLeftGPS = coordinateTranslator.convertAscToGps(bottomLeft.getX(), topRight.getY());

        return GeoRectangle.getBoundingBox(bottomLeftGPS, topRightGPS, bottomRightGPS, topLeftGPS);
    }

    public boolean containsCoordinate(Coordinate coordinate) {
        return bounds.contains(coordinate);
    }
}
