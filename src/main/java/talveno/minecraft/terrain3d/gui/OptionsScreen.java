/*
 * A modal dialog whose constructor fills the fields from the given settings. OK and Cancel only
 * hide it, so setVisible(true) returns and the caller then reads isCancelled and, if it is false,
 * getConfig.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import talveno.minecraft.terrain3d.TerrainConfig;

/**
 * Edits the terrain settings: view distance, detail level, physics and the vegetation folder.
 * The settings passed in are left as they are; getConfig gives the edited copy.
 */
public class OptionsScreen extends JDialog {
	/**
	 * The field labels also serve as the keys used to read each value back from ConfigPanel.
	 */
	private static final String VEGETATION_FOLDER = "Vegetation folder";
	private static final String VIEW_DISTANCE = "View distance (chunks)";
	private static final String DETAIL_LEVEL = "Detail level";
	private static final String USE_PHYSICS = "Walk with physics";

	/**
	 * Starts as true, so closing the window any way other than OK counts as a cancel.
	 */
	private boolean cancelled = true;
	private final ConfigPanel configPanel;

	public OptionsScreen(Frame owner, TerrainConfig config, int chunkWidth, int cellSize) {
		super(owner, "Options", true);
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		setResizable(false);
		setLayout(new MigLayout());
		configPanel = new ConfigPanel(VEGETATION_FOLDER);
		configPanel.setOpaque(false);
		configPanel.setFieldValue(VEGETATION_FOLDER, config.getVegetationFolder());
		// The choices run from 1 to MAX_VIEW_DISTANCE; a maximum of 8 offers 1 to 8.
		Integer[] distances = new Integer[TerrainConfig.MAX_VIEW_DISTANCE];
		for (int i = 0; i < distances.length; i++) {
			distances[i] = i + 1;
		}
		configPanel.addEnumField(VIEW_DISTANCE, distances, config.getViewDistance());
		configPanel.addEnumField(DETAIL_LEVEL, new Integer[] { 0, 1, 2 }, config.getDetailLevel());
		configPanel.addBooleanField(USE_PHYSICS, config.isUsePhysics());
		add(configPanel, "wrap");
		// For example, a chunk width of 32 cells of 2 m shows as 64 metres.
		add(new JLabel("One chunk of view distance is " + chunkWidth * cellSize + " metres. Detail level 0 is plain blocks, 2 the finest."), "wrap");
		JPanel buttons = GuiUtils.createJPanel(new GridLayout(1, 2));
		buttons.add(new JButton(new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = false;
				// The dialog is hidden rather than disposed, so configPanel can still be read in
				// getConfig.
				setVisible(false);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		add(buttons, "al right");
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public TerrainConfig getConfig() {
		// The result is a new TerrainConfig with only these four values set. Any other setting
		// keeps whatever default TerrainConfig gives it.
		TerrainConfig result = new TerrainConfig();
		result.setViewDistance((Integer) configPanel.getEnumFieldValue(VIEW_DISTANCE));
		result.setDetailLevel((Integer) configPanel.getEnumFieldValue(DETAIL_LEVEL));
		result.setUsePhysics(configPanel.getBooleanFieldValue(USE_PHYSICS));
		// Trimmed so stray spaces around a typed folder path are dropped.
		result.setVegetationFolder(configPanel.getFieldValue(VEGETATION_FOLDER).trim());
		return result;
	}
}
