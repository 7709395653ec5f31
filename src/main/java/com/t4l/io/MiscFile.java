/*
 * Helpers for turning URLs into Files, naming the current directory, finding a named file or
 * folder, and spotting Mac bundles by their extension. findFile searches the media folder first
 * and then each class path entry, and for each one it walks up through the ancestor directories.
 * When nothing is found it writes to the given stream, listing the searched directories in full
 * only the first time that exact list is reported; the static printedLists remembers which lists
 * were already shown.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Pattern;

public class MiscFile {
	public static File getFile(AuthenticatingURL url) {
		File file;
		try {
			// The URI's path is preferred; if getting it throws, the URL's raw file part is used
			// instead.
			file = new File(url.getURI().getPath());
		} catch (Exception e) {
			file = new File(url.getFile());
		}
		return file;
	}

	public static File getFile(URL url) {
		try {
			// If the AuthenticatingURL cannot be built, this returns null instead of throwing.
			return getFile(new AuthenticatingURL(url));
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Returns a string description of the current directory. This is suitable
	 * for placing in front of a relative pathname so that it will be absolute.
	 */
	public static String getCurrentDirectory() {
		String ret = ""; //$NON-NLS-1$
		File dir = new File("."); //$NON-NLS-1$
		try {
			ret = dir.getCanonicalPath();
		} catch (IOException e) {
			ret = dir.getAbsolutePath();
		}
		// The result always ends with a separator, so "/home/x" becomes "/home/x/".
		if (!ret.endsWith(File.separator))
			ret = ret + File.separator;
		return ret;
	}

	public static File findFile(String name, PrintStream out) {
		return findFile(name, out, true, true);
	}

	/**
	 * Holds each searched-directory listing already printed; it grows by one entry for each new
	 * list and lasts for the life of the class.
	 */
	private static Vector printedLists = new Vector();

	public static File findFile(String name, PrintStream out, boolean useJavaPath, boolean useMedia) {
		String path = "";
		if (useJavaPath)
			path = SystemConfiguration.getJavaClassPath();
		Vector paths = new Vector();
		if (useMedia)
			paths.add(SystemConfiguration.getT4LMediaFolder());
		// A class path "a.jar:lib/b.jar" with ':' as separator splits into "a.jar" and
		// "lib/b.jar", which are added after the media folder; the first entry that yields a hit
		// wins.
		while (path.indexOf(File.pathSeparator) != -1) {
			String s = path.substring(0, path.indexOf(File.pathSeparator));
			paths.add(s);
			path = path.substring(s.length() + File.pathSeparator.length());
		}
		// The text after the last separator is the final entry; an empty path adds nothing.
		if (path.length() > 0)
			paths.add(path);
		for (int i = 0; i < paths.size(); i++) {
			File file = findFile(name, (String) paths.get(i));
			if (file != null)
				return file;
		}
		if (out != null) {
			String list = "";
			for (int i = 0; i < paths.size(); i++) {
				if (i > 0)
					list += "\n";
				list += "\t" + paths.get(i);
			}
			if (printedLists.indexOf(list) == -1) {
				printedLists.add(list);
				out.println("The file/folder named \"" + name
						+ "\" was not found in any of the following directories, or their ancestors:\n" + list);
			} else
				out.println("The file/folder named \"" + name + "\" was not found.");
		}
		return null;
	}

	private static File findFile(String name, String path) {
		File file;
		// The last component of the entry is dropped first, so a jar file or folder is searched
		// beside itself; an entry without a separator makes name resolve against the working
		// directory.
		if (path != null && path.indexOf(File.separator) != -1) {
			path = path.substring(0, path.lastIndexOf(File.separator));
			file = new File(path + File.separator + name);
		} else {
			path = "";
			file = new File(name);
		}
		if (file.exists())
			return file;
		path = file.getParent();
		if (path == null)
			path = "";
		// For the entry "/opt/app/lib/x.jar" and name "data", this tries /opt/app/lib/data, then
		// /opt/app/data, /opt/data and /data, and gives up once the remaining path has no
		// separator.
		while (file != null && !file.exists()) {
			if (path.indexOf(File.separator) != -1) {
				path = path.substring(0, path.lastIndexOf(File.separator));
				file = new File(path + File.separator + name);
			} else
				file = null;
		}
		if (file == null)
			return null;
		if (!file.exists())
			return null;
		return file;
	}

	private static Pattern macBundleExtensionPattern = Pattern.compile(".*\\.(app|nib|pkg|mpkg|bundle|dvdproj|lproj|framework|key)$",
			Pattern.CASE_INSENSITIVE);

	public static boolean isBundle(File f) {
		// On any other system this is false, whatever the name.
		if (!OSTricks.usingMac)
			return false;
		if (macBundleExtensionPattern.matcher(f.getName()).matches())
			return true;
		return false;
	}
}
