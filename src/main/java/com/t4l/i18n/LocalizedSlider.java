/*
 * A BetterSlider whose only localized part is its tool tip, kept as a LocalizedString and
 * re-localized on each updateLocale.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterSlider;

import java.util.Locale;

import javax.swing.BoundedRangeModel;

@SuppressWarnings("serial")
public class LocalizedSlider 
	extends BetterSlider 
	implements Localizable
{
	LocalizedString localizedTooltip;
	public LocalizedSlider(){
		
	}
	public LocalizedSlider(BoundedRangeModel brm) {
		super(brm);
		
	}
	public LocalizedSlider(int orientation) {
		super(orientation);
		
	}
	public LocalizedSlider(int min, int max) {
		super(min, max);

	}
	public LocalizedSlider(int min, int max, int value) {
		super(min, max, value);

	}
	public LocalizedSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);

	}
	/**
	 * The argument is a key, wrapped so updateLocale can translate it again later.
	 */
	public LocalizedSlider(String toolTipKey){
		setToolTipText(new LocalizedString.Basic(toolTipKey));
	}
	public void setToolTipText(LocalizedString tooltip){
		localizedTooltip = tooltip;
		if(tooltip != null){
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}
	public LocalizedString getToolTipLocalizedText(){
		return localizedTooltip;
	}
	/**
	 * Treats its argument as a key; null clears both the stored and the shown tip.
	 */
	public void setToolTipText(String key){
		if(key == null){
			localizedTooltip = null;
			super.setToolTipText(null);
			return;
		}
		setToolTipText(new LocalizedString.Basic(key));
	}
    /**
     * Without a stored tool tip there is nothing to re-localize, so the call does nothing.
     */
    public void updateLocale(Locale l)
    {
		if(localizedTooltip != null){
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
    }
}
