/*
 * Holds the player's latest position and heading, which the map's painter reads on every repaint.
 * The setters called from the 3D side update the labels and, for position, repaint the map. Two
 * layouts, a narrow column and a full-screen form, rebuild the panel around the same map, field
 * and label objects, so the text in them survives a switch. The search field and button are handed
 * out through getters so other code can attach the search action.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.core.Coordinate;
import talveno.minecraft.core.StateCoordinateSystem;
import talveno.minecraft.terrain3d.Translate;
import talveno.minecraft.terrain3d.states.States;
import talveno.osm.mappanel.MapPanel;
import talveno.osm.mappanel.NavigationLocation;
import talveno.osm.mappanel.Point;

/**
 * The map beside the 3D view: place search, the map with the player on it, the player's
 * position, ground elevation, state and heading, the block size and the GPS toolbar.
 */
public class NavigationPanel extends JPanel {
	/**
	 * Written as HTML so the JLabel in the help dialog draws it as a two-column table.
	 */
	private static final String HELP_TEXT = "<html><table>"
			+ "<tr><th align=left colspan=2>3D view</th></tr>"
			+ "<tr><td>W / S</td><td>Move forward / back</td></tr>"
			+ "<tr><td>A / D</td><td>Move left / right</td></tr>"
			+ "<tr><td>Q / Z</td><td>Rise / descend (flying without physics)</td></tr>"
			+ "<tr><td>Space</td><td>Jump when walking; rise when flying</td></tr>"
			+ "<tr><td>Left Shift</td><td>Descend when flying</td></tr>"
			+ "<tr><td>Enter</td><td>Switch between walking and flying (with physics)</td></tr>"
			+ "<tr><td>Arrow keys, or drag with the left button</td><td>Look around</td></tr>"
			+ "<tr><td>Mouse wheel</td><td>Zoom the view</td></tr>"
			+ "<tr><td>Click on the terrain</td><td>Extend the GPS route to that point</td></tr>"
			+ "<tr><td>F5</td><td>Show or hide statistics</td></tr>"
			+ "<tr><td>F6</td><td>Show or hide the profiler</td></tr>"
			+ "<tr><td>C / M</td><td>Print the camera position / memory use</td></tr>"
			+ "<tr><th align=left colspan=2>Map</th></tr>"
			+ "<tr><td>Click</td><td>Move there</td></tr>"
			+ "<tr><td>Drag</td><td>Pan the map</td></tr>"
			+ "<tr><td>Mouse wheel</td><td>Zoom the map</td></tr>"
			+ "</table></html>";

	private final MapPanel mapPanel;
	private final JTextField searchField = new JTextField(15);
	private final JButton searchButton = new JButton("Search");
	private final JLabel blockSizeLabel = new JLabel();
	private final JLabel positionLabel = new JLabel();
	private final JLabel elevationLabel = new JLabel();
	private final JLabel stateLabel = new JLabel();
	private final JLabel headingLabel = new JLabel();
	/**
	 * Null until addGpsToolbar is called; both layouts leave it out until then.
	 */
	private JToolBar gpsToolbar;
	/**
	 * Null until the first setGPSLocation, and paintPlayer draws nothing while it is null.
	 */
	private Coordinate playerPosition;
	private float playerDirection;

	public NavigationPanel(File tileCacheFolder) {
		setBackground(GuiUtils.BACKGROUND);
		// The map opens centred on -33.73, 150.31 at zoom 11, until moveMap or a search moves it.
		mapPanel = new MapPanel(new NavigationLocation(-33.73, 150.31, 11), tileCacheFolder);
		// The painter is registered once and reads playerPosition and playerDirection each time
		// the map paints.
		mapPanel.addPainter(this::paintPlayer);
		// Pressing Enter in the field clicks the button, so whatever listener is attached to the
		// button handles both.
		searchField.addActionListener(e -> searchButton.doClick());
		setDefaultLayout();
	}

	public MapPanel getMapPanel() {
		return mapPanel;
	}

	public JTextField getSearchField() {
		return searchField;
	}

	public JButton getSearchButton() {
		return searchButton;
	}

	public JLabel getBlockSizeLabel() {
		return blockSizeLabel;
	}

	public void setGPSLocation(Coordinate position) {
		playerPosition = position;
		// Locale.ROOT keeps the decimal point a '.' under any default locale. Six decimals of a
		// degree is about 0.1 m of latitude.
		positionLabel.setText(String.format(Locale.ROOT, "%.6f, %.6f", position.getLatitude(), position.getLongitude()));
		// The repaint makes the painter draw the dot at the new position.
		mapPanel.repaint();
	}

	public void setElevation(float elevation) {
		elevationLabel.setText(Math.round(elevation) + " m");
	}

	public void setState(StateCoordinateSystem state) {
		// The state is compared by identity with the States constants, and any other value,
		// including null, clears the label.
		stateLabel.setText(state == States.NSW ? "New South Wales" : state == States.QUEENSLAND ? "Queensland" : state == States.TASMANIA ? "Tasmania" : "");
	}

	/**
	 * The angle from east towards south (world +x towards +z), in radians.
	 */
	public void setDirection(float direction) {
		playerDirection = direction;
		// Adding 90 turns the angle from east into a compass bearing from north. Adding 360 keeps
		// small negative angles positive before the modulo: facing north (-π/2) gives -90 + 90 +
		// 360 = 360, so 0°, and facing west (π) gives 630 % 360 = 270°.
		long bearing = Math.round(Math.toDegrees(direction) + 90 + 360) % 360;
		headingLabel.setText(bearing + "\u00b0");
	}

	public void moveMap(Coordinate centre) {
		// The map keeps its current zoom and only recentres.
		mapPanel.scrollToCentreCoordinate(Translate.toOsm(centre), mapPanel.getNavigationLocation().getZoom());
	}

	public void addGpsToolbar(JToolBar toolbar) {
		gpsToolbar = toolbar;
		// Clearing opacity lets the panel's grey show through the toolbar.
		gpsToolbar.setOpaque(false);
		gpsToolbar.setBorder(BorderFactory.createTitledBorder("GPS Recording"));
		// The default layout is applied in every case, so calling this while the full-screen
		// layout is showing switches back to the column.
		setDefaultLayout();
	}

	/**
	 * A narrow column beside the 3D view.
	 */
	public void setDefaultLayout() {
		// Everything is removed first, because the same map and labels are added again under the
		// new layout.
		removeAll();
		// There are four rows: search, the map (the only one that grows), the info labels and the
		// GPS toolbar.
		setLayout(new MigLayout("fill, insets 4", "[grow]", "[][grow][][]"));
		add(searchRow(), "growx, wrap");
		add(mapPanel, "grow, wrap");
		add(infoPanel(), "growx, wrap");
		if (gpsToolbar != null) {
			add(gpsToolbar, "growx");
		}
		revalidate();
		repaint();
	}

	/**
	 * The map filling its own window, with the controls in a strip at the side.
	 */
	public void setFullScreenLayout() {
		removeAll();
		// The map column grows, and the side column takes only the width it needs.
		setLayout(new MigLayout("fill, insets 4", "[grow][]", "[grow]"));
		add(mapPanel, "grow");
		JPanel side = GuiUtils.createJPanel(new MigLayout("insets 0", "[]", "[][][]"));
		side.add(searchRow(), "wrap");
		side.add(infoPanel(), "wrap");
		add(side, "top");
		if (gpsToolbar != null) {
			side.add(gpsToolbar);
		}
		revalidate();
		repaint();
	}

	public void displayHelpDialog() {
		// The dialog is modeless so the map and 3D view still take input while it is open. Each
		// call makes a new dialog, which is disposed when closed.
		JDialog dialog = GuiUtils.createJDialog(SwingUtilities.getWindowAncestor(this), Dialog.ModalityType.MODELESS);
		dialog.setTitle("Keyboard Shortcuts");
		JLabel label = new JLabel(HELP_TEXT);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.add(label);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * A new row is made on each call because each layout change removes the old one.
	 */
	private JPanel searchRow() {
		JPanel result = GuiUtils.createJPanel(new MigLayout("insets 0", "[grow][]"));
		result.add(searchField, "growx");
		result.add(searchButton);
		return result;
	}

	private JPanel infoPanel() {
		JPanel result = GuiUtils.createJPanel(new MigLayout("insets 0", "[][grow]"));
		result.add(new JLabel("Position:"));
		result.add(positionLabel, "wrap");
		result.add(new JLabel("Elevation:"));
		result.add(elevationLabel, "wrap");
		result.add(new JLabel("Heading:"));
		result.add(headingLabel, "wrap");
		result.add(new JLabel("State:"));
		result.add(stateLabel, "wrap");
		result.add(new JLabel("Block size:"));
		result.add(blockSizeLabel, "wrap");
		return result;
	}

	/**
	 * The player as a dot with a line in the direction faced.
	 */
	private void paintPlayer(Graphics2D g2, MapPanel map) {
		if (playerPosition == null) {
			return;
		}
		// The player's coordinate is converted to a pixel at the map's current pan and zoom.
		Point point = map.getPixelPoint(Translate.toOsm(playerPosition));
		g2.setColor(Color.BLUE);
		g2.setStroke(new BasicStroke(3f));
		// A 12-pixel dot centred on the player.
		g2.fillOval(point.getX() - 6, point.getY() - 6, 12, 12);
		// Screen y grows downwards the way world +z does, so the angle is used as it is: facing
		// south (π/2) draws the 20-pixel line straight down.
		g2.drawLine(point.getX(), point.getY(), point.getX() + (int) (20 * Math.cos(playerDirection)), point.getY() + (int) (20 * Math.sin(playerDirection)));
	}
}
