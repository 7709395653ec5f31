/*
 * Works out system and user folder paths once, when the class loads, and keeps them in public
 * static fields. A properties file found through MiscFile.findFile is loaded first into
 * defaultProperties. Each later lookup checks that map for an override, then the Windows registry
 * where relevant, then per-OS fixed paths or subfolders of the home directory. getPath writes each
 * resolved folder back into defaultProperties, so later reads of the same key return the stored
 * value. initInfo records every value and how many milliseconds it took to compute.
 */
package com.t4l;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

public class SystemConfiguration
{
	/**
	 * Cached result of getJavaVersion. -1 means not yet parsed; a failed parse returns -1 without
	 * storing anything.
	 */
	private static float				javaVersion					= -1;
	/**
	 * Overrides loaded from the properties file, plus every folder getPath resolves. After the
	 * static block it is never null, because makeDefaultProperties always returns a map.
	 */
	private static java.util.Properties	defaultProperties;
	public static String				nonRoamingPreferencesFolder;
	public static String				roamingPreferencesFolder;
	public static String				mediaDirectory;
	public static String				home;
	public static String				desktop;
	public static String				mydocuments;
	public static String				mymusic;
	public static String				mypictures;
	public static String				myrecentdocuments;
	public static String				myvideos;
	public static String				myactivities;

	/**
	 * Multi-line report built at the end of the static block, one line per field with its value
	 * and elapsed time.
	 */
	public static String				initInfo					= "";

	static {
		long t, t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12;
		t = System.currentTimeMillis();
		// Must run first: each later step reads overrides through getDefaultProperty, and getPath
		// writes into this map, which would fail while it is still null.
		defaultProperties = SystemConfiguration.makeDefaultProperties(null);
		t1 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		nonRoamingPreferencesFolder = SystemConfiguration.makeNonRoamingPreferencesPath();
		t2 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		roamingPreferencesFolder = SystemConfiguration.makeRoamingPreferencesPath();
		t3 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		mediaDirectory = SystemConfiguration.getT4LMediaFolder();
		t4 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		home = SystemConfiguration.getUserHomePath();
		t5 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		desktop = SystemConfiguration.getDesktopPath();
		t6 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		mydocuments = SystemConfiguration.getMyDocumentsPath();
		t7 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		mymusic = SystemConfiguration.getMyMusicPath();
		t8 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		mypictures = SystemConfiguration.getMyPicturesPath();
		t9 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		myrecentdocuments = SystemConfiguration.getMyRecentDocumentsPath();
		t10 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		myvideos = SystemConfiguration.getMyVideosPath();
		t11 = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		myactivities = SystemConfiguration.getMyActivitiesPath();
		t12 = System.currentTimeMillis() - t;

		String sep = "\n";
		// The report is built only after every field is set, so each quoted value is final; a null
		// field appears as "null".
		SystemConfiguration.initInfo = "System Configuration:" + sep + "  defaultProperties: " + t1 + "ms" + sep
				+ "  nonRoamingPreferencesFolder=\"" + SystemConfiguration.nonRoamingPreferencesFolder + "\": " + t2
				+ "ms" + sep + "  roamingPreferencesFolder=\"" + SystemConfiguration.roamingPreferencesFolder + "\": " + t3
				+ "ms" + sep + "  mediaDirectory=\"" + SystemConfiguration.mediaDirectory + "\": " + t4 + "ms" + sep
				+ "  home=\"" + SystemConfiguration.home + "\": " + t5 + "ms" + sep + "  desktop=\""
				+ SystemConfiguration.desktop + "\": " + t6 + "ms" + sep + "  mydocuments=\""
				+ SystemConfiguration.mydocuments + "\": " + t7 + "ms" + sep + "  mymusic=\""
				+ SystemConfiguration.mymusic + "\": " + t8 + "ms" + sep + "  mypictures=\""
				+ SystemConfiguration.mypictures + "\": " + t9 + "ms" + sep + "  myrecentdocuments=\""
				+ SystemConfiguration.myrecentdocuments + "\": " + t10 + "ms" + sep + "  myvideos=\""
				+ SystemConfiguration.myvideos + "\": " + t11 + "ms" + sep + "  myactivities=\""
				+ SystemConfiguration.myactivities + "\": " + t12 + "ms";
	}

	/**
	 * Uses the "<name>.home" override if present, otherwise a per-OS location. On Windows the
	 * registry install folder gets "<name>.exe" appended unless it already ends with it, e.g.
	 * "C:\Apps\Foo" becomes "C:\Apps\Foo\Foo.exe". Any other OS throws. The candidate, override
	 * included, is returned only if it exists and is readable; otherwise the result is null.
	 */
	public static String getApplicationPath(String applicationName, int version)
	{
		String ret = SystemConfiguration.getDefaultProperty(applicationName + ".home");
		String appname = applicationName;

		if (ret == null) {
			if (OSTricks.usingMac) {
				appname = applicationName + ".app";
				ret = "/Applications/" + applicationName + "/" + appname;
			}
			else if (OSTricks.usingWindows) {
				appname = applicationName + ".exe";
				ret = Registry.getAppValue(applicationName, version, Registry.VALUE_INSTALL_LOC);
				if ((ret != null) && (!ret.endsWith(appname)))
					ret += java.io.File.separator + appname;
			}
			else if (OSTricks.usingLinux) {
				ret = "/usr/lib/tech4learning/" + applicationName.toLowerCase() + "/" + applicationName;
			}
			else {
				throw new RuntimeException("getApplicationPath: Unsupported operating system.");
			}
		}
		if (ret != null) {
			File f = new BetterFile(ret);
			if ((f.exists()) && (f.canRead()))
				return ret;
		}
		return null;
	}

	/**
	 * Derives a folder from where this class file was loaded, after adding ".app" or ".exe" to the
	 * name on Mac or Windows.
	 */
	public static String getRuntimeApplicationPath(String applicationName)
	{
		String cp, cd;
		if (OSTricks.usingMac)
			applicationName += ".app";
		else if (OSTricks.usingWindows)
			applicationName += ".exe";

		ClassLoader loader = SystemConfiguration.class.getClassLoader();
		cp = "com/t4l/SystemConfiguration.class";
		URL p = loader.getResource(cp);
		cd = p.getPath();
		// If the application name plus a slash appears in the class location, the path is cut
		// from the first slash to just before that name. Otherwise the class resource name is
		// stripped, leaving the class path root. A URL path uses slashes on every system.
		int ji = cd.indexOf(applicationName + "/");
		// fs skips any scheme prefix. For "file:/Apps/Foo.app/x" with name "Foo.app", fs=5 and
		// ji=11, so substring(5,10) gives "/Apps", the folder holding the application. Without a
		// match, "/opt/lib/com/t4l/SystemConfiguration.class" loses the 34-character resource name
		// and becomes "/opt/lib/".
		int fs = cd.indexOf("/");
		if (ji > -1)
			cd = cd.substring(fs, ji - 1);
		else
			cd = cd.substring(0, (cd.length() - cp.length()));
		if (!cd.endsWith(File.separator))
			cd += File.separator;
		if (cd != null) {
			// When the folder exists, it is replaced by the File's absolute form.
			File f = new BetterFile(cd);
			if (f.exists())
				cd = f.getAbsolutePath();
		}
		// URL paths are percent-encoded, and the escapes are turned back here.
		try {
			// URLDecoder turns "+" into a space, so literal plus signs are escaped first:
			// "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c".
			cd = URLDecoder.decode(cd.replaceAll("\\+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Fallback used only if UTF-8 is rejected; it restores spaces and leaves every other
			// escape as it is.
			cd = cd.replaceAll("%20", " ");
		}
		return cd;
	}

	public static String getDefaultProperty(String key)
	{
			if (defaultProperties == null)
				return null;
			return defaultProperties.getProperty(key);
	}

	/**
	 * Builds a new map holding every entry whose key starts with keyPrefix. Changing that map does
	 * not change the defaults, and an empty prefix copies every key.
	 */
	public static Properties getDefaultFamily(String keyPrefix)
	{
			if (defaultProperties == null)
				return null;
			Enumeration<?> e = defaultProperties.keys();
			Properties p = new Properties();
			String s;
			while (e.hasMoreElements()) {
				s = (String) e.nextElement();
				if (s.startsWith(keyPrefix))
					p.put(s, defaultProperties.getProperty(s));
			}
			return p;
	}

	/**
	 * @return the user's desktop.
	 */

	public static String getDesktopPath()
	{
		// Candidate parents in priority order: home as returned by getUserHomePath, which may be
		// an override and always ends in a separator, then the JVM's raw user.home.
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");

		// No Windows-specific subfolder is given, so without an override or registry value the
		// result is "<home>/Desktop" if that folder exists, and null otherwise.
		return SystemConfiguration.getPath("user.desktop", Registry.VALUE_DESKTOP, parentPaths, "Desktop", null,
				null);
	}

	public static String getFileSeparator()
	{
		return System.getProperty("file.separator");
	}

	public static String getJavaClassPath()
	{
		return System.getProperty("java.class.path");
	}

	/**
	 * Keeps only major.minor: "1.8.0_292" becomes "1.8" and parses to 1.8, "17.0.2" gives 17.0,
	 * and "17" has no dot and parses as 17.0. "21-ea" fails to parse and returns -1.
	 */
	public static float getJavaVersion()
	{
		if (javaVersion > 0)
			return javaVersion;

		String s = SystemConfiguration.getJavaVersionString();
		int i = s.indexOf(".");
		/** We only care about the major/minor version */
		if (s.indexOf(".", i + 1) != -1)
			s = s.substring(0, s.indexOf(".", i + 1));
		try {
			javaVersion = Float.parseFloat(s);
			return javaVersion;
		}
		catch (NumberFormatException e) {
			return -1.0f;
		}
	}

	public static String getJavaVersionString()
	{
		return System.getProperty("java.version");
	}

	public static String getLineSeparator()
	{
		return System.getProperty("line.separator");
	}

	/**
	 * @return the user's documents folder. On Windows, this may be a folder in the user's home directory.
	 */

	public static String getMyDocumentsPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		// On Windows an existing "My Documents" under home wins over "Documents", because getPath
		// prefers the Windows candidate. On other systems only "Documents" is tried.
		return SystemConfiguration.getPath("user.documents", Registry.VALUE_PERSONAL, parentPaths, "Documents",
				parentPaths, "My Documents");
	}

	/**
	 * @return the user's home music subdirectory.
	 */

	public static String getMyMusicPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		return SystemConfiguration.getPath("user.music", Registry.VALUE_MYMUSIC, parentPaths, "Music", parentPaths,
				"My Music");
	}

	/**
	 * @return the user's home pictures subdirectory.
	 */

	public static String getMyPicturesPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		return SystemConfiguration.getPath("user.pictures", Registry.VALUE_MYPICTURES, parentPaths, "Pictures",
				parentPaths, "My Pictures");
	}

	/**
	 * @return the user's home recentdocuments subdirectory.
	 */

	private static String getMyRecentDocumentsPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		// No default subfolder is given, so off Windows, without an override, the result is null.
		return SystemConfiguration.getPath("user.recentdocuments", Registry.VALUE_RECENT, null, null, parentPaths,
				"Recent");
	}

	/**
	 * @return the user's home videos subdirectory.
	 */

	private static String getMyVideosPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		return SystemConfiguration.getPath("user.videos", Registry.VALUE_MYVIDEOS, parentPaths, "Movies",
				parentPaths, "My Videos");
	}

	/**
	 * @return the user's home activities folder.
	 */

	private static String getMyActivitiesPath()
	{
		String[] parentPaths = new String[2];
		parentPaths[0] = SystemConfiguration.getUserHomePath();
		parentPaths[1] = System.getProperty("user.home");
		// With no registry key and no Windows subfolder, every OS resolves this the same way: an
		// override, or an existing "My Activities" under home.
		return SystemConfiguration.getPath("user.activities", null, parentPaths, "My Activities", null, null);
	}

	public static String getOSVersion()
	{
		return System.getProperty("os.version");
	}

	/**
	 * Resolution order: the preferencesKey override, then on Windows the registry shell folder,
	 * with an empty string treated as absent. Failing both, subfolders of the given parents are
	 * tried. An override or registry value is returned as it is, while a built candidate always
	 * ends in a separator. For parent "/home/u" and subfolder "Music", the candidate is
	 * "/home/u/Music/", kept only if it exists.
	 */
	private static String getPath(String preferencesKey, String registryKey, String[] defaultParentFolders,
			String defaultSubfolder, String[] windowsParentFolders, String windowsSubfolder)
	{
		String value = SystemConfiguration.getDefaultProperty(preferencesKey), defaultValue, windowsValue;
		if ((value == null) && OSTricks.usingWindows && (registryKey != null)) {
			value = Registry.getShellFolder(registryKey);
			if ((value != null) && (value.length() == 0))
				value = null;
		}
		if (value == null) {

			defaultValue = null;

			// Stops at the first parent whose candidate exists; a missing candidate is reset to
			// null so the next parent is tried.
			for (int i = 0; (defaultParentFolders != null) && (i < defaultParentFolders.length)
					&& (defaultValue == null); i++) {
				if ((defaultParentFolders[i] != null) && (defaultSubfolder != null)) {
					defaultValue = defaultParentFolders[i]
							+ (defaultParentFolders[i].endsWith(File.separator) ? "" : File.separator)
							+ defaultSubfolder;
					defaultValue = SystemConfiguration.guaranteeDirectoryPath(defaultValue);
					File file = new File(defaultValue);
					if (!file.exists())
						defaultValue = null;
				}
			}

			windowsValue = null;

			for (int i = 0; (windowsParentFolders != null) && (i < windowsParentFolders.length)
					&& (windowsValue == null); i++) {
				// The OS check sits inside the loop, so off Windows windowsValue stays null and
				// the default candidate is used.
				if (OSTricks.usingWindows && (windowsParentFolders[i] != null) && (windowsSubfolder != null)) {
					windowsValue = windowsParentFolders[i]
							+ (windowsParentFolders[i].endsWith(File.separator) ? "" : File.separator)
							+ windowsSubfolder;
					windowsValue = SystemConfiguration.guaranteeDirectoryPath(windowsValue);
					File file = new File(windowsValue);
					if (!file.exists())
						windowsValue = null;
				}
			}

			if (windowsValue != null)
				value = windowsValue;
			else
				value = defaultValue;
		}
		// Storing the result means a repeat call returns it from the map, skipping the registry
		// and disk checks, and getDefaultFamily can see it.
		if (value != null)
			SystemConfiguration.defaultProperties.setProperty(preferencesKey, value);
		return value;
	}

	public static String getPathSeparator()
	{
		return System.getProperty("path.separator");
	}

	/**
	 * A file override wins over the JVM property of the same name.
	 */
	private static String getSystemProperty(String key)
	{
		String defaultProperty = SystemConfiguration.getDefaultProperty(key);
		if (defaultProperty != null)
			return defaultProperty;
		return System.getProperty(key);
	}

	/**
	 * An override from "media.home" is used as it is, apart from the trailing separator. An
	 * unknown OS leaves the location null, which sift and guaranteeDirectoryPath pass through
	 * unchanged.
	 */
	public static String getT4LMediaFolder()
	{
		String mediaLocation = SystemConfiguration.getDefaultProperty("media.home");
		if (mediaLocation == null) {
			if (OSTricks.usingWindows) {
				mediaLocation = Registry.getT4LMediaFolder();
			}
			else if (OSTricks.usingMac) {
				mediaLocation = "/Library/Application Support/Tech4Learning/Shared/";
			}
			else if (OSTricks.usingLinux) {
				mediaLocation = "/usr/lib/tech4learning/shared/";
			}
			mediaLocation = SystemConfiguration.sift(mediaLocation, "Shared");
		}
		return SystemConfiguration.guaranteeDirectoryPath(mediaLocation);
	}

	/**
	 * Only when the path is missing or not a directory does it search with MiscFile.findFile,
	 * first for name and then for its lower-case form. If both searches fail, the original,
	 * unusable path is returned.
	 */
	private static String sift(String originalValue, String name)
	{
		if (originalValue == null)
			return originalValue;
		File file = new BetterFile(originalValue);
		if ((!file.exists()) || (!file.isDirectory())) {
			File foundFile = MiscFile.findFile(name, null, true, false);
			if (foundFile != null)
				return foundFile.getAbsolutePath();
			foundFile = MiscFile.findFile(name.toLowerCase(), null, true, false);
			if (foundFile != null)
				return foundFile.getAbsolutePath();
		}
		return originalValue;
	}

	/**
	 * @return return the temporary directory.
	 */

	public static String getTempDirectoryPath()
	{
		return SystemConfiguration.guaranteeDirectoryPath(SystemConfiguration.getSystemProperty("java.io.tmpdir"));
	}

	/**
	 * @return the user's home directory.
	 */

	public static String getUserHomePath()
	{
		return SystemConfiguration.guaranteeDirectoryPath(SystemConfiguration.getSystemProperty("user.home"));
	}

	/**
	 * @return the current user.
	 */

	public static String getUserName()
	{
		return SystemConfiguration.getSystemProperty("user.name");
	}

	public static String getUserWorkingDirectory()
	{
		return SystemConfiguration.guaranteeDirectoryPath(SystemConfiguration.getSystemProperty("user.dir"));
	}

	/**
	 * Appends the separator at most once: "/tmp" becomes "/tmp/", "/tmp/" stays the same, and null
	 * stays null.
	 */
	private static String guaranteeDirectoryPath(String incoming)
	{
		if ((incoming != null) && (!incoming.endsWith(File.separator)))
			incoming += File.separator;
		return incoming;
	}

	/**
	 * Reads the file in java.util.Properties key=value format. The stream is closed in finally
	 * even if load throws. When output is given, the file location and its entries are printed.
	 */
	public static Properties makeDefaultProperties(PrintStream output)
	{
		try {
			File initializationFile = MiscFile.findFile("Tech4Learning.ini", null, true, false);
			if ((initializationFile != null) && (initializationFile.canRead())) {
				FileInputStream stream = new FileInputStream(initializationFile);
				Properties p = new Properties();
				try {
					p.load(stream);
				}
				finally {
					stream.close();
				}
				if (output != null) {
					output.println("Initializing from: " + initializationFile.getAbsolutePath());
					if (p.size() > 0)
						p.store(output, "These settings were loaded from the INI file:");
				}
				return p;
			}
		}
		catch (Exception e) {
			System.err.println("Error reading initialization file: ");
			System.err.println(e);
		}

		return new Properties();
	}

	private static String makeLinuxNonRoamingPreferencesPath()
	{
		String ret = null, env, appName;
		appName = Application.getApplicationName();
		// The variable name is the upper-cased application name plus "_HOME", e.g. "Foo" gives
		// FOO_HOME; otherwise a fixed folder with the lower-cased name is used.
		env = System.getenv(appName.toUpperCase() + "_HOME");
		if (env != null)
			ret = env;
		if (ret == null)
			ret = "/usr/lib/tech4learning/" + appName.toLowerCase();
		if (!ret.endsWith(File.separator))
			ret += File.separator;
		return ret;
	}

	/**
	 * An override is returned without checks. An unknown OS yields null.
	 */
	private static String makeNonRoamingPreferencesPath()
	{
		String path;
		path = SystemConfiguration.getDefaultProperty("application.preferences");
		if (path == null) {
			if (OSTricks.usingMac)
				path = "/Library/Preferences/";
			else if (OSTricks.usingWindows) {
				path = SystemConfiguration.makeWindowsNonRoamingPreferencesPath();
			}
			else if (OSTricks.usingLinux) {
				path = SystemConfiguration.makeLinuxNonRoamingPreferencesPath();
			}
		}
		return path;
	}

	private static String makeRoamingPreferencesPath()
	{
		String path;

		// Unlike the non-roaming path, an override is used only if it exists and is writable;
		// otherwise the per-OS default replaces it.
		path = SystemConfiguration.getDefaultProperty("user.preferences");
		if (path != null) {
			File p = new BetterFile(path);
			if (p.exists() && p.canWrite())
				return path;
		}

		// getUserHomePath already ends in a separator, so the appended parts start with "/" to
		// build a path under home.
		if (OSTricks.usingMac)
			path = SystemConfiguration.getUserHomePath() + "/Library/Preferences/";
		else if (OSTricks.usingWindows) {
			path = SystemConfiguration.makeWindowsRoamingPreferencePath();
		}
		else if (OSTricks.usingLinux) {
			path = SystemConfiguration.getUserHomePath() + "/.tech4learning/";
		}

		// On an unknown OS, path still holds the rejected override, or null.
		return path;
	}

	private static String makeWindowsNonRoamingPreferencesPath()
	{
		String returnValue;
		// The major version is truncated to an int for the registry lookup; null is returned if no
		// install location is found.
		returnValue = Registry.getAppValue(Application.getApplicationName(),
				(int) Application.getApplicationMajorVersion(), Registry.VALUE_INSTALL_LOC);
		if (returnValue != null) {
			if (!returnValue.endsWith(File.separator))
				returnValue += File.separator;
		}
		return returnValue;
	}

	private static String makeWindowsRoamingPreferencePath()
	{
		if (!OSTricks.usingWindows)
			return null;

		String p;

		// Falls back to an "Application Data" folder under home when the shell folder is
		// unavailable.
		p = Registry.getShellFolder(Registry.VALUE_APPDATA);
		if (p == null)
			p = SystemConfiguration.getUserHomePath() + File.separator + "Application Data";
		p += File.separator + "Tech4Learning";

		try {
			// The result of mkdirs is ignored and runtime exceptions are swallowed, so the path is
			// returned even if the folder could not be created.
			new File(p).mkdirs();
		}
		catch (RuntimeException e) {
		}

		return p + File.separator;
	}
}
