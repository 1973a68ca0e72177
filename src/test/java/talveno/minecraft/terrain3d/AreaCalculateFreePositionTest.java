package talveno.minecraft.terrain3d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import talveno.minecraft.core.AscFolder;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.states.States;

public class AreaCalculateFreePositionTest {

    @Test
    public void countsTheConnectedCellsAtOrAboveTheLevel() throws Exception {
        // 40 x 40 cells of 2 m at 100 m, with a plateau of 10 x 8 cells at 130 m (columns 10 to
        // 19, rows 5 to 12 from the north edge) and a lone cell at 130 m in column 30.
        World world = new World(AscFolder.write(40, (x, y) -> x >= 10 && x < 20 && y >= 5 && y < 13 || x == 30 && y == 30 ? 130 : 100),
                new AwtImageReader(3), new States());
        AreaCalculateFreePosition calculator = new AreaCalculateFreePosition(world.getElevationRepository(), world.getCellSize());

        // Row 10 from the north is 29 cells up from the south edge.
        assertEquals(80, calculator.findArea(120, new Point(352000 + 2 * 15, 6262000 + 2 * 29)));
        assertEquals(80, calculator.findArea(130, new Point(352000 + 2 * 15, 6262000 + 2 * 29)));
        // The plateau lies below 131 m. At column 5 the start cell itself, at 100 m, is below 120
        // m, so that call also gives 0.
        assertEquals(0, calculator.findArea(131, new Point(352000 + 2 * 15, 6262000 + 2 * 29)));
        assertEquals(0, calculator.findArea(120, new Point(352000 + 2 * 5, 6262000 + 2 * 29)));
    }
}
