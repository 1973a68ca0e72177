package talveno.minecraft.core;

/**
 * A cell position in a grid.
 */
public class XY {
    /**
     * XY has no equals or hashCode, so as a map key it matches by identity only.
     */
    private final int x;
    private final int y;

    public XY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
