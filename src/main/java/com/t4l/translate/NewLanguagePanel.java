/*
 * Builds a panel where the user picks or types a language, offered as every locale the runtime
 * reports, and turns that choice back into a Locale. The constructor copies the locales into a
 * vector, sorts it and hands it to an editable combo box. formatLocale supplies the text for
 * sorting, for display and for matching typed input, so all three always agree. getSelectedLocale
 * accepts a listed Locale, typed display text or a typed code split on underscores.
 */
package com.t4l.translate;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Panel used to input new language information.
 */
public class NewLanguagePanel extends JPanel
{
	JComboBox languageBox;
	JComboBox countryBox;
	JComboBox variantBox;
	Vector locales = new Vector();

	
	/**
	 * Default constructor.
	 */
	public NewLanguagePanel()
	{
		// Two rows, one column: the label goes above the combo box.
		super(new GridLayout(2, 1));
		
		Locale[] ls = Locale.getAvailableLocales();
		for (int i=0; i<ls.length; i++)
			locales.add(ls[i]);
		// Sorting by formatted display text rather than locale code makes the list read
		// alphabetically in the default locale's language.
		Collections.sort(locales, new LocaleComparator());
		
		languageBox = new JComboBox(locales);
		// Being editable, the box can hold a typed String instead of a Locale, which
		// getSelectedLocale must handle.
		languageBox.setEditable(true);
		languageBox.setRenderer(new LocaleCellRenderer());
		add(new JLabel("Language"), 0);
		add(languageBox, 1);
	}
	
	
	/**
	 * Returns the selected Locale.
	 */
	public Locale getSelectedLocale()
	{
		Object o = languageBox.getSelectedItem();
		if (o == null || o instanceof Locale)
			return (Locale)o;
		String s = o.toString().trim();
		for (int i=0; i<locales.size(); i++)
		{
			Locale l = (Locale)locales.get(i);
			// Matching ignores case, so typing "french (canada)" selects the listed locale shown
			// as "French (Canada)".
			if (formatLocale(l).equalsIgnoreCase(s))
				return l;
		} //for
		// The limit of 3 keeps any further underscores in the variant: "en_US_WIN_X" gives
		// language "en", country "US" and variant "WIN_X".
		String[] parts = s.split("_", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}
	
	/**
	 * Comparator used to sort display names.
	 */
	public class LocaleComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			String s1 = formatLocale( (Locale)o1 );
			String s2 = formatLocale( (Locale)o2 );
			return s1.compareTo(s2);
		} //compare
	} //LocaleComparator
	
	/**
	 * Formats a locale in the format language (country, variant).
	 */
	private String formatLocale(Locale l)
	{
		String s = l.getDisplayLanguage();
		String country = l.getDisplayCountry();
		String variant = l.getDisplayVariant();
		// A variant is shown only inside a country's parentheses, e.g. "English (United States)".
		if (country != null && country.length() > 0)
		{
			s += " (" + country;
			if (variant != null && variant.length() > 0)
				s += ", " + variant;
			s += ")";
		} //country
		return s;		
	} //formatLocale

	
	/**
	 * Class used to manage cell rendering.
	 */
	class LocaleCellRenderer extends JLabel implements ListCellRenderer 
	{
		public Component getListCellRendererComponent(JList listbox, Object value, int index,
			boolean isSelected, boolean cellHasFocus) 
		{
			// Under Motif, index -1 (the combo box's own display area) is left transparent; every
			// other case paints its background.
			if( UIManager.getLookAndFeel().getName().equals("CDE/Motif")) 
			{
				if( index == -1 ) 
				{
					setOpaque(false);
				} //if
				else 
				{
					setOpaque(true);
				} //else
			} //if
			else 
			{
				setOpaque(true);
			} //else

			// Typed Strings and nulls render as blank text, and their colours are left as they
			// were.
			if( value != null && value instanceof Locale ) 
			{
				setText( formatLocale((Locale)value) );
				if( isSelected || cellHasFocus ) 
				{
					setBackground( UIManager.getColor("ComboBox.selectionBackground") );
					setForeground( UIManager.getColor("ComboBox.selectionForeground") );
				} //if
				else
				{
					setBackground( UIManager.getColor("ComboBox.background") );
					setForeground( UIManager.getColor("ComboBox.foreground") );
				} //else
			} //if
			else 
			{
				setText( "" );
			} //else

			return this;
		} //getListCellRendererComponent
	} //LocaleCellRenderer
	
} //NewLanguagePanel
