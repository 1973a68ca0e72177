/*
 * Builds the main window of a 3D terrain viewer: a split pane with a card panel on the left (a
 * start screen, or the 3D canvas) and a map navigation panel on the right. An explore or open
 * action creates the Terrain3D engine on first use through initTerrain3D, switches to the canvas
 * card and starts an asynchronous world load; its completion callback sets serverBased and
 * worldConfig and enables the map, menus and GPS toolbar. Engine listener callbacks send player
 * movement back to the Swing thread to follow it on the map. Map clicks, search results and typed
 * coordinates all go through moveLocation, which either reloads a world or moves within the
 * current one. Fields such as terrain3D, serverBased, worldConfig, currentLocation and
 * mapOutliners are read both on the Swing thread and on background threads.
 */
package talveno.minecraft.terrain3d.gui;

import com.google.common.io.CharStreams;
import com.google.common.primitives.Ints;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import nu.xom.ParsingException;

import org.jdesktop.swingx.JXRadioGroup;

import talveno.minecraft.core.CloudElevationRepositoryFactory;
import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.ElevationRepository;
import talveno.minecraft.core.World;
import talveno.minecraft.terrain3d.AreaCalculateFreePosition;
import talveno.minecraft.terrain3d.AwtImageReader;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.TerrainConfig;
import talveno.minecraft.terrain3d.Translate;
import talveno.minecraft.terrain3d.WorldConfig;
import talveno.minecraft.terrain3d.search.OnlineSearchService;
import talveno.minecraft.terrain3d.search.SearchResult;
import talveno.minecraft.terrain3d.search.SearchResultsPanel;
import talveno.minecraft.terrain3d.states.States;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelMouseAdapter;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * notes: <br>
 * to run with full debugging: <br>
 * 
 * terraingui -debug -prominencePlugins
 * 
 *
 */
public class TerrainGui extends JFrame {
	/**
	 * Card names passed to cardLayout.show to switch between the start screen and the 3D canvas.
	 */
	private static final String LAYOUT_STARTBUTTONS = "layout_startButtons";
	private static final String LAYOUT_CANVAS = "layout_canvas";
	private static final String PREFERENCES_INPUTFOLDER = "InputFolder";
	/**
	 * Passed to setDividerLocation(double) as a proportion, so the left (canvas) side gets 85% of
	 * the split pane's width.
	 */
	private static final double DEFAULT_DIVIDER_LOCATION = .85;
	private static final Coordinate ECHO_POINT_LOOKOUT = new CoordinateImpl(-33.732721, 150.312021);
	private static final Coordinate GRAND_HIGH_TOPS = new CoordinateImpl(-31.323335, 149.001399);
	private static final Coordinate LIVERPOOL_RANGES_START = new CoordinateImpl(-31.845312, 150.341909);
	private static final Coordinate FITZGERALD_MOUNTAIN = new CoordinateImpl(-32.935157, 149.900670);
	/**
	 * World-coordinate magnitude beyond which moveLocation reloads the current world around the
	 * target instead of moving within it.
	 */
	private static final float FLOAT_LIMIT = 5000f;
	/**
	 * Prefix of the per-world preference key; the full key appends "_" and the world key, e.g.
	 * "SavedPosition_bluemountains".
	 */
	private static final String KEY_SAVED_POSITION = "SavedPosition";
	private static final String WINDOW_TITLE = "Terrain Explorer";
	private static final String ACTION_TITLE_SYDNEY_REGION = "Explore the Greater Sydney Region, NSW";
	/**
	 * Created hidden and shown by enableMainGui; in multi-window mode it moves between the split
	 * pane and separateWindow.
	 */
	final NavigationPanel navigationPanel;
	private final JPanel cardPanel;
	private final JSplitPane splitPane;
	private final Preferences preferences;
	/**
	 * Made from a freshly created ARGB image, whose pixels are fully transparent, so the pointer
	 * disappears while a mouse button is held over the canvas.
	 */
	private final Cursor blankCursor;
	private final JMenuItem toggleVegetationMenuItem;
	private CardLayout cardLayout;
	/**
	 * Null until the first explore or open action; initTerrain3D creates it once and reuses it
	 * afterwards.
	 */
	private Terrain3D terrain3D;
	private File previousInputFolder;
	/**
	 * Position the map was last centred on. Cleared whenever the map panel is resized, moved or
	 * shown, so the next playerMoved recentres the map. Also used as the centre for rescale and
	 * sea-level reloads.
	 */
	private Coordinate currentLocation;
	/**
	 * Starts as an empty list and is replaced as a whole by the background thread in
	 * initMapOutliners.
	 */
	private Collection<MapOutliner> mapOutliners;
	GPSGui gpsGui;
	/**
	 * True after an explore action has loaded online data, false after a local folder load.
	 * Selects the map painter and enables the sea-level and rescale actions.
	 */
	boolean serverBased;
	private String[] args;
	/**
	 * Null while a world loaded from a local folder is shown.
	 */
	WorldConfig worldConfig;
	/**
	 * Last position written to preferences; savePlayerPosition compares against it to limit how
	 * often it writes.
	 */
	private Coordinate savedCoordinate;
	private JPanel canvasPanel;
	private static WorldConfig BLUE_MOUNTAINS = new WorldConfig("bluemountains", "Greater Blue Mountains", ECHO_POINT_LOOKOUT);
	private static WorldConfig WARRUMBUNGLES = new WorldConfig("warrumbungles", "Warrumbungles", GRAND_HIGH_TOPS);
	private static WorldConfig LIVERPOOL_RANGES = new WorldConfig("liverpoolranges", "Liverpool Ranges", LIVERPOOL_RANGES_START);
	private static WorldConfig SYDNEY_WEST = new WorldConfig("sydneywest", "Sydney West", FITZGERALD_MOUNTAIN);
	private Action gotoAction;
	/**
	 * Non-null only while multi-window mode is on; setMultiWindow uses this to decide whether a
	 * change is needed.
	 */
	private JFrame separateWindow;
	/**
	 * Divider position in pixels before switching to multi-window mode, restored when switching
	 * back.
	 */
	private int previousSplitPanePosition;
	private JMenuItem multiWindowMenuItem;
	private JMenuItem displayFpsMenuItem;
	private Action seaLevelAction;
	private Action rescaleAction;
	private JMenu viewMenu;

	public TerrainGui(String[] args) {
		this.args = args;
		// One preferences node per package holds the input folder and the saved per-world
		// positions.
		preferences = Preferences.userNodeForPackage(getClass());
		BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImg, new Point(0, 0), "blank cursor");
		setTitle(WINDOW_TITLE);
		// Makes menus and popups use their own native windows rather than painting inside the
		// frame's layered pane, so they can appear over native components.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		// Loaded before any folder chooser runs, so chooseFolder starts in the last folder used.
		readExistingPreferences();
		// Set before any component is created, so every component picks up the look and feel.
		setLookAndFeel();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowIcon(this);
		navigationPanel = createNavigationPanel(calculateMapCacheLocation());
		navigationPanel.getMapPanel().addPainter(createBoundsPainter());
		// Any change to the map panel's geometry clears currentLocation, which makes the next
		// player movement recentre the map on the new layout.
		navigationPanel.getMapPanel().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				invalidateCurrentLocation();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				invalidateCurrentLocation();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				invalidateCurrentLocation();
			}
		});
		// Must come before initTerrain3D can run, which reads the FPS and vegetation checkbox
		// states, and before viewMenu is used just below.
		setJMenuBar(createJMenuBar());
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		//
		// Create the left (graphical) part of the split pane
		//
		cardPanel = createCardPanel();
		// Kept hidden until the overridden setVisible shows it 250 ms after the frame appears.
		cardPanel.setVisible(false);
		splitPane.setLeftComponent(cardPanel);
		splitPane.setRightComponent(navigationPanel);
		splitPane.setDividerSize(8);
		add(splitPane);
		initMapOutliners();
		// Created after the menu bar and appended at the end of the View menu.
		toggleVegetationMenuItem = getToggleVegetationWindowMenuItem();
		viewMenu.add(toggleVegetationMenuItem);
		pack();
		setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * Creates the engine only once. It copies the current vegetation and frame-rate checkbox
	 * states into it, registers listeners for movement, errors and cursor changes, pauses
	 * rendering while the frame lacks focus, and installs the canvas and GPS toolbar. It needs the
	 * menu bar and canvasPanel to exist already.
	 */
	private void initTerrain3D() {
		if (terrain3D != null) {
			return;
		}
		this.terrain3D = new Terrain3D();
		terrain3D.setDisplayVegetation(toggleVegetationMenuItem.isSelected());
		terrain3D.setDisplayFps(displayFpsMenuItem.isSelected());
		terrain3D.addTerrain3DListener(new Terrain3D.Terrain3DListener() {

			@Override
			public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection) {
				// The map update is queued onto the Swing thread, while the position save runs
				// directly in the thread that reported the movement.
				SwingUtilities.invokeLater(() -> TerrainGui.this.playerMoved(position, groundElevation, facingDirection));
				savePlayerPosition(position);
			}

			@Override
			public void mouseClicked(Coordinate position) {
			}

			@Override
			public void errorOccurred(Exception exception) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(TerrainGui.this, exception.getMessage(), "", JOptionPane.ERROR_MESSAGE));
			}

			@Override
			public void mousePressed() {
				// Hides the pointer while a button is held and restores the default on release.
				getContentPane().setCursor(blankCursor);
			}

			@Override
			public void mouseReleased() {
				getContentPane().setCursor(Cursor.getDefaultCursor());
			}
		});
		addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowGainedFocus(WindowEvent e) {
				// In multi-window mode, focusing the separate map window also pauses rendering,
				// because the main frame loses focus.
				terrain3D.setPaused(false);
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				terrain3D.setPaused(true);
			}
		});
		// The canvas fills the centre of the canvas card; the GPS toolbar is added next because it
		// needs the engine.
		canvasPanel.add(terrain3D.getCanvas(), BorderLayout.CENTER);
		addGpsToolbar();
	}

	/**
	 * Uses the TALVENO_OSM_MAPPANEL_CACHEDIR environment variable as the tile cache folder when it
	 * is set, otherwise "mapcache" under the app folder. It creates the folder if needed, and
	 * throws if it cannot, which aborts construction of the window.
	 */
	private File calculateMapCacheLocation() {
		String mapCacheOverride = System.getenv("TALVENO_OSM_MAPPANEL_CACHEDIR");
		System.out.println("TALVENO_OSM_MAPPANEL_CACHEDIR = " + mapCacheOverride);
		// take the local download cache location unless map cache override is set
		File result = mapCacheOverride != null ? new File(mapCacheOverride) : new File(Terrain3D.getAppFolder(), "mapcache");
		System.out.println("Map Panel tileCacheLocation is " + result);
		// An existing folder skips mkdirs; a false result from mkdirs means creation failed.
		if (!result.isDirectory() && !result.mkdirs()) {
			throw new RuntimeException("MapCache folder could not be created: " + result.getAbsolutePath());
		}
		return result;
	}

	/**
	 * The empty list is set first so the bounds painter always has something to iterate. A
	 * background thread then builds two outliners each for three worlds and installs them in one
	 * assignment. An IOException stops the remaining worlds but keeps those already built; for
	 * example, a failure on Warrumbungles leaves only the two Blue Mountains outliners.
	 */
	private void initMapOutliners() {
		this.mapOutliners = new ArrayList<>();
		new Thread(() -> {
			List<MapOutliner> result = new ArrayList<>();
			try {
				result.addAll(createMapOutliners(BLUE_MOUNTAINS.getKey()));
				result.addAll(createMapOutliners(WARRUMBUNGLES.getKey()));
				result.addAll(createMapOutliners(SYDNEY_WEST.getKey()));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			mapOutliners = result;
		}).start();
	}

	/**
	 * Builds an elevation repository for the given world key and two outliners over the same file
	 * list and coordinate translator: red for files ending ".png" or ".jxl", green for files
	 * ending ".veg".
	 */
	private List<MapOutliner> createMapOutliners(String worldKey) throws IOException {
		CloudElevationRepositoryFactory factory = new CloudElevationRepositoryFactory(worldKey, Terrain3D.getCacheFolder(), new AwtImageReader(3), 1);
		ElevationRepository elevationRepository = factory.getElevationRepository();
		List<MapOutliner> result = new ArrayList<>();
		result.add(new MapOutliner(Color.RED, s -> s.endsWith(".png") || s.endsWith(".jxl"), elevationRepository.getAvailableFiles(), elevationRepository.getCoordinateTranslator()));
		result.add(new MapOutliner(Color.GREEN, s -> s.endsWith(".veg"), elevationRepository.getAvailableFiles(), elevationRepository.getCoordinateTranslator()));
		return result;
	}

	private void invalidateCurrentLocation() {
		this.currentLocation = null;
	}

	/**
	 * Returns the whole first argument that starts with "-" plus the key, not a value after it. It
	 * matches by prefix, so "-debugX" also matches "debug". Returns null when nothing matches.
	 */
	private String getCommandLineParameterValue(String key) {
		for (String arg : args) {
			if (arg.startsWith("-" + key)) {
				return arg;
			}
		}
		return null;
	}

	/**
	 * For online worlds it paints every outliner. For a local world it draws its bounds as a
	 * 2-pixel red rectangle, converted to map coordinates. It draws nothing when no world or no
	 * bounds exist.
	 */
	private MapPanelPainter createBoundsPainter() {
		return new MapPanelPainter() {

			@Override
			public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
				if (serverBased) {
					for (MapOutliner mapOutliner : mapOutliners) {
						mapOutliner.paintOnMap(g2, mapPanel);
					}
				}
				else if (getWorld() != null && getWorld().getBounds() != null) {
					g2.setColor(Color.RED);
					g2.setStroke(new BasicStroke(2f));
					mapPanel.drawRectangle(g2, Translate.toOsm(getWorld().getBounds()));
				}
			}
		};
	}

	private NavigationPanel createNavigationPanel(File mapCacheLocation) {
		NavigationPanel result = new NavigationPanel(mapCacheLocation);
		// Hidden until enableMainGui shows it after the first world loads.
		result.setVisible(false); // initially hidden behind the start options panel
		result.getMapPanel().addMapPanelMouseListener(new MapPanelMouseAdapter() {

			@Override
			public void mouseClicked(double lat, double lng, MouseEvent mouseEvent) {
				CoordinateImpl coordinate = new CoordinateImpl(lat, lng);
				// A click anywhere on the map goes through the same world-selection logic as
				// search results and typed coordinates.
				moveLocation(coordinate);
			}
		});
		result.getSearchButton().addActionListener(e -> {
			String searchString = navigationPanel.getSearchField().getText().trim();
			// An empty search does nothing and leaves the button enabled.
			if (searchString.length() == 0) {
				return;
			}
			result.getSearchButton().setEnabled(false); // disable the search button until the search is finished
			// The callback runs on the Swing thread after the search thread ends, whether it
			// succeeded or failed.
			doOnlineSearch(searchString, () -> result.getSearchButton().setEnabled(true));
		});
		return result;
	}

	public static void reportRamUsage(String description) {
		// Integer division by 1048576 (2^20) truncates, so 1,572,864 bytes prints as 1 MEG.
		long bytesUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println("MaxRam = " + Runtime.getRuntime().maxMemory() / 1048576 + "MEG TotalRam = " + Runtime.getRuntime().totalMemory() / 1048576 + " MEG RAM USED=" + bytesUsed / 1048576 + " MEG " + description);
	}

	final World getWorld() {
		// Null until the engine exists, and whatever the engine returns before a world is loaded.
		return terrain3D == null ? null : terrain3D.getWorld();
	}

	private void addWindowIcon(JFrame frame) {
		List<Image> images = new ArrayList<>();
		try {
			images.add(ImageIO.read(getClass().getResourceAsStream("/Mountain_icon240px.png")));
			// When the icon cannot be read, the stack trace is printed and the frame keeps its
			// default icon.
			frame.setIconImages(images);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private JPanel createCardPanel() {
		this.cardLayout = new CardLayout();
		JPanel result = new JPanel(cardLayout);
		// Added first, so the card layout shows the start screen initially.
		result.add(createStartButtonPanelNew(), LAYOUT_STARTBUTTONS);
		canvasPanel = new JPanel(new BorderLayout());
		result.add(canvasPanel, LAYOUT_CANVAS);
		// With zero minimum and maximum sizes, the card layout's size calculations take their
		// values from the start screen card.
		canvasPanel.setMinimumSize(new Dimension(0, 0));
		canvasPanel.setMaximumSize(new Dimension(0, 0));
		return result;
	}

	/**
	 * Offers two online worlds and the local-folder loader; Sydney West is only reachable from the
	 * File menu.
	 */
	private JPanel createStartButtonPanelNew() {
		FrontScreen result = new FrontScreen();
		result.addButtonPanel(ACTION_TITLE_SYDNEY_REGION, "/WollemiIcon_half.jpg", "Blue Mountains, Wollemi, Nattai, Royal National Park, Budawangs, Barrington Tops", getExploreWorldAction(ACTION_TITLE_SYDNEY_REGION, BLUE_MOUNTAINS));
		result.addButtonPanel("Explore the Warrumbungles, NSW", "/warrumbungles_icon.jpg", "", getExploreWorldAction("Explore the Warrumbungles, NSW", WARRUMBUNGLES));
		result.addButtonPanel("Load terrain data from your local computer...", "/BanksIcon.jpg", "", getOpenAction());
		return result;
	}

	private JMenuBar createJMenuBar() {
		JMenuBar result = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(getExploreWorldAction(ACTION_TITLE_SYDNEY_REGION, BLUE_MOUNTAINS));
		fileMenu.add(getExploreWorldAction("Explore the Warrumbungles", WARRUMBUNGLES));
		fileMenu.add(getExploreWorldAction("Explore Sydney West", SYDNEY_WEST));
		fileMenu.add(getOpenAction());
		fileMenu.add(getCloseCurrentWorldAction());
		fileMenu.add(getExitAction());
		result.add(fileMenu);
		result.add(createViewMenu());

		// Must follow createViewMenu, which creates the two actions this touches. serverBased is
		// still false here, so both start disabled.
		updateSeaLevelEnabled();
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(getHelpMenuItem());
		helpMenu.add(getHelpAboutMenuItem());
		result.add(helpMenu);
		return result;
	}

	private Action getCloseCurrentWorldAction() {
		return new AbstractAction("Close Current World") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (terrain3D != null) {
					terrain3D.endCurrentWorld();
				}
				splitPane.setDividerLocation(1d);
				cardLayout.show(cardPanel, LAYOUT_STARTBUTTONS);
			}

		};

	}

	/**
	 * Creates the View menu and stores its actions and items in fields that later code enables or
	 * reads. Extra items appear only when the "-prominencePlugins" or "-debug" argument is given.
	 */
	private JMenu createViewMenu() {
		this.viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		this.gotoAction = getGotoAction();
		gotoAction.setEnabled(false);
		viewMenu.add(gotoAction);
		viewMenu.add(getOptionsAction());
		if (getCommandLineParameterValue("prominencePlugins") != null) {
			viewMenu.add(getCalculateAreaAction());
		}
		this.multiWindowMenuItem = getMultiWindowMenuItem();
		viewMenu.add(multiWindowMenuItem);
		this.seaLevelAction = getSeaLevelAction();
		viewMenu.add(seaLevelAction);
		this.rescaleAction = getRescaleAction();
		viewMenu.add(rescaleAction);
		this.displayFpsMenuItem = getDisplayFpsMenuItem();
		viewMenu.add(displayFpsMenuItem);
		viewMenu.add(getChangeDateAndTimeAction());
		if (getCommandLineParameterValue("debug") != null) {
			viewMenu.add(getDebugGraphicOptionsAction());
		}
		return viewMenu;
	}

	private Action getChangeDateAndTimeAction() {
		return new AbstractAction("Change Date and Time") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (terrain3D == null) {
					return;
				}
				DateTimeDialog screen = new DateTimeDialog(TerrainGui.this, terrain3D.getDate(), terrain3D.getHour());
				screen.pack();
				screen.setLocationRelativeTo(TerrainGui.this);
				screen.setVisible(true);
				// The new date and hour are applied only when the dialog reports it was not
				// cancelled.
				if (screen.isCancelled()) {
					return;
				}
				terrain3D.setDateTime(screen.getSelectedDate(), screen.getSelectedHour());
			}

		};
	}

	private Action getDebugGraphicOptionsAction() {
		return new AbstractAction("Graphics Options") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (terrain3D == null) {
					return;
				}
				GraphicsDebugDialog dialog = new GraphicsDebugDialog(TerrainGui.this, terrain3D.getDirectionalLightShadowFilter(), terrain3D.getSsaoFilter());
				dialog.pack();
				dialog.setLocationRelativeTo(TerrainGui.this);
				dialog.setVisible(true);
			}

		};
	}

	/**
	 * The engine reads this item's state when it is created, so toggling it earlier still takes
	 * effect.
	 */
	private JMenuItem getDisplayFpsMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Display Frame Rate");
		result.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Before the engine exists the state is kept in the item and applied when it is created.
				if (terrain3D != null) {
					terrain3D.setDisplayFps(result.isSelected());
				}
			}
		});
		return result;
	}

	/**
	 * Offers scale levels 1, 2 and 4. The message dialog has no cancel option, so any close counts
	 * as accepting the selection. A changed scale reloads the same world at currentLocation with
	 * the current sea level, then refreshes the GPS toolbar, menu states and block-size label. The
	 * action is enabled only while serverBased is true, which is set only after the engine has
	 * loaded a world.
	 */
	private Action getRescaleAction() {
		return new AbstractAction("Change Scale...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				JPanel panel = new JPanel();
				Integer[] radioValues = new Integer[] { 1, 2, 4 };
				JXRadioGroup<Integer> radioGroup = new JXRadioGroup<>(radioValues);
				radioGroup.setSelectedValue(terrain3D.getRescale());
				panel.add(new JLabel("Scaling level: "));
				panel.add(radioGroup);
				int oldScale = terrain3D.getRescale();
				JOptionPane.showMessageDialog(TerrainGui.this, panel, "Change Scale", JOptionPane.QUESTION_MESSAGE);
				int newScale = radioGroup.getSelectedValue();
				if (newScale != oldScale) {
					terrain3D.setRescale(newScale);
					terrain3D.loadWollemi(worldConfig.getKey(), currentLocation, terrain3D.getSeaLevel(), new Runnable() {

						@Override
						public void run() {
							gpsGui.newWorld(true);
							updateSeaLevelEnabled();
							updateBlockSizeField();
						}
					});
				}
			}
		};
	}

	/**
	 * Sea level and rescale both reload online data, so both are enabled exactly when the world
	 * came from the server.
	 */
	final void updateSeaLevelEnabled() {
		seaLevelAction.setEnabled(serverBased);
		rescaleAction.setEnabled(serverBased);
	}

	private JMenuItem getMultiWindowMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Multi-Window");
		result.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				setMultiWindow(result.isSelected());
			}
		});
		// Stays disabled until enableMainGui runs after a world loads.
		result.setEnabled(false);
		return result;
	}

	private JMenuItem getToggleVegetationWindowMenuItem() {
		JCheckBoxMenuItem result = new JCheckBoxMenuItem("Display Vegetation");
		result.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (terrain3D != null) {
					terrain3D.setDisplayVegetation(result.isSelected());
				}
			}
		});
		// Setting the state fires the listener, but the engine does not exist yet, so the only
		// effect is the checked default that initTerrain3D later copies.
		result.setState(true);
		return result;
	}

	/**
	 * The checks against separateWindow make repeated calls with an unchanged state do nothing.
	 */
	private void setMultiWindow(boolean splitScreen) {
		if (splitScreen && separateWindow == null) {
			changeToMultiWindow();
		}
		if (!splitScreen && separateWindow != null) {
			changeToNotMultiWindow();
		}
	}

	/**
	 * Moves the navigation panel into its own maximized frame and remembers the divider position.
	 * Closing that frame is handled manually: the panel returns to the split pane and the menu
	 * item is unticked. The untick fires setMultiWindow(false), which does nothing because
	 * separateWindow is already null by then.
	 */
	private void changeToMultiWindow() {
		this.previousSplitPanePosition = splitPane.getDividerLocation();
		this.separateWindow = new JFrame(WINDOW_TITLE);
		separateWindow.setIconImage(getIconImage());
		separateWindow.setExtendedState(JFrame.MAXIMIZED_BOTH);
		separateWindow.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				changeToNotMultiWindow();
				multiWindowMenuItem.setSelected(false);
			}
		});
		separateWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The split pane's right slot is cleared before the panel moves to the new frame.
		splitPane.setRightComponent(null);
		separateWindow.getContentPane().add(navigationPanel);
		navigationPanel.setFullScreenLayout();
		separateWindow.pack();
		separateWindow.setVisible(true);
	}

	/**
	 * Reverses changeToMultiWindow: the panel goes back to the split pane with its default layout,
	 * the pixel divider position is restored, and the frame is disposed.
	 */
	private void changeToNotMultiWindow() {
		separateWindow.getContentPane().remove(navigationPanel);
		navigationPanel.setDefaultLayout();
		splitPane.setRightComponent(navigationPanel);
		splitPane.setDividerLocation(previousSplitPanePosition);
		separateWindow.dispose();
		separateWindow = null;
	}

	private Action getCalculateAreaAction() {
		return new AbstractAction("Calculate Area") {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (getWorld() == null) {
					return;
				}
				String minimumElevationString = JOptionPane.showInputDialog("Minimum elevation");
				if (minimumElevationString == null) {
					return;
				}
				// Integer.parseInt on the trimmed input; the number is the minimum elevation for
				// the area search.
				int minimumElevation = Integer.parseInt(minimumElevationString.trim());
				AreaCalculateFreePosition calculator = new AreaCalculateFreePosition(terrain3D.getWorld().getElevationRepository(), terrain3D.getWorld().getCellSize());
				Vector3f location = terrain3D.getPlayerLocationWC();
				// The player's world x and z are truncated to ints and translated into a grid
				// point for the calculator.
				talveno.minecraft.core.Point ascLocation = terrain3D.getWorld().translateWorldToAscCoordinate((int) location.x, (int) location.z);
				System.out.println("Calculating area");
				int squares = calculator.findArea(minimumElevation, ascLocation);
				System.out.println("Area in blocks = " + squares);
				// Hectares are cells × cellSize² / 10000; for example, 5000 cells at cell size 2
				// give 20000 m², which prints as 2.0.
				System.out.println("Area in hectares = " + (float) squares * terrain3D.getWorld().getCellSize() * terrain3D.getWorld().getCellSize() / 10000);
			}
		};
	}

	private JMenuItem getHelpMenuItem() {
		Action action = new AbstractAction("Keyboard Shortcuts") {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigationPanel.displayHelpDialog();
			}
		};
		JMenuItem result = new JMenuItem(action);
		// F1 with no modifiers opens the keyboard help.
		result.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		return result;
	}

	private JMenuItem getHelpAboutMenuItem() {
		return new JMenuItem(new AbstractAction("About Terrain Explorer") {

			@Override
			public void actionPerformed(ActionEvent e) {
				JDialog helpAboutDialog = createHelpAboutDialog();
				helpAboutDialog.setLocationRelativeTo(TerrainGui.this);
				helpAboutDialog.setVisible(true);
			}
		});
	}

	private Action getExitAction() {
		return new AbstractAction("Exit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		};
	}

	/**
	 * Reads the about text from the "/about.html" resource as UTF-8 and shows it in a label inside
	 * a modal, fixed-size dialog. A read failure is rethrown as a RuntimeException.
	 */
	private JDialog createHelpAboutDialog() {
		String htmlText;
		try {
			htmlText = CharStreams.toString(new InputStreamReader(getClass().getResourceAsStream("/about.html"), StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		JDialog dialog = GuiUtils.createJDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("About Terrain Explorer");
		JLabel label = new JLabel(htmlText);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.add(label);
		dialog.setResizable(false);
		dialog.pack();
		return dialog;
	}

	private Action getOpenAction() {
		return new AbstractAction("Load terrain data from your local computer...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				File folder = chooseFolderToOpen();
				if (folder == null) {
					return;
				}
				setSaveFolder(folder);
				initTerrain3D();
				cardLayout.show(cardPanel, LAYOUT_CANVAS);
				terrain3D.loadWorld(folder, new Runnable() {

					@Override
					public void run() {
						serverBased = false;
						worldConfig = null;
						enableMainGui();
						gpsGui.newWorld(false);
						updateSeaLevelEnabled();
						navigationPanel.getMapPanel().scrollToBoundingBox(Translate.toOsm(getWorld().getBounds()));
					}
				});
			}
		};
	}

	/**
	 * Shows modal help text with Choose and Cancel buttons and returns the chosen folder, or null
	 * on cancel, window close or a failed chooser. It returns null without showing anything if the
	 * help resource cannot be read.
	 */
	private File chooseFolderToOpen() {
		JDialog dialog = GuiUtils.createJDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Load Terrain Data");
		JTextPane jTextPane = new JTextPane();
		jTextPane.setBackground(GuiUtils.BACKGROUND);
		jTextPane.setBorder(BorderFactory.createEmptyBorder());
		jTextPane.setContentType("text/html");
		try {
			String htmlText = CharStreams.toString(new InputStreamReader(getClass().getResourceAsStream("/help_downloadingdata.html"), StandardCharsets.UTF_8));
			jTextPane.setText(htmlText);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The one-element array lets the button action store the result while the modal setVisible
		// call blocks below.
		File[] result = new File[] { null };
		JPanel panel = GuiUtils.createJPanel(new MigLayout());
		panel.add(jTextPane, "wrap");
		JPanel buttons = GuiUtils.createJPanel(new GridLayout(1, 2));
		buttons.add(new JButton(new AbstractAction("Choose folder") {

			@Override
			public void actionPerformed(ActionEvent e) {
				File chosenFolder = chooseFolder();
				if (chosenFolder != null) {
					result[0] = chosenFolder;
					dialog.setVisible(false);
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		}));
		panel.add(buttons, "span, al right, wrap");
		dialog.add(panel);
		dialog.pack();
		// The fixed size replaces the packed size, so the help pane is shown at 520 by 550.
		dialog.setSize(520, 550);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		return result[0];
	}

	final void updateBlockSizeField() {
		int cellSize = getWorld().getCellSize();
		// Singular unit for exactly 1: cell size 1 shows "1 metre", cell size 2 shows "2 metres".
		// A world must be loaded.
		navigationPanel.getBlockSizeLabel().setText(cellSize + (cellSize == 1 ? " metre" : " metres"));
	}

	/**
	 * The results dialog is built on the Swing thread, while the network search runs on its own
	 * thread. Results are kept only when their view window intersects the current world's bounds,
	 * so this needs a loaded world. IOException and ParsingException are printed; the finally
	 * block runs the callback in every case.
	 */
	private void doOnlineSearch(String searchString, Runnable runFinallyOnSwingThread) {
		String actualSearchString = searchString.trim();
		if (actualSearchString.length() == 0) {
			return;
		}
		SearchResultsPanel panel = new SearchResultsPanel(actualSearchString);
		// showing the dialog on the swing thread here.
		// the panel will be added searching will begin
		SwingUtilities.invokeLater(() -> {
			JDialog dialog = GuiUtils.createJDialog(this, Dialog.ModalityType.MODELESS);
			dialog.setTitle("Search Results");
			dialog.add(panel);
			panel.setResultsSelectionListener((searchResult) -> {
				// Selecting a result moves to the centre of its view window and then asks for
				// focus back on the main frame.
				moveLocation(Translate.fromOsm(searchResult.getViewWindow().getCentreCoordinate()));
				requestFocus();
			});
			dialog.pack();
			dialog.setVisible(true);
		});
		// starting the actual search now
		new Thread(() -> {
			try {
				List<SearchResult> searchResults = new OnlineSearchService().search(actualSearchString);
				List<SearchResult> applicable = searchResults.stream().filter(p -> p.getViewWindow().intersects(Translate.toOsm(getWorld().getBounds()))).collect(Collectors.toList());
				SwingUtilities.invokeLater(() -> panel.setDisplayedResults(applicable, actualSearchString)); // to run on swing thread
			}
			catch (IOException | ParsingException e) {
				e.printStackTrace();
			}
			finally {
				if (runFinallyOnSwingThread != null) {
					SwingUtilities.invokeLater(runFinallyOnSwingThread);
				}
			}
		}).start();
	}

	/**
	 * For online data it reloads when the target belongs to a different world, or when it lies in
	 * the current world but maps beyond ±5000 in world x or y. For example, world x 6200 in the
	 * same world forces a reload centred on the target. Because && binds tighter than ||, the
	 * distance test applies only to coordinates inside the current world. Otherwise, if the
	 * current world contains the coordinate, it moves on a new thread without rebuilding; local
	 * worlds only ever take this branch.
	 */
	private void moveLocation(Coordinate coordinate) {
		boolean changeWorld = false;
		WorldConfig newWorld = getWorldConfigForCoordinate(coordinate);
		if (serverBased) { // if we are using the online data
			talveno.minecraft.core.Point worldCoordinate = terrain3D.getWorld().translateGPSToWorldCoordinate(coordinate);
			if (!worldConfig.equals(newWorld) || getWorld().containsCoordinate(coordinate) && (Math.abs(worldCoordinate.getX()) > FLOAT_LIMIT || Math.abs(worldCoordinate.getY()) > FLOAT_LIMIT)) {
				changeWorld = true;
			}
		}
		if (newWorld != null && changeWorld) {
			terrain3D.loadWollemi(newWorld.getKey(), coordinate, terrain3D.getSeaLevel(), new Runnable() {

				@Override
				public void run() {
					worldConfig = newWorld;
					gpsGui.newWorld(true);
					updateSeaLevelEnabled();
				}
			});
		}
		else if (getWorld().containsCoordinate(coordinate)) {
			new Thread(() -> terrain3D.moveLocation(coordinate)).start(); // move location without re-creating world
		}
	}

	private Preferences getPreferences() {
		return preferences;
	}

	private void readExistingPreferences() {
		// An empty string stands for no stored folder, so previousInputFolder stays null.
		if (!getPreferences().get(PREFERENCES_INPUTFOLDER, "").equals("")) {
			previousInputFolder = new File(getPreferences().get(PREFERENCES_INPUTFOLDER, ""));
		}
	}

	private File chooseFolder() {
		// A null start folder lets the file chooser pick its default directory; only directories
		// can be selected.
		JFileChooser fileChooser = new JFileChooser(previousInputFolder);
		fileChooser.setBackground(GuiUtils.BACKGROUND);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int response = fileChooser.showDialog(this, "Choose Folder");
		if (response != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return fileChooser.getSelectedFile();
	}

	private Action getExploreWorldAction(String title, WorldConfig worldConfig) {
		return new AbstractAction(title) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Stored before the load starts, so savePlayerPosition and later reloads use this
				// world's key.
				TerrainGui.this.worldConfig = worldConfig;
				initTerrain3D();
				cardLayout.show(cardPanel, LAYOUT_CANVAS);
				Coordinate startCoordinate = worldConfig.getDefaultStartLocation();
				// A position saved for this world overrides its default start; savePlayerPosition
				// writes it with Coordinate.toString and it is read back with fromCommaString.
				String savedPosition = preferences.get(KEY_SAVED_POSITION + "_" + worldConfig.getKey(), "");
				if (savedPosition.length() > 0) {
					startCoordinate = CoordinateImpl.fromCommaString(savedPosition);
				}
				// A fresh exploration always starts at sea level 0; the callback then marks the
				// world as online and enables the GUI.
				terrain3D.loadWollemi(worldConfig.getKey(), startCoordinate, 0, new Runnable() {

					@Override
					public void run() {
						serverBased = true;
						gpsGui.newWorld(false);
						updateSeaLevelEnabled();
						enableMainGui();
					}
				});
			}

		};
	}

	/**
	 * Needs a loaded world, because updateBlockSizeField reads its cell size. It sets the divider
	 * to 85%, reveals the map and enables the goto and multi-window items.
	 */
	final void enableMainGui() {
		updateBlockSizeField();
		splitPane.setDividerLocation(DEFAULT_DIVIDER_LOCATION);
		navigationPanel.setVisible(true);
		gotoAction.setEnabled(true);
		multiWindowMenuItem.setEnabled(true);
	}

	private void savePlayerPosition(Coordinate currentPosition) {
		// Nothing is saved when the world's elevation repository has no file downloader.
		if (getWorld().getElevationRepository().getFileDownloader() == null) {
			return;
		}
		// Writes only on the first call, or after moving more than 100 m from the last saved
		// point, and only while inside the world. This keeps preference writes infrequent as the
		// player walks.
		if (savedCoordinate == null || currentPosition.distanceInMetres(savedCoordinate) > 100) {
			if (getWorld().containsCoordinate(currentPosition)) {
				preferences.put(KEY_SAVED_POSITION + "_" + worldConfig.getKey(), currentPosition.toString()); // will save periodically as the position changes
				savedCoordinate = currentPosition;
			}
		}
	}

	/**
	 * Prompts until the input parses and lies in a known world, or until the user cancels (null).
	 * Each retry shows the previous text. Input needs exactly two comma-separated parts;
	 * Double.parseDouble ignores surrounding spaces, so "-34.43, 151.23" is accepted.
	 */
	private Action getGotoAction() {
		return new AbstractAction("Goto coordinate...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				String previousInput = "";
				while (true) {
					String coordinateString = (String) JOptionPane.showInputDialog(TerrainGui.this, "Enter coordinates in format latitude, longitude", "Go to Geographical Coordinate", JOptionPane.QUESTION_MESSAGE, null, null, previousInput);
					previousInput = coordinateString;
					if (coordinateString == null) {
						return;
					}
					String[] coordinateStrings = coordinateString.split(",");
					Coordinate targetCoordinate = null;
					if (coordinateStrings.length == 2) {
						try {
							double latitude = Double.parseDouble(coordinateStrings[0]);
							double longitude = Double.parseDouble(coordinateStrings[1]);
							targetCoordinate = new CoordinateImpl(latitude, longitude);
						}
						catch (Exception e2) {
						}
					}
					if (targetCoordinate == null) {
						JOptionPane.showMessageDialog(TerrainGui.this, "Coordinate must be entered in correct format e.g. \"-34.43,151.23\"");
						continue; // goes around the while loop again
					}
					if (getWorldConfigForCoordinate(targetCoordinate) == null) {
						JOptionPane.showMessageDialog(TerrainGui.this, "That coordinate is outside the navigable area");
						continue; // goes around the while loop again
					}
					moveLocation(targetCoordinate);
					return;
				}
			}
		};
	}

	/**
	 * Longitude above 150 selects BLUE_MOUNTAINS. West of 150, latitude below -32.25 selects
	 * SYDNEY_WEST and above selects WARRUMBUNGLES. Examples: (-33.73, 150.31) gives
	 * BLUE_MOUNTAINS, (-32.94, 149.90) gives SYDNEY_WEST, (-31.32, 149.00) gives WARRUMBUNGLES.
	 * Longitude exactly 150, or latitude exactly -32.25 west of it, gives null; LIVERPOOL_RANGES
	 * is never returned.
	 */
	private WorldConfig getWorldConfigForCoordinate(Coordinate targetCoordinate) {
		if (targetCoordinate.getLongitude() > 150) {
			return BLUE_MOUNTAINS;
		}
		else if (targetCoordinate.getLongitude() < 150 && targetCoordinate.getLatitude() < -32.25) {
			return SYDNEY_WEST;
		}
		else if (targetCoordinate.getLongitude() < 150 && targetCoordinate.getLatitude() > -32.25) {
			return WARRUMBUNGLES;
		}
		else {
			return null;
		}
	}

	private Action getOptionsAction() {
		return new AbstractAction("Options..") {

			@Override
			public void actionPerformed(ActionEvent e) {
				editOptions();
			}
		};
	}

	private Action getSeaLevelAction() {
		return new AbstractAction("Change Sea Level...") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignored for local worlds, which have no online data to reload.
				if (!serverBased) {
					return;
				}
				String inputString = JOptionPane.showInputDialog(TerrainGui.this, "Enter new sea level in metres: ", terrain3D.getSeaLevel());
				if (inputString == null) { // cancelled
					return;
				}
				inputString = inputString.trim();
				// Ints.tryParse returns null for non-integers, which maps to -1. So "12" gives 12,
				// "abc" and "-5" are rejected, and 0 is accepted.
				Integer seaLevelInt = Ints.tryParse(inputString);
				int newSeaLevel = -1;
				if (seaLevelInt != null) {
					newSeaLevel = seaLevelInt;
				}
				if (newSeaLevel < 0) {
					JOptionPane.showMessageDialog(TerrainGui.this, "Sea Level must be a positive whole number: " + inputString);
					return;
				}
				// Reloads the current world around currentLocation with the new sea level, then
				// refreshes the GPS toolbar and menu states.
				terrain3D.loadWollemi(worldConfig.getKey(), currentLocation, newSeaLevel, new Runnable() {

					@Override
					public void run() {
						gpsGui.newWorld(true);
						updateSeaLevelEnabled();
					}
				});
			}
		};
	}

	private void editOptions() {
		// With no world loaded the options screen uses a cell size of 2, and before the engine exists
		// the options are read from and saved to the preferences it starts with.
		TerrainConfig terrainConfig = terrain3D == null ? TerrainConfig.loadFromPreferences() : terrain3D.getTerrainConfig();
		OptionsScreen screen = new OptionsScreen(this, terrainConfig, Terrain3D.CHUNK_WIDTH, getWorld() == null ? 2 : getWorld().getCellSize());
		screen.pack();
		screen.setLocationRelativeTo(this);
		screen.setVisible(true);
		// A cancelled options screen leaves both the engine and the preferences unchanged.
		if (!screen.isCancelled()) {
			if (terrain3D == null) {
				TerrainConfig.saveToPreferences(screen.getConfig());
			}
			else {
				terrain3D.setTerrainConfig(screen.getConfig());
			}
		}
	}

	/**
	 * Switches to Nimbus if it is installed; otherwise the default look and feel stays, and errors
	 * are only printed.
	 */
	private static void setLookAndFeel() {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setVisible(boolean b) {
		// After showing or hiding the frame, a thread waits 250 ms and then makes the card panel
		// visible on the Swing thread. An interrupted sleep just shortens the wait.
		super.setVisible(b);
		new Thread(() -> {
			try {
				Thread.sleep(250);
			}
			catch (InterruptedException e) {
			}
			SwingUtilities.invokeLater(() -> cardPanel.setVisible(true));
		}).start();
	}

	/**
	 * Updates the GPS, elevation and state readouts on every call. It recentres the map only when
	 * nothing has been centred yet or the player moved more than 10 m, so small steps do not
	 * scroll the map. The compass uses the angle of the horizontal facing vector (x, z).
	 */
	private void playerMoved(Coordinate position, float elevation, Vector3f direction) {
		navigationPanel.setGPSLocation(position);
		navigationPanel.setElevation(elevation);
		navigationPanel.setState(States.getState(position));

		if (currentLocation == null || position.distanceInMetres(currentLocation) > 10) {
			currentLocation = position;
			navigationPanel.moveMap(currentLocation);
		}
		Vector2f compass = new Vector2f(direction.x, direction.z);
		navigationPanel.setDirection(compass.getAngle());
	}

	private void addGpsToolbar() {
		// Built after the engine exists, because the toolbar is given the engine, the navigation
		// panel and this frame.
		this.gpsGui = new GPSGui(navigationPanel, terrain3D, this);
		gpsGui.addGpsToolbar();
	}

	public static void main(String[] args) {
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		EventQueue.invokeLater(() -> {
			TerrainGui terrainGui = new TerrainGui(args);
			terrainGui.setVisible(true);
		});
	}

	public void setSaveFolder(File folder) {
		previousInputFolder = folder;
		// The absolute path is stored so readExistingPreferences restores it on the next start.
		getPreferences().put(PREFERENCES_INPUTFOLDER, folder.getAbsolutePath());
	}

	public File getSaveFolder() {
		return previousInputFolder;
	}
}
