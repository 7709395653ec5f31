package com.t4l.translate;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Reports duplicate values in the messages resource bundle.
 */
public class PropertiesCleanup
{
	//========================================================================
	// Methods
	//========================================================================
	

	/**
	 * Loads the messages resource bundle and prints every value that
	 * is used by more than one key.
	 */
	private static void clean()
	{
		// Load all of the properties.
		ResourceBundle bundle = ResourceBundle.getBundle("com.t4l.resources.messages");
		// Maps each value string to the Vector of keys that use it.
		Hashtable knownValues = new Hashtable();
		
		// Iterate and load records into the hashtable.
		Enumeration e = bundle.getKeys();
		while (e.hasMoreElements())
		{
			// Get key/value.
			String key = (String)e.nextElement();
			String value = bundle.getString(key);
			// Empty values are skipped, so blank entries are not reported as duplicates.
			if (value.length() > 0)
			{
				Vector v = (Vector)knownValues.get(value);
				if (v == null) v = new Vector();
				v.add(key);
				// Putting back is needed when the Vector was just created; for an existing one it
				// replaces the entry with itself.
				knownValues.put(value, v);
			} //value
		} //while
		
		int ctr = 0;
		Enumeration e2 = knownValues.keys();
		while (e2.hasMoreElements())
		{
			String key = (String)e2.nextElement();
			Vector v = (Vector)knownValues.get(key);
			if (v.size() > 1)
			{
				String s = "";
				for (int i=0; i<v.size(); i++)
					s += v.get(i) + ", ";
				// Report order follows Hashtable iteration, not key order; the count goes to
				// stderr and details to stdout.
				System.out.println("\"" + key + "\": " + v.size() + " duplicates");
				System.out.println("   " + s);
				ctr++;
			} //if
		} //while
		System.err.println("Found " + ctr + " duplicates.");
		
	} //clean
	

	/**
	 * Does nothing.
	 */
	private static void findString(String string, File dir)
	{
		
	} //findString
	
	/**
	 * Runs the app.
	 */
	public static void main(String[] args)
	{
		clean();
		System.exit(0);
	}
	
} //PropertiesCleanup
