/*
 * Turns OSM XML into a sparse map of world surface blocks. Each parsed way gets a HighwayType from
 * its tag, and each pair of consecutive nodes becomes a rasterised line between world points.
 * Every point on that line is stamped with a square brush sized from the highway width and the
 * world cell size, then clipped to the bounds rectangle. Keys are row * worldWidth + column,
 * values are the type index, and a later stamp overwrites an earlier one.
 */
package talveno.minecraft.core.osm;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.GeoRectangle;
import talveno.minecraft.core.HighwayType;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;

public class OSMFeatureAdder {
    private boolean addOSMFeatures = true;
    private final World world;
    private final int worldWidth;
    private final Point topLeft;
    private final Point bottomRight;

    public OSMFeatureAdder(World world, GeoRectangle bounds) {
        this.world = world;
        this.worldWidth = world.getWorldWidthWc();
        topLeft = world.translateGPSToWorldCoordinate(bounds.getTopLeft());
        bottomRight = world.translateGPSToWorldCoordinate(bounds.getBottomRight());
    }

    public void setAddOSMFeatures(boolean addOSMFeatures) {
        this.addOSMFeatures = addOSMFeatures;
    }

    /**
     * A fresh parser is built on each call, so nothing carries over between calls; with features
     * switched off the returned map is empty.
     */
    public Long2ByteMap getOsmFeatures(String xmlData) {
        Long2ByteMap blocks = new Long2ByteOpenHashMap();

        if (addOSMFeatures) {
            OSMXMLParser osmxmlParser = new OSMXMLParser();
            osmxmlParser.addToGraph(new ByteArrayInputStream(xmlData.getBytes()));
            for (OSMXMLParser.Way street : osmxmlParser.getAllWays()) {
                addStreet(street, osmxmlParser, blocks);
            }
        }
        return blocks;
    }

    private void addStreet(OSMXMLParser.Way street, OSMXMLParser osmxmlParser, Long2ByteMap blocks) {
        HighwayType highwayType = getHighwayType(street.highwayName);
        if (highwayType == null) {
            return;
        }

        Coordinate lastCoordinate = null;
        for (String nodeId : street.nodeIDs) {
            Coordinate location = osmxmlParser.getLocationById(nodeId);
            // A node id that the parsed XML does not define stops the whole call with an exception
            // rather than skipping the way.
            if (location == null) {
                throw new IllegalStateException("Location not found for nodeId: " + nodeId + " in street: " + street.wayID);
            }
            if (lastCoordinate == null) {
                lastCoordinate = location;
                continue;
            }

            Point start = world.translateGPSToWorldCoordinate(lastCoordinate);
            Point end = world.translateGPSToWorldCoordinate(location);

            // When both nodes land on the same world point, the segment is skipped without
            // updating lastCoordinate, so the next segment starts from the last coordinate that
            // gave a distinct point.
            if (end.equals(start)) {
                continue;
            }

            List<Point> pointsBetween = getPointsBetween(start.getX(), start.getY(), end.getX(), end.getY());
            int i = 0;
            for (Point point : pointsBetween) {
                // For walking tracks, (i % width) * 2 is zero only when i % width is zero, so with
                // a width of 2 only points 0, 2, 4 of each segment are stamped; i restarts for
                // every segment, and other types stamp every point.
                if (highwayType != HighwayType.WALKING_TRACK || i % highwayType.getWidthInMetres() * 2 == 0) {
                    setSurfaceBlock(point, highwayType, blocks);
                }
                i++;
            }

            lastCoordinate = location;
        }
    }

    /**
     * path, footway and steps become walking tracks, and river, track and gps get their own types;
     * stream and the empty string give null, so the way is skipped, and any other value, such as
     * residential, becomes a paved road.
     */
    private HighwayType getHighwayType(String highwayTag) {
        HighwayType highwayType = null;
        if (highwayTag.equals("path") || highwayTag.equals("footway") || highwayTag.equals("steps")) {
            highwayType = HighwayType.WALKING_TRACK;
        } else if (highwayTag.equals("stream")) {
            // streams get no highway type
        } else if (highwayTag.equals("river")) {
            highwayType = HighwayType.RIVER;
        } else if (highwayTag.equals("track")) {
            highwayType = HighwayType.FIRETRAIL;
        } else if (highwayTag.equals("gps")) {
            highwayType = HighwayType.GPS;
        } else if (!highwayTag.isEmpty()) {
            highwayType = HighwayType.PAVED_ROAD;
        }
        return highwayType;
    }

    private void setSurfaceBlock(Point point, HighwayType highwayType, Long2ByteMap blocks) {
        // Example: a width of 5 metres on 2-metre cells gives 2.5, so the brush is 3 cells square
        // with offset 1, covering the point and one cell on either side.
        double brushSizeInBlocks = (double) highwayType.getWidthInMetres() / world.getCellSize();
        int effectiveBrushSize = (int) Math.ceil(brushSizeInBlocks);
        int offset = (int) (brushSizeInBlocks / 2);

        for (int x = 0; x < effectiveBrushSize; x++) {
            for (int y = 0; y < effectiveBrushSize; y++) {
                int xx = point.getX() - offset + x;
                int yy = point.getY() - offset + y;

                if (xx < topLeft.getX() || xx > bottomRight.getX() || yy < topLeft.getY() || yy > bottomRight.getY()) {
                    continue;
                }

                // Flattens column and row into one key, e.g. with worldWidth 1000 the cell (5, 2)
                // becomes 2005.
                int key = (yy * worldWidth) + xx;
                blocks.put(key, highwayType.getIndex());
            }
        }
    }

    public static List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
        List<Point> result = new ArrayList<>();
        // Points are generated left to right; reverse records a swap so the result is flipped back
        // to run from the original start to the end.
        boolean reverse = false;
        if (x2 < x1) {
            int xtemp = x2;
            int ytemp = y2;
            x2 = x1;
            y2 = y1;
            x1 = xtemp;
            y1 = ytemp;
            reverse = true;
        }

        if (x2 == x1) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                result.add(new Point(x1, y));
            }
            // keep the points ordered from the start point to the end point
            if (y1 > y2) {
                Collections.reverse(result);
            }
            return result;
        }

        result.add(new Point(x1, y1));

        // Non-vertical case: y = m*x + c is sampled at numOfPoints steps along x, where
        // numOfPoints is the truncated straight-line length, at least 1 here since the x values
        // differ.
        double m = (double) (y2 - y1) / (x2 - x1);
        double c = y1 - (m * x1);

        int numOfPoints = (int) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
        double increment = (double) (x2 - x1) / numOfPoints;

        // Example: (0,0) to (4,2) has length 4.47, giving 4 steps of 1.0 with m = 0.5 and the
        // points (1,0), (2,1), (3,1), (4,2); the end point is then added again, so it can appear
        // twice.
        for (double i = x1 + increment; i <= x2; i += increment) {
            int x = (int) i;
            int y = (int) ((m * i) + c);

            result.add(new Point(x, y));
        }

        result.add(new Point(x2, y2));

        if (reverse) {
            Collections.reverse(result);
        }

        return result;
    }
}
