package talveno.minecraft.core;

/**
 * An immutable pair of integer cell coordinates, equal by value so it can key maps and sets.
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

    /**
     * True for any of the eight neighbouring cells (and the cell itself).
     */
    public boolean isAdjacent(Point other) {
        // This works on the differences, so (3, 4) is adjacent to (2, 5) and to itself, but not to
        // (5, 4).
        return Math.abs(x - other.x) <= 1 && Math.abs(y - other.y) <= 1;
    }

    public int distanceSquared(Point other) {
        int dx = x - other.x;
        int dy = y - other.y;
        // Squared, so distances compare without a square root. The result fits an int while both
        // differences are at most 32767 in size.
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point other && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Equal points get equal hashes, as equals requires. (0, 31) and (1, 0) collide, which
        // only costs a map some speed.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + "," + y;
    }
}
