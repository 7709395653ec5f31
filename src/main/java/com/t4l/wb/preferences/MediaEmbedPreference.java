/*
 * A settings page with a single check box bound to the boolean "embed.media" in
 * PreferenceManager.roaming. load copies the stored value into the box, isDirty compares the box
 * with it, and save writes the box back.
 */
package com.t4l.wb.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Whether sound and movie files are saved inside the project ("embed.media") or only referred to.
 * Once a file has been embedded it stays embedded.
 */
public class MediaEmbedPreference extends Preference {
	static final String KEY = "embed.media";
	JPanel panel = new JPanel(new GridBagLayout());
	JCheckBox embed = new JCheckBox(Strings.Get("MediaEmbedPreference.Embed"));

	public MediaEmbedPreference() {
		super(Strings.Get("MediaEmbedPreference.Name"), PreferenceGroup.GENERAL_GROUP);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		panel.add(embed, c);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		// An unset key reads as true, so the box starts checked.
		embed.setSelected(PreferenceManager.roaming.getBoolean(KEY, true));
	}

	public boolean isDirty() {
		// Uses the same default of true as load, so with the key unset a checked box does not
		// count as a change.
		return embed.isSelected() != PreferenceManager.roaming.getBoolean(KEY, true);
	}

	public boolean save() throws Exception {
		PreferenceManager.roaming.setBoolean(KEY, embed.isSelected());
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		// Refreshes the inherited name field as well as the box text, so both follow the new
		// language.
		name = Strings.Get("MediaEmbedPreference.Name");
		embed.setText(Strings.Get("MediaEmbedPreference.Embed"));
	}
}
