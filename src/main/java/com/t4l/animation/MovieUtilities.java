package com.t4l.animation;

import com.t4l.error.ErrorManager;
import com.t4l.gif.GifFrameImporter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.jmf.JMFFrameIterator;

import java.io.File;
import java.util.Vector;

/**
 * Entry point for movie reading and writing. initialize() loads every MovieToolkit that works on
 * this computer; JMF reads the rest of the types it knows.
 */
public class MovieUtilities {
	/** Types the Java Media Framework reads without a native toolkit. */
	static final String[] JMF_READABLE_TYPES = { "avi", "mov" };

	static Vector toolkits;

	static SuffixFileFilter filter;

	/** The toolkits, by class name, in the order they are asked. */
	static final String[] TOOLKIT_CLASSES = { "com.t4l.qt.QTUtils", "com.t4l.ds.DSMovieToolkit" };

	/**
	 * Loads the toolkits once. A toolkit whose class or construction fails is left out.
	 */
	public static synchronized void initialize() {
		if (toolkits != null)
			return;
		toolkits = new Vector();
		for (int i = 0; i < TOOLKIT_CLASSES.length; i++) {
			try {
				toolkits.add(Class.forName(TOOLKIT_CLASSES[i]).newInstance());
			} catch (Throwable t) {
				System.err.println("MovieUtilities: " + TOOLKIT_CLASSES[i] + " is not available.");
			}
		}
	}

	static Vector getToolkits() {
		initialize();
		return toolkits;
	}

	public static synchronized void shutdown() {
		if (toolkits == null)
			return;
		for (int i = 0; i < toolkits.size(); i++) {
			try {
				((MovieToolkit) toolkits.get(i)).shutdown();
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}

	static String[] getReadableFileTypes() {
		Vector v = new Vector();
		Vector tks = getToolkits();
		for (int i = 0; i < tks.size(); i++) {
			String[] types = ((MovieToolkit) tks.get(i)).getReadableFileTypes();
			for (int j = 0; types != null && j < types.length; j++)
				if (!v.contains(types[j].toLowerCase()))
					v.add(types[j].toLowerCase());
		}
		for (int j = 0; j < JMF_READABLE_TYPES.length; j++)
			if (!v.contains(JMF_READABLE_TYPES[j]))
				v.add(JMF_READABLE_TYPES[j]);
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Accepts the movie files that can be read.
	 */
	public static synchronized SuffixFileFilter getFilenameFilter() {
		if (filter == null)
			filter = new SuffixFileFilter(getReadableFileTypes());
		return filter;
	}

	public static boolean supportsReadingFileType(String type) {
		return type != null && getFilenameFilter().acceptsExtension(type);
	}

	/**
	 * Whether a toolkit can write movies of this type.
	 */
	public static boolean isAvailable(String type) {
		Vector tks = getToolkits();
		for (int i = 0; i < tks.size(); i++) {
			String[] types = ((MovieToolkit) tks.get(i)).getWriteableFileTypes();
			for (int j = 0; types != null && j < types.length; j++)
				if (types[j].equalsIgnoreCase(type))
					return true;
		}
		return false;
	}

	/**
	 * Returns the first importer a toolkit makes for the file; JMF is tried last, and a GIF is
	 * read frame by frame. Null when no one reads it.
	 */
	public static FrameImporter getFrameImporter(File file) {
		Vector tks = getToolkits();
		for (int i = 0; i < tks.size(); i++) {
			FrameImporter fi = ((MovieToolkit) tks.get(i)).getFrameImporter(file);
			if (fi != null)
				return fi;
		}
		String type = MiscIO.getSuffix(file);
		if ("gif".equalsIgnoreCase(type)) {
			try {
				return new GifFrameImporter(file);
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
		for (int j = 0; j < JMF_READABLE_TYPES.length; j++) {
			if (JMF_READABLE_TYPES[j].equalsIgnoreCase(type)) {
				try {
					return new JMFFrameIterator(file);
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		}
		return null;
	}
}
