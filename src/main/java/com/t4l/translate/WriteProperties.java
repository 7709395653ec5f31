package com.t4l.translate;

import com.t4l.SystemConfiguration;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Writes a properties manager into a jar.
 */
public class WriteProperties
{
	//=========================================================================
	// Data members
	//=========================================================================
	
	String jarName;

	/** Prepparing to write a comment. */
	private static final int TYPE_COMMENT = 0;
	/** Preparing a key. */
	private static final int TYPE_NAME = 1;
	/** Preparing a value. */
	static final int TYPE_VALUE = 2;
	

	//=======================================================================
	// Constructors
	//=======================================================================
	
	/**
	 * Default constructor.
	 */
	public WriteProperties(String jarName)
	{
		this.jarName = jarName;
	} //constructor
	

	//=======================================================================
	// Methods
	//=======================================================================

	/**
	 * Writes the manager to a new jar file.
	 */
	public void write(PropertiesManager pm) throws Exception
	{
		// Defaults: createNew false, addOld true, language null (every language).
		write(pm, false);
	} //write
	
	
	/**
	 * Writes the manager to a new jar file.
	 */
	public void write(PropertiesManager pm, boolean createNew) throws Exception
	{
		write(pm, createNew, true);
	} //write
	
	
	/**
	 * Writes the manager to a new jar file.
	 * @param pm
	 * @param addOld Copy old data in this file.
	 * @throws Exception
	 */
	public void write(PropertiesManager pm, boolean createNew, boolean addOld) throws Exception
	{
		write(pm, createNew, addOld, null);
	} //write


	/**
	 * Writes the manager to a new jar file.
	 * @param pm
	 * @param addOld Copy old data in this file.
	 * @param language Adds just one properties file.
	 * @throws Exception
	 */
	public void write(PropertiesManager pm, boolean createNew, boolean addOld, String language) throws Exception
	{
		// A separate new jar is only created when old data is copied.
		if (! addOld) createNew = false;
		
		// Check the file.
		File jarFile = new File(jarName);
		// With no existing target there is nothing to copy, and the temp file is renamed to the
		// target path.
		if (! jarFile.exists())
		{
			addOld = false;
			createNew = false;
		} //doesn't exist
		
		// If we are writing to a directory, handle
		// that case.
		if (jarFile.isDirectory())
		{
			// A directory target gets one file per prepared name and skips the temp jar entirely.
			writeDirectory(pm, language);
			return;
		} //directory
		else if (jarFile.getName().indexOf(".properties") != -1)
		{
			// Any name containing ".properties" writes every prepared file into that file's parent
			// directory; the language filter is not applied here.
			writeSingle(pm);
			return;
		} //properties
		
		// Create a temp file.
		File tempJarFile = FileManager.createTempFile();
		
		// Open the current jar file for reading.
		JarFile jar = null;
		// The old jar is opened only when its entries are to be copied.
		if (addOld)
			jar = new JarFile(jarFile);
		
		// Open the new, temp jar file.
		boolean jarUpdated = false;
		Hashtable preppedProps = prepPropertiesManager(pm);
		try
		{
			JarOutputStream tempJar = new JarOutputStream(new FileOutputStream(tempJarFile));
			byte[] buffer = new byte[1024];
			try
			{
				try
				{
					// Add the contents of the supplied properties manager.
					Vector addedNames = new Vector();
					if (preppedProps != null)
					{
						// Add each prepared properties file.
						Enumeration e = preppedProps.keys();
						while (e.hasMoreElements())
						{
							String name = (String)e.nextElement();
							if (shouldAdd(name, language))
							{
								String prop = (String)preppedProps.get(name);
								byte[] b = prop.getBytes("ISO-8859-1");
								JarEntry entry = new JarEntry(name);
								tempJar.putNextEntry(entry);
								tempJar.write(b, 0, b.length);
								// Recorded so an old entry with the same name is not copied; the
								// new content replaces it.
								addedNames.add(name);
							}
						} //while
					} //if
					
					if (addOld)
					{
						// Copy the other entries of the old jar into the new jar.
						Enumeration entries = jar.entries();
						while (entries.hasMoreElements())
						{
							JarEntry entry = (JarEntry)entries.nextElement();
							if (! addedNames.contains(entry.getName()))
							{
								// The old entry's compressed size would not match once
								// recompressed, and JarOutputStream rejects a mismatch; -1 lets it
								// compute the size.
								entry.setCompressedSize(-1);
								InputStream entryStream = jar.getInputStream(entry);
								tempJar.putNextEntry(entry);
								int bytesRead;
								while ((bytesRead = entryStream.read(buffer)) != -1)
									tempJar.write(buffer, 0, bytesRead);
							}
						} //while
					} //addOld
					// Set only after every entry is written; any exception before this leaves it
					// false and the temp file is deleted.
					jarUpdated = true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// A zip stream with no entries throws on close, so a placeholder entry lets
					// close succeed; the temp file is still discarded.
					tempJar.putNextEntry(new JarEntry("stub"));
					throw ex;
				}
			}
			finally
			{
				tempJar.close();
			}
		} //try
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		} //catch
		finally 
		{
			// The source jar is closed before the target is deleted or replaced.
			if (jar != null) jar.close();
			System.out.println(jarName + " closed.");
			
			// Delete the temp file if there was a problem.
			if (! jarUpdated)
			{
				tempJarFile.delete();
			} //jar not updated
		} //finally
		
		// Otherwise, replace the old with the new.
		if (jarUpdated)
		{
			// createNew leaves the original jar in place and writes a sibling named with a
			// "_2.jar" suffix.
			if (createNew)
			{
				String name = MiscIO.getFileNameWithoutSuffix(jarFile);
				File newJar = new File(jarFile.getParentFile(), name + "_2.jar");
				if (! tempJarFile.renameTo(newJar))
					MiscIO.copyFile(tempJarFile, newJar, null, null);
			}
			else
			{
				if (jarFile.exists()) jarFile.delete();
				if (! tempJarFile.renameTo(jarFile))
					MiscIO.copyFile(tempJarFile, jarFile, null, null);
			}
			System.out.println(jarName + " updated.");
		} //jar updated
	} //write
	
	
	/**
	 * Writes the manager to a single file.
	 */
	private void writeSingle(PropertiesManager pm) throws Exception
	{
		// Files land in the directory containing jarName, under their prepared names.
		File baseDir = new File(jarName).getAbsoluteFile().getParentFile();
		String baseName = baseDir.getAbsolutePath();
		Hashtable preppedProps = prepPropertiesManager(pm);
		if (preppedProps != null)
		{
			// Copy over all entries from the hashtable.
			Enumeration e = preppedProps.keys();
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String prop = (String)preppedProps.get(name);
				byte[] b = prop.getBytes("ISO-8859-1");
				
				// Write the byte array to the file.
				String path = baseName + File.separator + name;
				path = MiscIO.replaceText(path, "/", File.separator, true);
				File pfile = new File(path);
				try
				{
					FileOutputStream fos = new FileOutputStream(pfile);
					try
					{
						fos.write(b, 0, b.length);
					}
					finally
					{
						fos.close();
					}
				} //try
				catch (Exception ex)
				{
					ex.printStackTrace();
					throw ex;
				} //catch
			} //while
		} //if
	} //writeSingle
	
	
	/**
	 * Appends all of the properties files into one file.
	 * @param pm sets the manager to use.
	 * @param language if specified, only this language is written.
	 */
	public void writeFlattened(PropertiesManager pm, String language) throws Exception
	{
		// Create or overwrite the file.
		File baseDir = new File(jarName);
		// The file is truncated before anything is prepared; a null manager leaves it empty.
		FileOutputStream fos = new FileOutputStream(baseDir);
		try
		{
			Hashtable preppedProps = prepPropertiesManager(pm);
			if (preppedProps != null)
			{
				// Copy over all entries from the hashtable.
				Enumeration e = preppedProps.keys();
				while (e.hasMoreElements())
				{
					String name = (String)e.nextElement();
					// Files are concatenated in Hashtable key order, not sorted.
					if (shouldAdd(name, language))
					{
						String prop = (String)preppedProps.get(name);
						byte[] b = prop.getBytes("ISO-8859-1");
						fos.write(b, 0, b.length);
					} //add
				} //while
			} //if
		}
		finally
		{
			fos.close();
		}
	} //writeFlattened
	
	
	/**
	 * Writes the manager to a directory.
	 */
	private void writeDirectory(PropertiesManager pm, String language) throws Exception
	{
		Hashtable preppedProps = prepPropertiesManager(pm);
		if (preppedProps != null)
		{
			// Copy over all entries from the hashtable.
			Enumeration e = preppedProps.keys();
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();

				// Skip files not matching the language.
				if (shouldAdd(name, language))
				{

					String prop = (String)preppedProps.get(name);
					byte[] b = prop.getBytes("ISO-8859-1");
					String path = jarName + File.separator + name;
					path = MiscIO.replaceText(path, "/", File.separator, true);
					File pfile = new File(path);
					
					// Make sure all of the directories exist for the file.
					if (! pfile.getParentFile().exists())
						pfile.getParentFile().mkdirs();
					
					// Write the byte array to the file.
					try
					{
						FileOutputStream fos = new FileOutputStream(pfile);
						try
						{
							fos.write(b, 0, b.length);
						}
						finally
						{
							fos.close();
						}
					} //try
					catch (Exception ex)
					{
						ex.printStackTrace();
						throw ex;
					} //catch
				} //add
			} //while
		} //if
	} //writeDirectory
	
	
	/**
	 * Returns true if the file should be added.
	 */
	private boolean shouldAdd(String name, String language)
	{
		// Return true if everything should be added.
		if (language == null) return true;
		
		// With the default language, any name without an underscore before a language code
		// matches, e.g. "messages.properties" or "my_messages.properties". Otherwise the name must
		// end with "_" + language + ".properties", so "fr" matches "messages_fr.properties" but not
		// "messages_fr_CA.properties".
		boolean ret = false;

		// If it is a default file, check for the lack of a language
		// suffix, as ReadProperties reads it;
		if (language.equals(PropertiesManager.DEFAULT_LANGUAGE))
		{
			ret = true;
			for (int u = name.indexOf('_'); u != -1 && ret; u = name.indexOf('_', u + 1))
				ret = ! ReadProperties.isLanguage(name.substring(u + 1, name.length() - ".properties".length()));
		}

		// If not found, test the ending.		
		if (! ret)
			ret = name.endsWith("_" + language + ".properties");

		// Return.
		return ret;
	} //shouldAdd
	
	
	/**
	 * Creates properties files from the manager.
	 */
	private Hashtable prepPropertiesManager(PropertiesManager pm)
	{
		// Return null if the manager isn't specified.
		if (pm == null) return null;

		// Define what to return.
		Hashtable ret = new Hashtable();

		// Get the properties and sort.
		Vector v = new Vector(pm.keySet());
		// Entries are appended to each file in this case-insensitive key order.
		Collections.sort(v, new CaseInsensitiveComparator());
		for (Iterator it = v.iterator(); it.hasNext(); )
		{
			boolean add = true;
			
			// Get the hashtable.
			Object o = it.next();
			// Each value holds the predefined keys plus one key per language code mapped to its
			// translation.
			Hashtable h = (Hashtable)pm.get(o);
			
			// Get the default properties name, e.g. "clientconfig.properties".
			String prop = h.get(PropertiesManager.BASENAME_KEY) + ".properties";
			
			// See if we've created the default file for this basename yet.
			String p = "";
			// Several keys share a basename, so each property is appended to text already
			// collected for that file.
			if (ret.get(prop) != null)
				p = (String)ret.get(prop);
			StringOutputStream sos = new StringOutputStream(p);
			
			String comment = (String)h.get(PropertiesManager.COMMENT_KEY);
			// The comment is written only into the default file, just above the original value.
			if (comment != null && comment.length() > 0)
			{
				try {writeComment(sos, (String)h.get(PropertiesManager.COMMENT_KEY));} catch (IOException e1) {e1.printStackTrace();}
			} //comment
			try {writeProperty(sos, (String)h.get(PropertiesManager.NAME_KEY), (String)h.get(PropertiesManager.ORIGINAL_KEY));} catch (IOException e1) {e1.printStackTrace();}
			ret.put(prop, sos.toString());
			
			// Add the available languages.
			Enumeration e = h.keys();
			while (e.hasMoreElements())
			{
				Object obj = e.nextElement();
				String s = (String)h.get(obj);
				// Null or empty translations are left out of that language's file; predefined keys
				// are not language codes.
				if (! isPredefinedKey(obj) && s != null && s.length() > 0)
				{
					// Get the language properties name, e.g. "clientconfig_en.properties".
					String prop2 = h.get(PropertiesManager.BASENAME_KEY) + "_" + (String)obj + ".properties";
					
					// See if we've created the language file for this basename yet.
					String p2 = "";
					if (ret.get(prop2) != null)
						p2 = (String)ret.get(prop2);
					sos = new StringOutputStream(p2);
					
					try {writeProperty(sos, (String)h.get(PropertiesManager.NAME_KEY), (String)h.get(obj));} catch (IOException e1) {e1.printStackTrace();}
					ret.put(prop2, sos.toString());
				} //predefined
			} //while
		} //while

		return ret;
	} //prepPropertiesManager
	

	/**
	 * Writes a single property with name and value to a string.
	 */
	public static void writeProperty(OutputStream out, String name, String value) throws IOException
	{
		// Put it on one line.
		String lf = SystemConfiguration.getLineSeparator();
		String newvalue = "";
		StringTokenizer tok = new StringTokenizer(value, lf);
		while (tok.hasMoreTokens())
		{
			if (! newvalue.equals( "" )) newvalue += "\n";
			newvalue += tok.nextToken();
		} //while
		
		// Write out key, "=" and value.
		writeEscapedISO88591(out, name, TYPE_NAME);
		out.write( '=' );
		writeEscapedISO88591(out, value, TYPE_VALUE);
		out.write('\n');
	} //writeProperty
	

	/**
	 * Writes a comment.
	 */
	private void writeComment(OutputStream out, String comment) throws IOException
	{
		// All lines are extracted and marked with the comment symbol;
		if( comment != null )
		{
			// Each line gets "# "; consecutive line breaks collapse, so blank comment lines are
			// dropped.
			StringTokenizer tok = new StringTokenizer(comment, "\r\n");
			while (tok.hasMoreTokens())
			{
				out.write( '#' );
				out.write( ' ' );
				writeEscapedISO88591(out, tok.nextToken(), TYPE_COMMENT);
				out.write( '\n' );
			} //while
		} //if
	} //writeComment
	

	/**
	 * Writes a string to the stream.
	 */
	static void writeEscapedISO88591(OutputStream out, String s, int type) throws IOException 
	{
		for (int i=0; i<s.length(); i++)
		{
			// See if it can be written directly.
			int c = s.charAt( i );
			if (c < 0x0100) 
			{
				boolean r = false;
					
				// Line breaks and backslashes are always escaped.
				if (c == '\r' || c == '\n' || c == '\\') 
					r = true;
				else if (c == ' ' || c == '\t' || c == '\f') 
				{
					// Whitespace in a key must always be escaped.
					if (type == TYPE_NAME) r = true;
					
					// Only need to be escaped if the first or last character.
					else if (type == TYPE_VALUE && (i == 0 || i == s.length()-1)) r = true;
				} //if
					
				// Separators must be escaped in a key.
				else if (type == TYPE_NAME && (c == '=' || c == ':')) r = true;
				if (r) 
				{
					switch (c)
					{
						case '\t' : out.write('\\'); out.write('t'); break;
						// A newline becomes "\n" followed by a backslash line continuation and
						// indentation, so the logical line goes on; in a comment the next line
						// gets "# " instead.
						case '\n' : 
							switch (type)
							{
								case TYPE_NAME :
									out.write('\\'); out.write('n'); out.write('\\'); out.write('\n'); out.write('\t'); break;
								case TYPE_VALUE :
									out.write('\\'); out.write('n'); out.write('\\'); out.write('\n'); 
									out.write('\t'); out.write('\t'); break;
								case TYPE_COMMENT :
									out.write('\n'); out.write('#'); out.write(' ');
							} //switch
							break;
							
						case '\r' : out.write( '\\' ); out.write( 'r' ); break;
						case '\f' : out.write( '\\' ); out.write( 'f' ); break;
						case '\\' : out.write( '\\' ); out.write( '\\' ); break;
						// Remaining escaped chars ('=', ':' and spaces) are written as a backslash
						// plus the char, e.g. "\ ".
						default : out.write( '\\' ); out.write( (byte)c );
					} //switch
				} //if r
				else
					out.write( (byte)c );
			} //if
			else 
			{
				// Unicode escape.
				out.write( '\\' );
				out.write( 'u' );
				out.write(prepad(Integer.toHexString(c), 4, '0').getBytes("ISO-8859-1"));
			} //else
		} //for	
	} //writeEscapedISO88591
	
	/**
	 * Adds leading spaces to a string.
	 */
	public static String prepad(String s, int length)
	{
		return prepad(s, length, ' ');
	} //prepad
	
	/**
	 * Adds leading characters to a string.
	 */
	public static String prepad(String s, int length, char c)
	{
		// Never truncates; e.g. prepad("3a9", 4, '0') gives "03a9", and a string of length 4 or
		// more comes back unchanged.
		int needed = length - s.length();
		if (needed <= 0) return s;
		StringBuffer sb = new StringBuffer(length);
		for (int i=0; i<needed; i++)
			sb.append(c);
		sb.append(s);
		return sb.toString();
	} //prepad


	/**
	 * Returns true is the key is predefined.
	 */
	private boolean isPredefinedKey(Object o)
	{
		// These keys carry file metadata and the original text, not translations.
		return (o.equals(PropertiesManager.BASENAME_KEY)
			||	o.equals(PropertiesManager.COMMENT_KEY)
			||	o.equals(PropertiesManager.NAME_KEY)
			||	o.equals(PropertiesManager.ORIGINAL_KEY));
	} //isPredefinedKey


	//========================================================================
	// Inner classes
	//========================================================================
	
	/**
	 * Comparator used to ignore case when sorting.
	 */
	public class CaseInsensitiveComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// Uppercased before comparing, so "apple" sorts before "Banana".
			String s1 = o1.toString().toUpperCase();
			String s2 = o2.toString().toUpperCase();
			return s1.compareTo(s2);
		} //compare
	} //CaseInsensitiveComparator
	

} //WriteProperties
