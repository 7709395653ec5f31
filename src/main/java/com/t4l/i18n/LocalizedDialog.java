package com.t4l.i18n;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.util.Locale;

import javax.swing.JDialog;

/**
 * This class provides title localization for a JDialog.  The localization key
 * for the Locale is expected to be found using the simple dialog title.
 * If a key of the form title.app exists, it is used instead.
 */
public class LocalizedDialog 
	extends JDialog
	implements Localizable
{
    Strings strings;
    String key;	
    	
	public LocalizedDialog(Frame owner, Strings strings, String titleKey, boolean modal) {
		super(owner, modal);
		// The "verbose" roaming preference turns on trace output.
		boolean output = PreferenceManager.roaming.getBoolean("verbose", false);
		if(output){
			System.out.println("localized dialog: "+titleKey);
		}
		this.strings = strings;
		// For title "prefs" in an application named "Foo", "prefs.Foo" is used if strings has it;
		// otherwise "prefs" is used.
		if(strings.get(titleKey+"."+Application.getApplicationName()) != null){
			if(output){
				System.out.println("Switching!");
			}
			key = titleKey+"."+Application.getApplicationName();
		}else{
			key = titleKey;
		}
		updateLocale(strings.getLocale());
    }
    public void updateLocale(Locale l)
	{
		// Without strings the title stays whatever JDialog set.
		if(strings == null){
			return;
		}
		strings.setLocale(l);
        if(key != null){
			setTitle(strings.get(key));
		}
    }
}
