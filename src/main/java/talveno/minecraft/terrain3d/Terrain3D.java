/*
 * Renders paged block terrain and a separate vegetation layer for a loaded world, inside an AWT
 * canvas, with optional Bullet physics and a player controller. The constructor sets up the
 * display settings, the canvas and the scene nodes. simpleInitApp then runs on the render thread:
 * it builds both chunk generators, the lights, the post filters and the mouse input, and finally
 * raises the initialised flag. loadWorld and loadWollemi wait on a background thread for that flag
 * and for the player controller, build the World, and then enqueue startNewWorld, which creates
 * the pagers, the page filter and the sky before the caller's Swing callback runs. Each frame,
 * simpleUpdate passes the camera location to the pagers and reports position, chunk and elevation
 * to the registered listeners.
 */
package talveno.minecraft.terrain3d;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.PhysicsSpace;
import com.jme3.collision.CollisionResults;
import com.jme3.font.BitmapText;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.ssao.SSAOFilter;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shadow.DirectionalLightShadowFilter;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.rvandoosselaer.blocks.ChunkManager;
import com.simsilica.mathd.Vec3i;

import java.awt.Canvas;
import java.awt.Dimension;
import java.io.File;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import jme3utilities.sky.SkyControl;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

import talveno.minecraft.blocks.NewTerrainPager;
import talveno.minecraft.blocks.PhysicsPager;
import talveno.minecraft.blocks.PhysicsPagerState;
import talveno.minecraft.blocks.TerrainPagerCollection;
import talveno.minecraft.blocks.TerrainPagerState;
import talveno.minecraft.core.ChunkElevations;
import talveno.minecraft.core.CircularPageFilter;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.ElevationPageFilter;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.PublicApi;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.core.TerrainChunkGenerator;
import talveno.minecraft.core.World;
import talveno.minecraft.core.osm.OSMFeatureAdder;
import talveno.minecraft.core.osm.OSMTileManager;
import talveno.minecraft.core.osm.OnlineOSMTileManager;
import talveno.minecraft.terrain3d.states.States;

public class Terrain3D extends SimpleApplication {
  /**
   * Longest press-to-release time, in milliseconds, that still counts as a click; the click
   * listener multiplies it by 1,000,000 before comparing it with System.nanoTime differences.
   */
  private long mouseClickSpeed = 300;
  private World world;
  /**
   * Divisor in setChunkDistance; at 1 the horizontal grid width is twice the view distance, bumped
   * to the next odd number.
   */
  private static final int CHUNK_SIZE_MULTIPLIER = 1;
  public static final int CHUNK_WIDTH = 32;
  private static final int CHUNK_HEIGHT = 64;
  private static final float FLYCAM_SPEED = 50.0f;
  /**
   * Caps the vertical chunk grid in startNewWorld through integer division; with a cell size of 1
   * the upper Y bound is 2228 / 1 / 64 + 1 = 35.
   */
  public static final int MAX_ELEVATION = 2228;
  private Canvas canvas;
  private TerrainPagerState chunkPagerState;
  private PhysicsPagerState physicsChunkPagerState;
  private TerrainChunkGenerator terrainChunkGenerator;
  /**
   * Builds vegetation only (addBlocks false), paged into vegoRootNode separately from the block
   * terrain so the two layers can be shown or hidden independently.
   */
  private TerrainChunkGenerator terrainChunkGeneratorVego;
  private TerrainConfig terrainConfig;
  private BitmapText hudText;
  private DirectionalLight sun;
  private static final int PNG_SCALE = 3;
  /**
   * Frame counter clamped in simpleUpdate to the range 10000..38000, wrapping back to 10000 once
   * it passes 38000.
   */
  private int timeTicks;
  private Collection<Terrain3DListener> terrain3DListeners;
  private boolean initialised;
  private Vec3i previousChunkLocation;
  /**
   * Shared by the terrain pager, the vegetation pager and the physics pager, so all three page the
   * same set of chunks.
   */
  private Predicate<Vec3i> pageFilter;
  /**
   * When false, simpleUpdate stops sending the camera location to the pagers, so the paged area
   * stays where it was.
   */
  private boolean enabledPagers = true;
  /**
   * Resolution values passed to both generator constructors and to
   * TerrainChunkGenerator.initialise by the two loaders.
   */
  private static final int SERVER_RESOLUTION = 6;
  private static final int LOCAL_RESOLUTION = 20;
  private boolean displayVegetation = true;
  private PlayerController playerController;
  /**
   * blocksEngineRootNode holds the terrain node, the vegetation node and the sky; mouse picking
   * uses only terrainRootNode, so vegetation never takes a click.
   */
  private Node blocksEngineRootNode;
  private Node terrainRootNode;
  private Node vegoRootNode;
  /**
   * Upper limit on the vertical grid size that setChunkDistance sends to BlocksConfig.
   */
  private static final int VERTICAL_CHUNK_DISTANCE = 13;
  private SkyControl skyControl;
  private LocalDate date;
  private float hour;
  /**
   * System.nanoTime of the last left-button press, read on release to measure how long the click
   * lasted.
   */
  private long previousMouseClick;
  /**
   * Passed to the World constructor in loadWollemi, so a change applies only to the next world
   * loaded that way.
   */
  private int rescale = 1;
  private DirectionalLightShadowFilter shadowFilter;
  private SSAOFilter ssaoFilter;
  /**
   * Kept as a field so setDisplayVegetation can switch the vegetation pager on or off after a
   * world has started.
   */
  private NewTerrainPager chunkPagerVego;

  public Terrain3D() {
    // FlyCamAppState is left out here and attached below only when the LWJGL3 Version class is
    // missing; with LWJGL3 present, simpleInitApp installs BetterFlyByCamera instead.
    super(new StatsAppState(),
          new DebugKeysAppState(),
          new BasicProfilerState(false),
          new PlayerController(false)
    );
    // Looks up the PlayerController instance that was just handed to super, so this field and the
    // state manager share one controller.
    playerController = stateManager.getState(PlayerController.class);
    terrain3DListeners = new HashSet<>();
    terrainConfig = TerrainConfig.loadFromPreferences();
    final AppSettings settings = new AppSettings(true);
    settings.setResizable(true);
    settings.setAudioRenderer(null);
    settings.setVSync(true);
    settings.setGammaCorrection(false);
    setSettings(settings);

    if (!isOpenGl3()) {
      getStateManager().attach(new FlyCamAppState());
    }
    setDisplayFps(false);
    setDisplayStatView(false);

    // The canvas context has to be created and started before getContext is cast to
    // JmeCanvasContext below.
    createCanvas();
    startCanvas();

    JmeCanvasContext ctx = (JmeCanvasContext) getContext();
    ctx.setSystemListener(this);
    Dimension dim = new Dimension(640, 480);
    ctx.getCanvas().setPreferredSize(dim);
    canvas = ctx.getCanvas();

    // The nodes are built in the constructor, so setDisplayVegetation and the pagers can use them
    // before simpleInitApp or any world load.
    blocksEngineRootNode = new Node("BlocksEngineRoot");
    getRootNode().attachChild(blocksEngineRootNode);

    terrainRootNode = new Node("TerrainRoot");
    blocksEngineRootNode.attachChild(terrainRootNode);

    vegoRootNode = new Node("VegetationRoot");
    blocksEngineRootNode.attachChild(vegoRootNode);
  }

  public void setDisplayVegetation(boolean displayVegetation) {
    this.displayVegetation = displayVegetation;
    // CullHint.Always hides vegetation that is already built at once, and disabling the pager
    // stops new vegetation pages; with no world loaded yet, startNewWorld applies the stored flag
    // to the new pager.
    vegoRootNode.setCullHint(displayVegetation ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    if (chunkPagerVego != null) {
      chunkPagerVego.setEnabled(displayVegetation);
    }
  }

  private boolean isOpenGl3() {
    try {
      // Passing false for initialize checks only that the LWJGL3 class can be found, without
      // running its static initialiser.
      Class.forName("org.lwjgl.Version", false, getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public TerrainConfig getTerrainConfig() {
    return terrainConfig;
  }

  public Canvas getCanvas() {
    return canvas;
  }

  @PublicApi
  public boolean isInitialised() {
    return initialised;
  }

  @PublicApi
  public void setMouseClickSpeed(long mouseClickSpeed) {
    // Zero is accepted, but then nearly every release exceeds the limit and is not treated as a
    // click.
    if (mouseClickSpeed < 0) {
      throw new IllegalArgumentException(
            "mouseClickSpeed cannot be negative: " + mouseClickSpeed);
    }
    this.mouseClickSpeed = mouseClickSpeed;
  }

  public void addTerrain3DListener(Terrain3DListener playerMoveListener) {
    // Listeners are kept in a HashSet, so adding the same listener twice keeps one copy and
    // callback order is not defined.
    terrain3DListeners.add(playerMoveListener);
  }

  public void enablePagers(boolean enabled) {
    // Only the physics pager state is disabled here; the terrain pager state stays attached, and
    // simpleUpdate simply stops moving it.
    enabledPagers = enabled;
    if (physicsChunkPagerState != null) {
      physicsChunkPagerState.setEnabled(enabled);
    }
  }

  @Override
  public void reshape(int w, int h) {
    super.reshape(w, h);
    if (cam != null) {
      // Passing true keeps the camera's aspect ratio matched to the new canvas size.
      cam.resize(w, h, true);
    }
  }

  /**
   * The generators are created in simpleInitApp, so this must be called after initialisation; the
   * physics switch is enqueued because it attaches and detaches app states and reads the camera on
   * the render thread.
   */
  public void setTerrainConfig(TerrainConfig terrainConfig) {
    this.terrainConfig = terrainConfig;
    TerrainConfig.saveToPreferences(terrainConfig);
    setChunkDistance();
    terrainChunkGenerator.setDetailLevel(terrainConfig.getDetailLevel());
    terrainChunkGeneratorVego.setDetailLevel(terrainConfig.getDetailLevel());
    if (world != null) {
      enqueue(() -> {
        updatePhysicsState(terrainConfig.isUsePhysics());
      });
    }
  }

  private void updatePhysicsState(boolean usePhysics) {
    // Whether a PhysicsPagerState is attached is what counts as physics being on, so calling this
    // again with the same flag does nothing.
    PhysicsPagerState currentState = stateManager.getState(PhysicsPagerState.class);
    boolean physicsEnabled = currentState != null;
    if (physicsEnabled == usePhysics) {
      return; // No state change needed
    }
    if (usePhysics) {
      // attachPhysicsPager reads chunkPagerState, so enabling physics needs a started world; the
      // player is then dropped 20 units above the terrain at the camera's x,z.
      attachPhysicsPager();
      // move PlayerController here
      Vector3f currentPlayerLocation = cam.getLocation();
      float startElevation = world.getWorldHeight(currentPlayerLocation) + 20.0f;
      playerController.enablePlayerInteraction(
            new Point((int) currentPlayerLocation.getX(), (int) currentPlayerLocation.getZ()),
            startElevation, world.getCellSize());
    } else {
      // The controller and the pager are disabled before the state is detached, so neither keeps
      // acting while it is being removed.
      playerController.setEnabled(false);
      physicsChunkPagerState.setEnabled(false);
      stateManager.detach(physicsChunkPagerState);
    }
  }

  public void endCurrentWorld() {
    // Only acts once a world has started; the physics pager's cleanup runs before the states are
    // detached.
    if (chunkPagerState != null) {
      terrainRootNode.detachAllChildren();
      vegoRootNode.detachAllChildren();
      if (physicsChunkPagerState != null) {
        physicsChunkPagerState.getPhysicsChunkPager().cleanup();
      }
      stateManager.detach(chunkPagerState);
      stateManager.detach(physicsChunkPagerState);
      System.gc();
    }
  }

  /**
   * Runs on the render thread through the loaders' enqueue and first clears any previous world's
   * chunks and pager states.
   */
  private void startNewWorld(Coordinate startLocationGPS) {
    if (chunkPagerState != null) {
      terrainRootNode.detachAllChildren();
      vegoRootNode.detachAllChildren();
      stateManager.detach(chunkPagerState);
      stateManager.detach(physicsChunkPagerState);
      System.gc();
    }

    NewTerrainPager chunkPager =
          new NewTerrainPager(terrainRootNode, terrainChunkGenerator, 3);
    // Converts the generator's sea level into world cells; for example, a sea level of 100 with a
    // cell size of 2 gives 50.
    int seaLevelWc = terrainChunkGenerator.getSeaLevel() / world.getCellSize();
    ChunkElevations chunkElevations = new ChunkElevations(CHUNK_WIDTH, CHUNK_HEIGHT, world, seaLevelWc);
    // A chunk is paged only when both the circular filter and the elevation filter accept it.
    pageFilter =
          new CircularPageFilter(chunkPager).and(
                new ElevationPageFilter(chunkElevations, CHUNK_HEIGHT, seaLevelWc));
    chunkPager.setPageFilter(pageFilter);
    // The Y lower bound of 0 stops any chunk row below zero from being generated; X and Z are
    // effectively unbounded.
    chunkPager.setGridLowerBounds(new Vec3i(Integer.MIN_VALUE + 1, 0, Integer.MIN_VALUE + 1));
    chunkPager.setGridUpperBounds(
          new Vec3i(Integer.MAX_VALUE, Terrain3D.MAX_ELEVATION / world.getCellSize() / CHUNK_HEIGHT + 1,
                    Integer.MAX_VALUE));

    chunkPagerVego = new NewTerrainPager(vegoRootNode, terrainChunkGeneratorVego, 1);
    chunkPagerVego.setPageFilter(pageFilter);
    chunkPagerVego.setEnabled(displayVegetation);
    chunkPagerVego.setGridLowerBounds(
          new Vec3i(Integer.MIN_VALUE + 1, 0, Integer.MIN_VALUE + 1));
    chunkPagerVego.setGridUpperBounds(
          new Vec3i(Integer.MAX_VALUE, Terrain3D.MAX_ELEVATION / world.getCellSize() / CHUNK_HEIGHT + 1,
                    Integer.MAX_VALUE));

    // The terrain pager state must be attached before updatePhysicsState, because
    // attachPhysicsPager takes its terrain pager from chunkPagerState.
    chunkPagerState = new TerrainPagerState(new TerrainPagerCollection(chunkPager, chunkPagerVego));

    stateManager.attach(chunkPagerState);

    Point startLocation = world.translateGPSToWorldCoordinate(startLocationGPS);
    float startElevation = world.getWorldHeight(startLocation) + 20.0f;
    // The world point's Y becomes the scene's Z axis, and the camera starts 20 units above the
    // terrain height at that point.
    cam.setLocation(new Vector3f(startLocation.getX(), startElevation, startLocation.getY()));

    updatePhysicsState(terrainConfig.isUsePhysics());
    setupCamera();
    // The sky is built after the camera is placed, and setDateTime needs skyControl, so it can
    // only follow this line.
    skyControl = new SkyControlFactory()
          .addSkyControl(assetManager, cam, blocksEngineRootNode, sun);
    setDateTime(LocalDate.now(), 11.0f);
  }

  /**
   * The month is made zero-based for the sky control; 5 March becomes setSolarLongitude(2, 5).
   * This needs a started world, since skyControl is created in startNewWorld.
   */
  public void setDateTime(LocalDate localDate, float hour) {
    skyControl.getSunAndStars().setHour(hour);
    skyControl
          .getSunAndStars()
          .setSolarLongitude(localDate.getMonthValue() - 1, localDate.getDayOfMonth());
    this.date = localDate;
    this.hour = hour;
  }

  private void attachPhysicsPager() {
    // BulletAppState is attached in simpleInitApp, so it is always there once the application has
    // initialised.
    BulletAppState bulletAppState = stateManager.getState(BulletAppState.class);
    PhysicsSpace physicsSpace = bulletAppState.getPhysicsSpace();
    PhysicsPager physicsPager =
          new PhysicsPager(physicsSpace, chunkPagerState.getTerrainPager());
    physicsPager.setPageFilter(pageFilter);
    physicsChunkPagerState = new PhysicsPagerState(physicsPager);
    stateManager.attach(physicsChunkPagerState);
  }

  public void moveLocation(Coordinate targetCoordinate) {
    Point worldCoordinate = world.translateGPSToWorldCoordinate(targetCoordinate);
    moveLocationToWorldCoordinate(worldCoordinate);
  }

  public void moveLocationToWorldCoordinate(Point worldCoordinate) {
    // The elevation comes from the world's terrain height at the target point and is handed to the
    // player controller along with the point.
    float elevation = getWorld().getWorldHeight(worldCoordinate);
    playerController.moveLocationToWorldCoordinate( worldCoordinate, elevation);
  }

  @Override
  public void simpleInitApp() {
    // BlocksConfig must be initialised before the getInstance calls below.
    BlocksConfig.initialize(assetManager);

    setPauseOnLostFocus(false);

    // No TerrainPagerState exists yet, so this only sets the grid in BlocksConfig.
    setChunkDistance();
    BlocksConfig.getInstance().setChunkSize(new Vec3i(CHUNK_WIDTH, CHUNK_HEIGHT, CHUNK_WIDTH));
    BlocksConfig.getInstance().setPhysicsGrid(new Vec3i(3, 3, 3));

    terrainChunkGenerator = new TerrainChunkGenerator(
          terrainConfig.getDetailLevel(), CHUNK_WIDTH,
          CHUNK_HEIGHT,
          getAssetManager(),
          SERVER_RESOLUTION, LOCAL_RESOLUTION);
    terrainChunkGenerator.addVegetation = false;
    terrainChunkGenerator.addBlocks = true;

    terrainChunkGeneratorVego = new TerrainChunkGenerator(
          terrainConfig.getDetailLevel(), CHUNK_WIDTH,
          CHUNK_HEIGHT,
          getAssetManager(),
          SERVER_RESOLUTION, LOCAL_RESOLUTION);
    terrainChunkGeneratorVego.addVegetation = true;
    terrainChunkGeneratorVego.addBlocks = false;

    BulletAppState bulletAppState = new BulletAppState();
    stateManager.attach(bulletAppState);

    // Two listeners share the left-button mapping: mouseClickListener handles click timing and
    // picking, while the anonymous one below forwards every press and release to the listeners.
    inputManager.addMapping("mouse", new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
    inputManager.addListener(mouseClickListener, "mouse");
    inputManager.addListener(new ActionListener() {
      @Override
      public void onAction(String name, boolean keyPressed,
                           float value) {
        if (name.equals("mouse")) {
          if (keyPressed) {
            terrain3DListeners.forEach(listener -> listener.mousePressed());
          } else {
            terrain3DListeners.forEach(listener -> listener.mouseReleased());
          }
        }
      }
    }, "mouse");

    addLightSourcesAndShadows();

    createProgressHUD();

    viewPort.setBackgroundColor(new ColorRGBA(0.5f, 0.6f, 0.7f, 1.0f));

    if (isOpenGl3()) {
      flyCam = new BetterFlyByCamera(getCamera());
      flyCam.registerWithInput(getInputManager());
    }

    // Set last, because the loader threads wait for this flag before they use the generators
    // created above.
    initialised = true;
  }

  private void createProgressHUD() {
    hudText = new BitmapText(guiFont);
    hudText.setSize(guiFont.getCharSet().getRenderedSize());
    hudText.setColor(ColorRGBA.White);
    hudText.setText("");
    guiNode.attachChild(hudText);
  }

  private void setChunkDistance() {
    // The grid width is made odd so it has a single centre chunk; view distance 10 gives 20,
    // bumped to 21, so the grid is (21, 13, 21), and view distance 5 gives (11, 11, 11).
    int chunkDistance = ((terrainConfig.getViewDistance() * 2) / CHUNK_SIZE_MULTIPLIER);
    if (chunkDistance % 2 == 0) {
      chunkDistance++;
    }
    BlocksConfig.getInstance().setGrid(new Vec3i(chunkDistance, Math.min(VERTICAL_CHUNK_DISTANCE, chunkDistance), chunkDistance));
    // Once a world is running, its pager state is resized at once to match the new grid.
    TerrainPagerState chunkPager = stateManager.getState(TerrainPagerState.class);
    if (chunkPager != null) {
      chunkPager.setGridSize(BlocksConfig.getInstance().getGrid());
    }
  }

  private void addLightSourcesAndShadows() {
    rootNode.addLight(new AmbientLight(ColorRGBA.White));

    // The sun is stored because the shadow filter and the sky control both need it; the shadow
    // filter uses a 1024 shadow map with 3 splits.
    sun = new DirectionalLight(new Vector3f(-0.1f, -1, -0.1f).normalizeLocal(),
          ColorRGBA.White);
    rootNode.addLight(sun);

    final int SHADOWMAP_SIZE = 1024;
    shadowFilter = new DirectionalLightShadowFilter(assetManager, SHADOWMAP_SIZE, 3);
    shadowFilter.setShadowIntensity(0.25f);
    shadowFilter.setLight(sun);
    shadowFilter.setEnabled(true);

    ssaoFilter = new SSAOFilter(12.94f, 10.0f, 0.33f, 0.61f);
    FilterPostProcessor fpp = new FilterPostProcessor(assetManager);
    fpp.addFilter(shadowFilter);
    fpp.addFilter(ssaoFilter);
    viewPort.addProcessor(fpp);
  }

  private void setupCamera() {
    flyCam.setDragToRotate(true);
    flyCam.setMoveSpeed(FLYCAM_SPEED);
    // onFrameChange applies the new far plane of 4000 to the camera's frustum.
    cam.setFrustumFar(4000);
    cam.onFrameChange();
  }

  public DirectionalLightShadowFilter getDirectionalLightShadowFilter() {
    return shadowFilter;
  }

  public SSAOFilter getSsaoFilter() {
    return ssaoFilter;
  }

  @Override
  public void simpleUpdate(float tpf) {
    // Does nothing until startNewWorld has attached a terrain pager state, so getWorld is never
    // read here before a world exists.
    TerrainPagerState chunkPager = stateManager.getState(TerrainPagerState.class);
    if (chunkPager == null) {
      return;
    }

    timeTicks++;

    final int scale = 2000;
    if (timeTicks < (5 * scale)) {
      timeTicks = 5 * scale;
    }
    if (timeTicks > (19 * scale)) {
      timeTicks = 5 * scale;
    }

    Vector3f location = cam.getLocation();

    if (enabledPagers) {
      // The terrain pager gets a clone of the camera location, while the physics pager below gets
      // the camera's vector directly.
      chunkPager.setLocation(location.clone());
    }
    Vec3i newChunkLocation = ChunkManager.getChunkLocation(location);
    if (!newChunkLocation.equals(previousChunkLocation)) {
      previousChunkLocation = newChunkLocation;
    }
    PhysicsPagerState physicsChunkPagerState = stateManager.getState(PhysicsPagerState.class);
    if (physicsChunkPagerState != null && enabledPagers) {
      physicsChunkPagerState.setLocation(location);
    }

    // Notify listeners of new location and direction
    Coordinate position = getWorld().translateWorldCoordinateToGPS((int) location.getX(), (int) location.getZ());
    // The height is scaled by the cell size here, in the same way that startNewWorld divides the
    // sea level by the cell size to get world cells.
    float elevation = getWorld().getWorldHeight(location) * getWorld().getCellSize(); // metres above
    Vec3i chunkLocation = ChunkManager.getChunkLocation(location);
    notifyListeners(location, chunkLocation, position, elevation, cam.getDirection());
  }

  private void notifyListeners(Vector3f location, Vec3i chunkLocation, Coordinate position,
                               float elevation, Vector3f direction) {
    terrain3DListeners
          .forEach(
                listener -> listener.playerMoved(location, chunkLocation, position, elevation, direction));
  }

  private void displayHudMessage(String message) {
    // Roughly centres the text on the AWT canvas, shifted 50 pixels to the left.
    hudText.setLocalTranslation(canvas.getWidth() / 2f - 50,
          canvas.getHeight() / 2f, 0);
    hudText.setText(message);
  }

  public World getWorld() {
    return world;
  }

  public void loadWorld(File folder, Runnable runAfterOnSwingThread) {
    // Enqueued right away, so the message appears once the render loop runs, even if
    // initialisation is still going on.
    enqueue(() -> {
      displayHudMessage("Loading terrain data. Please wait...");
    });

    new Thread(() -> {
      try {
        // As in loadWollemi: the generators exist only once the application has initialised.
        while (!isInitialised() || !playerController.isInitialized()) {
          Thread.sleep(100L);
        }

        world = new World(folder, new AwtImageReader(PNG_SCALE), new States());

        OSMTileManager osmTileManager = new LocalOSMTileManager(
              new OSMFeatureAdder(world, world.getBounds()), world.getBounds());

        world.getElevationRepository().setOsmTileManager(osmTileManager);

        terrainChunkGenerator.initialise(world, LOCAL_RESOLUTION);
        terrainChunkGeneratorVego.initialise(world, SERVER_RESOLUTION);
      } catch (Exception ex) {
        // On failure the HUD is cleared, listeners are notified on this loader thread, and the
        // Swing callback is not run.
        enqueue(() -> {
          displayHudMessage("");
        });
        notifyError(ex);
        return;
      }

      enqueue(() -> {
        try {
          // The world starts at the centre of the loaded bounds; the HUD clear is enqueued again,
          // so it runs on a later frame, and the Swing callback runs only if startNewWorld did not
          // throw.
          startNewWorld(world.getBounds().getCentreCoordinate());
        } finally {
          enqueue(() -> {
            displayHudMessage("");
          });
        }
        SwingUtilities.invokeLater(runAfterOnSwingThread);
      });
    }).start();
  }

  private void notifyError(Exception ex) {
    // errorOccurred runs on whatever thread called this, which is the loader thread in both
    // loaders.
    ex.printStackTrace();
    terrain3DListeners.forEach(listener -> listener.errorOccurred(ex));
  }

  private ActionListener mouseClickListener = new ActionListener() {
    @Override
    public void onAction(String name, boolean keyPressed, float value) {
      if (name.equals("mouse")) {
        long currentTime = System.nanoTime();
        if (keyPressed) {
          previousMouseClick = currentTime;
        } else {
          long clickInterval = currentTime - previousMouseClick;
          // With the default of 300, the limit is 300,000,000 ns, so a release 450 ms after the
          // press is ignored as a hold or drag.
          if (clickInterval > (mouseClickSpeed * 1000000L)) {
            return;
          }

          CollisionResults results = new CollisionResults();

          Vector2f click2d = inputManager.getCursorPosition();
          // Unprojects the cursor at depth 0 (near plane) and depth 1 (far plane); their
          // normalised difference gives the ray direction through the clicked pixel.
          Vector3f click3d = cam.getWorldCoordinates(
                new Vector2f(click2d.x, click2d.y), 0f).clone();
          Vector3f dir = cam.getWorldCoordinates(
                new Vector2f(click2d.x, click2d.y), 1f).subtractLocal(click3d)
                .normalizeLocal();

          Ray ray = new Ray(click3d, dir);
          terrainRootNode.collideWith(ray, results);

          // Report the clicked terrain location to listeners
          if (results.size() > 0) {
            Vector3f contact = results.getClosestCollision().getContactPoint();
            if (getWorld() != null) {
              // Only the closest hit is reported, its x and z truncated to ints and converted to
              // GPS.
              Coordinate coordinate = getWorld().translateWorldCoordinateToGPS((int) contact.x,
                    (int) contact.z);
              terrain3DListeners.forEach(listener -> listener.mouseClicked(coordinate));
            }
          }
        }
      }
    }
  };

  public int getSeaLevel() {
    return terrainChunkGenerator.getSeaLevel();
  }

  public void setRescale(int rescale) {
    if (rescale < 1) {
      throw new IllegalArgumentException("Rescale must be positive: " + rescale);
    }
    this.rescale = rescale;
  }

  public int getRescale() {
    return rescale;
  }

  /**
   * Unlike loadWorld, the loading message is shown only after the wait; both generators use
   * SERVER_RESOLUTION and the caller's sea level, OSM tiles come online through the repository's
   * downloader and the cache folder, and a null callback is allowed.
   */
  public void loadWollemi(String worldUniqueKey, Coordinate startCoordinate, int seaLevel, Runnable runAfterOnSwingThread) {
    new Thread(() -> {
      try {

        while (!isInitialised() || !playerController.isInitialized()) {
          Thread.sleep(100L);
        }

        enqueue(() -> {
          displayHudMessage("Loading terrain data. Please wait...");
        });

        world = new World(worldUniqueKey, getCacheFolder(),
              new AwtImageReader(PNG_SCALE), startCoordinate, rescale);

        world.getElevationRepository().setLocalVegetationDataFolder(new File(terrainConfig.getVegetationFolder()));

        OSMTileManager osmTileManager = new OnlineOSMTileManager(
              world.getElevationRepository().getFileDownloader(),
              getCacheFolder(), world);

        world.getElevationRepository().setOsmTileManager(osmTileManager);

        terrainChunkGenerator.initialise(world, SERVER_RESOLUTION);
        terrainChunkGenerator.setSeaLevel(seaLevel);
        terrainChunkGeneratorVego.initialise(world, SERVER_RESOLUTION);
        terrainChunkGeneratorVego.setSeaLevel(seaLevel);
      } catch (Exception ex) {
        enqueue(() -> {
          displayHudMessage("");
        });
        notifyError(ex);
        return;
      }

      enqueue(() -> {
        try {
          startNewWorld(startCoordinate);
        } finally {
          displayHudMessage("");
        }
        if (runAfterOnSwingThread != null) {
          SwingUtilities.invokeLater(runAfterOnSwingThread);
        }
      });
    }).start();
  }

  /**
   * The environment variable, when set, replaces the default app-folder/cache path; the folder is
   * created if missing, and a RuntimeException is thrown if mkdirs fails.
   */
  public static File getCacheFolder() {
    File appDir = getAppFolder();
    File result = new File(appDir, "cache");
    String cacheOverride = System.getenv("TALVENO_TERRAIN3D_CACHEDIR");
    System.out.println("TALVENO_TERRAIN3D_CACHEDIR=" + cacheOverride);
    if (cacheOverride != null) {
      result = new File(cacheOverride);
    }
    System.out.println("Terrain3D cache folder is " + result);
    if (!result.exists()) {
      if (!result.mkdirs()) {
        throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
      }
    }
    return result;
  }

  public static File getAppFolder() {
    // On Linux the folder comes from an environment-variable override or from
    // working-dir/terrainexplorer; elsewhere it is the AppDirs site data directory.
    if (isLinux()) {
      String override = System.getenv("talveno.terrainexplorer.userdir");
      if (override != null) {
        System.out.println("Overriding app folder to " + override);
        return new File(override);
      }
      String workingFolderString = System.getProperty("user.dir");
      return new File(workingFolderString, "terrainexplorer");
    } else {
      AppDirs appDirs = AppDirsFactory.getInstance();
      return new File(appDirs.getSiteDataDir("TerrainExplorer", null, null));
    }
  }

  private static boolean isLinux() {
    String os = System.getProperty("os.name");
    return os.toLowerCase().contains("linux");
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public Vector3f getPlayerLocationWC() {
    // In fly-camera mode the camera's position is returned; with the player controller enabled,
    // the physics body's position is returned.
    if (!playerController.isEnabled()) {
      return cam.getLocation();
    }
    return playerController.getPhysicsLocation();
  }

  public StateCoordinateSystem getState() {
    // Needs a loaded world, since it goes through the world's elevation repository.
    return world.getElevationRepository().getState();
  }

  public LocalDate getDate() {
    return date;
  }

  public float getHour() {
    return hour;
  }

  /**
   * playerMoved fires every frame once a world has started; mousePressed and mouseReleased fire on
   * every left-button event; mouseClicked fires only for short clicks that hit terrain;
   * errorOccurred arrives on the loader thread.
   */
  public interface Terrain3DListener {
    void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position,
                     float elevation, Vector3f direction);

    void mouseClicked(Coordinate coordinate);

    void errorOccurred(Exception ex);

    void mousePressed();

    void mouseReleased();
  }
}
