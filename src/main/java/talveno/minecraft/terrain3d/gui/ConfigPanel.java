/*
 * Builds a two-column form of label and editor rows and keeps each editor in a map keyed by its
 * label text, so values can be read back by name. The constructor adds text fields; boolean radio
 * groups and combo-box choices are appended later, each row ended by MigLayout's "wrap". Every
 * getter looks the name up, checks the component's kind, and throws IllegalArgumentException for
 * an unknown name or a different kind.
 */
package talveno.minecraft.terrain3d.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXRadioGroup;

public class ConfigPanel extends JPanel {

    /**
     * Keyed by the displayed label text; adding a name twice replaces the map entry, but the
     * earlier row stays on screen.
     */
    private Map<String, JComponent> fields;
    /**
     * Static and shared by every panel; TRUE comes first, so the true choice is shown before
     * false.
     */
    private static Boolean[] booleanOptions = new Boolean[]{Boolean.TRUE, Boolean.FALSE};

    /**
     * Rows appear in the order the names are passed, each with a 20-column text field.
     */
    public ConfigPanel(String... fieldNames) {
        setLayout(new MigLayout());
        fields = new HashMap<>();
        for (String fieldName : fieldNames) {
            JTextField field = new JTextField(20);
            fields.put(fieldName, field);
            add(new JLabel(fieldName));
            add(field, "wrap");
        }
    }

    public void addBooleanField(String fieldName, boolean initialValue) {
        JXRadioGroup<Boolean> group = new JXRadioGroup<>(booleanOptions);
        fields.put(fieldName, group);
        group.setSelectedValue(initialValue);
        add(new JLabel(fieldName));
        add(group, "wrap");
    }

    public void addEnumField(String fieldName, Object[] values, Object initialValue) {
        JComboBox<Object> group = new JComboBox<>(values);
        group.setSelectedItem(initialValue);
        fields.put(fieldName, group);
        add(new JLabel(fieldName));
        add(group, "wrap");
    }

    public Object getEnumFieldValue(String fieldName) {
        JComponent field = getComponent(fieldName);
        if(field instanceof JComboBox) {
            return getEnumField(fieldName).getSelectedItem();
        } else throw new IllegalArgumentException("Field is not a text field: " + fieldName);
    }

    public String getFieldValue(String fieldName) {
        JComponent field = getComponent(fieldName);
        if(field instanceof JTextField) {
            return getTextField(fieldName).getText();
        } else throw new IllegalArgumentException("Field is not a text field: " + fieldName);
    }

    public boolean getBooleanFieldValue(String fieldName) {
        JComponent field = getComponent(fieldName);
        if(field instanceof JXRadioGroup) {
            // The cast holds because the only JXRadioGroup stored in the map comes from
            // addBooleanField, which builds it over the Boolean options.
            JXRadioGroup<Boolean> radioGroup = (JXRadioGroup<Boolean>) field;
            return radioGroup.getSelectedValue();
        } else throw new IllegalArgumentException("Not a boolean field: " + fieldName);
    }

    /**
     * A null map entry means the name was never registered, and this is reported here rather than
     * as a NullPointerException in the callers.
     */
    private JComponent getComponent(String fieldName) {
        JComponent field = fields.get(fieldName);
        if(field == null) {
            throw new IllegalArgumentException("Field does not exist: " + fieldName);
        }
        return field;
    }

    private JTextField getTextField(String fieldName) {
        JComponent field = getComponent(fieldName);
        if(field instanceof JTextField) {
            return (JTextField) field;
        } else throw new IllegalArgumentException("Field is not a text field: " + fieldName);
    }

    private JComboBox<Object> getEnumField(String fieldName) {
        JComponent field = getComponent(fieldName);
        if(field instanceof JComboBox) {
            return (JComboBox<Object>) field;
        } else throw new IllegalArgumentException("Field is not a enum field: " + fieldName);
    }

    /**
     * Only text fields can be set; any other kind of field makes getTextField throw.
     */
    public void setFieldValue(String fieldName, String fieldValue) {
        getTextField(fieldName).setText(fieldValue);
    }
}
