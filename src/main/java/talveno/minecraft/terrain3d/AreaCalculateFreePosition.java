package talveno.minecraft.terrain3d;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.Point;

/**
 * Counts the cells of the connected area around a start point whose terrain is at least a minimum elevation.
 * This is the same as a graph algorithm based on a 4-connected grid, where each node is horizontally and vertically adjacent.
 */
public class AreaCalculateFreePosition {

    private ElevationRepository elevationRepository;
    private int cellSize;

    public AreaCalculateFreePosition(ElevationRepository elevationRepository, int cellSize) {
        this.elevationRepository = elevationRepository;
        this.cellSize = cellSize;
    }

    /**
     *
     * @param minimumElevation The terrain height to count
     * @param startPoint The point to start the search from
     * @return Number of cells found
     */

    public int findArea(float minimumElevation, Point startPoint) {
        // Breadth-first flood fill; the searched set stops revisits, so each cell is counted at
        // most once.
        Set<Point> searched = new HashSet<>();
        Queue<Point> queue = new LinkedList<>();
        queue.add(startPoint);
        int result = 0;
        while (!queue.isEmpty()) {
            Point p = queue.remove();
            if (markVisitedAndCheckHeight(searched, p, minimumElevation)) {
                // Neighbours are cellSize apart, so the start point should lie on the cell grid
                // for lookups to align.
                queue.add(new Point(p.getX(), p.getY() - cellSize));
                queue.add(new Point(p.getX(), p.getY() + cellSize));
                queue.add(new Point(p.getX() - cellSize, p.getY()));
                queue.add(new Point(p.getX() + cellSize, p.getY()));
                result++;
            }
        }
        return result;
    }

    /**
     * Marks the point visited before testing height, so low cells are also never rechecked.
     */
    private boolean markVisitedAndCheckHeight(Set<Point> hits, Point point, float minimumElevation) {
        if (hits.contains(point)) {
            return false; // already visited.
        }
        hits.add(point);
        float terrainHeight = elevationRepository.getTerrainHeight(point);
        if (terrainHeight >= minimumElevation) {
            return true;
        } else {
            return false;
        }
    }

}
