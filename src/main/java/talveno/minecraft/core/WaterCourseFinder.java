/*
 * Traces the downhill course water would follow across a grid of elevations, indexed as
 * elevations[x][y]. It starts from one cell and repeatedly jumps to a lower cell within a growing
 * search radius. findCourse finds each jump target with findNextLowestAdjacentPoint. getPathFrom
 * then fills the gap with a chain of neighbouring cells chosen by findLowestCloserAdjacentPoint.
 * isLegalCoordinate keeps every neighbour lookup inside the grid.
 */
package talveno.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaterCourseFinder {

    private final int cellSize;
    /**
     * Treated as rectangular: bounds checks use the first column's length for every x.
     */
    private float[][] elevations;

    public WaterCourseFinder(float[][] elevations, int cellSize) {
        this.elevations = elevations;
        this.cellSize = cellSize;
    }

    public List<Point> findCourse(int startX, int startY) {

        if (!isLegalCoordinate(startX, startY)) {
            System.out.println("Warning: start Coordinate is outside asc tile area: " + startX + "," + startY);
            return Collections.emptyList();
        }

        List<Point> result = new ArrayList<>();
        Point currentPoint = new Point(startX, startY);
        result.add(currentPoint);

        while (currentPoint != null) {
            Point nextPoint = null;
            // Radii are counted in cells, so the reach shrinks as cells grow. With cellSize 1,
            // maxDistance is 80 and step is 2, trying radii 1, 3, ..., 79. With cellSize 4 they
            // are 20 and 1. A cellSize above 80 gives 0, so no search runs and the result holds
            // only the start.
            int maxDistance = 80 / cellSize;
            int step = Math.max(2 / cellSize, 1);
            for (int i = 1; i < maxDistance; i += step) {
                nextPoint = findNextLowestAdjacentPoint(currentPoint, i);
                if (nextPoint != null) {
                    List<Point> pathFrom = getPathFrom(currentPoint, nextPoint);
                    result.addAll(pathFrom);
                    break;
                }
            }

            // The loop ends when no lower cell is found at any radius, and because every jump
            // target is strictly lower than the current cell, the jump sequence cannot cycle.
            currentPoint = nextPoint;
        }

        return result;
    }

    private List<Point> getPathFrom(Point startPoint, Point endPoint) {
        List<Point> result = new ArrayList<>();
        Point currentPoint = startPoint;
        // The start point is not added; each step's cell is, ending with endPoint itself.
        while (!currentPoint.equals(endPoint)) {
            Point nextPoint = findLowestCloserAdjacentPoint(currentPoint, endPoint, result);
            result.add(nextPoint);
            currentPoint = nextPoint;
        }

        return result;
    }

    private Point findLowestCloserAdjacentPoint(Point currentPoint, Point targetPoint, List<Point> soFar) {
        if (currentPoint.isAdjacent(targetPoint)) {
            return targetPoint;
        }
        float lowestElevation = Float.MAX_VALUE;
        Point lowestPoint = null;
        // A neighbour may keep the same squared distance to the target but not move farther away.
        // Cells already on this segment are skipped, which stops the walk from stepping back and
        // forth.
        int maxDistance = currentPoint.distanceSquared(targetPoint);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (i == 0 && j == 0) continue;
                int x = currentPoint.getX() + i;
                int y = currentPoint.getY() + j;
                if (isLegalCoordinate(x, y)) {
                    float elevation = elevations[x][y];
                    // Only a strictly lower elevation is then checked against the distance and
                    // visited rules, so among equal elevations the first neighbour in scan order
                    // is kept.
                    if (elevation < lowestElevation) {
                        Point newPoint = new Point(x, y);
                        if ((newPoint.distanceSquared(targetPoint) <= maxDistance)) {
                            if (!soFar.contains(newPoint)) {
                                lowestPoint = newPoint;
                                lowestElevation = elevation;
                            }
                        }
                    }
                }
            }
        }

        return lowestPoint;
    }

    private Point findNextLowestAdjacentPoint(Point currentPoint, int distance) {
        float currentElevation = elevations[currentPoint.getX()][currentPoint.getY()];
        float nextElevation = Float.MIN_VALUE;
        Point lowestPoint = null;
        for (int i = -distance; i <= distance; i++) {
            for (int j = -distance; j <= distance; j++) {
                if (i == 0 && j == 0) continue;
                int x = currentPoint.getX() + i;
                int y = currentPoint.getY() + j;
                if (isLegalCoordinate(x, y)) {
                    float elevation = elevations[x][y];
                    // Among cells lower than the current one, this keeps the highest, which is the
                    // gentlest descent within the square of the given radius. Ties keep the first
                    // cell found.
                    if (elevation < currentElevation && elevation > nextElevation) {
                        nextElevation = elevation;
                        lowestPoint = new Point(x, y);
                    }
                }
            }
        }

        return lowestPoint;
    }

    private boolean isLegalCoordinate(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }

        // Because x is tested first, an empty grid returns false here without reading
        // elevations[0].
        if (x >= elevations.length || y >= elevations[0].length) {
            return false;
        }

        return true;
    }
}
