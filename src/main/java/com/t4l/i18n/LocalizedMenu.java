/*
 * A menu whose label, shortcut and tool tip come from a Strings key, applied by
 * LocalizedMenuItem.updateMenuItem with no suffix. It remembers its Action or tear-off flag so
 * clone can rebuild it with the matching constructor, and clone then copies its children in turn.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JSeparator;

public class LocalizedMenu 
	extends JMenu
	implements Localizable
{
	/**
	 * Platform menu-shortcut modifier, read from the default toolkit once when the class loads.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    Strings strings;
    String key;
    Action action;
    boolean tearoff = false;
	public LocalizedMenu(Strings strings, String key){
    	// The plain key lookup is only an initial label; updateLocale then prefers the key+"Menu"
    	// entry.
    	super(strings.get(key));
    	this.strings = strings;
    	this.key = key;
		updateLocale(strings.getLocale());
    }
	public LocalizedMenu(String key){
    	this(Strings.DEFAULT, key);
    }
    public LocalizedMenu(Action a, Strings strings, String key){
        super(a);
        action = a;
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
	public LocalizedMenu(String s, boolean b, Strings strings, String key){
		super(s,b);
		this.strings = strings;
		this.key = key;
		// Kept so clone can pass the same tear-off flag to the copy.
		this.tearoff = b;
		updateLocale(strings.getLocale());
	}
	public String getKey(){
		return key;
	}	
	/**
	 * Unlike LocalizedMenuItem.setKey, this does not refresh the label; the new key takes effect
	 * on the next updateLocale, as does setStrings.
	 */
	public void setKey(String key){
		this.key = key;
	}
	public Strings getStrings(){
		return strings;
	}	
	public void setStrings(Strings strings){
		this.strings = strings;
	}	
    public void updateLocale(Locale l)
    {
		// Menus built through the superclass-only path have neither, so locale changes leave them
		// untouched.
		if( strings == null || key == null){
			return;
		}
		strings.setLocale(l);
		LocalizedMenuItem.updateMenuItem(this, strings, key, null);
	}
	/**
	 * Builds a new menu through a constructor instead of copying fields, then copies nested menus
	 * and items by cloning, recreates separators with the same orientation, and skips any other
	 * component after printing it.
	 */
	public Object clone() throws CloneNotSupportedException{
		LocalizedMenu clone;
		if(action != null){
			clone = new LocalizedMenu(action, strings, key);
		}else{
			// Passes the currently shown text, which updateLocale then replaces from the key.
			clone = new LocalizedMenu(getText(), tearoff, strings, key);
		}
		int c = getMenuComponentCount();
		for(int i=0; i<c; i++){
			Component comp = getMenuComponent(i);
			if(comp instanceof LocalizedMenu){
				LocalizedMenu m = (LocalizedMenu)comp;
				clone.add((LocalizedMenu)m.clone());
			}else if(comp instanceof LocalizedMenuItem){
				LocalizedMenuItem m = (LocalizedMenuItem)comp;
				clone.add((LocalizedMenuItem)m.clone());
			}else if(comp instanceof LocalizedCheckBoxMenuItem){
				LocalizedCheckBoxMenuItem m = (LocalizedCheckBoxMenuItem)comp;
				clone.add((LocalizedCheckBoxMenuItem)m.clone());
			}else if(comp instanceof JSeparator){
				JSeparator s = (JSeparator) comp;
				clone.add(new JSeparator(s.getOrientation()));
			}else{
				System.err.println("Unable to clone type: "+comp);
			}
		}
		return clone;
	}
}
