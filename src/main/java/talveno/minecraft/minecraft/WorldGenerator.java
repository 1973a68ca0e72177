/*
 * Builds a saved Minecraft world for a rectangular geographic area, with terrain columns from SRTM
 * elevation data and OpenStreetMap ways painted onto that terrain as lines of blocks.
 * generateWorld drives the run: a CoordinateSystem converts between metre-grid points and
 * geographic coordinates, createBaseWorld sets up the level and spawn, createTerrain fills each
 * column, createGraph loads the street graph, addStreet draws each edge, and the world is saved
 * last. Every height passes through getMinecraftElevation, which combines the shared elevation
 * service with baseElevation.
 */
package talveno.minecraft.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.morbz.minecraft.blocks.DirtBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.StoneBlock;
import net.morbz.minecraft.level.FlatGenerator;
import net.morbz.minecraft.level.GameType;
import net.morbz.minecraft.level.IGenerator;
import net.morbz.minecraft.level.Level;
import net.morbz.minecraft.world.World;

import org.jgrapht.Graph;

import talveno.osm.Coordinate;
import talveno.osm.GeoRectangle;
import talveno.osm.Location;
import talveno.osm.Street;
import talveno.osm.elevation.ElevationService;
import talveno.osm.elevationsrtm.ElevationServiceSRTM;
import talveno.osm.elevationsrtm.FileSRTMCache;
import talveno.osm.elevationsrtm.MemoryElevationSRTMTileCache;
import talveno.osm.elevationsrtm.SRTM1URLGenerator;
import talveno.osm.mapfetch.FileOSMTileCache;
import talveno.osm.mapfetch.MapBuilder;
import talveno.osm.mapfetch.OSMXMLParser;
import talveno.osm.mappanel.Point;
import talveno.osm.slippymaps.SlippyTileNumber;

public class WorldGenerator {
    private ElevationService elevationService;
    private FileOSMTileCache osmTileCache;
    /**
     * Raw elevation subtracted from every lookup before halving, so a raw value equal to it
     * becomes Minecraft height 0.
     */
    private int baseElevation;

    /**
     * The elevation service is built from an in-memory SRTM tile cache sized 10, the on-disk cache
     * and an SRTM1 URL generator; OSM tiles are read from a file cache in the second directory.
     */
    public WorldGenerator(String elevationStorageDirectory, String osmTileCacheDirectory, int baseElevation) {
        // The file cache holds SRTM1 tiles, 3601 points a row.
        elevationService = new ElevationServiceSRTM(new MemoryElevationSRTMTileCache(10),
                new FileSRTMCache(new File(elevationStorageDirectory), 3601), new SRTM1URLGenerator());
        this.baseElevation = baseElevation;
        osmTileCache = new FileOSMTileCache(new File(osmTileCacheDirectory));
    }

    public void generateWorld(String name, GeoRectangle area) {
        // game world generation
        CoordinateSystem coordinateSystem = new CoordinateSystem(area);
        // The base world is created first because its spawn point needs the terrain height at the
        // centre of the area.
        World world = createBaseWorld(name, coordinateSystem);
        createTerrain(coordinateSystem, world);
        // Streets are drawn after the terrain so each street block overwrites the top dirt block
        // of its column at the same height.
        Graph<Location, Street> graph = createGraph(area);
        for (Street street : graph.edgeSet()) {
            addStreet(world, street, coordinateSystem);
        }

        // save level
        try {
            world.save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one block type from the street's highway tag and draws the street as straight runs
     * between consecutive locations, skipping runs that leave the area.
     */
    private void addStreet(World world, Street street, CoordinateSystem coordinateSystem) {
        System.out.println("Checking " + street.getName() + " (" + street.getHighwayTag() + ")");
        String highwayTag = street.getHighwayTag();
        // Each tag matches at most one of the checks below; a tag not listed leaves block null and
        // the street is not drawn at all.
        IBlock block = null;
        if (highwayTag.equals("residential")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("tertiary")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("secondary")) {
            block = StoneBlock.STONE;
        }
        if (highwayTag.equals("service")) {
            block = SimpleBlock.OBSIDIAN;
        }
        if (highwayTag.equals("path")) {
            block = SimpleBlock.CLAY;
        }
        if (highwayTag.equals("stream") || highwayTag.equals("river")) {
            block = SimpleBlock.WATER;
        }
        if (highwayTag.equals("track")) {
            block = SandstoneBlock.NORMAL;
        }
        if (block != null) {
            Coordinate lastCoordinate = null;
            for (Location location : street.getAllLocations()) {
                // Leaving the area clears the start, so no run is drawn across the boundary;
                // drawing resumes from the next location inside.
                if (!coordinateSystem.contains(location)) {
                    lastCoordinate = null;
                } else {
                    if (lastCoordinate == null) {
                        lastCoordinate = location;
                    } else {
                        System.out.println("Processing " + street);
                        Point start = coordinateSystem.getPoint(lastCoordinate);
                        Point end = coordinateSystem.getPoint(location);
                        // Locations that fall on the same grid point are skipped without moving
                        // the start, so the next run begins from the earlier location.
                        if (end.equals(start)) {
                            // do nothing... These appear to be duplicated?
                        } else {
                            for (Point point : getPointsBetween(start.getX(), start.getY(), end.getX(), end.getY())) {
                                Coordinate coordinate = coordinateSystem.getCoordinate(point);
                                // Each point takes its own terrain height, so the street follows
                                // the ground and replaces the top block of that column.
                                int minecraftElevation = getMinecraftElevation(coordinate);
                                world.setBlock(point.getX(), minecraftElevation, point.getY(), block);
                            }
                            lastCoordinate = location;
                        }
                    }
                }
            }
        }
    }

    /**
     * Subtracts baseElevation and halves, so two raw units make one block; with baseElevation 520,
     * raw 600 gives (600 - 520) / 2 = 40.
     */
    private int getMinecraftElevation(Coordinate coordinate) {
        int rawElevation = elevationService.getElevation(coordinate);
        if (rawElevation < 0) {
            throw new IllegalStateException("Elevation not found");
        }
        // Integer division truncates toward zero, so raw 519 gives -1 / 2 = 0 and passes, while
        // raw 518 gives -1 and throws; accepted raw values run from baseElevation - 1 to
        // baseElevation + 511.
        int elevation = (rawElevation - baseElevation) / 2;
        if (elevation > 255) {
            throw new IllegalStateException("Elevation too high: " + elevation);
        }
        if (elevation < 0) {
            throw new IllegalStateException("Elevation too low: " + elevation);
        }
        return elevation;
    }

    /**
     * Returns interior points along the line y = m*x + c, excluding both endpoints; a segment
     * running west is walked from its other end, and a vertical one (equal x) in y.
     */
    private List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
        // With equal x the slope is undefined, so points are stepped along y; for example (5,2) to
        // (5,6) gives (5,3), (5,4), (5,5).
        if (x2 == x1) {
            List<Point> result = new ArrayList<>();
            for (int y = Math.min(y1, y2) + 1; y < Math.max(y1, y2); y++) {
                result.add(new Point(x1, y));
            }
            return result;
        }
        // Swapping the ends guarantees x1 < x2 below, which the forward loop over x relies on.
        if (x2 < x1) {
            return getPointsBetween(x2, y2, x1, y1);
        }
        double m = (double) (y2 - y1) / (x2 - x1);
        double c = y1 - m * x1;


        // The step count is the straight-line length truncated to an int; since x differs by at
        // least 1 here, it is at least 1, so the increment below is finite.
        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        List<Point> result = new ArrayList<>();
        // For (0,0) to (2,8): length 8, increment 0.25, x samples 0.25 to 1.75 with m = 4, giving
        // (0,1), (0,2), (0,3), (1,4), (1,5), (1,6), (1,7); both coordinates are truncated, not
        // rounded.
        double increment = (double) (x2 - x1) / numOfPoints;
        for (double i = x1 + increment; i < x2; i += increment) {
            int x = (int) i;
            int y = (int) (m * i + c);
            result.add(new Point(x, y));
        }
        return result;
    }

    /**
     * Feeds the OSM data of one zoom-10 slippy tile, the one containing the area's latitude and
     * longitude, into the parser the map builder was built around, then has the builder produce
     * the graph; ways outside that tile are never loaded.
     */
    private Graph<Location, Street> createGraph(GeoRectangle area) {
        OSMXMLParser osmxmlParser = new OSMXMLParser();
        MapBuilder mapBuilder = new MapBuilder(osmxmlParser);
        SlippyTileNumber tile = SlippyTileNumber.getSlippyTileFromLatLng(area.getLatitude(), area.getLongitude(), 10);
        osmxmlParser.addToGraph(osmTileCache.getOSMDataAsStream(tile));
        return mapBuilder.createCompletedGraph();
    }

    /**
     * Create game world
     */
    private void createTerrain(CoordinateSystem coordinateSystem, World world) {

        for (int x = 0; x < coordinateSystem.getWidthInMetres(); x++) {
            for (int y = 0; y < coordinateSystem.getHeightInMetres(); y++) {
                Point point = new Point(x, y);
                Coordinate coordinate = coordinateSystem.getCoordinate(point);
                int minecraftElevation = getMinecraftElevation(coordinate);
                for (int z = 0; z <= minecraftElevation; z++) {
                    // Each column is solid from 0 up to its height: a height of 3 gives sandstone
                    // at 0, 1 and 2 and dirt at 3.
                    world.setBlock(x, z, y, (z == minecraftElevation) ? DirtBlock.DIRT : SandstoneBlock.NORMAL);
                }
            }
            System.out.println("x=" + x);
        }
    }

    /**
     * Create base game world
     */

    private World createBaseWorld(String name, final CoordinateSystem coordinateSystem) {
        IGenerator generator = new FlatGenerator();
        Level level = new Level(name, generator);
        level.setGameType(GameType.CREATIVE);
        level.setAllowCommands(true);
        // Spawn is the centre column, placed two above its terrain block.
        Point spawnPoint = new Point(coordinateSystem.getWidthInMetres() / 2, coordinateSystem.getHeightInMetres() / 2);

        Coordinate spawnCoordinate = coordinateSystem.getCoordinate(spawnPoint);
        int elevation = getMinecraftElevation(spawnCoordinate);
        level.setSpawnPoint(spawnPoint.getX(), elevation + 2, spawnPoint.getY());
        return new World(level);
    }

    public static void main(String[] args) {
        WorldGenerator worldGenerator = new WorldGenerator("C:\\Users\\jdoe\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\ElevationDataSRTM1", "C:\\Users\\jdoe\\Downloads\\AdventureRoutePlannerMaps\\AdventurePlannerData\\MapCache\\osmdata", 520);
        GeoRectangle rect = new GeoRectangle(-34.0461, 151.0356, 0.0144, 0.0109); // Flying Fox
        GeoRectangle wombeyan = new GeoRectangle(-34.3060, 149.9880, 0.01, 0.01);

        // Prints the area's width, height and three corners, each converted to a coordinate and
        // back to a point, as a round-trip check of CoordinateSystem before generating the world.
        CoordinateSystem coordinateSystem = new CoordinateSystem(wombeyan);
        System.out.println("Width=" + coordinateSystem.getWidthInMetres());
        System.out.println("Height=" + coordinateSystem.getHeightInMetres());
        Coordinate topLeft = coordinateSystem.getCoordinate(new Point(0, 0));
        System.out.println("Top Left=" + topLeft);
        Point topLeftPoint = coordinateSystem.getPoint(topLeft);
        System.out.println("Convert back = " + topLeftPoint);

        Coordinate topRight = coordinateSystem.getCoordinate(new Point(coordinateSystem.getWidthInMetres(), 0));
        System.out.println("Top Right=" + topRight);
        Point topRightPoint = coordinateSystem.getPoint(topRight);
        System.out.println("Convert back = " + topRightPoint);

        Coordinate bottomRight = coordinateSystem.getCoordinate(new Point(coordinateSystem.getWidthInMetres(), coordinateSystem.getHeightInMetres()));
        System.out.println("Bottom Right=" + bottomRight);
        Point bottomRightPoint = coordinateSystem.getPoint(bottomRight);
        System.out.println("Convert back = " + bottomRightPoint);
        worldGenerator.generateWorld("Wombeyan", wombeyan);

    }
}
