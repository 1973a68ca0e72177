/*
 * Shows one labelled 20-column text field per constructor name and keeps each field in a map under
 * that name. getFieldValue and setFieldValue look fields up there and throw
 * IllegalArgumentException for unknown names.
 */
package talveno.minecraft.terrain3d.video;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class VideoConfigPanel extends JPanel {

	private Map<String, JTextField>fields;


	public VideoConfigPanel(String... fieldNames) {
		setLayout(new MigLayout());
		this.fields = new HashMap<>();
		for(String fieldName : fieldNames) {
			JTextField field = new JTextField(20);
			// A repeated name replaces the earlier map entry, so the first field stays on screen
			// but can no longer be read or set.
			fields.put(fieldName, field);
			add(new JLabel(fieldName));
			add(field, "wrap");
		}
	}

	public String getFieldValue(String fieldName) {
		JTextField field = this.fields.get(fieldName);
		if (field == null) {
			throw new IllegalArgumentException("Field does not exist: " + fieldName);
		}
		return field.getText();
	}


	public void setFieldValue(String fieldName, String fieldValue) {
		JTextField field = this.fields.get(fieldName);
		if (field == null) {
			throw new IllegalArgumentException("Field does not exist: " + fieldName);
		}
		field.setText(fieldValue);
	}
}
