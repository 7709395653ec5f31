/*
 * Compares two properties files chosen by the user and prints to standard output the keys only one
 * file has and the shared keys whose values differ. main moves onto the Swing event thread and
 * asks for two files in turn. Each file is parsed by KeyUtils.getTable, and the keys are sorted
 * into three lists. Each list is printed with its values, or replaced by one sentence when empty,
 * and then the process exits.
 */
package com.t4l.i18n;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** Lets the user pick two properties files and prints the differences between them. */
public class DiffKeys {

    public static void main(String[] args) {
        // The file dialogs have to run on the event dispatch thread, so a call from any other
        // thread reposts main there with the same args and returns.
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
            frame.setVisible(true);
            // The first file chosen becomes t1. Cancelling either dialog throws
            // UserCancelledException, which is not an IOException and so propagates out of main.
            File f1 = KeyUtils.openPropertiesFile(frame);
            File f2 = KeyUtils.openPropertiesFile(frame);

            Hashtable t1 = KeyUtils.getTable(f1);
            Hashtable t2 = KeyUtils.getTable(f2);

            Vector missingFromT1 = new Vector();
            Vector missingFromT2 = new Vector();
            Vector different = new Vector();
            // One pass over t1 classifies every t1 key. For t1 {a=1, b=2} and t2 {a=1, b=3, c=4},
            // b goes to different and nothing goes to missingFromT2.
            for(Enumeration e = t1.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String value = (String)t1.get(key);
                String value2 = (String)t2.get(key);
                if(value2 == null) missingFromT2.add(key);
                else if(!value2.equals(value)) different.add(key);
            }

            // Shared keys were already handled above, so this pass only finds keys absent from t1;
            // in the example, c is the single entry.
            for(Enumeration e = t2.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if(!t1.containsKey(key)) missingFromT1.add(key);
            }

            // Hashtable enumeration has no defined order, so sorting makes the printed lists
            // alphabetical and repeatable.
            Collections.sort(missingFromT1);
            Collections.sort(missingFromT2);
            Collections.sort(different);

            String name1 = f1.getName();
            String name2 = f2.getName();
            // Two files with the same name in different folders would be indistinguishable in the
            // output, so their full paths are printed instead.
            if(name1.equals(name2)) {
                name1 = f1.getAbsolutePath();
                name2 = f2.getAbsolutePath();
            }

            name1 = "\"" + name1 + "\"";
            name2 = "\"" + name2 + "\"";

            if(missingFromT1.size() > 0) {
                System.out.println("The following " + missingFromT1.size() + " keys exist in " + name2 + " but not in " + name1 + ":");
                for(int i = 0; i < missingFromT1.size(); i++) {
                    String key = (String)missingFromT1.get(i);
                    String value = (String)t2.get(key);
                    System.out.println(key + "=" + value);
                }
            } else {
                System.out.println(name1 + " contained all the keys in " + name2);
            }
            System.out.println();
            if(missingFromT2.size() > 0) {
                System.out.println("The following " + missingFromT2.size() + " keys exist in " + name1 + " but not in " + name2 + ":");
                for(int i = 0; i < missingFromT2.size(); i++) {
                    String key = (String)missingFromT2.get(i);
                    String value = (String)t1.get(key);
                    System.out.println(key + "=" + value);
                }
            } else {
                System.out.println(name2 + " contained all the keys in " + name1);
            }
            System.out.println();
            if(different.size() > 0) {
                System.out.println("The following " + different.size() + " keys were different in the two files.  In the following list keys from " + name1 + " will be preceded by a by '>', and keys from " + name2 + " will be preceded by '<'");
                for(int i = 0; i < different.size(); i++) {
                    String key = (String)different.get(i);
                    System.out.println(">" + key + "=" + t1.get(key));
                    System.out.println("<" + key + "=" + t2.get(key));
                }
            } else {
                System.out.println("There were no differences in the values of shared keys between the two files.");
            }
            System.exit(0);
        } catch(IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
