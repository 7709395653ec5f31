/*
 * A panel, shown as a modal dialog by getAttributeSet, for choosing font family, size, bold,
 * italic and underline. load copies the original attributes into the controls. save builds a new
 * chosen set from the controls, and getAttributeSet returns that set when showDialog reports 1.
 * isDirty calls save and then compares chosen with original. The label texts are static and read
 * when the class loads, so updateStaticLocale affects only choosers built after it is called.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A dialog panel to choose the font family, size and style of text.
 */
public class FontAttributeSetChooser extends SaveablePanel {
	static String fontText, sizeText, boldText, italicText, underlineText;

	static {
		// Static setup runs before any instance is built, so the check boxes made in field
		// initializers already have their labels.
		updateStaticLocale(null);
	}

	public static void updateStaticLocale(Locale l) {
		// The Locale argument is not read; the texts come from whatever Strings.Get returns at
		// this moment.
		fontText = Strings.Get("fontEditorFontLabel");
		sizeText = Strings.Get("fontEditorSizeLabel");
		boldText = Strings.Get("fontEditor.BoldTip");
		italicText = Strings.Get("fontEditor.ItalicTip");
		underlineText = Strings.Get("fontEditor.UnderlineTip");
	}

	/**
	 * Shows a modal dialog that starts at the given attributes.
	 * @return the chosen attributes, or null if the dialog was cancelled.
	 */
	public static AttributeSet getAttributeSet(Frame owner, AttributeSet original, String title) {
		FontAttributeSetChooser chooser = new FontAttributeSetChooser(original);
		// chosen is set only by save, so a result of 1 returns the set that save last stored.
		if (chooser.showDialog(owner, title, true, false) == 1)
			return chooser.chosen;
		return null;
	}

	AttributeSet original;
	SimpleAttributeSet chosen;
	/**
	 * Holds the font families installed when the chooser is built; if the original's family is
	 * missing from this list, the combo box keeps its current selection.
	 */
	JComboBox family = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	/**
	 * Range 1 to 999 in steps of 1; load replaces the starting value of 12.
	 */
	JSpinner size = new JSpinner(new SpinnerNumberModel(12, 1, 999, 1));
	JCheckBox bold = new JCheckBox(boldText);
	JCheckBox italic = new JCheckBox(italicText);
	JCheckBox underline = new JCheckBox(underlineText);

	FontAttributeSetChooser(AttributeSet original) {
		super(new GridBagLayout());
		// A null original becomes an empty set, and StyleConstants' defaults then fill the
		// controls: family Monospaced, size 12, and no styles.
		this.original = original == null ? new SimpleAttributeSet() : original;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		// Column 0 holds right-aligned labels for the first two rows. Family and size span columns
		// 1 to 3, and the third row puts one style box in each of those columns.
		c.anchor = GridBagConstraints.EAST;
		add(new JLabel(fontText), c);
		c.gridy++;
		add(new JLabel(sizeText), c);
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 3;
		add(family, c);
		c.gridy++;
		add(size, c);
		c.gridy++;
		c.gridwidth = 1;
		add(bold, c);
		c.gridx++;
		add(italic, c);
		c.gridx++;
		add(underline, c);
		load();
	}

	protected String getRevertText() {
		return null;
	}

	public void load() {
		family.setSelectedItem(StyleConstants.getFontFamily(original));
		size.setValue(new Integer(StyleConstants.getFontSize(original)));
		bold.setSelected(StyleConstants.isBold(original));
		italic.setSelected(StyleConstants.isItalic(original));
		underline.setSelected(StyleConstants.isUnderline(original));
	}

	public boolean save() {
		// A new set on every call, so a set returned earlier is not changed by later edits.
		chosen = new SimpleAttributeSet();
		StyleConstants.setFontFamily(chosen, (String) family.getSelectedItem());
		StyleConstants.setFontSize(chosen, ((Number) size.getValue()).intValue());
		StyleConstants.setBold(chosen, bold.isSelected());
		StyleConstants.setItalic(chosen, italic.isSelected());
		StyleConstants.setUnderline(chosen, underline.isSelected());
		return true;
	}

	public boolean isDirty() {
		// save replaces chosen as a side effect, so calling isDirty also changes what
		// getAttributeSet would return.
		save();
		// Only these five attributes are compared. Other attributes of the original are not copied
		// into chosen and are not checked here.
		return !StyleConstants.getFontFamily(original).equals(StyleConstants.getFontFamily(chosen))
				|| StyleConstants.getFontSize(original) != StyleConstants.getFontSize(chosen)
				|| StyleConstants.isBold(original) != StyleConstants.isBold(chosen)
				|| StyleConstants.isItalic(original) != StyleConstants.isItalic(chosen)
				|| StyleConstants.isUnderline(original) != StyleConstants.isUnderline(chosen);
	}
}
