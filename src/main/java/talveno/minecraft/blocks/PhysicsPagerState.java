package talveno.minecraft.blocks;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;

/**
 * App state that drives the physics pager each frame and stops its worker thread on detach.
 */
public class PhysicsPagerState extends BaseAppState {
  private final PhysicsPager physicsPager;

  public PhysicsPagerState(PhysicsPager physicsPager) {
    this.physicsPager = physicsPager;
  }

  @Override
  protected void initialize(Application app) {

  }

  @Override
  protected void cleanup(Application app) {
    // Called when this state is detached; this is where the pager's worker thread is stopped.
    physicsPager.cleanup();
  }

  @Override
  protected void onEnable() {

  }

  @Override
  protected void onDisable() {

  }

  public PhysicsPager getPhysicsChunkPager() {
    return physicsPager;
  }

  @Override
  public void update(float tpf) {
    // Runs on the render thread, where bodies are added to the physics space.
    physicsPager.update();
  }

  /**
   * Only forwards to the pager; this state keeps no location of its own.
   */
  public void setLocation(Vector3f location) {
    physicsPager.setLocation(location);
  }
}
