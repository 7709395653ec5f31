/*
 * Offers a file dialog filtered to names ending in properties, plus two line-based readers of such
 * files decoded as ISO-8859-1. getKeys lists the text before the first '=' on each line that has
 * one. getTable builds a key-to-value map and appends lines without '=' to the current value. Both
 * close the stream even when reading fails.
 */
package com.t4l.i18n;

import com.obberex.io.SuffixFilenameFilter;
import com.t4l.UserCancelledException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class KeyUtils {
    public static final FilenameFilter propertiesFilter = new SuffixFilenameFilter("properties");

    /** Prompts the user to open a properties file and then returns that file.  If the user cancels, then a UserCancelledException will be thrown. */
    public static File openPropertiesFile(Frame parent){
        FileDialog fd = new FileDialog(parent);
        fd.setFilenameFilter(propertiesFilter);
        fd.setVisible(true);
        // getFile is null when the dialog is dismissed without a choice, and that case is reported
        // as a UserCancelledException rather than a null return.
        if(fd.getFile() == null){
            throw new UserCancelledException();
        }
        return new File(fd.getDirectory()+fd.getFile());
    }

    public static Vector getKeys(File f) throws IOException {
        Vector v = new Vector();
        FileInputStream in = new FileInputStream(f);
        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            for(String s = br.readLine(); s != null; s = br.readLine()){
                int i = s.indexOf('=');
                if(i != -1){
                    v.add(s.substring(0, i));
                }
            }
        }finally{
            in.close();
        }
        return v;
    }

    public static Hashtable getTable(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        Hashtable table = new Hashtable();
        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String s = br.readLine();
            String key = null;
            String value = null;
            while(s != null){
                int i = s.indexOf('=');
                if(i != -1){
                    // A line with '=' first stores the pending entry, then starts a new one split
                    // at the first '='. For example, 'a=b=c' gives key a and value b=c, and a
                    // repeated key keeps its last value.
                    if(key != null && value != null){
                        table.put(key, value);
                        key = null;
                        value = null;
                    }
                    key = s.substring(0, i);
                    value = s.substring(i+1);
                }else{
                    // lines without '=' continue the previous value
                    value += "\n"+s;
                }
                s = br.readLine();
            }
            // The last entry has no later '=' line to flush it, so it is stored here after the
            // loop.
            if(key != null && value != null){
                table.put(key, value);
                key = null;
                value = null;
            }
        }finally{
            in.close();
        }
        return table;
    }
}
