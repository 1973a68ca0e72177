/*
 * Starts with a searching message, and setDisplayedResults later replaces it with either a
 * no-match message or a list of places. The mouse handler reads the listener field when a click
 * happens, so the listener may be set before or after the results arrive.
 */
package talveno.minecraft.terrain3d.search;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import talveno.minecraft.terrain3d.gui.GuiUtils;

/**
 * Shows that a search is running, then its results; a double-click on one hands it to the
 * selection listener.
 */
public class SearchResultsPanel extends JPanel {
	/**
	 * While this is null, double-clicks do nothing.
	 */
	private Consumer<SearchResult> resultsSelectionListener;

	public SearchResultsPanel(String searchString) {
		super(new BorderLayout());
		setBackground(GuiUtils.BACKGROUND);
		setPreferredSize(new Dimension(400, 300));
		add(new JLabel("Searching for \"" + searchString + "\"..."), BorderLayout.NORTH);
	}

	public void setResultsSelectionListener(Consumer<SearchResult> resultsSelectionListener) {
		this.resultsSelectionListener = resultsSelectionListener;
	}

	public void setDisplayedResults(List<SearchResult> results, String searchString) {
		// Clears the searching message, or any earlier results, before the new content is added.
		removeAll();
		if (results.isEmpty()) {
			add(new JLabel("No places matching \"" + searchString + "\" in this area"), BorderLayout.NORTH);
		}
		else {
			// The list is built from an array copy, so later changes to the given list do not show
			// in it.
			JList<SearchResult> list = new JList<>(results.toArray(new SearchResult[0]));
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A single click only selects a place, and a double-click on an empty list
					// selection is ignored.
					if (e.getClickCount() == 2 && list.getSelectedValue() != null && resultsSelectionListener != null) {
						resultsSelectionListener.accept(list.getSelectedValue());
					}
				}
			});
			add(new JLabel("Double-click a place to go there"), BorderLayout.NORTH);
			add(new JScrollPane(list), BorderLayout.CENTER);
		}
		revalidate();
		repaint();
		// The window is packed to fit the new content. It is null while the panel is not yet in a
		// window.
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.pack();
		}
	}
}
