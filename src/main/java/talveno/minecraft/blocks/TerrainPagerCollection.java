/*
 * Groups a primary terrain pager with any extra pagers so they are updated, cleaned up, moved and
 * resized together. getTerrainPager returns only the first one.
 */
package talveno.minecraft.blocks;

import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class TerrainPagerCollection {
  private Collection<NewTerrainPager> pagers;
  private NewTerrainPager terrainPager;

  /**
   * The primary pager is placed first, so it is updated before the others in each frame.
   */
  public TerrainPagerCollection(NewTerrainPager terrainPager, NewTerrainPager... otherPagers) {
    this.terrainPager = terrainPager;
    pagers = new ArrayList<>();
    pagers.add(terrainPager);
    pagers.addAll(Arrays.asList(otherPagers));
  }

  public void cleanup() {
    for (NewTerrainPager pager : pagers) {
      pager.cleanup();
    }
  }

  public void update() {
    for (NewTerrainPager pager : pagers) {
      pager.update();
    }
  }

  public void setLocation(Vector3f location) {
    // Every pager gets the same Vector3f reference, so changing that vector in place moves all of
    // them.
    for (NewTerrainPager pager : pagers) {
      pager.setLocation(location);
    }
  }

  public NewTerrainPager getTerrainPager() {
    return terrainPager;
  }

  public void setGridSize(Vec3i grid) {
    for (NewTerrainPager pager : pagers) {
      pager.setGridSize(grid);
    }
  }
}
