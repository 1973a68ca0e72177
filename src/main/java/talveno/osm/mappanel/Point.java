/*
 * An immutable pixel position, equal by value so it can key maps and sets. distanceSquared
 * compares distances without a square root.
 */
package talveno.osm.mappanel;

/**
 * A pixel position on the map panel, equal by value.
 */
public final class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int distanceSquared(Point other) {
        int dx = x - other.x;
        int dy = y - other.y;
        // For (0, 0) and (3, 4) this gives 25, which is compared against squared limits.
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point other && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // The points (1, 0) and (0, 31) have the same hash, which equals then tells apart.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
