/*
 * Each add call builds one Swing control, places it on the next grid row and records a binding.
 * load and save then walk the bindings in order, choosing the matching PreferenceManager.roaming
 * getter or setter by the control's class. Subclass constructors add all their rows and then call
 * finishPanel. Any user change to a control sets dirty, which load and save clear, while
 * updatePreferenceLocale relabels the controls without changing it.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A preference whose panel is a column of controls, each tied to one roaming preference key:
 * load shows the stored values, save stores the shown ones. Labels are message keys.
 */
abstract class KeyedPreference extends Preference {
	final JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * A cursor shared by every add call and by subclasses that place their own components: gridy
	 * is the next free row, and each row moves it down by one.
	 */
	final GridBagConstraints c = new GridBagConstraints();
	/** Each binding is {key, control, default, label key, label or null}. */
	final Vector bindings = new Vector();
	/**
	 * Set by the listeners each control gets in addRow, and by the color chooser when a color is
	 * picked.
	 */
	boolean dirty = false;

	KeyedPreference(String nameKey, PreferenceGroup group) {
		super(text(nameKey), group);
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
	}

	/**
	 * Falls back to the key itself when no message text exists, so a missing entry shows its key
	 * instead of null.
	 */
	static String text(String key) {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	public JPanel getPanel() {
		return panel;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Adds a row: a label (check boxes carry their own) and the control tied to the key.
	 */
	private void addRow(String key, String labelKey, JComponent control, Object def) {
		JLabel label = null;
		// Other rows put the label in column 0 and the control in column 1; a check box spans both
		// columns because its own text is its label.
		if (!(control instanceof JCheckBox)) {
			label = new JLabel(text(labelKey));
			c.gridx = 0;
			c.gridwidth = 1;
			panel.add(label, c);
			c.gridx = 1;
		} else {
			c.gridx = 0;
			c.gridwidth = 2;
		}
		ActionListener markDirty = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dirty = true;
			}
		};
		if (control instanceof JCheckBox)
			((JCheckBox)control).addActionListener(markDirty);
		else if (control instanceof JComboBox)
			((JComboBox)control).addActionListener(markDirty);
		else if (control instanceof JSpinner)
			((JSpinner)control).addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					dirty = true;
				}
			});
		panel.add(control, c);
		c.gridy++;
		// The label slot stays null for check boxes, which updatePreferenceLocale uses to skip
		// them.
		bindings.add(new Object[] { key, control, def, labelKey, label });
	}

	void addCheckBox(String key, String labelKey, boolean def) {
		addRow(key, labelKey, new JCheckBox(text(labelKey)), Boolean.valueOf(def));
	}

	void addNumber(String key, String labelKey, float min, float max, float step, float def) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(new Float(def), new Float(min), new Float(max), new Float(step)));
		addRow(key, labelKey, spinner, new Float(def));
	}

	/**
	 * A list of values; the list shows the text of the matching label keys.
	 */
	void addChoice(String key, String labelKey, String[] values, String[] valueLabelKeys, String def) {
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++)
			labels[i] = text(valueLabelKeys[i]);
		JComboBox box = new JComboBox(labels);
		// The stored values and label keys are kept on the combo box itself, so load, save and
		// relabeling can map between a list index and a stored string.
		box.putClientProperty("values", values);
		box.putClientProperty("labelKeys", valueLabelKeys);
		addRow(key, labelKey, box, def);
	}

	/**
	 * A button showing the color; clicking it opens a color chooser.
	 */
	void addColor(String key, final String labelKey, Color def) {
		// The button's background is the value itself: save reads it back with getBackground.
		final JButton button = new JButton("    ");
		button.setOpaque(true);
		button.setBackground(def);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(button, text(labelKey), button.getBackground());
				if (color != null) {
					button.setBackground(color);
					dirty = true;
				}
			}
		});
		addRow(key, labelKey, button, def);
	}

	/** Fills the remaining height so the rows stay at the top. */
	void finishPanel() {
		c.gridx = 0;
		c.gridwidth = 2;
		c.weighty = 1;
		panel.add(new JPanel(), c);
	}

	public void load() throws Exception {
		PreferenceManager p = PreferenceManager.roaming;
		for (int i = 0; i < bindings.size(); i++) {
			Object[] b = (Object[])bindings.get(i);
			String key = (String)b[0];
			Object control = b[1];
			if (control instanceof JCheckBox) {
				((JCheckBox)control).setSelected(p.getBoolean(key, ((Boolean)b[2]).booleanValue()));
			} else if (control instanceof JSpinner) {
				((JSpinner)control).setValue(new Float(p.getFloat(key, ((Float)b[2]).floatValue())));
			} else if (control instanceof JComboBox) {
				JComboBox box = (JComboBox)control;
				String[] values = (String[])box.getClientProperty("values");
				String v = p.getString(key, (String)b[2]);
				// A stored value that matches no entry leaves the current selection unchanged.
				for (int j = 0; j < values.length; j++) {
					if (values[j].equals(v))
						box.setSelectedIndex(j);
				}
			} else if (control instanceof JButton) {
				((JButton)control).setBackground(p.getColor(key, (Color)b[2]));
			}
		}
		// Cleared last because setting spinner values and combo selections fires the same events
		// that mark the preference dirty.
		dirty = false;
	}

	public boolean save() throws Exception {
		PreferenceManager p = PreferenceManager.roaming;
		for (int i = 0; i < bindings.size(); i++) {
			Object[] b = (Object[])bindings.get(i);
			String key = (String)b[0];
			Object control = b[1];
			if (control instanceof JCheckBox) {
				p.setBoolean(key, ((JCheckBox)control).isSelected());
			} else if (control instanceof JSpinner) {
				p.setFloat(key, ((Number)((JSpinner)control).getValue()).floatValue());
			} else if (control instanceof JComboBox) {
				JComboBox box = (JComboBox)control;
				String[] values = (String[])box.getClientProperty("values");
				// An index of -1 means nothing is selected; the stored value is then left as it
				// was.
				if (box.getSelectedIndex() >= 0)
					p.setString(key, values[box.getSelectedIndex()]);
			} else if (control instanceof JButton) {
				p.setColor(key, ((JButton)control).getBackground());
			}
		}
		dirty = false;
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		// Emptying and refilling a combo box fires action events that the dirty listener would
		// count as edits, so the flag is restored afterwards.
		boolean wasDirty = dirty;
		for (int i = 0; i < bindings.size(); i++) {
			Object[] b = (Object[])bindings.get(i);
			String labelKey = (String)b[3];
			if (b[1] instanceof JCheckBox)
				((JCheckBox)b[1]).setText(text(labelKey));
			if (b[4] != null)
				((JLabel)b[4]).setText(text(labelKey));
			if (b[1] instanceof JComboBox) {
				JComboBox box = (JComboBox)b[1];
				String[] keys = (String[])box.getClientProperty("labelKeys");
				int selected = box.getSelectedIndex();
				box.removeAllItems();
				for (int j = 0; j < keys.length; j++)
					box.addItem(text(keys[j]));
				// Reselects by index, so the same stored value stays chosen under its new label.
				box.setSelectedIndex(selected);
			}
		}
		dirty = wasDirty;
	}
}
