/*
 * Gives the trial-period registrar this application's name, version, images and completion
 * address, through one shared instance named global. Images are loaded by resource name relative
 * to a class that is looked up once and cached. Registration with commit set first validates
 * without committing. A valid upgrade code then needs an older code typed into a prompt before it
 * is committed, and the registration dialog is hidden while the prompt is up.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscIO;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WebBlenderRegistrar extends TrialPeriodRegistrar{
	public static final WebBlenderRegistrar global = new WebBlenderRegistrar();

	/**
	 * Cached on first use by getIcon or getImage, so the class lookup happens only once.
	 */
	static Class tech4LearningClass;
	/////////////////////////////////////////////////////
	//Overridden Superclass Methods///////////////////
	/////////////////////////////////////////////////////
	@Override
	public Image getIcon() {
	    Class cls = (tech4LearningClass == null? tech4LearningClass = classForName("com.t4l.Tech4Learning") : tech4LearningClass);
	    // Class.getResource resolves a relative name against the class's package, so the image is
	    // looked up under that package's wb/resources folder.
	    URL regImageURL = (cls).getResource("wb/resources/wb_frame.png");
		return Utilities.loadImage(regImageURL);
	}

	@Override
	public BufferedImage getImage() {
		Class cls = (tech4LearningClass == null? tech4LearningClass = classForName("com.t4l.Tech4Learning") : tech4LearningClass);
		URL regImageURL = (cls).getResource("wb/resources/regdialog.png");
		return Utilities.loadImage(regImageURL);
	}

	@Override
	public int getApplicationVersion() {
		return 3;
	}

	@Override
	public String getApplicationName() {
		return "Share";
	}

	@Override
	public String getCompletionURL() {
		return "http://register.example/complete.php?regcode=";
	}
	/**
	 *  Special registration override to check for old code
	 */
	@Override
	public String register(String serialNumber, String name, boolean commit) {
        // A dry run (commit false) goes straight to the superclass and does no upgrade check.
        if (!commit) {
            return super.register(serialNumber, name, commit);
        }
        // With commit false, this call goes straight to the superclass. A null result means the
        // serial is valid; any other result is an error message, returned by the super.register
        // call below.
        String r = register(serialNumber, name, false);
        boolean isValid = r == null;
        if (!isValid) {
            return super.register(serialNumber, name, commit);
        }
		// Returned unchanged when the older code is missing or rejected.
		String ret = "Missing or invalid code";
		if(Code.isUpgradeCode(serialNumber)){
			JFrame d = getDialog();
			// The registration dialog is hidden so the prompt is not covered, and it is shown
			// again only if the older code is rejected.
			if(d != null && d.isVisible()){
				d.setVisible(false);
			}
			Font font = new Font("Dialog",Font.PLAIN, 12);
			font = font.deriveFont(MiscAWT.getDialogFontSize());
			String msg = Strings.Get("regUpgradeMessage");
			SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
			stb.setAlignment(0);
			SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350f);
			String oldCode = JOptionPane.showInputDialog(null,stbc);
			if(oldCode != null && Code.isOldCode(oldCode, 10)){
				ret = super.register(serialNumber, name, commit);
				// Open the online completion page, if enabled
				if (this.registerOnline()) {
					String url = this.getCompletionURL();
					// The serial number is appended to the completion address, so the page opens
					// already tied to that code.
					OSTricks.openURL(url + serialNumber);
				}
				return ret;
			}else{
				String err = Strings.Get("regUpgradeError");
				MessageDialog.showErrorDialog((Frame)null, err);
				if(d != null){
					d.setVisible(true);
				}
				return ret;
			}
		}else{
			return super.register(serialNumber, name, commit);
		}
	}
	private String digupOldRegCode(){
		String path = null;
		if(OSTricks.usingMac){
			path = "/Applications/ImageBlender/imageblender.ini";
		}else{
			path = "C:\\Program Files\\ExampleVendor\\ImageBlender\\imageblender.ini";
		}
		File f= new File(path);
		if(!f.exists()){
			f = MiscIO.findFile("imageblender.ini", null);
			if(f == null || !f.exists()){
				return null;
			}
		}
		String objectData = null;
		try {
			BufferedReader in =	new BufferedReader(new FileReader(f));
			String line;
			while( (line = in.readLine()) != null){
			  if(line.startsWith("Registration Code")){
				  objectData = line;
			  }
			}
			in.close();
		}catch (IOException e) {	}
		String code = null;
		if(objectData != null && objectData.length() > 1){
			// extract the "code" part
			Hashtable hash = MiscIO.readTable(objectData);
			code = (String)hash.get("Registration Code");
		}
		return code;
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error that keeps the original as its cause, so
            // callers need no try block.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
