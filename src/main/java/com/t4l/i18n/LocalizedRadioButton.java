/*
 * A radio button labelled from a Strings key, with a tool tip from key+"Tip" when that entry is
 * non-empty. updateLocale sets the locale on strings, re-reads the label and re-localizes the
 * stored tool tip.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JRadioButton;

public class LocalizedRadioButton 
	extends JRadioButton 
	implements Localizable
{
    Strings strings;
    String key;
	public LocalizedRadioButton(String key)
    {
        this(Strings.getDefaultStrings(), key, null, false);
    }
	public LocalizedRadioButton(String key, boolean selected)
    {
        this(Strings.getDefaultStrings(), key, null, selected);
    }
	public LocalizedRadioButton(Strings strings, String key)
    {
        this(strings,key,null,false);
    }
	public LocalizedRadioButton(Strings strings, String key, Icon icon){
		this(strings,key,icon,false);
	}   
	public LocalizedRadioButton(Strings strings, String key, Icon icon, boolean selected)
    {
        super(strings.get(key), icon, selected);
        this.strings = strings;
        this.key = key;
        // An empty or missing tip entry installs no tool tip at all.
        String tip = strings.get(key+"Tip");
        if(tip != null && tip.length() > 0){
			setToolTipText(new LocalizedString.Basic(strings,key+"Tip"));
		}
        updateLocale(strings.getLocale());
    }
    public void updateLocale(Locale l)
    {
		if(strings == null || key == null){
			return;
		}
		strings.setLocale(l);
        setText(strings.get(key));
		if(localizedTooltip != null){
			localizedTooltip.updateLocale(l);
			// super is called directly so the String overload below, which treats its argument as
			// a key, is not re-entered.
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
    }
	LocalizedString localizedTooltip;
    public void setToolTipText(LocalizedString tooltip)
    {
        localizedTooltip = tooltip;
        if(tooltip != null){
			super.setToolTipText(tooltip.getLocalizedText());
		}
    }
    /**
     * The argument is a key, not display text; null clears both the stored LocalizedString and the
     * shown tip.
     */
    public void setToolTipText(String tooltipKey)
    {
        if(tooltipKey != null){
			setToolTipText(new LocalizedString.Basic(tooltipKey));
		}else{
			localizedTooltip = null;
			super.setToolTipText(null);
		}
    }
    public LocalizedString getToolTipLocalizedText(){
		return localizedTooltip;
	}
}
