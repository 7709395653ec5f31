package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LocalizedLabel
    extends JLabel
    implements Localizable
{
    /**
     * Text and tool tip are kept as LocalizedString so updateLocale can resolve them again for a
     * new locale.
     */
    LocalizedString localizedTooltip;
    LocalizedString localizedText;
    String suffix;

    public LocalizedLabel()
    {
    }
    public LocalizedLabel(Icon icon){
        super(icon);
    }
    /**
     * Labels may only use LocalizedString objects so they can check for a key
     */
    public LocalizedLabel(Strings strings, String key)
    {
        this(new LocalizedString.Basic(strings,key));
    }
    public LocalizedLabel(String key)
    {
        this(Strings.getDefaultStrings(), key);
    }
    public LocalizedLabel(String key, int horizontalAlignment)
    {
        this(Strings.getDefaultStrings(), key, horizontalAlignment);
    }
    /**
     * Appends the suffix to the localized text of the key.
     */
    public LocalizedLabel(Strings strings, String key, String suffix)
    {
        // The label shows the key's localized text followed by the literal suffix. For example,
        // "Name" plus ":" gives "Name:".
        this(new LocalizedString.Complex().append(strings, key).append(suffix));
    }
    /**
     * Labels may only use LocalizedString objects so they can check for a key
     * @param key - resource to look for
     * @param horizontalAlignment - Specified by JLabel
     */
    public LocalizedLabel(Strings strings, String key, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(strings, key), null, horizontalAlignment);
    }
    public LocalizedLabel(String key, Icon icon, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(Strings.getDefaultStrings(), key), icon, horizontalAlignment);
    }
    /**
     * Labels may only use LocalizedString objects so they can check for a key
     * @param key - resource to look for
     * @param icon - Specified by JLabel
     * @param horizontalAlignment - Specified by JLabel
     */
    public LocalizedLabel(Strings strings, String key, Icon icon, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(strings, key), icon, horizontalAlignment);
    }
    /**
     * @param localizedText - Text to be localized
     */
    public LocalizedLabel(LocalizedString localizedText)
    {
        // The text is resolved once here; later changes come through updateLocale.
        super(localizedText.getLocalizedText());
        this.localizedText = localizedText;
    }
    /**
     * @param localizedText - Text to be localized
     * @param icon - Specified by JLabel
     * @param horizontalAlignment - Specified by JLabel
     */
    public LocalizedLabel(LocalizedString localizedText, Icon icon, int horizontalAlignment)
    {
        super(localizedText.getLocalizedText(), icon, horizontalAlignment);
        this.localizedText = localizedText;
    }
    /**
     * Returns the key of the text if it is a basic localized string, otherwise null.
     */
    public String getTextKey(){
        if(localizedText instanceof LocalizedString.Basic){
            return ((LocalizedString.Basic)localizedText).getKey();
        }else{
            return null;
        }
    }
    /**
     * Sets the text on the label and localizes it for the default locale.
     * @param newText
     */
    public void setText(LocalizedString newText)
    {
        localizedText = newText;
        // Resolves against the global default locale, not a locale passed by the caller.
        updateLocale(Strings.GetLocale());
    }
    public void updateLocale(Locale l)
    {
        // Labels built without a LocalizedString, such as the no-argument and icon-only forms,
        // ignore locale changes, including any localized tool tip.
        if(localizedText == null){
            return;
        }
        localizedText.updateLocale(l);
        // Calls JLabel's String overload, so the stored LocalizedString is kept.
        setText(localizedText.getLocalizedText());
        if(localizedTooltip != null){
            localizedTooltip.updateLocale(l);
            super.setToolTipText(localizedTooltip.getLocalizedText());
        }
    }
    /**
     * Sets the localized tool tip of the label.
     * @param tooltip
     */
    public void setToolTipText(LocalizedString tooltip)
    {
        localizedTooltip = tooltip;
        // A null tool tip stops further localization but leaves the currently shown tip text in
        // place.
        if(tooltip != null){
            super.setToolTipText(tooltip.getLocalizedText());
        }
    }
}
