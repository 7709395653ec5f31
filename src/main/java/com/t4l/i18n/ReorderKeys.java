/*
 * Rewrites a properties file so that its keys follow the order of another properties file. The
 * user picks the file that sets the order, then the file holding the values, then a save location.
 * The tool writes each ordered key with its value, then any keys found only in the value file, and
 * exits.
 */
package com.t4l.i18n;

import com.t4l.io.MiscFileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ReorderKeys {
	
	public static void main(String[] args) {
		// The file dialogs are Swing, so main runs again on the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					main(args);
				}
			});
			return;
		}
		
		try {
			JFrame frame = new JFrame();
			// The visible frame is the parent for the dialogs.
			frame.setVisible(true);
			
			File f1 = KeyUtils.openPropertiesFile(frame); // rules
			File f2 = KeyUtils.openPropertiesFile(frame); // unordered
	
			Vector keys = KeyUtils.getKeys(f1);
			Hashtable table = KeyUtils.getTable(f2);
			
			File f3 = MiscFileDialog.saveFileDialog(null, frame, f1.getName(), "properties");
			
			// reorder into file f3
			FileOutputStream out = new FileOutputStream(f3);
			try { // outer try/finally to close "out"
				// ISO-8859-1 is the encoding Properties files are read with by default, and
				// autoflush is on.
				PrintStream ps = new PrintStream(out, true, "ISO-8859-1");
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					// Removing each written key leaves only the extra keys for the second loop.
					String value = (String)table.remove(key);				
					ps.println(key + "=" + value);
				}
				// Leftover keys come out in Hashtable enumeration order, which is not specified.
				Enumeration e = table.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String value = (String)table.remove(key);
					ps.println(key + "=" + value);
				}
			} finally {
				out.close();
			}
			
			System.out.println("finished writing " + f3.getAbsolutePath());
			// An explicit exit is needed because the visible frame would keep the program running.
			System.exit(0);
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}		
	}

}
