package com.t4l.awt;

import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.WatchableVector;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 *	Provides a list of fonts to use.  Change listeners are notified
 *	whenever the list changes.
 */
public class FontList {
	public static final RecentFontList recentFontList;
	public static final FontList basicFontList;
	public static final FontList websafeFontList;
	
	final WatchableVector fonts = new WatchableVector();
	final String nameKey;
	final Vector changeListeners = new Vector();
	
	/**
	 *	Construct a new font list to use with no initial values.
	 */
	public FontList(String nameKey) {
		this.nameKey = nameKey;
		fonts.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				FontList.this.fireChangeListeners();
			}
			public void intervalAdded(ListDataEvent e) {
				FontList.this.fireChangeListeners();
			}
			public void intervalRemoved(ListDataEvent e) {
				FontList.this.fireChangeListeners();
			}
		});
	}
	
	/**
	 *	Construct a font list with initial values.
	 */
	public FontList(String nameKey, String[] fonts) {
		this(nameKey);
		add(fonts);
	}
	
	/**
	 *	Adds a new change listener to this class.
	 *	If the listener is already in the list, nothing happens.
	 */
	public void addChangeListener(ChangeListener changeListener) {
		if (changeListeners.contains(changeListener)) return;
		changeListeners.add(changeListener);
	}
	
	/**
	 *	Removes a change listener from this class.
	 */
	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}
	
	/**
	 *	Notifies change listeners.
	 */
	protected void fireChangeListeners() {
		for (int a = 0; a < changeListeners.size(); a++) {
			try {
				ChangeListener l = (ChangeListener) changeListeners.get(a);
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e){}
		}
	}
	
	/**
	 *	Adds these fonts to the end of this class.  The fonts cannot be
	 *	null.
	 */
	protected void add(String[] fonts) {
		for (int a = 0; a < fonts.length; a++)
			if (fonts[a] == null) throw new NullPointerException();
		for (int a = 0; a < fonts.length; a++)
			add(fonts[a]);
	}
	
	/**
	 *	Adds a new font to the end of this class.
	 */
	protected void add(String font) {
		fonts.add(font);
	}

	/**
	 *	Replaces all of the fonts with the ones provided.  The fonts cannot
	 *	be null.
	 */
	protected void replaceAll(String[] newFonts) {
		Vector v = new Vector();
		for (int a = 0; a < newFonts.length; a++) {
			if (newFonts[a] == null) throw new NullPointerException();
			v.add(newFonts[a]);
		}
		fonts.replaceAll(v);
	}
	
	/**
	 *	Removes all fonts from the list.
	 */
	protected void clear() {
		fonts.clear();
	}
	
	/**
	 *	Retrieves the number of fonts in this font list.
	 */
	public int getFontCount() {
		return fonts.size();
	}
	
	/**
	 *	String for debugging purposes.
	 */
	public String toString() {
		String className = getClass().getName();
		className = className.substring(className.lastIndexOf('.')+1);
		return className + "[ name=\"" + getName().getKey() + "\" list=" + toString(getFonts()) + "]";
	}
	
	/**
	 *	String for debugging purposes.
	 */
	protected String toString(Object[] array) {
		StringBuffer sb = new StringBuffer();
		sb.append("[ ");
		for (int a = 0; a < array.length; a++) {
			if (array[a] == null)
				sb.append("null");
			else
				sb.append("\"" + array[a] + "\"");
			if (a != array.length-1) sb.append(", ");
		}
		sb.append(" ]");
		return sb.toString();
	}
	
	/**
	 *	Get all the fonts in this list.  The array can be freely modified.
	 */
	public String[] getFonts() {
		return (String[]) fonts.toArray(new String[fonts.size()]);
	}
	
	/**
	 *	Gets the localized name of this font list (a localized string key).
	 */
	public LocalizedString.Basic getName() {
		return new LocalizedString.Basic(nameKey);
	}
	
	/**
	 *	A font list which maintains the last 5 fonts selected, and keeps itself
	 *	in the preference manager.
	 */
	public static class RecentFontList extends FontList {
		public RecentFontList(String nameKey) {
			super(nameKey);
			loadFromPreferences();
			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					RecentFontList.this.saveToPreferences();
				}
			});
		}

		/**
		 * Converts font list to string array and saves to PreferencesManager.
		 */
		protected void saveToPreferences() {
			String[] fonts = getFonts();
			for (int a = 0; a < fonts.length; a++) {
				PreferenceManager.roaming.setString(getName().getKey()+".item"+(a+1), fonts[a]);
			}
			PreferenceManager.roaming.setString(getName().getKey()+".item"+(fonts.length + 1), null);
		}
		
		/**
		 * Loads font list from string array from the PreferencesManager.
		 */
		protected void loadFromPreferences() {
			int ctr = 1;
			Vector v = new Vector();
			for (String s = PreferenceManager.roaming.getString(getName().getKey()+".item" + ctr, null);
			s != null;
			s = PreferenceManager.roaming.getString(getName().getKey()+".item" + ctr, null)) {
				v.add(s);
				ctr++;
			}
			replaceAll((String[])(v.toArray(new String[v.size()])));
		}

		/**
		 * Adds a font to the beginning, moving the existing items down the list.
		 * It is okay to add an existing item, doing this moves it to the beginning.
		 */
		public void add(String font) {
			if (font == null) throw new NullPointerException();
			String[] fonts = getFonts();
			for (int a = 0; a < fonts.length; a++)
				if (fonts[a].equals(font)) {
					for (; a > 0; a--) {
						fonts[a] = fonts[a-1];
					}
					fonts[0] = font;
					replaceAll(fonts);
					return;
				}
			if (fonts.length < 5) {
				String[] newList = new String[fonts.length + 1];
				newList[0] = font;
				System.arraycopy(fonts, 0, newList, 1, fonts.length);
				replaceAll(newList);
				return;
			}
			for (int a = fonts.length-1; a > 0; a--) {
				fonts[a] = fonts[a-1];
			}
			fonts[0] = font;
			replaceAll(fonts);
		}
	}

	static {
		recentFontList = new RecentFontList("fontList.recentFonts");
		basicFontList = new FontList("fontList.allFonts", FontUtilities.getAllFonts());
		websafeFontList = new FontList("fontList.websafeFonts", WebSafeFont.getWebSafeFontList());
		
	}
}
