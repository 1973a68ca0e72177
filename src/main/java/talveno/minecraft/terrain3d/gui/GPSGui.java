/*
 * Links a GPSRecorder to the map panel and to the 3D terrain. Toolbar buttons toggle, undo, save,
 * load and clear the recording. A map painter draws the entries as a red line, player moves feed
 * positions to the recorder, and a terrain click adds a straight run of points from the last entry
 * to the clicked spot. Work that queries the world runs on new threads, and button state is
 * refreshed on the Swing thread through invokeLater. addGpsToolbar must run before newWorld,
 * because updateGPSButtons reads the buttons and icons that addGpsToolbar creates.
 */
package talveno.minecraft.terrain3d.gui;

import com.google.common.io.Files;
import com.jme3.math.Vector3f;
import com.simsilica.mathd.Vec3i;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import nu.xom.ParsingException;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.Location;
import talveno.minecraft.core.Point;
import talveno.minecraft.terrain3d.GPSRecorder;
import talveno.minecraft.terrain3d.GPXReader;
import talveno.minecraft.terrain3d.GPXWalk;
import talveno.minecraft.terrain3d.Terrain3D;
import talveno.minecraft.terrain3d.Translate;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.MapPanelPainter;

/**
 * Toolbar, map overlay and click handling for recording a route; gpsRecorder stays null until
 * newWorld runs, and the map painter, playerMoved and map clicks all tolerate that.
 */
public class GPSGui {

    /**
     * These buttons and icons are created by addGpsToolbar and stay null until it runs.
     */
    private JButton gpsToggle;
    private GPSRecorder gpsRecorder;
    private ImageIcon gpsOffIcon;
    private ImageIcon gpsOnIcon;
    private JButton saveButton;
    private JButton clearButton;
    private JButton undoButton;
    private JButton loadButton;

    private NavigationPanel navigationPanel;
    private Terrain3D terrain3D;
    private TerrainGui terrainGui;

    public GPSGui(NavigationPanel navigationPanel, Terrain3D terrain3D, TerrainGui terrainGui) {
        this.navigationPanel = navigationPanel;
        this.terrain3D = terrain3D;
        this.terrainGui = terrainGui;

        // Only playerMoved and mouseClicked act; the other callbacks are deliberately empty.
        terrain3D.addTerrain3DListener(new Terrain3D.Terrain3DListener() {
            @Override
            public void playerMoved(Vector3f location, Vec3i chunkLocation, Coordinate position, float groundElevation, Vector3f facingDirection) {
                if(gpsRecorder == null) return;
                // This runs on whatever thread fires the listener, so the button refresh is handed
                // to the Swing event thread instead of being done here.
                gpsRecorder.update(location, chunkLocation);
                SwingUtilities.invokeLater(() -> updateGPSButtons());
            }

            @Override
            public void mouseClicked(Coordinate position) {
                handleMouseClick(position);
            }

            @Override
            public void errorOccurred(Exception exception) {}

            @Override
            public void mousePressed() {
            }

            @Override
            public void mouseReleased() {
            }
        });
    }

    private void handleMouseClick(Coordinate position) {
        // A click needs an existing last entry to draw a line from, so clicks before anything is
        // recorded are ignored.
        if(gpsRecorder == null) return;
        GPSRecorder.GPSEntry lastEntry = gpsRecorder.getLastEntry();
        if(lastEntry == null) {
            return;
        }

        // Coordinate translation and height lookups run off the Swing thread.
        new Thread(() -> {
            Point newCoordinate = terrain3D.getWorld().translateGPSToWorldCoordinate(position);
            Point previousPoint = terrain3D.getWorld().translateGPSToWorldCoordinate(lastEntry.coordinate);
            // Point's y holds the world z axis here, as the Vector3f built below shows.
            List<Point> points = getPointsBetween(previousPoint.getX(), previousPoint.getY(), newCoordinate.getX(), newCoordinate.getY());

            List<Vector3f> points3D = new ArrayList<>();
            int i = 0;
            for (Point point : points) {
                i++;
                // Keeps every other point, the 1st, 3rd, 5th and so on, halving the density of the
                // line; the last point, the clicked position, is always kept.
                if(i % 2 == 0 && i < points.size()) continue;
                Vector3f nextPoint = new Vector3f(point.getX(), 0, point.getY());
                // Each point is lifted 2 units above the terrain height found at its x and z.
                nextPoint.y = terrain3D.getWorld().getWorldHeight(nextPoint) + 2;
                points3D.add(nextPoint);
            }
            // All of the new points are handed to the recorder in one call, after every height has
            // been looked up.
            gpsRecorder.addGpsEntries(points3D);
        }).start();
    }

    public void addGpsToolbar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setOpaque(false);
        TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "GPS Recording", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP);
        toolBar.setBorder(border);
        toolBar.setFloatable(false);

        gpsToggle = new JButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Needs the recorder that newWorld creates.
                gpsRecorder.toggleEnabled();
                updateGPSButtons();
            }
        });
        // The leading slash resolves the icon from the classpath root.
        gpsOffIcon = new ImageIcon(getClass().getResource("/gpsicon.png"));
        gpsOnIcon = new ImageIcon(getClass().getResource("/gpsicon_recording.png"));
        gpsToggle.setIcon(gpsOffIcon);
        gpsToggle.setFocusable(false);
        toolBar.add(gpsToggle);

        undoButton = new JButton();
        undoButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undoGPS();
                updateGPSButtons();
            }
        });
        undoButton.setToolTipText("Undo last coordinate");
        undoButton.setIcon(new ImageIcon(getClass().getResource("/undoicon.png")));
        undoButton.setFocusable(false);
        toolBar.add(undoButton);

        saveButton = new JButton();
        saveButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAsGpx();
            }
        });
        saveButton.setToolTipText("Save as GPX");
        saveButton.setIcon(new ImageIcon(getClass().getResource("/saveicon.png")));
        saveButton.setFocusable(false);
        toolBar.add(saveButton);

        loadButton = new JButton();
        loadButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadGPX();
            }
        });
        loadButton.setToolTipText("Load GPX File");
        loadButton.setIcon(new ImageIcon(getClass().getResource("/openInBrowserIcon.png")));
        loadButton.setFocusable(false);
        toolBar.add(loadButton);

        clearButton = new JButton();
        clearButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                gpsRecorder.clear();
                updateGPSButtons();
            }
        });
        clearButton.setToolTipText("Clear GPS");
        clearButton.setIcon(new ImageIcon(getClass().getResource("/clearicon.png")));
        clearButton.setFocusable(false);
        toolBar.add(clearButton);

        navigationPanel.getMapPanel().addPainter(new MapPanelPainter() {
            @Override
            public void paintOnMap(Graphics2D g2, MapPanel mapPanel) {
                // The gpsRecorder field is read at each paint, so after newWorld swaps in a new
                // recorder the map draws the new route.
                paintGPS(g2, mapPanel, gpsRecorder);
            }
        });

        navigationPanel.addGpsToolbar(toolBar);
    }

    private void loadGPX() {
        File loadFile = chooseLoadFile();
        if(loadFile == null) return;
        // The chosen folder is remembered before parsing, so it is kept even when reading the file
        // fails.
        terrainGui.setSaveFolder(loadFile.getParentFile());
        try {
            List<List<Location>> gpsRoutes = GPXReader.getCoordinatesFromGPX(loadFile);
            if(gpsRoutes.isEmpty()) return;
            // Only the first route in the file is used; a file with no routes is ignored without
            // any message.
            List<Location> gpsRoute = gpsRoutes.get(0);
            new Thread(() -> {
                gpsRecorder.setRoute(gpsRoute);
                // The player is moved to the start of the route only when no loaded entry lies
                // within view distance, so a route loaded nearby leaves the view where it is.
                if(!isGPSRouteCurrentlyVisible()) {
                    terrain3D.moveLocation(gpsRoute.get(0));
                }
            }).start();
        } catch (IOException | ParsingException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getParentWindow(), e.getMessage());
        }
    }

    private boolean isGPSRouteCurrentlyVisible() {
        // View distance is multiplied by the chunk width to give world units; the squared comparison avoids a
        // square root.
        int viewDistance = terrain3D.getTerrainConfig().getViewDistance() * Terrain3D.CHUNK_WIDTH;
        boolean visible = false;
        for (GPSRecorder.GPSEntry entry : gpsRecorder.getGpsEntries()) {
            // If the view distance times the chunk width came to 128, an entry would count as
            // visible when its squared distance was under 16384; the loop stops at the first such
            // entry.
            if(entry.location.distanceSquared(terrain3D.getPlayerLocationWC()) < viewDistance * viewDistance) {
                visible = true;
                break;
            }
        }
        return visible;
    }

    private File chooseLoadFile() {
        JFileChooser fileChooser = new JFileChooser(terrainGui.getSaveFolder());
        fileChooser.setBackground(GuiUtils.BACKGROUND);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int response = fileChooser.showDialog(getParentWindow(), "Load");
        if(response != JFileChooser.APPROVE_OPTION) return null;
        return fileChooser.getSelectedFile();
    }

    private void updateGPSButtons() {
        // Enabled means "Pause"; paused with entries means "Resume"; paused with no entries means
        // "Start". Save, undo and clear are enabled only while there are entries.
        boolean recordingAvailable = !gpsRecorder.getGpsEntries().isEmpty();
        String verb = gpsRecorder.isEnabled() ? "Pause" : "Start";
        if(!gpsRecorder.isEnabled() && recordingAvailable) verb = "Resume";
        gpsToggle.setToolTipText(verb + " GPS Recording");
        gpsToggle.setIcon(gpsRecorder.isEnabled() ? gpsOnIcon : gpsOffIcon);
        saveButton.setEnabled(recordingAvailable);
        undoButton.setEnabled(recordingAvailable);
        clearButton.setEnabled(recordingAvailable);
    }

    /**
     * The parameter shadows the field. Each pair of consecutive entries becomes one segment, so a
     * route of fewer than two entries draws nothing.
     */
    private void paintGPS(Graphics2D g2, MapPanel mapPanel, GPSRecorder gpsRecorder) {
        if(gpsRecorder == null) return;
        g2.setColor(Color.RED);
        g2.setStroke(new BasicStroke(2));
        Coordinate previousCoordinate = null;
        for (GPSRecorder.GPSEntry gpsEntry : gpsRecorder.getGpsEntries()) {
            Coordinate coordinate = gpsEntry.coordinate;
            if(previousCoordinate == null) {
                previousCoordinate = coordinate;
            } else {
                mapPanel.drawLine(g2, Translate.toOsm(previousCoordinate), Translate.toOsm(coordinate));
                previousCoordinate = coordinate;
            }
        }
    }

    private void undoGPS() {
        new Thread(() -> {
            // The recording state is read before the undo; the player is moved only if recording
            // was on, to the entry undoLastEntry returns, with x and z truncated to ints.
            boolean wasRecording = gpsRecorder.isEnabled();
            GPSRecorder.GPSEntry lastEntry = gpsRecorder.undoLastEntry();
            if(lastEntry != null && wasRecording) {
                terrain3D.moveLocationToWorldCoordinate(new Point((int) lastEntry.location.x, (int) lastEntry.location.z));
            }
            SwingUtilities.invokeLater(() -> updateGPSButtons());
        }).start();
    }

    private void saveAsGpx() {
        File saveFile = chooseSaveFile();
        if(saveFile == null) return;
        terrainGui.setSaveFolder(saveFile.getParentFile());
        // The file is written as UTF-8 and replaces any existing file with that name, with no
        // prompt before overwriting.
        List<Coordinate> coordinates = gpsRecorder.getCoordinates();
        GPXWalk gpxWalk = new GPXWalk(coordinates, null);
        String gpxXML = gpxWalk.toString();
        try {
            Files.asCharSink(saveFile, StandardCharsets.UTF_8).write(gpxXML);
            JOptionPane.showMessageDialog(getParentWindow(), "File Saved");
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getParentWindow(), e.getMessage());
        }
    }

    private File chooseSaveFile() {
        // Both file choosers open at the terrain GUI's save folder; cancelling returns null.
        JFileChooser fileChooser = new JFileChooser(terrainGui.getSaveFolder());
        fileChooser.setBackground(GuiUtils.BACKGROUND);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int response = fileChooser.showDialog(getParentWindow(), "Save");
        if(response != JFileChooser.APPROVE_OPTION) return null;
        return fileChooser.getSelectedFile();
    }

    private Component getParentWindow() {
        return navigationPanel.getTopLevelAncestor();
    }

    public void newWorld(boolean preserveRoute) {
        List<Coordinate> previousRoute = null;
        // The old route is copied out before the old recorder is cleared; on the first call there
        // is nothing to keep.
        if(gpsRecorder != null) {
            previousRoute = gpsRecorder.getCoordinates();
            gpsRecorder.clear();
        }
        gpsRecorder = new GPSRecorder(terrain3D.getWorld(), terrain3D);
        // A fresh recorder always starts paused, even when the route is carried over.
        gpsRecorder.setEnabled(false);
        if(preserveRoute && previousRoute != null) {
            List<Coordinate> finalPreviousRoute = previousRoute;
            // The buttons are refreshed once right away and again on the Swing thread after the
            // replayed route has been loaded.
            new Thread(() -> {
                gpsRecorder.setRoute(finalPreviousRoute);
                SwingUtilities.invokeLater(this::updateGPSButtons);
            }).start();
        }
        updateGPSButtons();
    }

    /**
     * Returns integer points along the segment from (x1, y1) to (x2, y2), ordered from start to
     * end with both ends included. Example: (0,0) to (4,2) has length sqrt(20), truncated to 4,
     * and an x step of 1; with a slope of 0.5 the loop adds (1,0), (2,1), (3,1) and (4,2), and
     * then (4,2) is appended again.
     */
    private static List<Point> getPointsBetween(int x1, int y1, int x2, int y2) {
        List<Point> result = new ArrayList<>();
        boolean reverse = false;
        // The ends are swapped so that x increases and the step is positive; reverse restores the
        // caller's direction at the end.
        if(x2 < x1) {
            int xtemp = x2;
            int ytemp = y2;
            x2 = x1;
            y2 = y1;
            x1 = xtemp;
            y1 = ytemp;
            reverse = true;
        }
        // A vertical segment is handled separately, because the slope below would divide by zero.
        if (x2 == x1) {
            for(int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                result.add(new Point(x1, y));
            }
            // keep the points ordered from the start point to the end point
            if(y1 > y2) Collections.reverse(result);
            return result;
        }
        result.add(new Point(x1, y1));
        double m = (double) (y2 - y1) / (x2 - x1);
        double c = y1 - (m * x1);
        // When x2 > x1, the length is at least 1, so the division on the next line never divides
        // by zero.
        int numOfPoints = (int) Math.sqrt((Math.abs(x1 - x2) * Math.abs(x1 - x2)) + (Math.abs(y1 - y2) * Math.abs(y1 - y2)));
        double increment = (double) (x2 - x1) / numOfPoints;
        for (double i = x1 + increment; i <= x2; i += increment) {
            int x = (int) i;
            // y is taken from the line equation and truncated toward zero by the int cast.
            int y = (int) ((m * i) + c);
            result.add(new Point(x, y));
        }
        result.add(new Point(x2, y2));
        if(reverse) Collections.reverse(result);
        return result;
    }
}
