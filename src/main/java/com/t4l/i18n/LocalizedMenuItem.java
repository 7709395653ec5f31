/*
 * A menu item whose text, accelerator, mnemonic and tool tip come from a Strings key through
 * static helpers that LocalizedMenu reuses. updateMenuItem sets the name first, then the shortcut,
 * then the tip; the order matters because the mnemonic fallback reads the text the name step has
 * just set. myLocale holds the last locale applied, so a repeated updateLocale with the same
 * locale does nothing.
 */
package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class LocalizedMenuItem extends JMenuItem
	implements Localizable
{
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	/**
	 * Returned by getLocale in place of the component's locale; stays null until updateLocale runs
	 * with non-null strings and key.
	 */
	Locale myLocale = null;
    Strings strings;
    String key;
	/**
	 * Appended after the translated name; the empty default adds nothing, and null, as passed by
	 * LocalizedMenu, is skipped.
	 */
	String suffix = "";
    public LocalizedMenuItem(String key){
    	this(Strings.DEFAULT, key);
    }
    public LocalizedMenuItem(Action action, String key)
    {
        super(action);
        strings = Strings.DEFAULT;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(Strings strings, String key)
    {
        // The plain lookup is only an initial label; updateLocale may replace it with the
        // key+"Menu" entry.
        super(strings.get(key));
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(Icon icon, Strings strings, String key)
    {
        super(strings.get(key), icon);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(Strings strings, String key, String suffix)
    {
        super(strings.get(key));
        this.strings = strings;
        this.key = key;
		this.suffix = suffix;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(Action a, Strings strings, String key)
    {
        super(a);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(String text, Icon icon, Strings strings, String key){
        super(text, icon);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    public LocalizedMenuItem(String text, int mnemonic, Strings strings, String key){
        super(text, mnemonic);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
 
	public String getKey(){
		return key;
	}	
	public void setKey(String key){
		this.key = key;
		// Unlike setStrings, this refreshes text, shortcut and tip at once.
		updateMenuItem(this, strings, key, suffix);
	}
	public Strings getStrings(){
		return strings;
	}	
	public void setStrings(Strings strings){
		this.strings = strings;
	}	
	public Locale getLocale(){
		return myLocale;
	}
    public static void updateMenuItem(JMenuItem item, Strings strings, String key, String suffix){
        updateMenuName(item, strings, key, suffix);
        updateMenuShortcut(item, strings, key);
        updateMenuTooltip(item, strings, key);
    }
    public static void updateMenuTooltip(JMenuItem item, Strings strings, String key)
    {
		// key+"Tip" replaces the tip only if the item already has a non-empty one; an item with no
		// tip gets none here.
		if((item.getToolTipText()!=null)&&(item.getToolTipText().length()>0)){
			String toolTipText = strings.get(key+"Tip");
			if(toolTipText != null){
				item.setToolTipText(toolTipText);
			}
		}
	}
	public static void updateMenuShortcut(JMenuItem item, Strings strings, String key)
	{
        // Format: optional leading '*', then the key character, and any further character adds
        // Shift. "*S" gives j=1, key 'S', length 2 equals j+1, so no Shift; "Sx" gives 'S' with
        // Shift. A value of just "*" makes charAt(1) throw.
        String shortcutString = strings.get(key+"Shortcut");
        if(shortcutString != null && shortcutString.length() > 0)
        {
            int j = 0;
            if(shortcutString.charAt(0)=='*')
            {
                j++;
            }
            char shortcutKey = shortcutString.charAt(j);
            KeyStroke ks = KeyStroke.getKeyStroke(""+shortcutKey);
            int i;
            // On Windows and Linux the shortcut character also becomes the mnemonic, if KeyStroke
            // could parse it.
            if(OSTricks.usingWindows || OSTricks.usingLinux){
                if(ks != null)
                {
                    i = ks.getKeyCode();
                    item.setMnemonic(i);
                }
            }
            // any character after the shortcut key adds shift to the accelerator
            int extraMask = 0;
            if(shortcutString.length()> j+1){
            	extraMask = InputEvent.SHIFT_MASK;
            }
            // JMenu items are excluded because Swing's JMenu throws an Error from setAccelerator.
            if((item instanceof JMenuItem)&&!(item instanceof JMenu)){
            	// The masks are separate bits, so adding them equals OR-ing them.
            	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(shortcutKey), shortcutKeyMask+extraMask));
            }
        }
		// Runs after the shortcut step, so a key+"Mnemonic" entry, or failing that the first
		// letter of the text, replaces any mnemonic set above.
		if(OSTricks.usingWindows || OSTricks.usingLinux){
			String mnemonic = strings.get(key+"Mnemonic");
			KeyStroke ks = null;
			if(mnemonic != null){
				ks = KeyStroke.getKeyStroke(mnemonic);
			}else{
				if(item.getText()!=null && !"".equals(item.getText())){
					ks = KeyStroke.getKeyStroke(item.getText().substring(0,1));
				}
			}
			if(ks != null){
				int i = ks.getKeyCode();
				item.setMnemonic(i);
			}
		}
	}
	public static void updateMenuName(JMenuItem item, Strings strings, String key, String suffix)
	{
        // key+"Menu" is preferred over key; when neither exists the raw key is shown. The
        // component name never carries the suffix.
        String nameString = strings.get(key+"Menu");
	    if( nameString == null ){	
			nameString = strings.get(key);
		}
        if(nameString != null){
			if(suffix != null){
				item.setText(nameString+suffix);
			}else{
		    	item.setText(nameString);
			}
			item.setName(nameString);
        }else{
			if(suffix != null){
				item.setText(key+suffix);
			}else{
		    	item.setText(key);
			}
			item.setName(key);
		}
		Action action = item.getAction();
		// Items whose Action has "opensDialog" true get openDialogSuffix appended once; the
		// endsWith check stops it growing on repeated updates, and a null lookup would make
		// endsWith throw.
		if(action != null && action.getValue("opensDialog") != null
			&& (Boolean)action.getValue("opensDialog")){
			String s = item.getText();
			String openDialogSuffix = strings.get("openDialogSuffix");
			if(!s.endsWith(openDialogSuffix)){
				s = s+openDialogSuffix;
				item.setText(s);
			}
		}
    }
    public void updateLocale(Locale l)
    {
		if(strings == null || key == null || l.equals(myLocale)){
			return;
		}
		strings.setLocale(l);
		// Records what strings reports after setting, which the next call compares against.
		myLocale = strings.getLocale();
        updateMenuItem(this, strings, key, suffix);
    }
	/**
	 * Rebuilt through a constructor; since those take no suffix, the suffix is copied and setKey
	 * reapplies the text with it.
	 */
	public Object clone() throws CloneNotSupportedException{
		Action action = getAction();
		LocalizedMenuItem clone;
		if(action != null){
			clone = new LocalizedMenuItem(action, strings, key);
		}else{	
			clone = new LocalizedMenuItem(strings, key);
		}
		clone.suffix = suffix;
		clone.setKey(key);
		if(getIcon() != null){
			clone.setIcon(getIcon());
		}
		if(getMnemonic() != -1){
			clone.setMnemonic(getMnemonic());
		}
		return clone;
	}
}
