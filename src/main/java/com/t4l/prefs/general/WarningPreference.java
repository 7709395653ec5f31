package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Whether deleting a page asks first, and a button that brings back every message the user
 * chose not to see again.
 */
public class WarningPreference extends KeyedPreference {
	public WarningPreference() {
		super("WarningPreference.Name", PreferenceGroup.GENERAL_GROUP);
		addCheckBox("warnUserBeforeDeletingPage", "WarningPreference.DeletePage", false);
		final JButton reset = new JButton(text("WarningPreference.ResetMessages"));
		reset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PreferenceManager.roaming.deleteFamily("messageDialog");
				reset.setEnabled(false);
			}
		});
		c.gridx = 0;
		c.gridwidth = 2;
		panel.add(reset, c);
		c.gridy++;
		finishPanel();
	}
}
