/*
 * Each frame, simpleUpdate runs one step of a state machine that goes through the mountains in
 * list order. START loads the next mountain's world, LOADING_TILES waits until the terrain pager
 * has no outstanding chunks, RECORDING_VIDEO moves the camera one increment around the summit
 * while a VideoRecorderAppState writes an AVI, COMPRESSING_VIDEO has ffmpeg turn that AVI into an
 * MP4, and FINISHED stops the app after the last mountain. loadWorld builds the world data, then
 * queues startNewWorld onto the render thread to swap pagers and set the camera target.
 * ControlsPanel changes the orbit settings between frames through the public getters and setters.
 */
package talveno.minecraft.terrain3d.video;

import com.google.common.base.Splitter;
import com.google.common.io.Files;
import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.VideoRecorderAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.ssao.SSAOFilter;
import com.jme3.scene.Node;
import com.jme3.shadow.DirectionalLightShadowFilter;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.rvandoosselaer.blocks.BlocksConfig;
import com.simsilica.mathd.Vec3i;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFrame;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

import talveno.minecraft.blocks.NewTerrainPager;
import talveno.minecraft.blocks.TerrainPagerCollection;
import talveno.minecraft.blocks.TerrainPagerState;
import talveno.minecraft.core.ChunkElevations;
import talveno.minecraft.core.CircularPageFilter;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationPageFilter;
import talveno.minecraft.core.Point;
import talveno.minecraft.core.TerrainChunkGenerator;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.PlayerController;
import talveno.minecraft.terrain3d.SkyControlFactory;
import talveno.minecraft.terrain3d.Terrain3D;

/**
 * Creates a video circling the summit of each mountain listed in a CSV file
 */
public class VideoTaker extends SimpleApplication {

    private static final int CHUNK_DISTANCE = 41;  // how many chunks are shown horizontally
    private static final int CHUNK_HEIGHT = 64;  // How many blocks are loaded in the Y axis at any one time
    private static final int DETAIL_LEVEL = 0;   // 0 is highest, 1 is next etc
    /**
     * Passed both to the TerrainChunkGenerator constructor and to its initialise call for each new
     * world.
     */
    private static final int RESOLUTION = 6;
    private static final int VERTICAL_CHUNK_DISTANCE = 64;  // restricts how many layers to show
    private static final int PNG_SCALE = 3;  // the compression factor
    /**
     * Holds the mountain CSV as well as every AVI and MP4 written, each video named after its
     * mountain.
     */
    private static final File VIDEO_OUTPUT_FOLDER = new File("D:\\Projects\\Abels\\WebsiteVideos");

    public static final int CANVAS_WIDTH = 640;
    public static final int CANVAS_HEIGHT = 480;
    /**
     * The mountain currently being processed; set in START and used to name its video files.
     */
    private Mountain mountain;
    private TerrainChunkGenerator terrainChunkGenerator;
    private World world;
    // Sets whether we compress/squeeze the world. 1 = normal scale
    private int rescale = 1;
    private Node blocksEngineRootNode;
    private TerrainPagerState chunkPagerState;
    /**
     * Set at the end of simpleInitApp; loadWorld waits for it before building a world.
     */
    private boolean initialised;
    private MountainState currentState;
    /**
     * Current orbit bearing in degrees, wrapped by changeCameraPosition, while totalRotation keeps
     * growing and alone decides when a full circle has been recorded.
     */
    private double angle;
    private double increment = 1; // The speed - how much to increment angle by
    private int circleRadiusInMetres = 1500;  // circle radius
    /**
     * Derived from angleAboveSummitInDegrees by its setter; only this radian form is used by the
     * camera maths.
     */
    private double angleAboveSummitInRadians;
    private int angleAboveSummitInDegrees = 12;// angle above summit
    /**
     * Summit position in world coordinates, whose Y value is used as the scene's Z axis. It stays
     * null until the first world starts, and while it is null changeCameraPosition does nothing.
     */
    private Point centrePoint;
    private float summitHeight; // Height of the summit in world units
    private DirectionalLight sun;
    private static final int cellSize = 2;  // number of metres in each direction of each matrix cell of the elevations
    private int verticalOffset = -100;
    private static final boolean recordVideo = true;
    private VideoRecorderAppState videoRecorderAppState;
    private double totalRotation;
    /**
     * Index into mountains of the one being processed; advanced after encoding or after a failed
     * world load.
     */
    private int mountainIndex;
    private List<Mountain> mountains;
    /**
     * Created anew by startNewWorld for each world; handleStateLoadingTiles polls its outstanding
     * chunk count.
     */
    private NewTerrainPager chunkPager;

    public VideoTaker(List<Mountain> mountains) {
        super(new StatsAppState(), new FlyCamAppState(), new DebugKeysAppState(), new BasicProfilerState(false), new PlayerController(false));
        this.mountains = mountains;
        init();
    }


    /**
     * Sets the app up to render into an AWT canvas of CANVAS_WIDTH by CANVAS_HEIGHT, with no audio
     * and no settings dialog, and puts the state machine at START.
     */
    private void init() {
        AppSettings settings = new AppSettings(true);
        settings.setResizable(true);
        settings.setAudioRenderer(null);
        settings.setVSync(true);
        settings.setGammaCorrection(false);
        setShowSettings(false);
        setSettings(settings);
        setDisplayFps(false);
        setDisplayStatView(false);
        createCanvas();
        JmeCanvasContext ctx = (JmeCanvasContext) getContext();
         ctx.setSystemListener(this);
        Dimension dim = new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT);
        ctx.getCanvas().setPreferredSize(dim);

        blocksEngineRootNode = new Node("BlocksEngineRoot");
        getRootNode().attachChild(blocksEngineRootNode);
        // Calling the setter fills angleAboveSummitInRadians from the default 12 degrees; the
        // field initialiser alone would leave it at zero.
        setAngleAboveSummitInDegrees(angleAboveSummitInDegrees);
        currentState = MountainState.START;
    }


    private JFrame createJFrame() {
        JFrame jFrame = new JFrame();
        jFrame.getContentPane().add(new ControlsPanel(this));
        jFrame.pack();
        return jFrame;
    }

    /**
     * Also stores the radian form: 12 degrees gives 2π·12/360 ≈ 0.209.
     */
    public void setAngleAboveSummitInDegrees(int angleAboveSummitInDegrees) {
        this.angleAboveSummitInDegrees = angleAboveSummitInDegrees;
        this.angleAboveSummitInRadians = 2 * Math.PI * angleAboveSummitInDegrees / 360;
    }

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    public void setCircleRadiusInMetres(int circleRadiusInMetres) {
        this.circleRadiusInMetres = circleRadiusInMetres;
    }

    public int getRescale() {
        return rescale;
    }

    public int getAngleAboveSummitInDegrees() {
        return angleAboveSummitInDegrees;
    }

    public double getIncrement() {
        return increment;
    }

    public int getCircleRadiusInMetres() {
        return circleRadiusInMetres;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    /**
     * Runs once on the render thread before any update. It configures the block engine's chunk
     * size and grid, creates the chunk generator that loadWorld later initialises for each world,
     * and adds the lights and post filters.
     */
    @Override
    public void simpleInitApp() {
        BlocksConfig.initialize(assetManager);
        setPauseOnLostFocus(false);
        // This class attaches its pager state only in startNewWorld, so at this point only the
        // shared grid setting is set.
        setChunkDistance();
        BlocksConfig.getInstance().setChunkSize(new Vec3i(Terrain3D.CHUNK_WIDTH, CHUNK_HEIGHT, Terrain3D.CHUNK_WIDTH));
        BlocksConfig.getInstance().setPhysicsGrid(new Vec3i(3, 3, 3));
        terrainChunkGenerator = new TerrainChunkGenerator(DETAIL_LEVEL, Terrain3D.CHUNK_WIDTH, CHUNK_HEIGHT, getAssetManager(), RESOLUTION);

        inputManager.setCursorVisible(false);
        addLightSourcesAndShadows();
        viewPort.setBackgroundColor(new ColorRGBA(0.5f, 0.6f, 0.7f, 1.0f));
        initialised = true;
    }


    @Override
    public void simpleUpdate(float tpf) {
        super.simpleUpdate(tpf);
        if (currentState == MountainState.LOADING_TILES) {
            handleStateLoadingTiles();
            return;
        }
        if (currentState == MountainState.RECORDING_VIDEO) {
            handleStateRecordingVideo();
            return;
        }
        if (currentState == MountainState.COMPRESSING_VIDEO) {
            handleStateCompressingVideo();
            return;
        }
        if (currentState == MountainState.START) {
            handleStateStart();
            return;
        }
        if(currentState == MountainState.FINISHED) {
            handleStateFinished();
            return;
        }
        throw new IllegalStateException("State not recognised: " + currentState);
    }

    private void handleStateFinished() {
        stop();
        System.out.println("Finished");
    }


    private void handleStateStart() {
        // An empty mountain list goes straight to FINISHED on the first frame.
        if(mountainIndex >= mountains.size()) {
            currentState = MountainState.FINISHED;
            return;
        }
        this.mountain = mountains.get(mountainIndex);
        System.out.println("Processing " + mountain.name);
        // Longitude picks the world dataset: above 150 uses bluemountains, otherwise sydneywest.
        // For example, 150.3 gives bluemountains and 150.0 gives sydneywest.
        String worldKey = mountain.summit.getLongitude() > 150 ? "bluemountains": "sydneywest";
        try {
            loadWorld(worldKey, mountain.summit);
        } catch (IOException e) {
            e.printStackTrace();
            // A world that fails to load skips its mountain; the next frame starts the next one.
            mountainIndex++;
            return;
        }
        // loadWorld only queued startNewWorld, so the next state must wait for the pager that call
        // creates.
        this.currentState = MountainState.LOADING_TILES;
    }


    /**
     * Runs a frame after the recorder was detached, once its cleanup has finished the AVI.
     */
    private void handleStateCompressingVideo() {
        // Blocks the render thread until ffmpeg exits.
        encodeMp4(new File(VIDEO_OUTPUT_FOLDER, mountain.name + ".avi"), new File(VIDEO_OUTPUT_FOLDER, mountain.name + ".mp4"));
        // Advances even when encoding failed, since encodeMp4 only prints its errors.
        mountainIndex ++;
        currentState = MountainState.START;
    }


    private void handleStateRecordingVideo() {
        changeCameraPosition();
        // With the default increment of 1 the check first passes when totalRotation reaches 361,
        // so the recording covers one full circle plus a frame. An increment of zero or less never
        // passes 360, so the recording does not end.
        totalRotation += increment;
        if (totalRotation > 360D) {
            // Detaching the recorder closes the AVI when the state manager cleans it up at the start
            // of the next frame, before simpleUpdate hands it to ffmpeg.
            stateManager.detach(videoRecorderAppState);
            currentState = MountainState.COMPRESSING_VIDEO;
            System.out.println("Compressing video for " + mountain.name);
        }

    }

    private void handleStateLoadingTiles() {
        // Stays in this state, printing the count each frame, until the pager has loaded every
        // chunk it wants; recording starts only then, so that the video shows fully loaded
        // terrain.
        int tileCount = chunkPager.getOutstandingChunkCount();
         System.out.println("Outstanding chunks = " + tileCount);
        if(tileCount > 0) { return; }
        // Resetting both counters makes every video start from bearing 0 and run one full turn.
        angle = 0;
        totalRotation = 0;
        startRecording();
        currentState = MountainState.RECORDING_VIDEO;
        System.out.println("Recording " + mountain.name);
    }


    /**
     * Runs ffmpeg on the AVI: -y overwrites an existing MP4, libx264 at CRF 27 encodes the video,
     * the scale filter resizes it to 320x240, and the panic log level suppresses almost all
     * output.
     */
    private void encodeMp4(File inputFile, File outputFile) {
        ProcessBuilder processBuilder = new ProcessBuilder("ffmpeg.exe",
                "-hide_banner",
                "-loglevel",
                "panic",
                "-y",
                "-i",
                inputFile.getAbsolutePath(),
                "-c:v",
                "libx264",
                "-crf",
                "27",
                "-vf",
                "scale=320:240",
                outputFile.getAbsolutePath()
        );
        try {
            final Process process = processBuilder.start();

            System.out.println("Waiting for process to finish");
            // Blocks until ffmpeg exits. An IOException when the process cannot be started, or an
            // interrupt, is printed and the method returns normally.
            process.waitFor();
            System.out.println("process Finished");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Places the camera on a circle of radius getRadiusInWC around the summit and points it at the
     * summit. With the defaults the radius is 1500 / (1 × 2) = 750 units. At a bearing of 1° the
     * camera sits sin(1°)·750 ≈ 13 units along X and cos(1°)·750 ≈ 750 units along Z from the
     * centre, and sin(12°)·750 ≈ 156 units above the summit.
     */
    private void changeCameraPosition() {
        if (centrePoint == null) {
            return;
        }
        angle += increment;
        // Keeps the bearing within [0, 360) for positive increments.
        angle = angle % 360D;
        double angleInRadians = 2 * Math.PI * angle / 360D;
        // The int casts truncate the position to whole world units.
        int newX = (int) (centrePoint.getX() + Math.sin(angleInRadians) * getRadiusInWC());
        int newY = (int) (centrePoint.getY() + Math.cos(angleInRadians) * getRadiusInWC());
        int cameraHeight = (int) (summitHeight + Math.sin(angleAboveSummitInRadians) * getRadiusInWC());
        // verticalOffset (−100 by default) moves both the camera and its target, so the viewing
        // angle does not change.
        cam.setLocation(new Vector3f(newX, cameraHeight + verticalOffset, newY));
        cam.lookAt(new Vector3f(centrePoint.getX(), summitHeight + verticalOffset, centrePoint.getY()), Vector3f.UNIT_Y);
    }

    /**
     * Loads a world centred on the desired coordinate in that world.
     *
     * @param worldUniqueKey The world to load
     * @param startCoordinate The coordinate to centre on.
     */
    public void loadWorld(final String worldUniqueKey, final Coordinate startCoordinate) throws IOException {
        // Polls every 100 ms until simpleInitApp has set initialised. An interrupt prints the
        // trace and returns without building a world or queuing startNewWorld.
        try {
            while (!isInitialised()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        // The same rescale also divides the orbit radius in getRadiusInWC.
        world = new World(worldUniqueKey, getCacheFolder(), new AwtImageReader(PNG_SCALE), startCoordinate, rescale);
        terrainChunkGenerator.initialise(world, RESOLUTION);

        // Scene-graph and state-manager changes are made in startNewWorld, which runs on the
        // render thread through the application's task queue rather than directly here.
        enqueue(new Runnable() {
            @Override
            public void run() {
                startNewWorld(startCoordinate);
            }
        });
    }

    private boolean isInitialised() {
        return initialised;
    }

    /**
     * Replaces any previous world's pager. The old chunk nodes and pager state are removed first.
     * Then a new pager is built, filtered, bounded and attached, and the camera target is taken
     * from the summit's world height.
     */
    private void startNewWorld(Coordinate startLocationGPS) {
        if (chunkPagerState != null) {
            blocksEngineRootNode.detachAllChildren();
            stateManager.detach(chunkPagerState);
            System.gc();
        }

        this.chunkPager = new NewTerrainPager(blocksEngineRootNode, terrainChunkGenerator, 3);
        chunkPagerState = new TerrainPagerState(new TerrainPagerCollection(chunkPager));

        // Add the filters
        ChunkElevations chunkElevations = new ChunkElevations(Terrain3D.CHUNK_WIDTH, CHUNK_HEIGHT, world, terrainChunkGenerator.getSeaLevel() / world.getCellSize());
        // A chunk is paged in only if both filters accept it.
        Predicate<Vec3i> pageFilter = new CircularPageFilter(chunkPager)
                .and(new ElevationPageFilter(chunkElevations, CHUNK_HEIGHT, terrainChunkGenerator.getSeaLevel() / world.getCellSize()));
        chunkPager.setPageFilter(pageFilter);

        // Y starts at layer 0 while X and Z are unbounded, so no chunks are requested below the
        // bottom layer.
        chunkPager.setGridLowerBounds(new Vec3i(-Integer.MAX_VALUE, 0, -Integer.MAX_VALUE));

        // Number of vertical chunk layers needed to reach the maximum elevation in blocks. For
        // example, if MAX_ELEVATION / cellSize were 1000 blocks, 1000 / 64 = 15, and one more for
        // the partial top layer gives 16.
        int maxY = (Terrain3D.MAX_ELEVATION / world.getCellSize()) / CHUNK_HEIGHT + 1;
        chunkPager.setGridUpperBounds(new Vec3i(Integer.MAX_VALUE, maxY, Integer.MAX_VALUE));

        stateManager.attachAll(chunkPagerState);

        centrePoint = world.translateGPSToWorldCoordinate(startLocationGPS);
        // summitHeight is the lookAt target and the base of the camera height in
        // changeCameraPosition.
        summitHeight = world.getWorldHeight(centrePoint);
        setupCamera();
        // Uses the sun created in addLightSourcesAndShadows, so simpleInitApp must have run first.
        new SkyControlFactory().addSkyControl(assetManager, cam, blocksEngineRootNode, sun);

    }

    private void startRecording() {
        System.out.println("Starting recording");
        File outputFile = new File(VIDEO_OUTPUT_FOLDER, mountain.name + ".avi");
        // Quality 0.9 at 10 frames per second. Each recorded frame adds one increment of rotation,
        // so the default 361 frames give about 36 seconds of video.
        videoRecorderAppState = new VideoRecorderAppState(outputFile, 0.9f, 10);
        stateManager.attach(videoRecorderAppState);
    }

    private void setupCamera() {
        cam.setFrustumFar(4000);
        cam.onFrameChange();
    }

    /**
     * Converts the radius from metres to world units with integer division: 1500 / (1 × 2) = 750,
     * and 1501 also gives 750.
     */
    private int getRadiusInWC() {
        return circleRadiusInMetres / (rescale * cellSize);
    }


    private void setChunkDistance() {
        // The vertical extent is capped at VERTICAL_CHUNK_DISTANCE; with the current values it is
        // min(64, 41) = 41, the same as the horizontal extent.
        BlocksConfig.getInstance().setGrid(new Vec3i(CHUNK_DISTANCE, Math.min(VERTICAL_CHUNK_DISTANCE, CHUNK_DISTANCE), CHUNK_DISTANCE));
        TerrainPagerState chunkPager = stateManager.getState(TerrainPagerState.class);
        if( chunkPager != null ) {
            chunkPager.setGridSize(BlocksConfig.getInstance().getGrid());
        }
    }

    /**
     * The sun is kept in a field because the sky control added for each world needs it.
     */
    private void addLightSourcesAndShadows() {
        // define the ambient light
        AmbientLight ambientLight = new AmbientLight(ColorRGBA.White);
        rootNode.addLight(ambientLight);

        // define the sun
        sun = new DirectionalLight(new Vector3f(-0.1f, -1f, -0.1f).normalizeLocal(), ColorRGBA.White);
        rootNode.addLight(sun);

        // configure the shadow renderer to render using just the directional light
        final int SHADOWMAP_SIZE = 1024;
        // Shadows come from the sun alone, with a 1024-pixel shadow map in 3 splits. The shadow
        // and SSAO filters share one post-processor on the main viewport.
        DirectionalLightShadowFilter shadowFilter = new DirectionalLightShadowFilter(assetManager, SHADOWMAP_SIZE, 3);
        shadowFilter.setShadowIntensity(0.25f);
        shadowFilter.setLight(sun);
        shadowFilter.setEnabled(true);
        // add the shadow renderer as a filter
        FilterPostProcessor fpp = new FilterPostProcessor(assetManager);
        fpp.addFilter(shadowFilter);

        // now add the ambient occlusion filter
        SSAOFilter ssaoFilter = new SSAOFilter(12.94f, 10, 0.33f, 0.61f);
        fpp.addFilter(ssaoFilter);
        viewPort.addProcessor(fpp);
    }

    /**
     * Creates the cache folder under the application's site data folder on first use. If it cannot
     * be created, the RuntimeException passes through loadWorld and is not caught by
     * handleStateStart.
     */
    private File getCacheFolder() {
        File appDir = getAppFolder();
        File result = new File(appDir, "cache");
        if (!result.exists() && !result.mkdirs()) {
            throw new RuntimeException("Cache folder could not be created: " + result.getAbsolutePath());
        }
        return result;
    }

    private File getAppFolder() {
        AppDirs appDirs = AppDirsFactory.getInstance();
        return new File(appDirs.getSiteDataDir("TerrainExplorer", null, null));
    }

    public static void main(String args[]) {
        try {

            // A missing or unreadable CSV is printed and the application never starts.
            List<Mountain> mountains = loadMountains();
            VideoTaker videoTaker = new VideoTaker(mountains);
            videoTaker.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static class Mountain {
        String name;
        Coordinate summit;
        float colElevation;

        public Mountain(String name, Coordinate summit, float colElevation) {
            this.name = name;
            this.summit = summit;
            this.colElevation = colElevation;
        }

    }

    /**
     * Reads each row as latitude, longitude, name, splitting on every comma. A header starting
     * with Lat is skipped, and the first row starting with a comma ends the list. For example,
     * -33.7,150.3,Peak gives a mountain named Peak. A row with fewer than three values throws
     * IndexOutOfBoundsException, and a non-numeric coordinate throws NumberFormatException.
     */
    private static List<Mountain> loadMountains() throws IOException {
        List<Mountain> result = new ArrayList<>();
        File file = new File(VIDEO_OUTPUT_FOLDER, "SydneyAbels.csv");
        Splitter splitter = Splitter.on(',');
        for(String line : Files.readLines(file, StandardCharsets.UTF_8)) {
            if(line.startsWith("Lat")) { continue;}
            if(line.startsWith(",")) { break; }
            List<String> vals = splitter.splitToList(line);
            String name = vals.get(2);
            double lat = Double.parseDouble(vals.get(0));
            double lon = Double.parseDouble(vals.get(1));
            Mountain mountain = new Mountain(name, new CoordinateImpl(lat, lon), 0);
            result.add(mountain);
        }
        return  result;
    }

    /**
     * START leads through LOADING_TILES, RECORDING_VIDEO and COMPRESSING_VIDEO back to START for
     * each mountain; FINISHED is reached from START once no mountains remain.
     */
    private enum MountainState {
        START,
        LOADING_TILES,
        RECORDING_VIDEO,
        COMPRESSING_VIDEO,
        FINISHED
    }


}
