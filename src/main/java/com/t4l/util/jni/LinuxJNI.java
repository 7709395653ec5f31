package com.t4l.util.jni;

import java.io.File;
import java.nio.file.Files;

/**
 * Finds the desktop's icon for a file on Linux by looking its MIME type up in the freedesktop
 * icon themes.
 */
public class LinuxJNI {
	static final String[] THEMES = { "hicolor", "Adwaita", "gnome", "Humanity", "oxygen", "breeze" };
	static final String[] SIZES = { "scalable", "64x64", "48x48", "256x256", "128x128", "32x32" };
	static final String[] SUFFIXES = { ".svg", ".png" };

	/**
	 * Returns the path of an icon file, or null when no theme holds one.
	 */
	public static String getIconPathForFile(String path) throws Exception {
		File file = new File(path);
		String[] names;
		if (file.isDirectory()) {
			names = new String[] { "folder", "inode-directory" };
		} else {
			String type = Files.probeContentType(file.toPath());
			if (type == null)
				type = "application/octet-stream";
			String media = type.substring(0, type.indexOf('/') < 0 ? type.length() : type.indexOf('/'));
			names = new String[] { type.replace('/', '-'), media + "-x-generic", "text-x-generic" };
		}
		String[] roots = { System.getProperty("user.home") + "/.local/share/icons", "/usr/share/icons" };
		for (int n = 0; n < names.length; n++) {
			for (int r = 0; r < roots.length; r++) {
				for (int t = 0; t < THEMES.length; t++) {
					for (int s = 0; s < SIZES.length; s++) {
						for (int x = 0; x < SUFFIXES.length; x++) {
							String dir = names[n].startsWith("folder") || names[n].startsWith("inode") ? "places" : "mimetypes";
							File icon = new File(roots[r] + "/" + THEMES[t] + "/" + SIZES[s] + "/" + dir + "/" + names[n] + SUFFIXES[x]);
							if (icon.isFile())
								return icon.getAbsolutePath();
						}
					}
				}
			}
			File pixmap = new File("/usr/share/pixmaps/" + names[n] + ".png");
			if (pixmap.isFile())
				return pixmap.getAbsolutePath();
		}
		return null;
	}
}
