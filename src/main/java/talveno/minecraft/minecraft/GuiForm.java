/*
 * Swing window that builds a Minecraft world from a folder of terrain input files, and converts
 * coordinates between the loaded terrain and GPS. Choosing an input folder saves it in user
 * preferences and loads it on a background thread through validateInputFolder, which runs one load
 * at a time on folderLoadLock and refreshes the shared terrainData, the map image and the
 * conversion controls. The Generate action runs on its own thread: it re-validates and reloads the
 * folder, builds the world from terrainData with the chosen options, and sends the generator's
 * progress text through a pipe to a daemon thread that appends each line to the progress area. Map
 * clicks and the conversion fields translate between map, Minecraft and GPS coordinates once
 * terrain is loaded.
 */
package talveno.minecraft.minecraft;

import com.google.common.base.Splitter;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;
import net.morbz.minecraft.world.World;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.CoordinateImpl;
import talveno.minecraft.core.TerrainData;

public class GuiForm extends JFrame {

    /**
     * Preference keys under this package's user node; readExistingPreferences reads both at
     * startup, and setInputFolder and setOutputFolder rewrite them on every change.
     */
    private static final String PREFERENCES_OUTPUTFOLDER = "OutputFolder";
    private static final String PREFERENCES_INPUTFOLDER = "InputFolder";
    /**
     * Disabled while a generation thread runs and re-enabled in that thread's finally block, so
     * only one generation is started from the button at a time.
     */
    private final JButton goButton;
    private JTextField minecraftWorldNameField;
    private final ImagePanel mapImage;
    private JTextField cellsizeField;

    private JTextField minecraftCoordinateTextField;
    private JTextField minecraftCoordinateResult;
    private JTextField gpsCoordinateTextField;
    private JTextField gpsCoordinateResult;
    private JPanel conversionPanel;
    private JButton convertMinecraftButton;
    private JButton convertGPSButton;
    private JPanel elevationPanel;
    private JLabel elevationRangeLabel;
    private JRadioButton ensureHighestElevations;
    private JCheckBox osmFeatures;
    private JCheckBox vegetationCheckbox;
    private JCheckBox addGPXTracks;
    private JTextField summitElevationTextField;
    private JTextField areaResultTextField;

    private JTextField inputFolderField;
    private JTextField outputFolderField;
    private JTextArea progressDisplay;

    /**
     * Start folder for the input chooser; the area action also passes it to VegetationGenerator as
     * the folder to read from.
     */
    private File previousInputFolder;
    private File previousOutputFolder;
    private Preferences preferences;

    /**
     * Null until a folder loads successfully, and reset to null at the start of every load. The
     * map click, conversion and generation code all read whatever value it holds at the time.
     */
    private TerrainDataMinecraft terrainData;
    /**
     * Guards validateInputFolder so a load started by choosing a folder and one started by
     * Generate cannot interleave their writes to terrainData.
     */
    private final Object folderLoadLock = new Object();
    /**
     * Set by the Calculate area action and cleared on each folder load; while non-null,
     * updateMapImage paints its in-area cells black.
     */
    private AreaCalculator areaCalculator;
    private static final int prominence = 150;
    /**
     * Read only in the constructor; while false the area panel is never built, so
     * summitElevationTextField and areaResultTextField stay null.
     */
    private static boolean calculateArea = false;
    private static final boolean debug = false;
    /**
     * When non-null, updateMapImage draws tree heights instead of terrain elevation.
     */
    private VegetationGenerator vegetationData;

    public GuiForm() {
        setTitle("Minecraft Terrain Generator");
        addWindowIcon(this);
        // Must be assigned before createBasicOptionsPanel, which calls readExistingPreferences
        // and, through it, setOutputFolder; both use this field.
        preferences = Preferences.userNodeForPackage(getClass());
        JPanel panel = new JPanel(new MigLayout());
        JPanel basicOptionsPanel = createBasicOptionsPanel();
        // The elevation panel is built hidden and nested into the basic options tab;
        // validateInputFolder shows it only when the loaded range is too tall.
        createElevationPanel();
        basicOptionsPanel.add(elevationPanel, "span 4, wrap");
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        tabbedPane.add("Basic Options", basicOptionsPanel);
        JPanel advancedOptionsPanel = createAdvancedOptionsPanel();
        tabbedPane.add("Advanced", advancedOptionsPanel);
        panel.add(tabbedPane, "wrap");
        goButton = new JButton(getGenerateWorldAction());
        panel.add(goButton, "wrap");
        panel.add(new JPanel(), "wrap");//empty space
        createConversionPanel();
        panel.add(conversionPanel, "wrap");
        if (calculateArea) {
            JPanel areaPanel = new JPanel(new MigLayout());
            areaPanel.add(new JLabel("Minimum elevation: "));
            summitElevationTextField = new JTextField(10);
            areaPanel.add(summitElevationTextField);
            areaPanel.add(new JButton(getCalculateAreaAction()));
            areaResultTextField = new JTextField(10);
            areaPanel.add(areaResultTextField, "wrap");
            panel.add(areaPanel, "wrap");
        }
        // Filled only by the reader thread of a running generation, one line per invokeLater call.
        progressDisplay = new JTextArea(20, 60);
        progressDisplay.setEditable(false);

        JScrollPane scrollPane = new JScrollPane(progressDisplay);
        panel.add(scrollPane);
        JPanel container = new JPanel();
        container.setSize(1000, 1000);
        container.setPreferredSize(new Dimension(1000, 1000));
        mapImage = new ImagePanel();
        // Clicks are ignored until terrain is loaded; mapClicked checks terrainData first.
        mapImage.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mapClicked(e);
            }
        });
        container.add(mapImage);
        // With no terrain loaded yet, this shows a blank 1000 by 1000 transparent image; mapImage
        // must already exist here.
        updateMapImage();
        panel.add(container);
        add(panel);
        // Disables every conversion field and button at startup, since terrainData is still null.
        updateConversionControls();
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    private JPanel createBasicOptionsPanel() {
        JPanel basicOptionsPanel = new JPanel(new MigLayout());
        basicOptionsPanel.add(new JLabel("Folder containing .asc files from Elvis: "));
        inputFolderField = new JTextField("", 50);
        basicOptionsPanel.add(inputFolderField);
        JButton button = new JButton(getChooseInputFolderAction());
        basicOptionsPanel.add(button, "wrap");
        basicOptionsPanel.add(new JLabel("Output folder for generated Minecraft world"));
        outputFolderField = new JTextField("", 50);
        basicOptionsPanel.add(outputFolderField);
        JButton chooseOutButton = new JButton(getChooseOutputFolderAction());
        basicOptionsPanel.add(chooseOutButton);
        // Must run after outputFolderField is created, because a saved output folder is written
        // straight into that field.
        readExistingPreferences();

        JButton setToMinecraftFolderButton = new JButton(getSetToMinecraftFolderAction());
        basicOptionsPanel.add(setToMinecraftFolderButton, "wrap");

        basicOptionsPanel.add(new JLabel("Minecraft World Name"));
        minecraftWorldNameField = new JTextField(30);
        basicOptionsPanel.add(minecraftWorldNameField,"wrap");
        return basicOptionsPanel;
    }

    private void createConversionPanel() {
        conversionPanel = new JPanel(new MigLayout());
        conversionPanel.add(new JLabel("Minecraft x,y to GPS lat,lon: "));
        minecraftCoordinateTextField = new JTextField(20);
        conversionPanel.add(minecraftCoordinateTextField);
        minecraftCoordinateResult = new JTextField(20);
        convertMinecraftButton = new JButton(getConvertMinecraftToGPSAction());
        conversionPanel.add(convertMinecraftButton);
        conversionPanel.add(minecraftCoordinateResult, "wrap");
        conversionPanel.add(new JLabel("GPS lat,lon to Minecraft x,y: "));
        gpsCoordinateTextField = new JTextField(20);
        conversionPanel.add(gpsCoordinateTextField);
        gpsCoordinateResult = new JTextField(20);
        convertGPSButton = new JButton(getConvertGPSToMinecraftAction());
        conversionPanel.add(convertGPSButton);
        conversionPanel.add(gpsCoordinateResult, "wrap");
        conversionPanel.setBorder(BorderFactory.createTitledBorder("Convert coordinates"));
        // Disabling the panel alone does not disable its children, so updateConversionControls
        // also toggles each field and button.
        conversionPanel.setEnabled(false);
    }

    /**
     * All three feature checkboxes start selected through createCheckBox; their states are read
     * only when Generate runs.
     */
    private JPanel createAdvancedOptionsPanel() {
        JPanel advancedOptionsPanel = new JPanel(new MigLayout());
        cellsizeField = new JTextField(2);
        advancedOptionsPanel.add(new JLabel("Minecraft Block Size (metres): (optional)"));
        advancedOptionsPanel.add(cellsizeField,"wrap");
        osmFeatures = createCheckBox("Add roads, firetrails, creeks and tracks");
        advancedOptionsPanel.add(osmFeatures,"wrap");
        vegetationCheckbox = createCheckBox("Add vegetation (if Point Cloud Data present)");
        advancedOptionsPanel.add(vegetationCheckbox,"wrap");
        addGPXTracks = createCheckBox("Add GPX tracks (if present)");
        advancedOptionsPanel.add(addGPXTracks, "wrap");
        return advancedOptionsPanel;
    }

    /**
     * The two radio buttons share a group, so exactly one stays selected; only
     * ensureHighestElevations is kept, and its state is passed to createWorld.
     */
    private void createElevationPanel() {
        elevationPanel = new JPanel(new MigLayout());
        elevationRangeLabel = new JLabel("Elevation range will not fit in Minecraft.");
        elevationPanel.add(elevationRangeLabel,"wrap");
        ensureHighestElevations = new JRadioButton("Ensure Highest points appear correctly: (mountains)");
        JRadioButton ensureLowestElevations = new JRadioButton("Ensure Lowest points appear correctly: (valleys)");
        elevationPanel.add(ensureHighestElevations,"wrap");
        elevationPanel.add(ensureLowestElevations,"wrap");
        ensureHighestElevations.setSelected(true);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(ensureHighestElevations);
        buttonGroup.add(ensureLowestElevations);
        elevationPanel.setVisible(false);
    }

    private JCheckBox createCheckBox(String s) {
        JCheckBox result = new JCheckBox(s);
        result.setSelected(true);
        return result;
    }

    private Action getPrintMemoryAction() {
        return new AbstractAction("Memory Dump") {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("Total Memory = " + formatRam(Runtime.getRuntime().totalMemory()));
                System.out.println("Free Memory = " + formatRam(Runtime.getRuntime().freeMemory()));
                System.out.println("Used Memory = " + formatRam(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                System.out.println();
            }

            // Integer division truncates to whole megabytes: 1,572,864 bytes gives "1MB" and
            // anything under 1,048,576 gives "0MB".
            private String formatRam(long bytes){
                return bytes / (1024*1024)  + "MB";
            }
        };
    }

    private void mapClicked(MouseEvent e) {
        if (terrainData == null) return;
        // Converts the click from panel coordinates to a pixel of the displayed image, taking the
        // current zoom into account.
        Point imagePoint = ImageGeometry.getImagePoint(mapImage.getImage(),e.getPoint(),mapImage.getSize(),mapImage.getZoomModel().isZoomed());
        // The factor is the map image's sampling step, not taken from the terrain data.
        int minecraftX = (int) (imagePoint.getX() * ElevationImage.scale);
        int minecraftY = (int) (imagePoint.getY() * ElevationImage.scale);
        // Written in the same three-value form the GPS-to-Minecraft conversion uses, so a clicked
        // point looks the same as a converted one.
        gpsCoordinateResult.setText(minecraftX + " 270 " + minecraftY);
        Coordinate gps = terrainData.translateLocalCoordinateToGPS(minecraftX, minecraftY);
        // The GPS result goes into the Minecraft-to-GPS result field, so both result fields
        // describe the clicked point.
        minecraftCoordinateResult.setText(gps.toString());
        coordinateClicked(gps);

    }

    private void coordinateClicked(Coordinate gps) {
    }

    /**
     * Enabled only when terrain is loaded and it has a coordinate translator; called after every
     * load, reset and generation so the controls track terrainData.
     */
    private void updateConversionControls() {
        boolean enabled = terrainData != null && terrainData.getCoordinateTranslator() != null;
        conversionPanel.setEnabled(enabled);
        minecraftCoordinateTextField.setEnabled(enabled);
        minecraftCoordinateResult.setEnabled(enabled);
        convertMinecraftButton.setEnabled(enabled);
        gpsCoordinateTextField.setEnabled(enabled);
        gpsCoordinateResult.setEnabled(enabled);
        convertGPSButton.setEnabled(enabled);
    }

    private void addWindowIcon(JFrame frame) {
        List<Image> images = new ArrayList<Image>();
        try {
            // Loaded from the classpath; on an IOException the stack trace is printed and the
            // window keeps its default icon.
            images.add(ImageIO.read(getClass().getResourceAsStream("/Mountain_icon240px.png")));
            frame.setIconImages(images);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Action getCalculateAreaAction() {
        return new AbstractAction("Calculate area") {
            @Override
            public void actionPerformed(ActionEvent e) {
                double minimumElevation;
                try {
                    // A non-numeric entry shows the parser's message and stops before any area is
                    // computed.
                    minimumElevation = Double.parseDouble(summitElevationTextField.getText());
                }catch(NumberFormatException ex){
                    JOptionPane.showMessageDialog(GuiForm.this,ex.getMessage());
                    return;
                }
                Coordinate gps = getEnteredGPSCoordinate();
                if (gps == null) {
                    JOptionPane.showMessageDialog(GuiForm.this, "GPS Coordinate for area has not been entered correctly");
                    return;
                }
                // The GPS point is turned into a local grid cell, which becomes the start cell for
                // the area search.
                talveno.minecraft.core.Point minecraftCoordinate = terrainData.translateGPSToLocalCoordinate(gps);
                areaCalculator = new AreaCalculator();
                int areaInPixels = areaCalculator.findArea(minecraftCoordinate.getX(),minecraftCoordinate.getY(),terrainData.getData(),minimumElevation, null);
                // Each cell is cellSize metres square: 500 cells at a cell size of 2 give 500 × 2
                // × 2 = 2000 m², which the next line turns into 0.2 hectares.
                int areaInSquareMetres = areaInPixels * terrainData.getCellSize() * terrainData.getCellSize();
                double areaInHectares = areaInSquareMetres / 10000.0;
                areaResultTextField.setText(Double.toString(areaInHectares));
                // areaCalculator is now set, so the redrawn map shows the found area in black.
                updateMapImage();

                try {
                    VegetationGenerator treeAdder = new VegetationGenerator(terrainData, previousInputFolder);
                    // The trees are chosen from the same in-area grid the map just drew, and are
                    // only printed to standard output.
                    List<VegetationGenerator.Tree> trees = treeAdder.getTallestTreesInArea(areaCalculator.getInarea(), 30);

                    for (VegetationGenerator.Tree tree : trees) {
                        Coordinate treeLocation = terrainData.translateLocalCoordinateToGPS(tree.x,tree.y);
                        System.out.println(treeLocation + " Height = " + tree.height + " Base = " + tree.baseElevation + " " + tree.x + " 270 " + tree.y);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        };
    }

    private Action getConvertGPSToMinecraftAction() {
        return new AbstractAction("Convert lat,lng to x,y --->") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing until terrain has loaded.
                if (terrainData == null) return;
                String errorMessage = null;
                Coordinate gpsCoordinate = getEnteredGPSCoordinate();
                if (gpsCoordinate != null) {
                    talveno.minecraft.core.Point result = terrainData.translateGPSToLocalCoordinate(gpsCoordinate);
                    // A null result means the translator could not place the point; it is reported
                    // in a dialog rather than shown in the field.
                    if (result != null) {
                        gpsCoordinateResult.setText(result.getX() + " 270 " + result.getY());
                    } else {
                        errorMessage = "Could not translate coordinate";
                    }
                } else {
                    errorMessage = "Enter gps coordinates in format lat,lon e.g. \"-34.1,152.3\"";
                }
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog(GuiForm.this, errorMessage);
                }
            }
        };
    }

    /**
     * Expects exactly one comma, as in "lat,lon". Any other field count, or a non-numeric part,
     * returns null.
     */
    private Coordinate getEnteredGPSCoordinate() {
        String xyCoordinate = gpsCoordinateTextField.getText();
        // Splitter keeps empty pieces, so "1," gives two fields with an empty second one, which
        // tryParse rejects; " -34.1 , 152.3 " is trimmed and parses to -34.1 and 152.3.
        List<String> fields = Splitter.on(",").splitToList(xyCoordinate);
        if (fields.size() != 2) return null;
        Double x = Doubles.tryParse(fields.get(0).trim());
        Double y = Doubles.tryParse(fields.get(1).trim());
        if (x == null || y == null) return null;
        return new CoordinateImpl(x,y);
    }


    private Action getConvertMinecraftToGPSAction() {
        return new AbstractAction("Convert x,y to lat,lng --->") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (terrainData == null) return;
                String xyCoordinate = minecraftCoordinateTextField.getText();
                List<String> fields = Splitter.on(",").splitToList(xyCoordinate);
                String errorMessage = null;
                // Input must be "x,y" with whole numbers.
                if (fields.size() != 2 || Ints.tryParse(fields.get(0).trim()) == null || Ints.tryParse(fields.get(1).trim()) == null) {
                    errorMessage = "Enter minecraft coordinates in format x,y e.g. \"5600,324\"";
                } else {
                    // parseInt cannot throw here, because tryParse has just accepted both trimmed
                    // fields.
                    int x = Integer.parseInt(fields.get(0).trim());
                    int y = Integer.parseInt(fields.get(1).trim());
                    Coordinate result = terrainData.translateLocalCoordinateToGPS(x, y);
                    if (result != null) {
                        minecraftCoordinateResult.setText(result.toString());
                    } else {
                        errorMessage = "Could not translate coordinate";
                    }
                }
                if (errorMessage != null) {
                    JOptionPane.showMessageDialog(GuiForm.this, errorMessage);
                }
            }
        };
    }

    private AbstractAction getSetToMinecraftFolderAction() {
        return new AbstractAction("Set to Minecraft Folder") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds the saves path under APPDATA with a backslash separator; if APPDATA is
                // unset, getenv returns null and the File constructor uses the child path on its
                // own.
                String folder = System.getenv("APPDATA");
                File minecraftFolder = new File(folder, ".minecraft\\saves");
                setOutputFolder(minecraftFolder);
            }
        };
    }


    /**
     * An empty string is the "not set" marker. A saved input folder only becomes the chooser's
     * start folder and is not loaded; a saved output folder is restored into the field.
     */
    private void readExistingPreferences() {
        if (!preferences.get(PREFERENCES_INPUTFOLDER, "").equals("")){
            previousInputFolder = new File(preferences.get(PREFERENCES_INPUTFOLDER, ""));
        }
        if (!preferences.get(PREFERENCES_OUTPUTFOLDER, "").equals("")){
            setOutputFolder(new File(preferences.get(PREFERENCES_OUTPUTFOLDER, "")));
        }
    }

    /**
     * Stores the absolute path in the field, the chooser start folder and the preferences, so the
     * next launch restores it.
     */
    private void setOutputFolder(File folder) {
        outputFolderField.setText(folder.getAbsolutePath());
        previousOutputFolder = folder;
        preferences.put(PREFERENCES_OUTPUTFOLDER, folder.getAbsolutePath());
    }

    private void setInputFolder(final File folder) {
        inputFolderField.setText(folder.getAbsolutePath());
        previousInputFolder = folder;
        preferences.put(PREFERENCES_INPUTFOLDER, folder.getAbsolutePath());
        // The load runs off the event thread so the chooser callback returns at once;
        // validateInputFolder then takes folderLoadLock.
        new Thread(() -> validateInputFolder(folder)).start(); //decide if the map has too much range
    }

    /**
     * Checks run in order and stop at the first failure. An empty cell size passes, while "0" or
     * "abc" fails. The dialog is posted with invokeLater because this runs on the generation
     * thread.
     */
    private boolean validateAllInputs() {
        String errorMessage = null;
        JTextField errorField = null;
        if (inputFolderField.getText().trim().equals("")) {
            errorMessage = "Please choose an input folder";
            errorField = inputFolderField;
        } else if (outputFolderField.getText().trim().equals("")) {
            errorMessage = "Please choose an output folder";
            errorField = outputFolderField;
        } else if (minecraftWorldNameField.getText().trim().equals("")){
            errorMessage = "Please enter a Minecraft World Name";
            errorField = minecraftWorldNameField;
        } else if (!cellsizeField.getText().trim().equals("") && !isPositiveIntegerString(cellsizeField.getText().trim())){
            errorMessage = "Cell size must be a positive integer";
            errorField = cellsizeField;
        }
        if (errorMessage != null){
            String finalErrorMessage = errorMessage;
            JTextField finalErrorField = errorField;
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(GuiForm.this, finalErrorMessage, "There is a problem", JOptionPane.ERROR_MESSAGE);
                finalErrorField.requestFocusInWindow();
            });
            return false;
        }
        // Reloads the folder even if it was already loaded, so generation uses terrain built with
        // the current cell size field.
        return validateInputFolder(new File(inputFolderField.getText().trim()));
    }

    /**
     * Accepts only integers above zero. "0" and "-3" fail, as does anything that does not parse.
     */
    private boolean isPositiveIntegerString(String value) {
        try{
            return Integer.parseInt(value) > 0;
        }catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * Runs on a background thread when an input folder is chosen, and on the generation thread
     * during validation; one at a time, so a load still running is finished before the other
     * starts. It first clears the loaded terrain and area so the map and conversion controls never
     * show data from the previous folder while the new one loads.
     */
    private boolean validateInputFolder(File folder) {
        synchronized (folderLoadLock) {
            terrainData = null;
            areaCalculator = null;
            updateMapImage();
            updateConversionControls();

            try {
                String errorMessage = TerrainData.validateDirectoryWithFiles(folder);
                if (errorMessage != null){
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(GuiForm.this, errorMessage, "There is a problem", JOptionPane.ERROR_MESSAGE);
                    });
                    // terrainData stays null after this, so the map stays blank and the conversion
                    // controls stay disabled.
                    return false;
                }
                // -1 means no override; so does a field that is not a positive integer, which the
                // Generate action reports before it gets here.
                int cellSizeOverride = -1;
                String cellSizeString = cellsizeField.getText().trim();
                if (isPositiveIntegerString(cellSizeString)){
                    cellSizeOverride = Integer.parseInt(cellSizeString);
                }
                terrainData = new TerrainDataMinecraft(folder, cellSizeOverride);
                updateMapImage();
                ElvisWorldGenerator.printMem();
                updateConversionControls();
                // Compares the height range, in blocks, against 256: a range of 1100 m at cell
                // size 4 is 275 blocks and shows the panel, while at cell size 5 it is 220 and
                // hides it.
                boolean tooBig = (terrainData.getMaxElevation() - terrainData.getMinElevation()) / terrainData.getCellSize() > 256;
                elevationPanel.setVisible(tooBig);
                // The label is updated on every load but only seen while the panel is visible.
                elevationRangeLabel.setText("Elevation range is too large to fit in Minecraft. Range is " + ((int)(terrainData.getMaxElevation() - terrainData.getMinElevation())) + " metres");

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every exit path, including the early return after a validation error.
                System.gc();
            }
            return true;
        }
    }

    private static void setLookAndFeel(){
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // The Nimbus look is used when it is installed; if it is missing, or setting it
                // throws, the system look and feel below is used instead.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    private Action getGenerateWorldAction() {
        return new AbstractAction("Generate Minecraft World") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Generation runs on its own thread so the window keeps repainting and the
                // progress area can update during the run.
                new Thread(() -> {
                    BufferedReader reader = null;
                    ElvisWorldGenerator elvisWorldGenerator = null;
                    try {
                        System.gc();
                        goButton.setEnabled(false);
                        goButton.setToolTipText("World generation in progress. Please wait...");
                        // Returning here still runs the finally block, which re-enables the
                        // button.
                        if (!validateAllInputs()) return;

                        // The generator and world write into printStream, and the reader thread
                        // reads the other end of the same pipe into the progress area.
                        PipedInputStream inputStream = new PipedInputStream();
                        PrintStream printStream = createPrintStream(inputStream);
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        Thread readerThread = createReaderThread(reader);
                        // Started before any output is written; a full pipe blocks the writer
                        // until this thread reads from it.
                        readerThread.start();
                        // Uses the terrainData that validateAllInputs just reloaded.
                        elvisWorldGenerator = new ElvisWorldGenerator(new File(inputFolderField.getText().trim()),terrainData);
                        elvisWorldGenerator.setAddOSMFeatures(osmFeatures.isSelected());
                        elvisWorldGenerator.setAddVegetation(vegetationCheckbox.isSelected());
                        elvisWorldGenerator.setAddGPXTracks(addGPXTracks.isSelected());
                        elvisWorldGenerator.setOutputWriter(printStream);
                        String worldName = minecraftWorldNameField.getText().trim();
                        World world = elvisWorldGenerator.createWorld(worldName,ensureHighestElevations.isSelected());
                        System.out.println("Created WORLD");
                        // Detaching the writer and dropping the generator before the gc call lets
                        // its memory be reclaimed before the world is saved.
                        elvisWorldGenerator.setOutputWriter(null);
                        elvisWorldGenerator = null;
                        System.gc();
                        updateMapImage();
                        updateConversionControls();
                        // Progress from saving goes through the same pipe, so it appears in the
                        // same progress area.
                        world.setOutputPrintStream(printStream);
                        world.save(new File(outputFolderField.getText().trim()));
                        System.out.println("Saved WORLD");
                        JOptionPane.showMessageDialog(GuiForm.this, "Finished creating world \"" + worldName + "\"");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(GuiForm.this, e1.getMessage(), "There is a problem", JOptionPane.ERROR_MESSAGE);
                    }catch(OutOfMemoryError e2){
                        JOptionPane.showMessageDialog(GuiForm.this, "The system ran out of memory trying to create the Minecraft file. Try reducing the number of input files, or increasing the Cell Size.");
                    } finally {
                        goButton.setEnabled(true);
                        goButton.setToolTipText("");
                        try {
                            if (reader != null) {
                                // Closing the BufferedReader makes the reader thread's next
                                // ready() call throw an IOException, which ends its loop.
                                reader.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        System.gc();
                    }

                }).start();
            }
        };
    }

    /**
     * Chooses the image source in order: vegetation tree heights, then terrain elevation scaled
     * between its minimum and maximum, then a blank 1000 by 1000 image. Any area is overlaid on it
     * and the view is zoomed to fit.
     */
    private void updateMapImage() {
        BufferedImage image;
        if (vegetationData != null){
            image = new ElevationImage().createImage(vegetationData.getTreeHeights(),0,(int) vegetationData.getTrees().get(10).height);
        }else {

            if (terrainData != null) {
                image = new ElevationImage().createImage(terrainData.getData(), (int) terrainData.getMinElevation(), (int) terrainData.getMaxElevation());

            } else {
                image = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
            }
        }
        updateImageWithArea(image, areaCalculator);

        mapImage.setImage(image);
        mapImage.getZoomModel().zoomToScreen();
        mapImage.zoomChanged();
        mapImage.repaint();
    }

    /**
     * Maps grid cells to image pixels by the ratio of grid width to image width: with 4000 cells
     * and a 1000 px image the ratio is 4, so cell (2003, 800) marks pixel (500, 200). Several
     * cells can land on one pixel, and cells that fall outside the image are skipped by the catch
     * below.
     */
    private void updateImageWithArea(BufferedImage image, AreaCalculator areaCalculator) {
        if (areaCalculator == null) return;
        boolean[][] inArea = areaCalculator.getInarea();
        double scale = (double) inArea.length / image.getWidth();
        for (int x = 0;x< inArea.length;x++){
            for(int y = 0;y<inArea[0].length;y++){
                if (inArea[x][y]){
                    try {
                        image.setRGB((int) (x/scale), (int) (y/scale), Color.BLACK.getRGB());
                    }catch(ArrayIndexOutOfBoundsException e){
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Connects a new PipedOutputStream to the given input; if connecting throws, the trace is
     * printed and null is returned.
     */
    private PrintStream createPrintStream(PipedInputStream inputStream) {
        try {
            OutputStream outputStream = new PipedOutputStream(inputStream);
            return new PrintStream(outputStream);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Polls ready() every 500 ms instead of blocking in readLine, and appends each line on the
     * event thread. The loop ends on an interrupt or when the closed reader throws. As a daemon
     * thread it does not keep the JVM running.
     */
    private Thread createReaderThread(BufferedReader reader) {
        Thread readerThread = new Thread(() -> {
            while (!Thread.interrupted()){
                String line;
                try {
                    if (reader.ready()) {
                        line = reader.readLine();
                        SwingUtilities.invokeLater(() -> {
                            progressDisplay.append(line);
                            progressDisplay.append(System.lineSeparator());
                        });
                    } else {
                        Thread.sleep(500);
                    }
                } catch (IOException | InterruptedException e) {
                    break;
                }
            }
        });
        readerThread.setDaemon(true);
        return readerThread;
    }

    private Action getChooseOutputFolderAction() {
        return new AbstractAction("Choose") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Cancelling the chooser returns null and leaves the output folder unchanged.
                File directory = chooseFolder(previousOutputFolder);
                if (directory == null) return;
                setOutputFolder(directory);
            }
        };
    }

    private Action getChooseInputFolderAction() {
        return new AbstractAction("Choose") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Cancelling leaves the input folder and loaded terrain unchanged; a chosen folder
                // starts a new load.
                File directory = chooseFolder(previousInputFolder);
                if (directory == null) return;
                setInputFolder(directory);
            }
        };
    }

    private File chooseFolder(File startFolder) {
        // A null start folder makes JFileChooser open in the user's default directory.
        JFileChooser fileChooser = new JFileChooser(startFolder);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int response = fileChooser.showDialog(this, "Choose Folder");
        if (response != JFileChooser.APPROVE_OPTION) return null;
        return fileChooser.getSelectedFile();
    }

    public static void main(String[] args) {
        // The look and feel is set before any component is created, so the whole window uses it.
        setLookAndFeel();
        GuiForm form = new GuiForm();
        form.setVisible(true);
    }
}
