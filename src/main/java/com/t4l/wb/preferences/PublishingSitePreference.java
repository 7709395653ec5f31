/*
 * A settings page whose two values live on the canvas group of the frame's canvas, not in the
 * preference store. Its panel holds a check box and a combo box. The combo's item at index i
 * stands for SCALES[i]. load fills the controls from the group, isDirty compares them with it, and
 * save writes them to it.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * How the site is published, kept in the site's canvas group: whether only the pages reached by
 * links from the first page are published ("PublishingPreference.publish"), and how the exported
 * pages scale in the browser ("html.canvas.scale").
 */
public class PublishingSitePreference extends Preference {
	/**
	 * A static group shared by every instance. updatePreferenceLocale relocalizes it and then
	 * takes its name from it.
	 */
	public static PreferenceGroup PUBLISHING_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PublishingSitePreference.Group");
	static final String PUBLISH_KEY = "PublishingPreference.publish";
	static final String SCALE_KEY = "html.canvas.scale";
	/**
	 * Parallel to SCALE_LABELS. Both are indexed by the combo's selected index, so their order
	 * must match.
	 */
	static final String[] SCALES = { "scale.none", "scale.to.width", "scale.to.fit" };
	static final String[] SCALE_LABELS = { "PublishingSitePreference.ScaleNone", "PublishingSitePreference.ScaleToWidth",
			"PublishingSitePreference.ScaleToFit" };

	ApplicationFrame frame;
	JPanel panel = new JPanel(new GridBagLayout());
	JCheckBox linkedOnly = new JCheckBox(Strings.Get("PublishingSitePreference.LinkedPagesOnly"));
	JLabel scaleLabel = new JLabel(Strings.Get("PublishingSitePreference.Scale"));
	JComboBox scale = new JComboBox();

	public PublishingSitePreference(ApplicationFrame frame) {
		super(PUBLISHING_GROUP);
		this.frame = frame;
		for (int i = 0; i < SCALE_LABELS.length; i++)
			scale.addItem(text(SCALE_LABELS[i]));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		panel.add(linkedOnly, c);
		c.gridy++;
		c.gridwidth = 1;
		panel.add(scaleLabel, c);
		c.gridx++;
		c.weightx = 1;
		panel.add(scale, c);
	}

	/** The text of a message key, or the key when there is none, so that no list item is null. */
	static String text(String key) {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	VisualCanvasGroup getSite() {
		// Looked up on each call, not cached, so load, isDirty and save act on whatever canvas the
		// frame holds at that moment.
		return frame.getCanvas().getCanvasGroup();
	}

	/** The index in SCALES of the site's scaling; none when it has none. */
	int getScaleIndex(VisualCanvasGroup site) {
		// A null or unknown value matches no entry. It falls through to 0, the "scale.none" entry.
		Object value = site.getValue(SCALE_KEY);
		for (int i = 0; i < SCALES.length; i++) {
			if (SCALES[i].equals(value))
				return i;
		}
		return 0;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		VisualCanvasGroup site = getSite();
		// Boolean.TRUE.equals makes a missing or non-Boolean value read as unchecked.
		linkedOnly.setSelected(Boolean.TRUE.equals(site.getValue(PUBLISH_KEY)));
		scale.setSelectedIndex(getScaleIndex(site));
	}

	public boolean isDirty() {
		VisualCanvasGroup site = getSite();
		return linkedOnly.isSelected() != Boolean.TRUE.equals(site.getValue(PUBLISH_KEY))
				|| scale.getSelectedIndex() != getScaleIndex(site);
	}

	public boolean save() throws Exception {
		VisualCanvasGroup site = getSite();
		site.setValue(PUBLISH_KEY, Boolean.valueOf(linkedOnly.isSelected()));
		// Stores the string from SCALES, not the index, so getScaleIndex can map it back on the
		// next load.
		site.setValue(SCALE_KEY, SCALES[scale.getSelectedIndex()]);
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		PUBLISHING_GROUP.updateLocale(l);
		name = PUBLISHING_GROUP.getLocalizedName();
		linkedOnly.setText(Strings.Get("PublishingSitePreference.LinkedPagesOnly"));
		scaleLabel.setText(Strings.Get("PublishingSitePreference.Scale"));
		// The index is kept because removeAllItems clears the selection. Restoring it works since
		// the labels are re-added in the same order and number.
		int selected = scale.getSelectedIndex();
		scale.removeAllItems();
		for (int i = 0; i < SCALE_LABELS.length; i++)
			scale.addItem(text(SCALE_LABELS[i]));
		scale.setSelectedIndex(selected);
	}
}
