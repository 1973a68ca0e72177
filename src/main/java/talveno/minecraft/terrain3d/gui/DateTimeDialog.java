/*
 * Modal dialog that asks for a date and a half-hour time slot from 5:00 to 20:30. cancelled starts
 * true, so closing the window without pressing a button counts as a cancel; only OK clears it.
 * Once setVisible(true) returns, the caller checks isCancelled, then reads getSelectedDate and
 * getSelectedHour. Dates move between LocalDate and java.util.Date at midnight in the system
 * default time zone.
 */
package talveno.minecraft.terrain3d.gui;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class DateTimeDialog extends JDialog {

    private boolean cancelled;
    /**
     * Hour of the first slot; slot index i stands for hour lowestHour + i * 0.5.
     */
    private static int lowestHour = 5;

    private JXDatePicker datePicker;
    private JComboBox<String> timePicker;

    public DateTimeDialog(Frame owner, LocalDate initialDate, float initialHour) {
        super(owner);
        getContentPane().setBackground(GuiUtils.BACKGROUND);
        cancelled = true;
        // Being modal, setVisible(true) blocks the caller until a button hides the dialog.
        setModal(true);
        setResizable(false);
        init(initialDate, initialHour);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public LocalDate getSelectedDate() {
        return LocalDate.ofInstant(datePicker.getDate().toInstant(), ZoneId.systemDefault());
    }

    public float getSelectedHour() {
        int index = timePicker.getSelectedIndex();
        // For example, index 3 gives 5 + 1.5 = 6.5, the "6:30" entry.
        return (float) (lowestHour + (index * 0.5));
    }

    private void init(LocalDate initialDate, float initialHour) {
        setTitle("Change Date and Time");
        setLayout(new MigLayout());

        add(new JLabel("Date:"));
        datePicker = new JXDatePicker(Date.from(initialDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
        add(datePicker, "wrap");

        add(new JLabel("Time of day:"));
        timePicker = createTimePicker(initialHour);
        add(timePicker, "wrap");

        add(getBottomPanel());
    }

    private JComboBox<String> createTimePicker(float initialHour) {
        JComboBox<String> result = new JComboBox<>();
        // Hours 5 to 20 with two entries each give 32 slots, 5:00 through 20:30.
        for(int i = lowestHour; i < 21; i++) {
            result.addItem(i + ":00");
            result.addItem(i + ":30");
        }
        // initialHour 7.5 gives (7.5 - 5) * 2 = 5, the "7:30" slot; a fraction between slots is
        // truncated, and initialHour must lie between 5 and 20.5 so that the index stays within
        // the 32 entries.
        result.setSelectedIndex((int)((initialHour - lowestHour) * 2));
        return result;
    }

    private JPanel getBottomPanel() {
        JPanel inside = GuiUtils.createJPanel(new GridLayout(1, 2));
        inside.add(getOKButton());
        inside.add(getCancelButton());
        return inside;
    }

    private JButton getOKButton() {
        return new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before hiding, because hiding is what lets the blocked caller go
                // on and read it.
                cancelled = false;
                setVisible(false);
            }
        });
    }

    private JButton getCancelButton() {
        return new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                setVisible(false);
            }
        });
    }

}
