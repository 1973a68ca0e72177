/*
 * Marks which cells of an elevation grid hold creek water. getCreekData fetches OSM XML for the
 * tile at the given corner and adds it to a parser kept for the object's lifetime. For each way
 * tagged waterway=stream, it finds where the way first enters the grid and asks WaterCourseFinder
 * for a course from that cell. It then paints each course cell with a brush that skips cells
 * higher than it, and the result is indexed [column][row] like the elevation data.
 */
package talveno.minecraft.core.osm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import talveno.minecraft.core.ArcAsciiFile;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.CoordinateTranslator;
import talveno.minecraft.core.Location;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.WaterCourseFinder;

/**
 * Calculates which elevation grid cells are water by interrogating creeks in open street map data
 */
public class OSMWater
{
    /**
     * Brush width for a creek; setWater divides it by the cell size to get the brush size in
     * cells.
     */
    private static final int CREEK_WIDTH_IN_METRES = 4;

    private OSMTileManager osmTileManager;
    private CoordinateTranslator coordinateTranslator;
    private WaterCourseFinder waterCourseFinder;
    private OSMXMLParser osmxmlParser;
    private ArcAsciiFile arcAsciiFile;

    public OSMWater(OSMTileManager osmTileManager, CoordinateTranslator coordinateTranslator, ArcAsciiFile arcAsciiFile)
    {
        this.osmTileManager = osmTileManager;
        this.coordinateTranslator = coordinateTranslator;
        osmxmlParser = new OSMXMLParser();
        waterCourseFinder = new WaterCourseFinder(arcAsciiFile.getData(), arcAsciiFile.getCellSize());
        this.arcAsciiFile = arcAsciiFile;
    }

    public boolean[][] getCreekData(Point ascCoordinate) throws IOException
    {
        Collection<OSMXMLParser.Way> creeks = getCreeks(ascCoordinate);
        return calculateCreeks(creeks);
    }

    private Collection<OSMXMLParser.Way> getCreeks(Point ascCoordinate) throws IOException
    {
        Coordinate topLeft = coordinateTranslator.convertAscToGps(ascCoordinate);
        String osmXml = osmTileManager.getOSMXMLText(topLeft);
        // The parser is a field, so ways from earlier calls stay in it and are returned again;
        // with no XML for this tile, only those earlier ways come back.
        if (osmXml != null)
        {
            osmxmlParser.addToGraph(new ByteArrayInputStream(osmXml.getBytes()));
        }
        return osmxmlParser.getAllWays();
    }

    private boolean[][] calculateCreeks(Collection<OSMXMLParser.Way> creeks)
    {
        boolean[][] result = new boolean[arcAsciiFile.getNumberOfColumns()][arcAsciiFile.getNumberOfRows()];

        for (OSMXMLParser.Way way : creeks)
        {
            processWay(way, result);
        }

        return result;
    }

    private void processWay(OSMXMLParser.Way way, boolean[][] result)
    {
        String waterwayTag = way.tags.get("waterway");
        if (waterwayTag == null || !waterwayTag.equals("stream"))
        {
            return;
        }

        // Find the first node which has a coordinate which comes inside this world
        // Once we've found this node, we need to be one step prior for the starting point of the creek
        // Look for a second coordinate going backwards from start to finish, we need to look for where
        // that enters the world, that's our starting point
        Coordinate creekStart = null;
        Location previousNode = null;
        // Holds the last node seen before the first node inside the grid, or null when the way's
        // first node is already inside.
        for (String id : way.nodeIDs)
        {
            Location node = osmxmlParser.getLocationById(id);
            Point ascPoint = coordinateTranslator.convertGpsToAsc(node);
            Point tilePoint = calculateTilePoint(ascPoint);
            if (isLegalCoordinate(tilePoint.getX(), tilePoint.getY()))
            {
                // We found the node inside this world, so we need to find the earliest node within this world
                creekStart = findEarliestPoint(node, previousNode); 
                break;
            }
            previousNode = node;
        }

        if (creekStart == null)
        {
            return;
        }

        Point ascPoint = coordinateTranslator.convertGpsToAsc(creekStart);
        Point tilePoint = calculateTilePoint(ascPoint);

        List<Point> course = waterCourseFinder.findCourse(tilePoint.getX(), tilePoint.getY());
        for (Point point : course)
        {
            setWater(result, arcAsciiFile.getData(), point, CREEK_WIDTH_IN_METRES);
        }
    }

    private Point calculateTilePoint(Point ascPoint)
    {
        // Rows count down from the grid top and columns right from the left edge. Example:
        // yllcorner 1000, 10 rows and cell size 5 give a top of 1050, so with xllcorner 200 the
        // point (212, 1043) becomes column 2, row 1; integer division truncates toward zero.
        int tileTopY = (arcAsciiFile.getYllcorner() + arcAsciiFile.getNumberOfRows() * arcAsciiFile.getCellSize());
        int distanceFromTop = (tileTopY - ascPoint.getY());
        int tileY = distanceFromTop / arcAsciiFile.getCellSize();
        return new Point((ascPoint.getX() - arcAsciiFile.getXllcorner()) / arcAsciiFile.getCellSize(), tileY);
    }

    private Coordinate findEarliestPoint(Coordinate coordinateInsideMap, Coordinate coordinateOutsideMap)
    {
        if (coordinateOutsideMap == null)
        {
            return coordinateInsideMap;
        }

        // Walks 100 equal steps from the outside coordinate towards the inside one and returns the
        // first sample that falls in the grid, so the entry point is found to within a hundredth
        // of the segment. The first sample is the outside coordinate itself, and if no sample
        // lands inside, the inside coordinate is used.
        int steps = 100;
        double xDif = (coordinateInsideMap.getLongitude() - coordinateOutsideMap.getLongitude()) / steps;
        double yDif = (coordinateInsideMap.getLatitude() - coordinateOutsideMap.getLatitude()) / steps;
        double lng = coordinateOutsideMap.getLongitude();
        double lat = coordinateOutsideMap.getLatitude();
        for (int i = 0; i < steps; i++)
        {
            Coordinate current = new CoordinateImpl(lat, lng);
            Point ascPoint = coordinateTranslator.convertGpsToAsc(current);
            Point tilePoint = calculateTilePoint(ascPoint);
            if (isLegalCoordinate(tilePoint.getX(), tilePoint.getY()))
            {
                return current;
            }
            lat += yDif;
            lng += xDif;
        }
        return coordinateInsideMap;
    }

    private void setWater(boolean[][] waterFlags, float[][] elevations, Point point, float strokeSizeInMetres)
    {
        // Example: 4 metres on 1-metre cells gives a 4-cell brush with offset 2, covering centre-2
        // to centre+1; on 5-metre cells it gives 0.8, so only the centre cell is covered.
        double brushSizeInBlocks = strokeSizeInMetres / arcAsciiFile.getCellSize();
        int effectiveBrushSize = (int) Math.ceil(brushSizeInBlocks);
        int offset = (int) (brushSizeInBlocks / 2);
        // The centre cell's elevation is read before any bounds check, so the course point must
        // lie inside the grid.
        float centreElevation = elevations[point.getX()][point.getY()];

        for (int x = 0; x < effectiveBrushSize; x++)
        {
            for (int y = 0; y < effectiveBrushSize; y++)
            {
                int xx = point.getX() - offset + x;
                int yy = point.getY() - offset + y;

                if (xx < 0 || xx >= waterFlags.length || yy < 0 || yy >= waterFlags[0].length)
                {
                    continue;
                }

                // Only cells at or below the course cell's elevation are marked.
                if (elevations[xx][yy] > centreElevation)
                {
                    continue;
                }
                waterFlags[xx][yy] = true;
            }
        }
    }

    /**
     * True when x is a 0-based column index and y a 0-based row index of the grid.
     */
    private boolean isLegalCoordinate(int x, int y)
    {
        if (x < 0 ||y < 0)
        {
            return false;
        }
        if (x >= arcAsciiFile.getNumberOfColumns() || y >= arcAsciiFile.getNumberOfRows())
        {
            return false;
        }
        return true;
    }
}
