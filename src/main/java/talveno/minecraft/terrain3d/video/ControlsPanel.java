/*
 * Builds a small Swing form for tuning a running VideoTaker. A VideoConfigPanel with five named
 * text fields is filled from the taker's current getters, and an Update button parses the fields
 * and pushes the values back through its setters.
 */
package talveno.minecraft.terrain3d.video;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ControlsPanel extends JPanel {

	public static final String RADIUS_IN_METRES = "RadiusInMetres";
	private static final String VERTICAL_OFFSET = "VerticalOffset";
	public static final String ANGLE = "Angle";
	public static final String SPEED = "Speed";
	public static final String SCALE = "Scale";

	public ControlsPanel(final VideoTaker videoTaker) {
		super(new BorderLayout());
		// The names serve both as the on-screen labels and as the keys for getFieldValue and
		// setFieldValue, so the same constants must be used in both places.
		VideoConfigPanel videoConfigPanel = new VideoConfigPanel(ANGLE, RADIUS_IN_METRES, VERTICAL_OFFSET, SCALE, SPEED);
		videoConfigPanel.setFieldValue(ANGLE, Integer.toString(videoTaker.getAngleAboveSummitInDegrees()));
		videoConfigPanel.setFieldValue(RADIUS_IN_METRES, String.valueOf(videoTaker.getCircleRadiusInMetres()));
		videoConfigPanel.setFieldValue(VERTICAL_OFFSET, String.valueOf(videoTaker.getVerticalOffset()));
		videoConfigPanel.setFieldValue(SCALE, String.valueOf(videoTaker.getRescale()));
		videoConfigPanel.setFieldValue(SPEED, String.valueOf(videoTaker.getIncrement()));
		add(videoConfigPanel, BorderLayout.CENTER);
		add(new JButton(getUpdateAction(videoConfigPanel, videoTaker)), BorderLayout.SOUTH);
	}


	private Action getUpdateAction(
			final VideoConfigPanel videoConfigPanel, final VideoTaker videoTaker) {
		return new AbstractAction("Update") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Radius, angle, speed and scale are all parsed before any setter runs, so a
				// non-number in one of them throws NumberFormatException and changes nothing. A
				// bad vertical offset throws only after angle, radius and speed have already been
				// applied.
				int radius = Integer.parseInt(videoConfigPanel.getFieldValue(RADIUS_IN_METRES));
				int angle = Integer.parseInt(videoConfigPanel.getFieldValue(ANGLE));
				double speed = Double.parseDouble(videoConfigPanel.getFieldValue(SPEED));
				// The scale is validated but not applied
				Integer.parseInt(videoConfigPanel.getFieldValue(SCALE));
				videoTaker.setAngleAboveSummitInDegrees(angle);
				videoTaker.setCircleRadiusInMetres(radius);
				videoTaker.setIncrement(speed);
				videoTaker.setVerticalOffset(Integer.parseInt(videoConfigPanel.getFieldValue(VERTICAL_OFFSET)));
			}
		};
	}
}
