/*
 * Keeps the tool tip as a LocalizedString and asks it for its text again on each locale change, so
 * the tip follows the locale.
 */
package com.t4l.i18n;

import com.t4l.swing.FloatSlider;

import java.util.Locale;

/**
 * A FloatSlider whose tool tip is given as a key and follows the locale.
 */
public class LocalizedFloatSlider extends FloatSlider implements Localizable {
	LocalizedString localizedTooltip;

	public LocalizedFloatSlider(float min, float max, String toolTipKey) {
		super(min, max);
		setToolTipText(new LocalizedString.Basic(toolTipKey));
	}

	public LocalizedFloatSlider(int orientation, float min, float max, float value, int sliderRange, String toolTipKey) {
		super(orientation, min, max, value, sliderRange);
		setToolTipText(new LocalizedString.Basic(toolTipKey));
	}

	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		// Null clears the stored string but leaves the tip currently shown in place.
		if (tooltip != null) {
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}

	public void updateLocale(Locale l) {
		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	}
}
