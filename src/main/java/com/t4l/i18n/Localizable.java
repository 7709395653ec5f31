package com.t4l.i18n;

import java.util.Locale;

/**
 * An object whose text follows the application's locale. Localization.update calls updateLocale
 * on every Localizable component when the locale changes.
 */
public interface Localizable {
	public void updateLocale(Locale l);
}
