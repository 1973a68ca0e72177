package talveno.minecraft.terrain3d.gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The look shared by the windows: the background colour and panels that let it show through.
 */
public final class GuiUtils {
	/**
	 * The Nimbus control grey.
	 */
	public static final Color BACKGROUND = new Color(214, 217, 223);

	private GuiUtils() {
	}

	public static JDialog createJDialog(Window owner, Dialog.ModalityType modalityType) {
		JDialog result = new JDialog(owner, modalityType);
		result.getContentPane().setBackground(BACKGROUND);
		// Closing the dialog disposes of it, so callers build a fresh dialog each time, as
		// displayHelpDialog does.
		result.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		return result;
	}

	/**
	 * A transparent panel; a null layout gives a panel without a layout manager.
	 */
	public static JPanel createJPanel(LayoutManager layout) {
		JPanel result = new JPanel(layout);
		// The panel is not opaque, so the parent's BACKGROUND shows through instead of the default
		// panel fill.
		result.setOpaque(false);
		return result;
	}
}
