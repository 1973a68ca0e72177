/*
 * Mirrors the terrain pager for physics: it keeps static rigid bodies in a physics space for the
 * pages in the physics grid around a location. The update thread recomputes the wanted pages on a
 * page change or every 30 calls, removes bodies that left the grid, and queues missing pages
 * nearest first. A single worker turns each queued page's already loaded chunk from the terrain
 * pager into a mesh collision body. Update then adds at most one finished body per call.
 */
package talveno.minecraft.blocks;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.MeshCollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkManager;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PhysicsPager {
  private static final int THREAD_PRIORITY = 3;

  private final Thread modelGenerationThread;
  private Vec3i centerPage;
  /**
   * Read from the physics grid of the block config, so this box can differ in size from the
   * rendering grid.
   */
  private final Vec3i gridSize;
  private Vec3i gridLowerBounds = new Vec3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
  private Vec3i gridUpperBounds = new Vec3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  private Set<Vec3i> pagesThatShouldBeInPhysicsSpace = new HashSet<>();
  /**
   * Pages whose result was accepted, with or without a body. Only the update thread touches it.
   */
  private final Set<Vec3i> pagesThatAreInPhysicsSpace = new HashSet<>();
  private final Queue<ModelGenerationResult> modelGenerationResults;
  private final BlockingQueue<Vec3i> modelGenerationQueue;
  private Vector3f location = new Vector3f();
  private Predicate<Vec3i> pageFilter = x -> true;
  /**
   * A plain HashMap, because only the update thread reads and writes it.
   */
  private final Map<Vec3i, PhysicsRigidBody> physicsRigidBodies;
  private final PhysicsSpace physicsSpace;
  private final NewTerrainPager terrainPager;
  private int queueUpdaterTick;

  public PhysicsPager(PhysicsSpace physicsSpace, NewTerrainPager terrainPager) {
    this.terrainPager = terrainPager;
    this.physicsSpace = physicsSpace;
    gridSize = BlocksConfig.getInstance().getPhysicsGrid();
    modelGenerationResults = new ConcurrentLinkedQueue<>();
    modelGenerationQueue = new LinkedBlockingQueue<>();
    physicsRigidBodies = new HashMap<>();
    modelGenerationThread = createGenerationThread();
    modelGenerationThread.start();
  }

  public void update() {
    updateCenterPage();
    attachNextPage();
  }

  public boolean isPageInPhysicsMesh(Vec3i page) {
    return pagesThatAreInPhysicsSpace.contains(page);
  }

  private void attachNextPage() {
    // Only one result is taken per call, which spreads the addition of bodies over several frames.
    ModelGenerationResult model = modelGenerationResults.poll();
    if (model == null) {
      return;
    }

    // A result is accepted only if its page is still wanted and not already present. A page with
    // an empty collision mesh is marked present without a body, so it is not rebuilt.
    if (pagesThatShouldBeInPhysicsSpace.contains(model.page) && !pagesThatAreInPhysicsSpace.contains(model.page)) {
      if (model.physicsRigidBody != null) {
        physicsSpace.addCollisionObject(model.physicsRigidBody);
        physicsRigidBodies.put(model.page, model.physicsRigidBody);
      }
      pagesThatAreInPhysicsSpace.add(model.page);
    } else {
      PhysicsRigidBody rigidBody = model.physicsRigidBody;
      if (rigidBody != null) {
        physicsSpace.removeCollisionObject(rigidBody);
      }
    }
  }

  private void updateCenterPage() {
    queueUpdaterTick++;

    Vec3i newCenterPage = ChunkManager.getChunkLocation(location);
    // The rebuild every 30th call also re-queues pages that were skipped because their chunk was
    // not loaded yet.
    if (!Objects.equals(newCenterPage, centerPage) || queueUpdaterTick % 30 == 0) {
      setCenterPage(newCenterPage);
      updateQueues();
      queueUpdaterTick = 0;
    }
  }

  private void updateQueues() {
    Set<Vec3i> allPages = getPages();
    pagesThatShouldBeInPhysicsSpace = allPages.stream().filter(pageFilter).collect(Collectors.toCollection(HashSet::new));

    Set<Vec3i> pagesToDelete = new HashSet<>(pagesThatAreInPhysicsSpace);
    pagesToDelete.removeAll(pagesThatShouldBeInPhysicsSpace);
    for (Vec3i page : pagesToDelete) {
      detachPage(page);
      pagesThatAreInPhysicsSpace.remove(page);
    }

    Set<Vec3i> pagesToGenerate = new HashSet<>(pagesThatShouldBeInPhysicsSpace);
    pagesToGenerate.removeAll(pagesThatAreInPhysicsSpace);
    List<Vec3i> pagesToGenerateList = new ArrayList<>(pagesToGenerate);
    // Pages closest to the center get their bodies built first.
    pagesToGenerateList.sort(Comparator.comparingInt(vec -> vec.getDistanceSq(centerPage)));
    modelGenerationQueue.clear(); //Remove everything as the ordering might have changed
    modelGenerationQueue.addAll(pagesToGenerateList);
  }

  private void detachPage(Vec3i page) {
    // The page is removed from the map first, so detaching the same page a second time does
    // nothing.
    PhysicsRigidBody rigidBody = physicsRigidBodies.remove(page);
    if (rigidBody != null) {
      physicsSpace.removeCollisionObject(rigidBody);
    }
  }

  private Set<Vec3i> getPages() {
    if (centerPage == null || gridSize == null) {
      return Collections.emptySet();
    }
    // Uses the same box rule as the terrain pager: a half-extent of (size-1)/2, clamped to the
    // bounds. For example, a size of 5 around z=-1 gives -3..1.
    int minX = Math.max(centerPage.x - (gridSize.x -1 ) / 2, gridLowerBounds.x);
    int maxX = Math.min(centerPage.x + (gridSize.x -1 ) / 2, gridUpperBounds.x);
    int minY = Math.max(centerPage.y - (gridSize.y -1 ) / 2, gridLowerBounds.y);
    int maxY = Math.min(centerPage.y + (gridSize.y -1 ) / 2, gridUpperBounds.y);
    int minZ = Math.max(centerPage.z - (gridSize.z -1 ) / 2, gridLowerBounds.z);
    int maxZ = Math.min(centerPage.z + (gridSize.z -1 ) / 2, gridUpperBounds.z);

    Set<Vec3i> pages = new HashSet<>();
    for (int x = minX; x <= maxX; x++) {
      for (int y = minY; y <= maxY; y++) {
        for (int z = minZ; z <= maxZ; z++) {
          pages.add(new Vec3i(x, y, z));
        }
      }
    }
    return pages;
  }

  private void setCenterPage(Vec3i centerPage) {
    this.centerPage = centerPage;
  }

  public void setPageFilter(Predicate<Vec3i> pageFilter) {
    this.pageFilter = pageFilter;
  }

  private Thread createGenerationThread() {
    Thread result = new Thread(() -> {
      try {
          while(true) {
            Vec3i nextPage = modelGenerationQueue.take();
            Chunk chunk = terrainPager.getChunk(nextPage);
            // If the terrain pager has not attached this chunk yet, the page is dropped until a
            // later rebuild queues it again.
            if (chunk == null) {
              continue;
            }
            PhysicsRigidBody physicsRigidBody = null;
            Mesh collisionMesh = chunk.getCollisionMesh();
            // A chunk with no triangles gets no body, and its result carries null.
            if (collisionMesh.getTriangleCount() >= 1) {
              // mass 0 makes the body static
              physicsRigidBody = new PhysicsRigidBody(new MeshCollisionShape(collisionMesh), 0f);
              // The body is placed at the chunk's world location.
              physicsRigidBody.setPhysicsLocation(chunk.getWorldLocation());
            }
            ModelGenerationResult generationResult = new ModelGenerationResult(nextPage, physicsRigidBody);
            modelGenerationResults.add(generationResult);
          }
      } catch (InterruptedException ex) {
        // interrupted by cleanup(): let the thread end
      }
    });
    result.setDaemon(true);
    result.setPriority(THREAD_PRIORITY);
    result.setName("PhysicsRigidBodyGeneration");
    return result;
  }

  public void cleanup() {
    modelGenerationThread.interrupt();
    // The interrupt ends the worker's blocking take. Then every body added so far is removed from
    // the space.
    pagesThatAreInPhysicsSpace.forEach(loc -> detachPage(loc));
  }

  public void setLocation(Vector3f location) {
    this.location = location;
  }

  public Vector3f getLocation() {
    return location;
  }

  private static class ModelGenerationResult {
    private final Vec3i page;
    /**
     * Null when the chunk's collision mesh has no triangles.
     */
    private final PhysicsRigidBody physicsRigidBody;

    public ModelGenerationResult(Vec3i page, PhysicsRigidBody physicsRigidBody) {
      this.page = page;
      this.physicsRigidBody = physicsRigidBody;
    }
  }
}
