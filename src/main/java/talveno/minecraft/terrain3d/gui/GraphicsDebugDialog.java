/*
 * Builds a dialog whose controls write straight into the live shadow and ambient occlusion
 * filters. Each checkbox or slider listener applies its value the moment it changes, so there is
 * no apply or cancel step. Every slider is made by addSlider, which takes the filter's current
 * value and a setter for new values.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Frame;
import java.util.function.IntConsumer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;

import com.jme3.post.ssao.SSAOFilter;
import com.jme3.shadow.DirectionalLightShadowFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Changes the shadow and ambient occlusion filters while the 3D view runs.
 */
public class GraphicsDebugDialog extends JDialog {

	public GraphicsDebugDialog(Frame owner, DirectionalLightShadowFilter shadowFilter, SSAOFilter ssaoFilter) {
		super(owner, "Graphics Options");
		getContentPane().setBackground(GuiUtils.BACKGROUND);
		setLayout(new MigLayout());
		JCheckBox shadows = new JCheckBox("Shadows", shadowFilter.isEnabled());
		shadows.addActionListener(e -> shadowFilter.setEnabled(shadows.isSelected()));
		add(shadows, "wrap");
		// This slider works in whole percent: an intensity of 0.35 starts it at 35, and moving it
		// to 60 sets 0.6f.
		addSlider("Shadow intensity (%)", 100, shadowFilter.getShadowIntensity() * 100, value -> shadowFilter.setShadowIntensity(value / 100f));
		JCheckBox ambientOcclusion = new JCheckBox("Ambient occlusion", ssaoFilter.isEnabled());
		ambientOcclusion.addActionListener(e -> ssaoFilter.setEnabled(ambientOcclusion.isSelected()));
		add(ambientOcclusion, "wrap");
		// The slider only gives whole numbers, so a current sample radius of 5.4 starts it at 5,
		// and moving it sets 5.0, 6.0 and so on.
		addSlider("Occlusion intensity", 20, ssaoFilter.getIntensity(), ssaoFilter::setIntensity);
		addSlider("Sample radius", 30, ssaoFilter.getSampleRadius(), ssaoFilter::setSampleRadius);
	}

	private void addSlider(String name, int maximum, float value, IntConsumer setter) {
		// The current value must round into 0 to maximum, because JSlider rejects a starting value
		// outside its range.
		JSlider slider = new JSlider(0, maximum, Math.round(value));
		// Integer division sets the label spacing: a maximum of 20 labels 0, 5, 10, 15 and 20, and
		// a maximum of 30 gives steps of 7 (0, 7, 14, 21, 28).
		slider.setMajorTickSpacing(maximum / 4);
		slider.setPaintLabels(true);
		// The change listener also fires while the thumb is dragged, so the filter follows each
		// step.
		slider.addChangeListener(e -> setter.accept(slider.getValue()));
		add(new JLabel(name));
		add(slider, "wrap");
	}
}
