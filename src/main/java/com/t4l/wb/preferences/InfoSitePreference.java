/*
 * Builds one label and one text field per metadata key and copies values between these fields and
 * the canvas group of the frame's current canvas. KEYS and LABELS are parallel arrays, and every
 * loop uses the same index for both, so entry i of each belongs together. load fills the fields,
 * isDirty compares the trimmed text with the stored strings, and save stores the trimmed text or
 * null.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.HTMLUtils;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The site's name, creator, description and keywords, kept in the site's canvas group and
 * written into every exported page as meta tags. An empty field writes no tag.
 */
public class InfoSitePreference extends Preference {
	public static PreferenceGroup INFO_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "InfoSitePreference.Group");
	/**
	 * This order sets the row order on the panel and must match LABELS entry by entry.
	 */
	static final String[] KEYS = { HTMLUtils.METATAG_TITLE_KEY, HTMLUtils.METATAG_CREATOR_KEY,
			HTMLUtils.METATAG_DESCRIPTION_KEY, HTMLUtils.METATAG_KEYWORDS_KEY };
	static final String[] LABELS = { "InfoSitePreference.Title", "InfoSitePreference.Creator",
			"InfoSitePreference.Description", "InfoSitePreference.Keywords" };

	ApplicationFrame frame;
	JPanel panel = new JPanel(new GridBagLayout());
	JLabel[] labels = new JLabel[KEYS.length];
	JTextField[] fields = new JTextField[KEYS.length];

	public InfoSitePreference(ApplicationFrame frame) {
		super(INFO_GROUP);
		this.frame = frame;
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridy = 0;
		for (int i = 0; i < KEYS.length; i++) {
			labels[i] = new JLabel(Strings.Get(LABELS[i]));
			// The 30 columns set the field's preferred width, and the field also stretches because
			// fill is HORIZONTAL with weight 1.
			fields[i] = new JTextField(30);
			// Constraints are reset on each row: the label hugs the right side of column 0 without
			// growing, and the field fills column 1.
			c.gridx = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			panel.add(labels[i], c);
			c.gridx = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(fields[i], c);
			c.gridy++;
		}
	}

	VisualCanvasGroup getSite() {
		return frame.getCanvas().getCanvasGroup();
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		VisualCanvasGroup site = getSite();
		for (int i = 0; i < KEYS.length; i++) {
			Object value = site.getValue(KEYS[i]);
			// A missing value shows as an empty field; any other value shows its toString text.
			fields[i].setText(value == null ? "" : value.toString());
		}
	}

	public boolean isDirty() {
		VisualCanvasGroup site = getSite();
		for (int i = 0; i < KEYS.length; i++) {
			Object value = site.getValue(KEYS[i]);
			// The text is trimmed before comparing, so added spaces alone do not make the
			// preference dirty, and a stored null matches an empty field.
			if (!fields[i].getText().trim().equals(value == null ? "" : value.toString()))
				return true;
		}
		return false;
	}

	public boolean save() throws Exception {
		VisualCanvasGroup site = getSite();
		for (int i = 0; i < KEYS.length; i++) {
			String text = fields[i].getText().trim();
			// Trimmed text of length zero is stored as null, so a field holding only spaces clears
			// its key.
			site.setValue(KEYS[i], text.length() == 0 ? null : text);
		}
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		INFO_GROUP.updateLocale(l);
		name = INFO_GROUP.getLocalizedName();
		// Only the labels are relabeled; the text fields keep their content.
		for (int i = 0; i < KEYS.length; i++)
			labels[i].setText(Strings.Get(LABELS[i]));
	}
}
