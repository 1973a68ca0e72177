/*
 * Accepts a page only if it lies within a circle around the pager's center page, comparing squared
 * x/z distance with the squared half grid width; a grid that is not square, or is 5 wide or less,
 * accepts every page.
 */
package talveno.minecraft.core;

import com.simsilica.mathd.Vec3i;

import java.util.function.Predicate;

import talveno.minecraft.blocks.NewTerrainPager;

public class CircularPageFilter implements Predicate<Vec3i> {

    private NewTerrainPager terrainPager;
    public CircularPageFilter(final NewTerrainPager terrainPager) {
        this.terrainPager = terrainPager;
    }
    @Override
    public boolean test(Vec3i vec3i) {
        int maxDistance = 0;
        final int minimumGridSize = 5;

        Vec3i gridSize = terrainPager.getGridSize();
        if (gridSize.x == gridSize.z && gridSize.x > minimumGridSize) {
            double radius = ((float)gridSize.x) / 2;
            // Width 9 gives radius 4.5 and a limit of (int)20.25 = 20, so a page 4 across and 2
            // deep (16 + 4 = 20) passes.
            maxDistance = (int)(radius * radius);
        }

        if (maxDistance > 0) {
            Vec3i centerPage = terrainPager.getCenterPage();
            int distance = (centerPage.x - vec3i.x) * (centerPage.x - vec3i.x) + (centerPage.z - vec3i.z) * (centerPage.z - vec3i.z);
            return distance <= maxDistance;
        } else {
            return true;
        }
    }
}
