package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * A string dynamically generated from a resource bundle
 */
public abstract class LocalizedString implements Localizable, Comparable {
	
	/**
	 * Final so that the text shown and the text compared always follow the current locale.
	 * Trivial.equals relies on this value.
	 */
	public final String toString() {
		return getLocalizedText();
	}

	
	/**
	 * Get the string value
	 */
	public abstract String getLocalizedText();
	
	
	/**
	 * Ordering uses the current localized text, so the sort order changes with the locale. Null or
	 * a non-LocalizedString throws IllegalArgumentException.
	 */
	public final int compareTo(Object o) {
		if (o == this) {
			return 0;
		}
		if (o instanceof LocalizedString) {
			return getLocalizedText().compareTo(((LocalizedString)o).getLocalizedText()); 
		} else {
			throw new IllegalArgumentException("Cannot compare LocalizedString to " + o);
		}
	}
	
	
	/**
	 * Implementation of LocalizedString that defines the string-generating
	 * scheme as a sequence of other LocalizedStrings
	 */
	public static class Complex extends LocalizedString {

		List components = new ArrayList();

		/**
		 * Copies the component references rhs holds now; anything appended to rhs later does not
		 * appear here.
		 */
		public Complex append(Complex rhs) {
			components.addAll(rhs.components);
			return this;
		}
		
		public Complex append(LocalizedString rhs) {
			components.add(rhs);
			return this;
		}

		public Complex append(String rhs) {
			// A null string is ignored here because Trivial rejects null.
			if (rhs == null) {
				return this;
			}
			return append(new Trivial(rhs));
		}
		
		public Complex append(Strings strings, String key) {
			return append(new Basic(strings, key));
		}
		
		public String getLocalizedText() {
			String localizedText = "";
			Iterator iter = components.iterator();
			while (iter.hasNext()) {
				LocalizedString component = (LocalizedString)iter.next();
				// Null components, as from append((LocalizedString) null), contribute nothing.
				if (component != null) {
					localizedText += component.getLocalizedText();
				}
			}
			return localizedText;
		}
		
		public void updateLocale(Locale l) {
			Iterator iter = components.iterator();
			while (iter.hasNext()) {
				Object component = iter.next();
				if (component instanceof Localizable) {
					((Localizable)component).updateLocale(l);
				}
			}
		}
	}

	
	/**
	 * A trivial implementation of LocalizedString that adheres to the
	 * LocalizedString interface but doesn't really have anything to localize;
	 * the string it represents is returned unchanged.
	 * <p>This is useful in cases where some other LocalizedString-like logic
	 * expects a full LocalizedString object, but there is nothing to localize.
	 */	
	public static class Trivial extends LocalizedString {
		
		String innerString;
		
		public Trivial(String s) {
			if (s == null) {
				throw new IllegalArgumentException("Trivial LocalizedString cannot have null inner string");
			}
			innerString = s;
		}

		public String getLocalizedText() {
			return innerString;
		}

		public void updateLocale(Locale l) {
			// nothing
		}
		
		/**
		 * Equal to any other Trivial whose text matches.
		 */
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Trivial)) {
				return false;
			}
			return innerString.equals(o.toString());
		}
		
		public int hashCode() {
			return innerString.hashCode();
		}		
	}
	
	
	public static class Basic extends LocalizedString  {
		
		protected Strings strings;
		protected String key;
		protected String[] args;
		
		public Basic(String key) {
			this(Strings.DEFAULT, key, null);
		}

		public Basic(Strings strings, String key) {
			this(strings, key, null);
		}

		public Basic(String key, String[] args) {
			this(Strings.DEFAULT, key, args);
		}

		public Basic(Strings strings, String key, String[] args) {
			if (key == null) {
				throw new IllegalArgumentException("Cannot have null key in LocalizedString");
			}
			this.strings = strings;
			this.key = key;
			this.args = args;
		}
		
		public String getLocalizedText() {
			// Falls back to the key itself when there is no Strings or no entry, so the result is
			// never null.
			if (strings == null || strings.get(key, args) == null) {
				return key;
			} else {
				return strings.get(key, args);
			}
		}
		
		public Strings getStrings() {
			return strings;
		}
		
		public String getKey() {
			return key;
		}
		
		/**
		 * Equality uses the key only; the Strings instance and args are ignored.
		 */
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Basic)) {
				return false;
			}
			return key.equals(((Basic)o).key);
		}
		
		public int hashCode() {
			return key.hashCode();
		}
		
		/**
		 * Sets the locale on the Strings instance itself, which the single-key constructors share
		 * through Strings.DEFAULT.
		 */
		public void updateLocale(Locale l) {
			if (strings != null) {
				strings.setLocale(l);
			}
		}
	}
	
	
	/**
	 * A wrapper for another LocalizedString that abbreviates to a maximum length
	 */
	public static class Abbreviated extends LocalizedString {
		
		LocalizedString delegate;
		int maxLength;
		
		public Abbreviated(LocalizedString delegate, int maxLength) {
			this.delegate = delegate;
			this.maxLength = maxLength;
		}
		
		public String getLocalizedText() {
			String text = delegate.getLocalizedText();
			// commons-lang abbreviate throws for maxLength below 4 and cuts longer text with
			// "...". For example, "Preferences" with 8 gives "Prefe...".
			return StringUtils.abbreviate(text, maxLength);
		}
		
		public void updateLocale(Locale l) {
			delegate.updateLocale(l);
		}
	}
}
