/*
 * Reads every .properties file found in a folder tree, a single file or a jar into a
 * PropertiesManager. load picks the source by file kind, and each stream reaches loadFile with a
 * slash-separated path. loadFile uses isLanguage to split a language suffix off the base name and
 * reads the stream as ISO-8859-1. It then parses the text one logical line at a time, so the
 * comment lines just above a key can be kept with it. Files without a suffix store originals and
 * comments, and translated files store values under their language.
 */
package com.t4l.translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the .properties files of a jar, a folder or a single file into a PropertiesManager. A
 * file named with a language suffix, such as "messages_fr.properties", gives the translations of
 * "messages.properties"; the file without one gives the originals and their comments.
 */
public class ReadProperties {

	public void load(File file, PropertiesManager pm) {
		try {
			if (file.isDirectory()) {
				// The empty prefix makes paths relative to the folder, with "/" separators like
				// jar entry names.
				loadDirectory(file, "", pm);
			} else if (file.getName().endsWith(".properties")) {
				loadFile(file.getName(), new FileInputStream(file), pm);
			} else {
				// Any other file is opened as a jar; a file that is not one fails with an
				// IOException, which is printed below.
				JarFile jar = new JarFile(file);
				try {
					for (Enumeration e = jar.entries(); e.hasMoreElements();) {
						JarEntry entry = (JarEntry)e.nextElement();
						if (entry.getName().endsWith(".properties"))
							loadFile(entry.getName(), jar.getInputStream(entry), pm);
					}
				} finally {
					jar.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadDirectory(File dir, String prefix, PropertiesManager pm) throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable folder, which is then skipped.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				loadDirectory(files[i], prefix + files[i].getName() + "/", pm);
			else if (files[i].getName().endsWith(".properties"))
				loadFile(prefix + files[i].getName(), new FileInputStream(files[i]), pm);
		}
	}

	/**
	 * @param path the file's path in the jar or folder, e.g. "com/t4l/resources/messages_fr.properties"
	 */
	void loadFile(String path, InputStream in, PropertiesManager pm) throws IOException {
		// Assumes path ends in ".properties"; both callers check this.
		String baseName = path.substring(0, path.length() - ".properties".length());
		String language = null;
		int slash = baseName.lastIndexOf('/');
		// The search starts after the last slash so underscores in folder names are ignored. For
		// "my_messages_fr", suffix "messages_fr" fails isLanguage, then "fr" passes, giving base
		// "my_messages" and language "fr".
		int underscore = baseName.indexOf('_', slash + 1);
		while (underscore != -1 && !isLanguage(baseName.substring(underscore + 1)))
			underscore = baseName.indexOf('_', underscore + 1);
		if (underscore != -1) {
			language = baseName.substring(underscore + 1);
			baseName = baseName.substring(0, underscore);
			pm.addLanguage(language);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		// ISO-8859-1 maps each byte to one char, so the re-encoding below gives Properties.load
		// the same bytes.
		String text = new String(bytes.toByteArray(), "ISO-8859-1");
		// Limit -1 keeps trailing empty strings, which are then skipped as blank.
		String[] lines = text.split("\r\n|\r|\n", -1);
		StringBuffer comment = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String trimmed = line.trim();
			if (trimmed.length() == 0)
				continue;
			if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
				String c = trimmed.substring(1);
				if (c.startsWith(" "))
					c = c.substring(1);
				if (comment.length() > 0)
					comment.append('\n');
				comment.append(c);
				continue;
			}
			// A line ending in an odd number of backslashes continues on the next one.
			StringBuffer logical = new StringBuffer(line);
			while (endsWithContinuation(logical.toString()) && i + 1 < lines.length)
				logical.append('\n').append(lines[++i]);
			// A fresh Properties parses each logical line, so escapes and separators follow the
			// standard rules.
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(logical.toString().getBytes("ISO-8859-1")));
			for (Enumeration e = p.keys(); e.hasMoreElements();) {
				String name = (String)e.nextElement();
				Hashtable entry = pm.getEntry(baseName, name);
				if (language == null) {
					entry.put(PropertiesManager.ORIGINAL_KEY, p.getProperty(name));
					// Only originals keep comments; comments in translated files are dropped.
					if (comment.length() > 0)
						entry.put(PropertiesManager.COMMENT_KEY, comment.toString());
				} else {
					entry.put(language, p.getProperty(name));
				}
			}
			// Cleared after each key line, so a comment belongs only to the entry right below it.
			comment.setLength(0);
		}
	}

	/**
	 * Only the part before the first underscore is checked, so "fr_CA" passes via "fr" and is kept
	 * whole as the language.
	 */
	static boolean isLanguage(String suffix) {
		int end = suffix.indexOf('_');
		String code = end == -1 ? suffix : suffix.substring(0, end);
		String[] languages = Locale.getISOLanguages();
		for (int i = 0; i < languages.length; i++) {
			if (languages[i].equals(code))
				return true;
		}
		return false;
	}

	private static boolean endsWithContinuation(String s) {
		int count = 0;
		for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--)
			count++;
		// An odd count means the last backslash is not escaped: one backslash continues the line,
		// two are a literal backslash.
		return count % 2 == 1;
	}
}
