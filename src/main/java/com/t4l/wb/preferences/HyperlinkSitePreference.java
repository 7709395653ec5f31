/*
 * Shows a color button and two check boxes in a grid panel and moves their values to and from the
 * canvas group of the frame's current canvas. load copies the stored values into the widgets,
 * isDirty compares the widgets with what is stored, and save writes all three back. Each of them
 * reads the site again through getSite, so it acts on whatever canvas the frame shows at that
 * moment. Missing values, or values of the wrong type, read as the defaults.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Links;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * How new links of the site look, kept in the site's canvas group: their color
 * ("hyperlink.color"), whether they are underlined ("hyperlink.underline"), and whether they
 * change color under the mouse (Links.HYPERLINK_COLOR_STATES). Links are blue, underlined and
 * change color until the site says otherwise.
 */
public class HyperlinkSitePreference extends Preference {
	/**
	 * One static group object is shared by every instance, so updatePreferenceLocale relabels it
	 * for all of them.
	 */
	public static PreferenceGroup HYPERLINK_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "HyperlinkSitePreference.Group");
	static final String COLOR_KEY = "hyperlink.color";
	static final String UNDERLINE_KEY = "hyperlink.underline";

	ApplicationFrame frame;
	JPanel panel = new JPanel(new GridBagLayout());
	JLabel colorLabel = new JLabel(Strings.Get("HyperlinkSitePreference.Color"));
	/**
	 * The button shows only spaces; its background is the chosen color and serves as the widget's
	 * value.
	 */
	JButton color = new JButton("    ");
	JCheckBox underline = new JCheckBox(Strings.Get("HyperlinkSitePreference.Underline"));
	JCheckBox colorStates = new JCheckBox(Strings.Get("HyperlinkSitePreference.ColorStates"));

	public HyperlinkSitePreference(ApplicationFrame frame) {
		super(HYPERLINK_GROUP);
		this.frame = frame;
		// Opaque is set so that the background color is actually painted on the button.
		color.setOpaque(true);
		color.setBackground(Color.blue);
		color.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog opens on the current color; on cancel it returns null and the button
				// keeps its color.
				Color c = JColorChooser.showDialog(color, colorLabel.getText(), color.getBackground());
				if (c != null)
					color.setBackground(c);
			}
		});
		// Layout: the label and the color button share row 0, with the button taking the spare
		// width; each check box then spans both columns on a row of its own.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(colorLabel, c);
		c.gridx++;
		c.weightx = 1;
		panel.add(color, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		panel.add(underline, c);
		c.gridy++;
		panel.add(colorStates, c);
	}

	VisualCanvasGroup getSite() {
		return frame.getCanvas().getCanvasGroup();
	}

	static Color getColor(VisualCanvasGroup site) {
		Object value = site.getValue(COLOR_KEY);
		// Any value that is not a Color, null included, reads as blue.
		return value instanceof Color ? (Color)value : Color.blue;
	}

	static boolean getBoolean(VisualCanvasGroup site, String key) {
		Object value = site.getValue(key);
		// Anything but a Boolean reads as true, so both options are on for a site that has never
		// saved them.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : true;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		VisualCanvasGroup site = getSite();
		color.setBackground(getColor(site));
		underline.setSelected(getBoolean(site, UNDERLINE_KEY));
		colorStates.setSelected(getBoolean(site, Links.HYPERLINK_COLOR_STATES));
	}

	public boolean isDirty() {
		VisualCanvasGroup site = getSite();
		// Color.equals compares the RGB and alpha value, so picking the same color again does not
		// count as a change.
		return !color.getBackground().equals(getColor(site)) || underline.isSelected() != getBoolean(site, UNDERLINE_KEY)
				|| colorStates.isSelected() != getBoolean(site, Links.HYPERLINK_COLOR_STATES);
	}

	public boolean save() throws Exception {
		VisualCanvasGroup site = getSite();
		// All three values are written on every save, unchanged ones included, and the method
		// always returns true.
		site.setValue(COLOR_KEY, color.getBackground());
		site.setValue(UNDERLINE_KEY, Boolean.valueOf(underline.isSelected()));
		site.setValue(Links.HYPERLINK_COLOR_STATES, Boolean.valueOf(colorStates.isSelected()));
		return true;
	}

	public void updatePreferenceLocale(Locale l) {
		HYPERLINK_GROUP.updateLocale(l);
		// The inherited name field takes the group's newly localized name.
		name = HYPERLINK_GROUP.getLocalizedName();
		colorLabel.setText(Strings.Get("HyperlinkSitePreference.Color"));
		underline.setText(Strings.Get("HyperlinkSitePreference.Underline"));
		colorStates.setText(Strings.Get("HyperlinkSitePreference.ColorStates"));
	}
}
