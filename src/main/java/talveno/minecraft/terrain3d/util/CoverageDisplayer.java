/*
 * Marks which tiles are present by drawing each one as a small red square on a Graphics2D.
 */
package talveno.minecraft.terrain3d.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collection;

public class CoverageDisplayer {

    public static void renderBlocks(Graphics2D g, Collection<String> availablePngFiles) {
        g.setColor(Color.RED);
        int scale = 1;
        for (String numberString : availablePngFiles) {
            // parse out the 000_400.png 000-999
            int x = Integer.parseInt(numberString.substring(0, 3));
            int y = Integer.parseInt(numberString.substring(4, 7));
            // Each square is 2 by 2 units: "012_400.png" fills the square whose corner is at (12,
            // 400).
            g.fillRect(x * scale, y * scale, 2*scale, 2*scale);
        }
    }

    public static void main(String[] args) {

    }
}
