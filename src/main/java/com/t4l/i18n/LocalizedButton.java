package com.t4l.i18n;

import javax.swing.JButton;

/**
 * <p>
 * This button is intended to make use of this program's localization scheme, Strings and LocalizedString.
 * </p>
 */

public class LocalizedButton extends JButton implements Localizable {

	/** The LocalizedString associated with this object. */
	LocalizedString localizedString;

	/** The LocalizedString associated with this object's tooltip. */
	LocalizedString localizedTooltip;

	/**
	 * Constructs a LocalizedButton that retrieves its text and tooltip from the given Strings object, using the given key.
	 */

	public LocalizedButton(com.t4l.util.Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key), null);
	} // end of LocalizedButton().

	/**
	 * Constructs a LocalizedButton that retrieves its text and tooltip from Strings.getDefaultStrings(), using the given key.
	 */

	public LocalizedButton(String key) {
		this(new LocalizedString.Basic(com.t4l.util.Strings.getDefaultStrings(), key), null);
	} // end of LocalizedButton().

	/**
	 * Constructs a LocalizedButton with the given text and icon.
	 */

	public LocalizedButton(com.t4l.i18n.LocalizedString localizedString, javax.swing.Icon icon) {
		// A null LocalizedString gives a button with no text, as with an icon-only button.
		super((null == localizedString ? null : localizedString.getLocalizedText()), icon);
		this.localizedString = localizedString;
		if (localizedString instanceof com.t4l.i18n.LocalizedString.Basic) {
			com.t4l.i18n.LocalizedString.Basic basic = (com.t4l.i18n.LocalizedString.Basic) localizedString;
			// A tooltip is attached only if the key followed by "Tip" exists. For example, key
			// "save" looks up "saveTip". Only Basic strings expose a key, so other LocalizedString
			// types get no tooltip here.
			if (null != basic.getStrings().get(basic.getKey() + "Tip")) {
				setToolTipText(basic.getStrings(), basic.getKey() + "Tip");
			}
		}
	} // end of LocalizedButton().

	/**
	 * Constructs a LocalizedButton with the given LocalizedString.
	 */

	public LocalizedButton(com.t4l.i18n.LocalizedString localizedString) {
		this(localizedString, null);
	} // end of LocalizedButton().

	/**
	 * @see javax.swing.JButton#JButton(javax.swing.Icon)
	 */

	public LocalizedButton(javax.swing.Icon icon) {
		this(null, icon);
	} // end of LocalizedButton().

	/**
	 * @see javax.swing.JButton#JButton(javax.swing.Action)
	 */

	public LocalizedButton(javax.swing.Action action) {
		// The button takes its text from the Action. localizedString stays null, so updateLocale
		// leaves that text alone.
		super(action);
	} // end of LocalizedButton().

	/**
	 * @see javax.swing.JButton#JButton()
	 */

	public LocalizedButton() {
	} // end of LocalizedButton().

	/**
	 * This method calls super.setToolTipText(tooltip.getLocalizedText());
	 */

	public void setToolTipText(com.t4l.i18n.LocalizedString tooltip) {
		// Passing null clears the stored tooltip but leaves the tooltip text currently shown.
		localizedTooltip = tooltip;
		if (tooltip != null) super.setToolTipText(tooltip.getLocalizedText());
	} // end of setToolTipText().

	/**
	 * Retrieves the LocalizedString object associated with this component's tooltip.
	 */

	public com.t4l.i18n.LocalizedString getToolTipLocalizedText() {
		return localizedTooltip;
	} // end of getToolTipLocalizedText().

	/**
	 * Sets the tooltip for this component to the text retrieved from <code>strings</code> using the given <code>key</code>.
	 */

	public void setToolTipText(com.t4l.util.Strings strings, String key) {
		setToolTipText(new com.t4l.i18n.LocalizedString.Basic(strings, key));
	} // end of setToolTipText().

	/**
	 * Sets the tooltip for this component to the text retrieved from the default Strings using the given <code>key</code>.
	 * A null key clears the localized tooltip.
	 */

	public void setToolTipText(String key) {
		if (key != null) setToolTipText(new com.t4l.i18n.LocalizedString.Basic(key));
		else { setToolTipText((com.t4l.i18n.LocalizedString) null); super.setToolTipText(null); }
	} // end of setToolTipText().

	/**
	 * This method calls setText(newText.getLocalizedText()). It is called from setText(Strings strings, String key).
	 * 
	 * @param newText the new <code>LocalizedString</code> for this component, which need not necessarily be a <code>Basic</code> LocalizedString.
	 * @see #setText(com.t4l.util.Strings, String)
	 */

	public void setText(com.t4l.i18n.LocalizedString newText) {
		this.localizedString = newText;
		// A null newText drops the association but keeps the text currently shown.
		if (newText != null) setText(newText.getLocalizedText());
	} // end of setText().

	/**
	 * This method calls setText(new LocalizedString.Basic(strings, key)).
	 * 
	 * @param strings the Strings object to draw text from.
	 * @param key the key to use in retrieving text from the given Strings.
	 * @see #setText(LocalizedString)
	 */

	public void setText(com.t4l.util.Strings strings, String key) {
		setText(new com.t4l.i18n.LocalizedString.Basic(strings, key));
	} // end of setText().

	/**
	 * Calls updateLocale(Locale) on the associated LocalizedString, refreshes the text and updates this object's tooltip if it has one.
	 */

	public void updateLocale(java.util.Locale l) {
		// Without a LocalizedString, the text is not changed on a locale switch.
		if (null != localizedString) {
			localizedString.updateLocale(l);
			// The LocalizedString switches locale first, so the text re-read here is in the new
			// language.
			super.setText(localizedString.getLocalizedText());
		}
		if (null != localizedTooltip) {
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	} // end of updateLocale().
}
