/*
 * Keeps the chunks in a box of pages around a moving location attached to a scene node, and
 * generates them on background threads. On each update the main thread recomputes the wanted pages
 * when the location enters another page, or every 30 calls. It then detaches pages that left the
 * box and queues the missing ones nearest first. Worker threads take pages from the blocking
 * queue, build each chunk with its meshes, and push results onto a concurrent queue, which update
 * drains to attach them. Other threads also read the chunks map through getChunk.
 */
package talveno.minecraft.blocks;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.Chunk;
import com.rvandoosselaer.blocks.ChunkGenerator;
import com.rvandoosselaer.blocks.ChunkManager;
import com.rvandoosselaer.blocks.ChunkMeshGenerator;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Generation of chunks/pages.
 */
public class NewTerrainPager {
  private static final int THREAD_PRIORITY = 3;

  private final Collection<Thread> modelGenerationThreads;

  private final Node rootNode;
  private ChunkGenerator chunkGenerator;
  private Vec3i centerPage;
  private Vec3i gridSize;
  /**
   * Inclusive clamps on page coordinates. The defaults leave the grid unclamped.
   */
  private Vec3i gridLowerBounds = new Vec3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
  private Vec3i gridUpperBounds = new Vec3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
  /**
   * Rebuilt on each queue refresh. Results for pages outside it are not attached.
   */
  private Set<Vec3i> pagesThatShouldBeInWorld = new HashSet<>();
  /**
   * Pages whose result has been accepted, including pages with no chunk. Only the update thread
   * touches it.
   */
  private final Set<Vec3i> pagesThatAreInWorld = new HashSet<>();
  private final Queue<ModelGenerationResult> modelGenerationResults;
  private final BlockingQueue<Vec3i> modelGenerationQueue;
  private Vector3f location = new Vector3f();
  private Predicate<Vec3i> pageFilter = x -> true;
  /**
   * Concurrent because PhysicsPager's worker thread reads it through getChunk.
   */
  private final Map<Vec3i, Chunk> chunks;
  private int queueUpdaterTick;
  private ChunkMeshGenerator meshGenerator;
  /**
   * Volatile so the workers see changes made on the update thread. Pausing only stops workers from
   * taking new pages.
   */
  private volatile boolean enabled = true;

  public NewTerrainPager(Node rootNode, ChunkGenerator chunkGenerator, int numberOfThreads) {
    this.rootNode = rootNode;
    this.chunkGenerator = chunkGenerator;
    gridSize = BlocksConfig.getInstance().getGrid();
    meshGenerator = BlocksConfig.getInstance().getChunkMeshGenerator();
    modelGenerationResults = new ConcurrentLinkedQueue<>();
    modelGenerationQueue = new LinkedBlockingQueue<>();
    chunks = new ConcurrentHashMap<>();
    modelGenerationThreads = createGenerationThreads(numberOfThreads);
    for (Thread thread : modelGenerationThreads) {
      thread.start();
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  private Collection<Thread> createGenerationThreads(int numberOfThreads) {
    Collection<Thread> result = new ArrayList<>();
    for (int i = 0; i< numberOfThreads;i++) {
      result.add(createGenerationThread());
    }
    return result;
  }

  public void update() {
    updateCenterPage();
    attachAvailablePages();
  }

  private void attachAvailablePages() {
    // Drains every result available at this moment, so one update may attach several chunks.
    for (ModelGenerationResult model = modelGenerationResults.poll(); model != null; model = modelGenerationResults.poll()) {
     attachPage(model);
    }
  }

  private void attachPage(ModelGenerationResult model) {
    // A second result for a page that is already in the world is discarded. This happens when the
    // page was re-queued while a worker was still generating it.
    if (pagesThatAreInWorld.contains(model.page)) {
      model.chunk.cleanup();
      return;
    }
    if (pagesThatShouldBeInWorld.contains(model.page)) {
      if (model.chunk != null) {
        rootNode.attachChild(model.chunk.getNode());
        chunks.put(model.page, model.chunk);
        // The block data is dropped once the node is attached. The chunk kept in chunks still
        // serves its node and meshes, for example to PhysicsPager.
        model.chunk.setBlocks(null);
      }
      // The page is marked even when it has no chunk, so it is not queued again.
      pagesThatAreInWorld.add(model.page);
    }
  }

  private void updateCenterPage() {
    queueUpdaterTick++;
    Vec3i newCenterPage = ChunkManager.getChunkLocation(location);
    // Rebuilds when the location crosses into another page, and also every 30th call so that
    // changes to the filter, bounds or grid size take effect without any movement.
    if (queueUpdaterTick % 30 == 0 || !Objects.equals(newCenterPage, centerPage)) {
      setCenterPage(newCenterPage);
      updateQueues();
      queueUpdaterTick = 0;
    }
  }

  private void updateQueues() {
    Set<Vec3i> allPages = getPages();
    // A page is wanted when it lies in the grid box and passes pageFilter.
    pagesThatShouldBeInWorld = allPages.stream().filter(pageFilter).collect(Collectors.toCollection(HashSet::new));

    Set<Vec3i> pagesToDelete = new HashSet<>(pagesThatAreInWorld);
    pagesToDelete.removeAll(pagesThatShouldBeInWorld);
    for (Vec3i page : pagesToDelete) {
      detachPage(page);
      pagesThatAreInWorld.remove(page);
    }

    Set<Vec3i> pagesToGenerate = new HashSet<>(pagesThatShouldBeInWorld);
    pagesToGenerate.removeAll(pagesThatAreInWorld);
    List<Vec3i> pagesToGenerateList = new ArrayList<>(pagesToGenerate);
    // Orders pages nearest first by squared distance to the center. With the center at (0,0,0),
    // page (1,0,0) at distance 1 is taken before page (2,1,0) at distance 5.
    pagesToGenerateList.sort(Comparator.comparingInt(vec -> vec.getDistanceSq(centerPage)));
    modelGenerationQueue.clear(); //Remove everything as the ordering might have changed
    modelGenerationQueue.addAll(pagesToGenerateList);
  }

  private void detachPage(Vec3i page) {
    Chunk chunk = chunks.get(page);
    if (chunk != null) {
      rootNode.detachChild(chunk.getNode());
    }
    chunks.remove(page);
  }

  private Set<Vec3i> getPages() {
    if (centerPage == null || gridSize == null) {
      return Collections.emptySet();
    }
    // The half-extent is (size-1)/2 by integer division. A size of 9 around x=4 gives 0..8, which
    // is nine pages; a size of 8 gives 3, and so seven pages. Each end is then clamped to the
    // bounds.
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
          // The disabled check comes before take, so a worker already blocked in take still
          // handles one page after disabling.
          while(true) {
            if (!enabled) {
              Thread.sleep(500);
              continue;
            }
            Vec3i nextPage = modelGenerationQueue.take();
            Chunk generatedChunk = chunkGenerator.generate(nextPage);
            meshGenerator.createAndSetNodeAndCollisionMesh(generatedChunk);
            ModelGenerationResult generationResult = new ModelGenerationResult(nextPage, generatedChunk);
            modelGenerationResults.add(generationResult);
          }
      } catch (InterruptedException ex) {
        // interrupted by cleanup(): let the thread end
      }
    });
    // Daemon threads do not keep the JVM alive.
    result.setDaemon(true);
    result.setPriority(THREAD_PRIORITY);
    result.setName("TerrainGeneration");
    return result;
  }

  public int getOutstandingChunkCount() {
    // Counts pages that are queued and pages that are finished but not yet attached. Pages a
    // worker is generating right now are not included.
    return modelGenerationQueue.size() + modelGenerationResults.size();
  }

  public void cleanup() {
    for (Thread thread : modelGenerationThreads) {
      thread.interrupt();
    }
    // Interrupting ends each worker's blocking take or sleep. The attached chunks are then removed
    // from the scene.
    pagesThatAreInWorld.forEach(loc -> detachPage(loc));
  }

  public void setLocation(Vector3f location) {
    // The reference is kept as given, so changing this vector in place moves the pager at its next
    // update.
    this.location = location;
  }

  public Vector3f getLocation() {
    return location;
  }

  private static class ModelGenerationResult {
    private final Vec3i page;
    private final Chunk chunk;

    public ModelGenerationResult(Vec3i page, Chunk chunk) {
      this.page = page;
      this.chunk = chunk;
    }
  }

  public Vec3i getGridSize() {
    return gridSize;
  }

  public void setGridSize(Vec3i gridSize) {
    this.gridSize = gridSize;
  }

  public Vec3i getCenterPage() {
    return centerPage;
  }

  public void setGridLowerBounds(Vec3i gridLowerBounds) {
    this.gridLowerBounds = gridLowerBounds;
  }

  public void setGridUpperBounds(Vec3i gridUpperBounds) {
    this.gridUpperBounds = gridUpperBounds;
  }

  public Chunk getChunk(Vec3i page) {
    return chunks.get(page);
  }
}
