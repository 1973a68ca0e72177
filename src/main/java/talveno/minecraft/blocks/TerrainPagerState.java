/*
 * Plugs a terrain pager collection into the jME app state lifecycle. The update of each frame
 * drives all pagers, and detaching the state runs their cleanup, which interrupts their worker
 * threads.
 */
package talveno.minecraft.blocks;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

public class TerrainPagerState extends BaseAppState {
  private final TerrainPagerCollection terrainPagerCollection;

  public TerrainPagerState(TerrainPagerCollection terrainPagerCollection) {
    this.terrainPagerCollection = terrainPagerCollection;
  }

  @Override
  protected void initialize(Application app) {

  }

  @Override
  protected void cleanup(Application app) {
    terrainPagerCollection.cleanup();
  }

  @Override
  protected void onEnable() {

  }

  @Override
  protected void onDisable() {

  }

  public NewTerrainPager getTerrainPager() {
    return terrainPagerCollection.getTerrainPager();
  }

  /**
   * The frame time is not used. Paging runs once per enabled frame, so disabling this state pauses
   * queue updates and attaching, but the workers keep running.
   */
  @Override
  public void update(float tpf) {
    terrainPagerCollection.update();
  }

  public void setLocation(Vector3f location) {
    terrainPagerCollection.setLocation(location);
  }

  public void setGridSize(Vec3i grid) {
    terrainPagerCollection.setGridSize(grid);
  }
}
