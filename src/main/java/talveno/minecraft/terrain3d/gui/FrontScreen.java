/*
 * Start screen made of large clickable tiles, each showing an icon beside a heading and a
 * subheading; a click anywhere on a tile runs that tile's Action. Each tile is a ButtonPanel whose
 * mouseOver flag the tile's mouse listener sets on enter and clears on exit, then repaints. The
 * tile paints a flat light fill while hovered and otherwise a light-to-dark-to-light vertical
 * gradient.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class FrontScreen extends JPanel {

    /**
     * Pixels, used both for the spacing between tiles and for the empty border around them.
     */
    private static final int GAP = 30;

    private static final float headingFontSize = 20;
    private static final float subheadingFontSize = 16;

    public FrontScreen() {
        // Three rows and one column; because the row count is nonzero, GridLayout works out the
        // columns from the tile count, so a fourth tile would start a second column.
        super(new GridLayout(3, 1, GAP, GAP));
        setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
    }

    public void addButtonPanel(String heading, String iconFilename, String subheading, Action action) {
        ButtonPanel mainPanel = new ButtonPanel();
        mainPanel.setLayout(new MigLayout());
        mainPanel.setBorder(new LineBorder(Color.GRAY, 1, true));
        // Non-opaque so that super.paintComponent does not paint over the gradient that
        // ButtonPanel has already drawn.
        mainPanel.setOpaque(false);

        // Spacer in the first cell taking 30% of the width, which pushes the icon and the text to
        // the right.
        mainPanel.add(GuiUtils.createJPanel(null), "width 30%");

        // iconFilename must name a resource on the classpath; a leading slash resolves it from the
        // root rather than from this class's package.
        ImageIcon icon = new ImageIcon(getClass().getResource(iconFilename));
        JLabel button = new JLabel("", icon, SwingConstants.CENTER);
        mainPanel.add(button);

        JPanel textPanel = GuiUtils.createJPanel(new MigLayout());

        JLabel headingLabel = new JLabel(heading);
        headingLabel.setFont(headingLabel.getFont().deriveFont(headingFontSize));
        textPanel.add(headingLabel, "wrap");
        JLabel subheadingLabel = new JLabel(subheading);
        subheadingLabel.setFont(subheadingLabel.getFont().deriveFont(subheadingFontSize));
        textPanel.add(subheadingLabel, "wrap");

        mainPanel.add(textPanel, "wrap");

        mainPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The Action receives a null event, so it must not depend on its ActionEvent.
                action.actionPerformed(null);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // The repaint is needed for the switch between the flat and gradient backgrounds
                // to show at once.
                mainPanel.mouseOver = true;
                mainPanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mainPanel.mouseOver = false;
                mainPanel.repaint();
            }
        });

        add(mainPanel);
    }

    private static class ButtonPanel extends JPanel {

        public boolean mouseOver;

        private static final Color LIGHT_COLOUR = new Color(251, 251, 252);
        private static final Color DARK_COLOUR = GuiUtils.BACKGROUND;

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            // The previous paint is restored afterwards, so super.paintComponent and the child
            // components draw with what they expect.
            Paint oldPaint = g2.getPaint();

            if (mouseOver) {
                g2.setPaint(LIGHT_COLOUR);
                g2.fillRect(0, 0, getWidth(), getHeight());
            } else {
                // With a height of 100: line1 is 45 and line2 is 55, so rows 0-45 fade from light
                // to dark, rows 45-55 are a solid dark band, and rows 55-100 fade back to light.
                int line1 = (int)(getHeight() * 0.45);
                int line2 = (int)(getHeight() * 0.55);
                GradientPaint p = new GradientPaint(0, 0, LIGHT_COLOUR, 0, line1, DARK_COLOUR);
                g2.setPaint(p);
                g2.fillRect(0, 0, getWidth(), line1);
                g2.setPaint(DARK_COLOUR);
                g2.fillRect(0, line1, getWidth(), line2 - line1);
                GradientPaint reversePaint = new GradientPaint(0, line2, DARK_COLOUR, 0, getHeight(), LIGHT_COLOUR);
                g2.setPaint(reversePaint);
                g2.fillRect(0, line2, getWidth(), getHeight() - line2);
            }

            g2.setPaint(oldPaint);
            // Called after the custom fill; since the panel is non-opaque, it leaves that fill in
            // place.
            super.paintComponent(g);
        }
    }


}
