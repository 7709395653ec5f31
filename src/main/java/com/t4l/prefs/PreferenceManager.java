/*
 * Keeps application preferences as string keys and values in a Properties map, filled from a
 * PreferenceStorageHandler when the manager is built and written back by save(), which a shutdown
 * hook calls for managers built with saveChanges. Reads go through getString: on the first read of
 * a key, a system default from SystemConfiguration is applied; otherwise the value comes from this
 * manager's map, then from each backup manager. Typed getters and setters turn booleans, numbers,
 * dates, colors, geometry and images into strings. Keys starting with "System." are copied into
 * JVM system properties. ProtectedPreferenceManager forwards to another manager under
 * "protected."-prefixed keys.
 */
package com.t4l.prefs;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Encrypt;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.Proxy;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

public class PreferenceManager {

	public static boolean debugging = true;

	// This primary key for the system defaults can be used to centrally
	// reset all preferences on all machines.
	public static final String RESET_ALL_PREFERENCES = "reset.all";

	// Roaming preferences
	public static PreferenceManager roaming;

	// Non-roaming preferences
	public static PreferenceManager nonroaming = new PreferenceManager(
			"Tech4Learning.pref", false, true, true);

	// Preferences whose handler does not report output
	public static PreferenceManager hidden;

	// Backed by the roaming preferences, but always uses alternate keys
	public static PreferenceManager protectedManager = null;

	// Always points to the default network preferences
	public static final PreferenceManager shared = new PreferenceManager(
			"Tech4Learning Network Settings.pref", true, true, true);

	/**
	 * Keys whose system default getString has already checked. The set is static, so a key checked
	 * through any manager counts as checked for all of them, until resetToINI clears it.
	 */
	private static final HashSet defaultPropertiesConsulted = new HashSet();
	/**
	 * True only when the system default "reset.all" is present and reads as "true", ignoring case.
	 * When it is set, the first getString of a key with no system default stores the caller's
	 * default over any saved value.
	 */
	private final static boolean resetAllPreferences = (SystemConfiguration
			.getDefaultProperty(RESET_ALL_PREFERENCES) != null && new Boolean(
			SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES))
			.booleanValue()) ? true : false;

	/**
	 * The live map behind every read and write. The constructors replace it with the result of
	 * load().
	 */
	private Properties data = new Properties();

	private String name;

	private PreferenceStorageHandler handler;
	/**
	 * Managers searched, in the order they were added, when a key is not in the local map.
	 * setString with a null value removes the key from them, saveToBackups copies into them, and
	 * clear(true, ...) clears them too.
	 */
	private Vector backups = new Vector();

	public void addBackup(PreferenceManager pm) {
		backups.add(pm);
	}

	public void setName(String name) {
		this.name = name;
	}

	public static Action addPreferenceHandler(final PreferenceHandler p) {
		// Actions for showing the preferences dialog
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA,
				ActionEvent.CTRL_MASK);
		// The default shortcut is Ctrl+comma.
		return PreferenceManager.addPreferenceHandler(p, ks);
	}

	public static Action addPreferenceHandler(final PreferenceHandler p,
			KeyStroke shortcut) {
		// The two Mac handler constructors are tried in turn, and Throwable also catches
		// class-loading errors. If either constructor succeeds, null is returned and no Action is
		// made, so callers must accept null.
		try {
			new Mac141PrefsHandler(p);
			return null;
		} catch (Throwable t) {
		}
		try {
			new Mac131PrefsHandler(p);
			return null;
		} catch (Throwable t) {
		}

		// Didn't return null yet, so we'll create and return an action...
		Action prefAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// WindowManager is told a dialog is coming before the handler opens the
				// preferences.
				WindowManager.preparingDialog();
				p.preferencesRequested();
			}
		};
		prefAction.putValue(Action.NAME, Strings
				.Get("PreferenceManager.PreferencesMenu"));
		// Keeps the string key as well as the translated name, so the label can be looked up
		// again.
		prefAction.putValue("resource name",
				"PreferenceManager.PreferencesMenu");
		if (shortcut != null) {
			prefAction.putValue(Action.ACCELERATOR_KEY, shortcut);
		}
		return prefAction;
	}

	public static boolean isInitialized() {
		// nonroaming is made when the class loads, so in practice this reports whether initialize
		// has made the roaming manager.
		return roaming != null && nonroaming != null;
	}

	/**
	 * Goes through getString, so on the first call for a key it may copy the system default into
	 * this manager's map.
	 */
	public boolean isDefined(String key) {
		if (key == null) {
			return false;
		}
		String s = getString(key, null);
		if (s == null) {
			return false;
		}
		return true;
	}

	/**
	 * Makes initialize run its body only once, even if the first call passed null names and made
	 * nothing.
	 */
	private static boolean triedBefore = false;

	public static void initialize(String roamingName, String hiddenName) {
		if (triedBefore) {
			return;
		}
		triedBefore = true;
		if (roaming == null) {
			if (roamingName != null) {
				roaming = new PreferenceManager(roamingName, true, true, true);
				protectedManager = new ProtectedPreferenceManager(roaming);
			}
		}
		if (hidden == null) {
			if (hiddenName != null) {
				hidden = new PreferenceManager(hiddenName, true, false, true);
			}
		}
		if (roaming == null) {
			return;
		}
		// The proxy setup and the low-resolution check run only once a roaming manager exists.
		Proxy.initialize();
		// A one-shot flag: a stored true turns on low-resolution mode for this run, and then the
		// flag is reset to false and "low.res.mode.test" is set to true.
		if (roaming.getBoolean("low.res.mode", false)) {
			Application.LOW_RESOLUTION_MODE = true;
			roaming.setBoolean("low.res.mode", false);
			roaming.setBoolean("low.res.mode.test", true);
		}
	}

	public boolean canWrite() {
		try {
			// A null handler throws here, and that is caught, so the answer is false.
			return handler.canWrite();
		} catch (Exception e) {
		}
		return false;
	}

	public boolean containsKey(String s) {
		return containsKey(s, true);
	}

	public boolean containsKey(String s, boolean consultBackups) {
		// Until getString has checked a key, a system default counts as present. With reset-all
		// on, a key that has no system default reports absent even when it is stored. This check
		// does not mark the key as checked.
		if (!defaultPropertiesConsulted.contains(s)) {
			if (SystemConfiguration.getDefaultProperty(s) != null) {
				return true;
			} else if (resetAllPreferences) {
				return false;
			}
		}

		if (data.containsKey(s)) {
			return true;
		}

		if (consultBackups && backups != null) {
			// Each backup is asked with consultBackups true, so the backups of backups are
			// searched too.
			for (int i = 0; i < backups.size(); i++) {
				PreferenceManager pm = (PreferenceManager) backups.get(i);
				if (pm != null) {
					boolean b = pm.containsKey(s, true);
					if (b) {
						return true;
					}
				}
			}
		}
		return false;

	}

	public PreferenceManager(String name, boolean roaming,
			boolean includeOutput, boolean saveChanges) {
		if (name == null) {
			name = "Unknown";
		}
		// The field is still null at this point, so a FilePreferenceHandler is always tried. If it
		// fails, handler stays null and load() returns an empty map.
		if (handler == null) {
			try {
				handler = new FilePreferenceHandler(name, roaming,
						includeOutput, true);
			} catch (Throwable t) {
				System.err.println("name: " + name);
				System.err.println("roaming: " + roaming);
				System.err.println("includeOutput: " + includeOutput);
				ErrorManager.println(t);
				handler = null;
			}
		}

		if (includeOutput) {
			if (handler != null) {
				System.out.println("PreferenceManager: "
						+ "Assigned Preference Handler: " + handler);
			} else {
				System.out
						.println("PreferenceManager: "
								+ "Preference Handler = null.  Can neither read nor write.");
			}
		}
		data = load();

		// Look for stuff to load up into System Properties.
		Enumeration e = data.keys();
		// Each "System."-prefixed entry goes into JVM system properties without its prefix. For
		// example, "System.http.proxyHost" becomes "http.proxyHost".
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith("System.")) {
				String systemKey = key.substring("System.".length());
				System.getProperties().put(systemKey, data.getProperty(key));
			}

		}

		if (saveChanges) {
			// Saves at JVM exit. The message is printed for every manager except the one that the
			// static hidden field refers to at that moment.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					save();
					if (PreferenceManager.this != hidden) {
						System.err
								.println("PreferenceManager: closed after saving: "
										+ handler);
					}
				}
			});
		}
	}

	/**
	 * Loads from the given handler. There is no shutdown hook and no copy into system properties.
	 */
	public PreferenceManager(PreferenceStorageHandler handler) {
		this.handler = handler;
		data = load();
	}

	public Properties getFamily(String keyPrefix) {
		// System defaults for the prefix go in first, and stored keys are added only if no default
		// has the same key, so defaults win. Backups are not searched, and nothing is marked as
		// checked.
		Properties p = new Properties();
		Properties defaultProperties = SystemConfiguration
				.getDefaultFamily(keyPrefix);
		if (defaultProperties != null) {
			Enumeration de = defaultProperties.keys();
			while (de.hasMoreElements()) {
				String key = (String) de.nextElement();
				String value = defaultProperties.getProperty(key);
				p.put(key, value);
			}
		}

		Enumeration e = data.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(keyPrefix) && !p.containsKey(s)) {
				p.put(s, data.get(s));
			}
		}
		return p;
	}

	public void renameFamily(String oldPrefix, String newPrefix) {
		// Each key starting with oldPrefix is moved to newPrefix plus the rest of the key. For
		// example, with old "a." and new "c.", "a.b" becomes "c.b". Listeners, backups and system
		// properties are left alone.
		Enumeration e = data.keys();
		Properties newData = new Properties();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(oldPrefix)) {
				String newKey = newPrefix + s.substring(oldPrefix.length());
				Object value = data.get(s);
				data.remove(s);
				data.put(newKey, value);
			}
		}
	}

	public void deleteFamily(String family) {
		Enumeration e = data.keys();
		Properties newData = new Properties();
		// Removes matching keys from the local map only. Backups, system properties and listeners
		// are untouched.
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.startsWith(family)) {
				data.remove(s);
			}
		}
	}

	public PreferenceManager(String name, Properties properties) {
		if (properties == null) {
			properties = new Properties();
		}
		// Uses the given map itself as the store, with no handler. save() then runs its hooks and
		// returns false.
		data = properties;
		this.name = name;
	}

	public Date getDate(String key, Date d) {
		Date date = new Date();
		// -1 marks a missing value, so a stored time of -1 ms, or text that cannot be parsed,
		// gives back d.
		long t = getLong(key, -1);
		if (t == -1) {
			return d;
		} else {
			date.setTime(t);
			return date;
		}
	}

	public void setDate(String key, Date value) {
		// value must not be null. To clear the key, use remove or setString(key, null).
		setLong(key, value.getTime());
	}

	public void remove(String key) {
		if (key == null) {
			return;
		}
		// Changes only the local map and the mirrored system property. No event is fired and
		// backups keep their copies.
		data.remove(key);
		if (key.startsWith("System.")) {
			String systemKey = key.substring("System.".length());
			System.getProperties().remove(systemKey);
		}
	}

	public boolean setBoolean(String key, boolean b) {
		// Stored as "true" or "false".
		return setString(key, new Boolean(b).toString());
	}

	public boolean getBoolean(String key, boolean def) {
		try {
			// Boolean(String) is true only for "true" in any case, so stored text such as "yes"
			// reads as false, not as def.
			def = new Boolean(getString(key, new Boolean(def).toString()))
					.booleanValue();
		} catch (Exception e) {
		}
		return def;
	}

	public void putAll(Properties p) {
		if (p == null) {
			return;
		}
		// Bypasses setString, so no events are fired and "System." keys are not copied into system
		// properties.
		data.putAll(p);
	}

	public void saveToBackups() {
		if (backups == null) {
			return;
		}
		// Copies every local entry into each backup's memory and overwrites keys they share. It
		// does not call save on the backups.
		for (int i = 0; i < backups.size(); i++) {
			PreferenceManager p = (PreferenceManager) backups.get(i);
			if (p != null && data != null) {
				p.putAll(data);
			}
		}
	}

	public Properties getData() {
		// Returns the live map, so changes made by the caller act on this manager directly.
		return data;
	}

	public File getFile(String key, File def) {
		String s = getString(key, null);
		if (s == null) {
			return def;
		}
		return new File(s);
	}

	public static void resetToINI() {
		// After this, the next getString of each key applies its system default again over the
		// stored value, for every manager.
		defaultPropertiesConsulted.clear();
	}

	public String getString(String key, String def) {
		// The first read of a key anywhere adds it to the shared set. If it has a system default,
		// that default is written into this manager's map and returned. With reset-all on and no
		// system default, def is used instead. For example, getString("k", "x") stores k=x, but a
		// null def stores nothing.
		if (!defaultPropertiesConsulted.contains(key)) {
			defaultPropertiesConsulted.add(key);
			String systemDefaultPref = SystemConfiguration
					.getDefaultProperty(key);
			if ((systemDefaultPref == null) && resetAllPreferences) {
				systemDefaultPref = def;
			}
			if (systemDefaultPref != null) {
				data.setProperty(key, systemDefaultPref);
				return systemDefaultPref;
			}
		}

		String t = null;

		if (!data.containsKey(key)) {
			// Only a backup whose own map holds the key is asked. Its getString skips the default
			// step because the key is already in the shared set.
			for (int i = 0; i < backups.size(); i++) {
				PreferenceManager backup = (PreferenceManager) backups.get(i);
				if ((backup != null) && (backup.data != null)
						&& (backup.data.containsKey(key))) {
					String value = ((PreferenceManager) backups.get(i))
							.getString(key, def);
					return value;
				}
			}
			// def is returned only when neither this manager nor any backup has the key.
			return def;
		} else {
			t = data.getProperty(key);
			return t;
		}
	}

	public int getInt(String key, int def) {
		// def is passed as text, so under reset-all its string form can be stored on the first
		// read.
		String s = getString(key, Integer.toString(def));
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			try {
				// Text that is not an int is read as a float and rounded by adding 0.5 and cutting
				// off the fraction. For example, "2.6" gives 3 and "-2.6" gives -2.
				float f = Float.parseFloat(s);
				return (int) (f + 0.5f);
			} catch (Exception e2) {
			}
			return def;
		}
	}

	public void setInt(String key, int v) {
		setInt(key, null, v);
	}

	public long getLong(String key, long def) {
		String s = getString(key, Long.toString(def));
		try {
			// There is no float fallback. Bad text or null makes parseLong throw, and def is
			// returned.
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setLong(String key, long l) {
		setLong(key, null, l);
	}

	public void setLong(String key, String value, long def) {
		try {
			// value wins if it parses. For example, ("12", 5) stores "12", while ("abc", 5) or
			// (null, 5) stores "5".
			def = Long.parseLong(value);
		} catch (Exception e) {
		}
		setString(key, Long.toString(def));
	}

	public void setInt(String key, String value, int def) {
		try {
			// Same rule as setLong: value if it parses as an int, otherwise def.
			def = Integer.parseInt(value);
		} catch (Exception e) {
		}
		setString(key, Integer.toString(def));
	}

	public float getFloat(String key, float def) {
		String s = getString(key, Float.toString(def));
		if (s == null) {
			return def;
		}
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setFloat(String key, float v) {
		setFloat(key, null, v);
	}

	public void setFloat(String key, String value, float def) {
		// A null value skips parsing and stores def. Unparsable text also stores def.
		if (value != null) {
			try {
				def = Float.parseFloat(value);
			} catch (Exception e) {
			}
		}
		setString(key, Float.toString(def));
	}

	public double getDouble(String key, double def) {
		String s = getString(key, Double.toString(def));
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setDouble(String key, double v) {
		setDouble(key, null, v);

	}

	public void setDouble(String key, String value, double def) {
		// Same as setFloat: value if it parses as a double, otherwise def.
		if (value != null) {
			try {
				def = Double.parseDouble(value);
			} catch (Exception e) {
			}
		}
		setString(key, Double.toString(def));
	}

	public void clear() {
		// Keeps keys starting with "protected", with no dot needed, and leaves backups alone.
		clear(false, new String[] { "protected" });
	}

	public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
		Properties preservedValues = null;
		if (omittedFamilies != null) {
			// A key is kept if it starts with any listed family. No events are fired for the
			// entries removed.
			Enumeration e = data.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				for (int i = 0; i < omittedFamilies.length; i++) {
					if (omittedFamilies[i] != null) {
						if (key.startsWith(omittedFamilies[i])) {
							if (preservedValues == null) {
								preservedValues = new Properties();
							}
							preservedValues.put(key, data.get(key));
						}
					}
				}
			}
		}

		data.clear();
		if (preservedValues != null) {
			data.putAll(preservedValues);
		}

		if (clearBackupsToo) {
			// Each backup is cleared with the same omitted families and clears its own backups in
			// turn.
			for (int i = 0; i < backups.size(); i++) {
				((PreferenceManager) backups.get(i)).clear(true,
						omittedFamilies);
			}
		}
	}

	public void setColor(String key, Color c) {

		if (c == null) {
			setString(key, null);
		} else {
			// Stored as the signed ARGB int. For example, opaque red 0xFFFF0000 is stored as
			// "-65536".
			setInt(key, c.getRGB());
		}
	}

	public Color getColor(String key, Color def) {
		String s = getString(key, null);
		if (s == null) {
			return def;
		}
		// The Color(int) constructor ignores the alpha byte, so colors come back opaque. Text that
		// parses as neither int nor float gives -1, which is read as white.
		int t = getInt(key, -1);
		try {
			return new Color(t);
		} catch (Exception e) {
			return def;
		}
	}

	public void setPaint(String key, Paint p) {
		// Storing a Color clears any texture keys, and storing a texture clears the color key, so
		// getPaint finds only one of them. A null paint fails at getClass().
		if (p instanceof Color) {
			setColor(key, (Color) p);
			setTexturePaint(key, null);
		} else if (p instanceof IsTexturePaint) {
			setColor(key, null);
			setTexturePaint(key, p);
		} else {
			throw new IllegalArgumentException(
					"PreferenceManager: Asked to set unsupported paint of type "
							+ p.getClass());
		}
	}

	public Paint getPaint(String key, Paint def) {
		// Looks only at the local map, not at backups or system defaults, to decide which form is
		// stored. A texture wins over a color.
		if (getData().containsKey(key + ".texture.image")) {
			return getTexturePaint(key, def);
		} else if (getData().containsKey(key)) {
			Color c = getColor(key, null);
			return (c != null) ? c : def;
		}
		return def;
	}

	private void setTexturePaint(String key, Paint p) {
		if (p == null) {
			// A null paint removes the image key, its file, and all five anchor keys.
			setImageAsFile(key + ".texture.image", null);
			setRectangle2D(key + ".texture.anchorrect", null);
		} else if (p instanceof IsTexturePaint) {
			IsTexturePaint t = (IsTexturePaint) p;
			setImageAsFile(key + ".texture.image", t.getImage());
			setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
		} else {
			TexturePaint t = (TexturePaint) p;
			setImageAsFile(key + ".texture.image", t.getImage());
			setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
		}
	}

	private Paint getTexturePaint(String key, Paint def) {
		BufferedImage txtr = getImage(key + ".texture.image", null);
		Rectangle2D anchor = getRectangle2D(key + ".texture.anchorrect", null);
		// The texture needs both the image and all four anchor values, or def is returned.
		if (txtr == null || anchor == null) {
			return def;
		}
		return new CachingTexturePaint(txtr, anchor);
	}

	public void setImage(String key, BufferedImage image) {
		if (image == null) {
			setString(key, null);
			return;
		}
		try {
			// MiscAWT.cache writes the image into memory, and the bytes are stored inline as
			// base64 text. On an exception the trace is printed and the key is left as it was.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MiscAWT.cache(image, out);
			out.close();
			byte[] o = out.toByteArray();

			String s = Encrypt.base64Encode(o);

			setString(key, s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageAsFile(final String key, final BufferedImage image) {
		if (image == null) {
			setString(key, null);
			if (handler == null) {
				return;
			}
			// Removing also deletes the image file, which sits next to the preferences file and is
			// named exactly by the key.
			File pfile = handler.getFile();
			if (pfile != null) {
				File tfile = new File(pfile.getParentFile(), key);
				if (tfile.exists()) {
					tfile.delete();
				}
			}
			return;
		}
		try {
			if (handler == null) {
				return;
			}
			File pfile = handler.getFile();
			// Handlers that don't support outside files, or have no file, get the image stored
			// inline as base64 instead.
			if (!handler.supportExternalResources() || pfile == null) {
				// It's an 'old handler' that can't do it this way,
				// so just follow old procedure...
				setImage(key, image);
				return;
			}

			File tfile = new File(pfile.getParentFile(), key);
			if (tfile.exists()) {
				tfile.delete();
			}
			MiscAWT.cache(image, tfile);

			// The stored value is the absolute path of the image file, which getImage tries first.
			setString(key, tfile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BufferedImage getImage(String key, BufferedImage def) {
		try {
			String s = getString(key, null);
			if (s == null) {
				return def;
			}

			// Optimize for the case where it's a file
			File tfile = new File(s);
			// A readable path is tried first. If that yields nothing, the text is treated as
			// base64 image data, and any failure gives def.
			if (tfile.exists() && tfile.canRead()) {
				BufferedImage b = MiscAWT.uncache(null, tfile, key);
				if (b != null) {
					return b;
				}
			}
			// Otherwise, the value is the base64-encoded image itself

			byte[] in = Encrypt.base64Decode(s);
			ByteArrayInputStream bis = new ByteArrayInputStream(in);

			BufferedImage b = MiscAWT.uncache(null, bis, null);
			bis.close();
			if (b != null) {
				return b;
			}
			return def;
		} catch (Exception e) {
			return def;
		}

	}

	public void setDimension(String key, Dimension d) {
		if (d != null) {
			// Stored as two int keys: key.width and key.height.
			setInt(key + ".width", d.width);
			setInt(key + ".height", d.height);
		} else {
			setString(key + ".width", null);
			setString(key + ".height", null);
		}
	}

	public void setPoint(String key, Point d) {
		// Stored as key.x and key.y. A null point throws.
		setInt(key + ".x", d.x);
		setInt(key + ".y", d.y);
	}

	public void setFile(String key, File file) {
		setString(key, (file != null) ? file.getPath() : null);
	}

	public Rectangle getRectangle(String key, Rectangle def) {
		try {
			String s = getString(key, null);

			if (s == null) {
				return def;
			}

			// Expects four whitespace-separated ints "x y width height", such as "10 20 300 200".
			// Fewer tokens or bad numbers give def, and extra tokens are ignored.
			StringTokenizer st = new StringTokenizer(s);
			return new Rectangle(Integer.parseInt(st.nextToken()), Integer
					.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
					Integer.parseInt(st.nextToken()));
		} catch (Exception e) {
			return def;
		}
	}

	public void setRectangle(String key, Rectangle value) {
		if (value == null) {
			setString(key, null);
		} else {
			setString(key, value.x + " " + value.y + " " + value.width + " "
					+ value.height);
		}
	}

	public void setRectangle2D(String key, Rectangle2D value) {
		if (value == null) {
			// A null value also removes the plain key, which holds the space-separated form. A
			// non-null value writes only the four subkeys.
			setString(key, null);
			setString(key + ".x", null);
			setString(key + ".y", null);
			setString(key + ".width", null);
			setString(key + ".height", null);
		} else {
			setDouble(key + ".x", value.getX());
			setDouble(key + ".y", value.getY());
			setDouble(key + ".width", value.getWidth());
			setDouble(key + ".height", value.getHeight());
		}
	}

	public Rectangle2D getRectangle2D(String key, Rectangle2D def) {
		try {
			// containsKey counts system defaults and backups as present, unlike the local-map
			// check in getPoint.
			if (!containsKey(key + ".x")) {
				return def;
			}
			if (!containsKey(key + ".y")) {
				return def;
			}
			if (!containsKey(key + ".width")) {
				return def;
			}
			if (!containsKey(key + ".height")) {
				return def;
			}

			return new Rectangle2D.Double(getDouble(key + ".x", 0),
					getDouble(key + ".y", 0), getDouble(key + ".width", 0),
					getDouble(key + ".height", 0));
		} catch (Exception e) {
			return def;
		}
	}

	public Dimension getDimension(String key, Dimension def) {
		try {
			if (!containsKey(key + ".width")) {
				return def;
			}
			if (!containsKey(key + ".height")) {
				return def;
			}
			// -1 is only the fallback if a part cannot be read once its presence has been checked.
			return new Dimension(getInt(key + ".width", -1), getInt(key
					+ ".height", -1));
		} catch (Exception e) {
			ErrorManager.println(e);
			return def;
		}

	}

	public Point getPoint(String key, Point def) {
		try {
			// Presence is checked in the local map only, though the values are then read through
			// getString.
			if (!getData().containsKey(key + ".x")) {
				return def;
			}
			if (!getData().containsKey(key + ".y")) {
				return def;
			}
			return new Point(getInt(key + ".x", -1), getInt(key + ".y", -1));
		} catch (Exception e) {
			return def;
		}
	}

	public boolean setString(String key, String value) {
		// The old value is read through getString, so building the event may itself apply a system
		// default on the first access of the key.
		PropertyChangeEvent evt = new PropertyChangeEvent(this, key, getString(
				key, null), value);

		if (value == null) {
			if (backups != null) {
				for (int i = 0; i < backups.size(); i++) {
					PreferenceManager p = (PreferenceManager) backups.get(i);
					// Skips this manager, if it is in its own backup list, so the local removal
					// below decides the result.
					if ((p != this) && (p != null) && (p.data.containsKey(key))) {
						p.remove(key);
					}
				}
			}
			// Returns true and fires an event only if the local map had the key. The mirrored
			// system property is not removed here.
			Object old = data.remove(key);

			if (old == null) {
				return false;
			}
			firePropertyChangeListener(evt);
			return true;
		} else {
			Object old = data.setProperty(key, value);
			boolean returnValue;
			if (old == null) {
				returnValue = true;
			} else {
				// Returns true, and fires, only for a new key or a changed value. The system
				// property copy is made even when the value did not change.
				returnValue = !old.equals(value);
			}

			if (key.startsWith("System.")) {
				if (value != null) {
					String systemKey = key.substring("System.".length());
					System.getProperties().put(systemKey, value);
				}
			}

			if (returnValue) {
				firePropertyChangeListener(evt);
			}

			return returnValue;
		}
	}

	public void setEncryptedString(String key, String value) {
		String enc = value;
		try {
			// null removes the key, and an empty string is stored as it is.
			if ((enc != null) && (!enc.equals(""))) {
				enc = Encrypt.encodeString(value);
			}
		} catch (IOException e) {
		}
		;
		setString(key, enc);
	}

	public String getEncryptedString(String key, String def) {
		String s = getString(key, def);
		// A stored value equal to def is returned as def without decoding, and a failed decode
		// also gives def.
		if ((s == null) || s.equals(def)) {
			return def;
		}
		try {
			return Encrypt.decodeString(s);
		} catch (Exception e) {
			return def;
		}
	}

	public Properties load() {
		if (handler == null) {
			System.err
					.println("No handler was associated with this PreferenceManager.");
			return new Properties();
		}
		Properties data;
		try {
			// Errors while loading are printed and replaced by an empty map.
			data = handler.load();
		} catch (Throwable t) {
			t.printStackTrace();
			data = new Properties();
		}
		return data;
	}

	/**
	 * Runnables run in the order they were added, at the start of every save, even when there is
	 * no handler.
	 */
	Vector saveRunnables = new Vector();

	public void addSaveHook(Runnable r) {
		saveRunnables.add(r);
	}

	public boolean save() {
		if (saveRunnables.size() > 0) {
			for (int i = 0; i < saveRunnables.size(); i++) {
				Runnable r = (Runnable) saveRunnables.get(i);
				r.run();
			}
		}
		if (handler == null) {
			return false;
		}
		// Returns true only when the handler accepts writing and save succeeds.
		if (handler.canWrite()) {
			try {
				handler.save(data);
				return true;
			} catch (Throwable t) {
				ErrorManager.println(t);
				return false;
			}
		} else {
			if (handler.isHidden()) {
				System.err
						.println("A hidden preference handler could not write any data.");
			} else {
				System.err
						.println("The following preference handler could not write any data, so your preferences cannot be saved:\n"
								+ handler);
			}
			return false;
		}
	}

	public static JComboBox getJVMComboBox() {
		try {
			String current = getJVMVersion();
			if (current == null) {
				return null;
			}

			final JComboBox combo = new JComboBox();
			// The listener is added after the first selection is set, so showing the current
			// version does not rewrite the file. Each later selection writes Info.plist at once.
			combo.addItem("1.3*");
			combo.addItem("1.4*");
			if (current.startsWith("1.3")) {
				combo.setSelectedIndex(0);
			}
			if (current.startsWith("1.4")) {
				combo.setSelectedIndex(1);
			}
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						PreferenceManager.setJVMVersion(combo
								.getSelectedItem().toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			return combo;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public static String getJVMVersion() throws Exception {
		String[] info = getJVMBlocks();
		if (info == null) {
			return null;
		}
		// The middle block is the text between the JVMVersion string tags.
		return info[1];
	}

	public static boolean setJVMVersion(String newText) throws Exception {
		String[] info = getJVMBlocks();
		if (info == null) {
			return false;
		}
		info[1] = newText;
		// plist was set by the getJVMBlocks call just above, and the file is rebuilt from the
		// three blocks.
		MiscIO.writeFile(plist, info[0] + info[1] + info[2]);
		return true;
	}

	// Splits the application's Info.plist into the text before the
	// JVMVersion value, the value itself, and the text after it.
	private static String[] getJVMBlocks() throws Exception {
		// Only on Mac. The path three directories above the class path entry must hold Info.plist.
		// For example, "...<key>JVMVersion</key><string>1.4*</string>..." splits into the text up
		// to and including "<string>", then "1.4*", then "</string>" and everything after it. As a
		// side effect, the static plist field is set.
		if (!OSTricks.usingMac) {
			return null;
		}
		String path = SystemConfiguration.getJavaClassPath();

		File file = new File(path);
		file = file.getParentFile();
		file = file.getParentFile();
		file = file.getParentFile();
		file = new File(file, "Info.plist");
		if (!file.exists()) {
			return null;
		}

		plist = file;

		String data = MiscIO.readFile(file).toString();
		if (data.indexOf("JVMVersion") != -1) {
			String lowerHalf = data.substring(0, data.indexOf("JVMVersion"));
			data = data.substring(lowerHalf.length());
			String upperHalf = data.substring(data.indexOf("</string>"));
			data = data.substring(0, data.length() - upperHalf.length());
			String snippet = data.substring(0, data.lastIndexOf(">") + 1);
			lowerHalf += snippet;
			data = data.substring(snippet.length());
			String[] blocks = new String[3];
			blocks[0] = lowerHalf;
			blocks[1] = data;
			blocks[2] = upperHalf;
			return blocks;
		}
		return null;
	}

	/**
	 * Every write goes to the delegate twice: once under the plain key and once under "protected."
	 * plus the key. Reads try the plain key first and then the prefixed one. The other key
	 * operations act on prefixed keys only, and the test is for "protected" with no dot.
	 */
	static class ProtectedPreferenceManager extends PreferenceManager {
		PreferenceManager delegateManager;

		public ProtectedPreferenceManager(PreferenceManager delegateManager) {
			// During this super call, load() runs while delegateManager is still null, so it falls
			// back to the base load and gets an empty map.
			super((PreferenceStorageHandler) null);
			this.delegateManager = delegateManager;
		}

		public boolean setString(String key, String value) {
			delegateManager.setString(key, value);
			if (!key.startsWith("protected")) {
				key = "protected." + key;
			}
			return delegateManager.setString(key, value);
		}

		public String getString(String key, String def) {
			String ret = delegateManager.getString(key, def);
			// A plain value equal to def counts as missing, so the prefixed key is tried next.
			if (ret != null && !ret.equals(def)) {
				return ret;
			}
			if (!key.startsWith("protected")) {
				key = "protected." + key;
			}
			return delegateManager.getString(key, def);
		}

		public boolean canWrite() {
			return delegateManager.canWrite();
		}

		public void clear() {
			delegateManager.clear();
		}

		public void clear(boolean clearBackupsToo, String[] omittedFamilies) {
			delegateManager.clear(clearBackupsToo, omittedFamilies);
		}

		public boolean containsKey(String s, boolean consultBackups) {
			if (!s.startsWith("protected")) {
				s = "protected." + s;
			}
			return delegateManager.containsKey(s, consultBackups);
		}

		public boolean containsKey(String s) {
			if (!s.startsWith("protected")) {
				s = "protected." + s;
			}
			return delegateManager.containsKey(s);
		}

		public void deleteFamily(String family) {
			if (!family.startsWith("protected")) {
				family = "protected." + family;
			}
			delegateManager.deleteFamily(family);
		}

		public Properties getData() {
			// Hands out the delegate's whole map, so getPaint and getPoint here check unprefixed
			// keys.
			return delegateManager.getData();
		}

		public Properties load() {
			// The base load is only reached while the super constructor is running.
			if (delegateManager != null) {
				return delegateManager.load();
			} else {
				return super.load();
			}
		}

		public void remove(String key) {
			if (!key.startsWith("protected")) {
				key = "protected." + key;
			}
			delegateManager.remove(key);
		}

		public void renameFamily(String oldPrefix, String newPrefix) {
			if (!oldPrefix.startsWith("protected")) {
				oldPrefix = "protected." + oldPrefix;
			}
			if (!newPrefix.startsWith("protected")) {
				newPrefix = "protected." + newPrefix;
			}
			delegateManager.renameFamily(oldPrefix, newPrefix);
		}

		public boolean save() {
			return delegateManager.save();
		}

		public void saveToBackups() {
			delegateManager.saveToBackups();
		}
	}

	/**
	 * Registered listeners, with duplicates ignored. setString notifies them.
	 */
	Vector listeners = new Vector();

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void firePropertyChangeListener(PropertyChangeEvent evt) {
		for (int i = 0; i < listeners.size(); i++) {
			PropertyChangeListener pcl = (PropertyChangeListener) listeners
					.get(i);
			// Listeners are called one after another on the caller's thread, in the order they
			// were added.
			pcl.propertyChange(evt);
		}
	}

	/**
	 * The Info.plist file that getJVMBlocks found most recently and that setJVMVersion writes.
	 */
	private static File plist;

}
