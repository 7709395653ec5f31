/*
 * Turns a theme package and a set of source files into a group of pages. The theme is loaded
 * lazily, at most once per theme, into mastergroup, using one of two parsers chosen by a roaming
 * preference. Each page is a clone of a named template canvas ("title", "contents", "landscape",
 * "portrait", "page", "text"), and the member named "image" in that clone is replaced by the
 * members built from one file. getGroup drives the process: it loads the theme, adds the optional
 * title and contents pages, then adds one page per readable source file, rendering a thumbnail and
 * caching each one. setTheme clears mastergroup so that the next call reloads the theme.
 */
package com.t4l.themes;

import com.t4l.NonReportableException;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one loaded theme template plus the source selection; instances are not shared state,
 * except for the static image toolkit vpit.
 */
public class ThemeReader {
	public static final String THEME_KEY = "theme";

	/**
	 * Localized display name given to the title page when getGroup inserts it.
	 */
	String HOME_PAGE = Strings.Get("themeHomePage");

	String TABLE_OF_CONTENTS = Strings.Get("themeTableOfContents");

	/**
	 * Template canvas and member names, matched case-insensitively against names stored in the
	 * theme.
	 */
	public static String TITLE_KEY = "title";

	public static String CONTENTS_KEY = "contents";

	public static String PAGE_KEY = "page";

	public static String PORTRAIT_KEY = "portrait";

	public static String TEXT_KEY = "text";

	public static String LANDSCAPE_KEY = "landscape";

	public static String IMAGE_KEY = "image";

	public ThemeReader() {
	}

	/**
	 * After loading, this points at a local temporary copy of the theme; originalTheme keeps the
	 * URL as it was given.
	 */
	URL theme;

	URL originalTheme;

	File source;

	/**
	 * Kept in sorted order by sortSourcelist; stays null when source is a single file.
	 */
	File[] sourceList;

	boolean includeTitlePage = true;

	boolean includeTOC = false;

	/**
	 * Constructor for ThemeReader.
	 */
	public ThemeReader(URL theme, File source) {
		this.source = source;
		this.theme = theme;
		originalTheme = theme;
		// For a plain file, sourceList stays null and getGroup takes its single-file branch.
		if (source != null && source.isDirectory()) {
			sourceList = source.listFiles();
		}
		sortSourcelist();
	}

	public ThemeReader(URL theme, File[] sourceList) {
		this.theme = theme;
		originalTheme = theme;
		this.sourceList = sourceList;
		sortSourcelist();
	}

	/**
	 * Copies the entries into a Vector, sorts them with NaturalFileComparator, and stores a new
	 * array, so a caller's array is never reordered.
	 */
	private void sortSourcelist() {
		if (sourceList == null)
			return;
		NaturalFileComparator c = new NaturalFileComparator();
		Vector v = new Vector(sourceList.length);
		for (int i = 0; i < sourceList.length; i++) {
			v.add(sourceList[i]);
		}
		Collections.sort(v, c);
		sourceList = (File[]) v.toArray(new File[v.size()]);
	}

	/**
	 * Pages are added in a fixed order: title (if enabled), contents (if enabled), then one page
	 * per file. Throws UserCancelledException when the monitor reports cancellation between files.
	 */
	public VisualCanvasGroup getGroup(FeedbackMonitor monitor)
			throws Exception {
		if (monitor != null) {
			monitor.setIndeterminate(true);
		}

		loadTheme(monitor);
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		// Same 76x57 size that preloadShadows uses for the template canvases.
		Dimension thumbnailSize = new Dimension(76, 57);

		VisualCanvas c = null;
		if (includeTitlePage) {
			c = getCanvas(TITLE_KEY);
			if (c != null) {
				c.setName(HOME_PAGE);
				if (thumbnailSize != null) {
					ImageUtilities.checkinImage(c.getThumbnail(null,
							thumbnailSize, false));
					// this ensures the shadows are preloaded...
				}
				c.cache();
				group.insert(c);
			}
		}
		if (includeTOC) {
			c = getCanvas(CONTENTS_KEY);
			if (c != null) {
				c.setName(TABLE_OF_CONTENTS);
				if (thumbnailSize != null) {
					ImageUtilities.checkinImage(c.getThumbnail(null,
							thumbnailSize, false));
					// this ensures the shadows are preloaded...
				}
				c.cache();
				group.insert(c);
			}
		}
		// With no source at all, a single blank text page is added, but only if neither a title
		// nor a contents page went in; getPageCanvas with a null member returns the text template.
		if (source == null && sourceList == null) {
			// No source.
			if (group.getCanvasCount() <= 0) {
				c = getPageCanvas((VisualMember) null, null, "");
				if (c != null) {
					if (thumbnailSize != null) {
						ImageUtilities.checkinImage(c.getThumbnail(null,
								thumbnailSize, false));
						// this ensures the shadows are preloaded...
					}
					c.cache();

					group.insert(c);
				}
			}
		} else {
			// The progress maximum is the file count, or 1 for a single file.
			if (monitor != null) {
				int size = 1;
				if (sourceList != null)
					size = sourceList.length;
				monitor.setIndeterminate(false);
				monitor.setMaximum(size);
				monitor.setProgress(0);
			}
			if (source != null && source.isFile()) {
				if (monitor != null) {
					monitor.setProgress(1);
				}
				c = getPageCanvas(source, null);
				if (c != null) {
					if (thumbnailSize != null) {
						ImageUtilities.checkinImage(c.getThumbnail(null,
								thumbnailSize, false));
						// this ensures the shadows are preloaded...
					}
					c.cache();
					group.insert(c);
				}
			} else {

				// Pages are collected first and appended in one addAll call; files that yield no
				// canvas are left out.
				Vector list = new Vector();
				for (int i = 0; i < sourceList.length; i++) {
					if (monitor != null) {
						monitor
								.setNote(Strings.Get("themeLoadingFileMessage")
										+ " " + sourceList[i].getName());
						// Progress is set to the zero-based index before file i is loaded, so it
						// reaches size-1, not size.
						monitor.setProgress(i);
						if (monitor.isCancelled()) {
							throw new UserCancelledException();
						}
					}
					c = getPageCanvas(sourceList[i], null);
					if (c != null) {
						if (thumbnailSize != null) {
							ImageUtilities.checkinImage(c.getThumbnail(null,
									thumbnailSize, false));
							// this ensures the shadows are preloaded...
						}
						c.cache();
						list.add(c);
					}
				}

				group.addAll(-1, list);
			}
		}
		return group;
	}

	/**
	 * Returns null for files the FRVBD filter accepts, and for unreadable, hidden or directory
	 * files. The resulting canvas gets the audio entry of vpit's last document root, which is only
	 * meaningful because createVisualMember has just used the same static toolkit for this file.
	 */
	public VisualCanvas getPageCanvas(File newfile, String pagetoUse) {

		if (Tech4Learning.getFRVBDFileFilter().accept(newfile.getParentFile(),
				newfile.getName())) {
			return null;
		}
		if (!newfile.canRead() || newfile.isHidden() || newfile.isDirectory()) {
			return null;
		}
		VisualMember[] t = null;
		try {
			t = createVisualMember(newfile);
		} catch (Exception e) {
		}
		if (t == null || t.length == 0) {
			System.out.println("Unable to create any visualmember from "
					+ newfile);
			return null;
		}

		// The file name is passed so the canvas and its members are named after the file.
		VisualCanvas newCanvas = getPageCanvas(t, pagetoUse, newfile.getName());
		Object o = vpit.getLastDocumentRoot();
		if (o instanceof VisualComponent) {
			Object ae = ((VisualComponent) o).getValue(AudioUtilities.KEY_AUDIO);
			if(ae != null) {
				AudioEntry entry = (AudioEntry) ae;
				newCanvas.setValue(AudioUtilities.KEY_AUDIO, entry, true);
			}
		}
		localizeTextComponents(newCanvas);
		return newCanvas;
	}

	public VisualCanvas getPageCanvas(VisualMember t, String pagetoUse,
			String defaultName) {
		return getPageCanvas(new VisualMember[] { t }, pagetoUse, defaultName);
	}

	/**
	 * With pagetoUse null, the template is chosen from the first member. A null member gives the
	 * text page. A text box or scroll pane fills the text page. Anything else picks landscape or
	 * portrait by shape, falling back to "page". The first "image" member of the chosen clone is
	 * then replaced by all of t.
	 */
	public VisualCanvas getPageCanvas(VisualMember[] t, String pagetoUse,
			String defaultName) {
		try {
			// Errors are only printed here; if the theme still failed to load, getCanvas throws
			// IllegalArgumentException.
			loadTheme(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		VisualCanvas canvas = null;
		if (pagetoUse == null) {
			if (t[0] == null) {
				return getCanvas(TEXT_KEY);
			}
			if (t[0] instanceof VisualTextBox
					|| t[0] instanceof VisualScrollPane) {
				canvas = getCanvas(TEXT_KEY);
				String fname = MiscIO.getFileNameWithoutSuffix(defaultName);
				// The canvas gets the name without its suffix, while the members below keep the
				// full defaultName.
				canvas.setName(fname);
				for (int i = 0; i < t.length; i++) {
					VisualMember vm = t[i];
					vm.setName(defaultName);
				}

				if (t[0] instanceof VisualTextBox) {
					((VisualTextBox) t[0]).makeWebSafe();
				}

				if (t[0] instanceof VisualTextBox && ((VisualTextBox) t[0]).hasFancyFills()) {
				}
				// Only the first scroll pane whose first child is a text box receives content,
				// copied from t[0] via assign; members after t[0] are not placed on a text page.
				for (int a = 0; a < canvas.getChildCount(); a++) {
					VisualMember m = (VisualMember) canvas.getChildAt(a);
					if (m instanceof VisualScrollPane) {
						if (((VisualScrollPane) m).getChildAt(0) instanceof VisualTextBox) {
							((VisualMember) ((VisualScrollPane) m)
									.getChildAt(0)).assign(t[0]);
							break;
						}
					}
				}
				return canvas;
			}

			// figure out which canvas we're going to give back
			if (t[0].getWidth() >= t[0].getHeight()) {
				canvas = getCanvas(LANDSCAPE_KEY);
			} else {
				canvas = getCanvas(PORTRAIT_KEY);
			}
			if (canvas == null) {
				// there isn't a matching orientation page...
				// use the default
				pagetoUse = PAGE_KEY;
			}
		}
		if (canvas == null)
			canvas = getCanvas(pagetoUse);
		VisualMember member = getMember(canvas, IMAGE_KEY);

		if (member == null && t.length > 0) {
			// this should only be called if using a landscape or portrait
			// image. The page page might not have an image to replace it with.
			if (pagetoUse == PAGE_KEY) {
				throw new NonReportableException(Strings
						.Get("themeLoaderError"));
				
			}
			System.out
					.println("Unable to find a member named " + IMAGE_KEY
							+ ", using default theme page");
			// Retry order when the chosen template has no image member: "page" if it exists,
			// otherwise "landscape" unless that was already the one tried. If neither applies,
			// execution falls through with member null, and replaceVisualMember then leaves the
			// canvas unchanged.
			if (getCanvas(PAGE_KEY) != null) {
				return getPageCanvas(t, PAGE_KEY, defaultName);
			} else {
				if (!LANDSCAPE_KEY.equals(pagetoUse)) {
					return getPageCanvas(t, LANDSCAPE_KEY, defaultName);
				}
			}
		}
		// Every iteration sets the same canvas name; each member is renamed to the file name
		// without its suffix.
		for (int i = 0; i < t.length; i++) {
			VisualMember m = t[i];
			String fname = MiscIO.getFileNameWithoutSuffix(defaultName);
			canvas.setName(fname);
			m.setName(fname);
		}
		replaceVisualMember(canvas, t, member);
		localizeTextComponents(canvas);
		return canvas;
	}

	/**
	 * Requires the theme to be loaded first, because mastergroup is null until then.
	 */
	public void cache() {
		mastergroup.cache();
	}

	/**
	 * The text, passed through replaceText to drop spaces and then lowercased, is used as a string
	 * key. For example, "Click Here" is looked up as "clickhere". It is replaced only when a
	 * non-empty translation exists, and lookup errors are ignored. The method then recurses into
	 * every child that is a VisualComponent.
	 */
	public static void localizeTextComponents(VisualComponent c) {
		if (c instanceof VisualTextBox) {
			try {
				VisualTextBox t = (VisualTextBox) c;
				String text = MiscIO.replaceText(t.getText(), " ", "", true).toLowerCase();
				String loc = Strings.Get(text);
				if (loc != null && loc.length() > 0) {
					t.setText(loc);
				}
			} catch (Exception e) {
			}
		}
		int count = c.getChildCount();
		for (int i = 0; i < count; i++) {
			DocumentNode node = c.getChildAt(i);
			if (node instanceof VisualComponent) {
				localizeTextComponents((VisualComponent) node);
			}
		}
	}

	/**
	 * This function takes the dst member and replaces it with the source.
	 * 
	 * @param canvas
	 * @param src
	 * @param dst
	 */
	public static void replaceVisualMember(VisualCanvas canvas,
			VisualMember[] src, VisualMember dst) {
		// A null dst makes this a no-op, so callers may pass the result of getMember unchecked.
		if (dst == null)
			return;
		dst.getBounds();
		// The source members are inserted starting at dst's position, in order, each taking dst's
		// attributes. For example, with dst at index 2 and two sources, they land at 2 and 3, dst
		// shifts to 4, and is then removed.
		int index = canvas.getIndex(dst);
		for (int i = 0; i < src.length; i++) {

			VisualMember m = src[i];
			VisualMember.assignInterestingAttributes(dst, m, true);
			canvas.insert(m, index + i, false);
		}
		canvas.remove(dst);
	}

	/**
	 * Template group shared by all lookups; null means the theme has not been loaded yet, or was
	 * cleared by setTheme.
	 */
	VisualCanvasGroup mastergroup = null;

	/**
	 * The "sax.parsing" roaming preference, false by default, selects the streaming reader; both
	 * paths fill mastergroup in the same way.
	 */
	public void loadTheme(FeedbackMonitor monitor) throws Exception {
		if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
			loadThemeUsingSaxParser(monitor);
		} else {
			loadThemeUsingOldParser(monitor);
		}
	}

	/**
	 * Returns at once when a template group already exists, so repeated calls from getCanvas and
	 * getPageCanvas are cheap.
	 */
	public void loadThemeUsingOldParser(FeedbackMonitor monitor) throws Exception {
		if (mastergroup != null)
			return;
		long st = System.currentTimeMillis();
		if (theme != null) {
			File localTheme = MiscIO.downloadURLToTempFile(theme, monitor);
			// Later reads, and getTheme, now use the local copy instead of the remote URL.
			theme = localTheme.toURI().toURL();
		}

		XMLTag tag = null;
		Hashtable resources = null;

		XMLZipReader reader = new XMLZipReader(theme, -1L, null, new String[] {
				"large_preview.png", "preview.png" }, null);
		// The checksum returned by read is kept as a transient value on the group.
		long checksum = reader.read();
		tag = reader.getMainTag();
		resources = reader.resourceMap;
		st = System.currentTimeMillis();

		XMLTag document = tag.getTag("document");
		XMLTag type = document.getTag("type");
		mastergroup = null;
		// The document type decides the group's shape. A "chapter" becomes the whole group, a
		// "canvas" becomes a one-canvas group, and any other supported member type is wrapped in a
		// canvas of the member's size. Any other type throws.
		if (type.getValue().equalsIgnoreCase("chapter")) {
			mastergroup = new VisualCanvasGroup(document, resources, null,
					false, null, null);
			if (Debugger.isDebugging())
				System.out.println("themeReader vcg: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else if (type.getValue().equalsIgnoreCase("canvas")) {
			mastergroup = new VisualCanvasGroup(false);
			mastergroup.add(new VisualCanvas(document, resources, false, null,
					null));
			if (Debugger.isDebugging())
				System.out.println("themeReader vc: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else if (VisualMember.supportsXMLType(type.getValue())) {
			VisualMember m = VisualMember.createVisualMember(document,
					resources, null);
			// Alpha 0 makes the wrapping canvas fully transparent.
			VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), m
					.getWidth(), m.getHeight());
			c.add(m);
			mastergroup = new VisualCanvasGroup(false);
			mastergroup.add(c);
			if (Debugger.isDebugging())
				System.out.println("themeReader other: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else {
			throw new RuntimeException(Strings.Get(
					"themeErrorUnsupportedObjectTypeMessage", type.getValue()));
		}
		mastergroup.setTransientValue("checksum", new Long(checksum));

		// The rename runs before validation, so a theme that only has a "page" canvas can pass the
		// landscape check.
		updateTheme(mastergroup);
		if (Debugger.isDebugging())
			System.out.println("themeReader update: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		if (mastergroup != null) {
			boolean[] hits = checkThemeValidity(mastergroup);
			// Only hits[1] (a landscape canvas) and hits[2] (an image member in it) are required;
			// the title, portrait and text results are ignored here.
			boolean isValid = (hits[1] && hits[2]);
			if (!isValid) {
				if (!hits[1] && !hits[2]) {
					System.err
							.println("The \"landscape\" page and the \"image\" page weren't found.");
				} else if (!hits[1]) {
					System.err.println("The \"landscape\" page wasn't found.");
				} else if (!hits[2]) {
					System.err
							.println("The \"image\" in \"landscape\" page wasn't found.");
				}
				// The user sees the error dialog before the exception, which is a
				// UserCancelledException rather than a general error.
				MessageDialog.showErrorDialog((Frame) null, Strings.Get("themeLoaderError"));
				throw new UserCancelledException(Strings.Get("themeLoaderError"));
			}
		}
		if (Debugger.isDebugging())
			System.out.println("themeReader validity: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		preloadShadows();
		if (Debugger.isDebugging())
			System.out.println("themeReader shadows: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		if (mastergroup != null) {
			mastergroup.cache();
			if (Debugger.isDebugging())
				System.out.println("themeReader rest: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else {
			throw new IllegalArgumentException(Strings.Get("themeLoaderError"));

		}

	}

	
	/**
	 * Mirrors loadThemeUsingOldParser step for step, but reads the type and content through a
	 * StaxDocumentReader instead of a parsed tag tree.
	 */
	private void loadThemeUsingSaxParser(FeedbackMonitor monitor) throws Exception {
		if (mastergroup != null)
			return;
		long st = System.currentTimeMillis();
		if (theme != null) {
			File localTheme = MiscIO.downloadURLToTempFile(theme, monitor);
			theme = localTheme.toURI().toURL();
		}

		
		Hashtable resources = null;

		XMLZipSaxReader reader = new XMLZipSaxReader(theme, -1L, null, new String[] {
				"large_preview.png", "preview.png" }, null);
		long checksum = reader.read();		
		resources = reader.resourceMap;
		st = System.currentTimeMillis();

		StaxDocumentReader docReader = reader.getDocumentReader();
		String type = docReader.getDocumentType();

		mastergroup = null;
		if (type.equalsIgnoreCase("chapter")) {
			mastergroup = new VisualCanvasGroup(docReader, resources, null, false, null, null);
			if (Debugger.isDebugging())
				System.out.println("themeReader vcg: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else if (type.equalsIgnoreCase("canvas")) {
			mastergroup = new VisualCanvasGroup(false);
			mastergroup.add(new VisualCanvas(docReader, null, resources, false, null,
					null));
			if (Debugger.isDebugging())
				System.out.println("themeReader vc: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else if (VisualMember.supportsXMLType(type)) {
			VisualMember m = VisualMember.createVisualMember(docReader,
					resources, null);
			VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), m
					.getWidth(), m.getHeight());
			c.add(m);
			mastergroup = new VisualCanvasGroup(false);
			mastergroup.add(c);
			if (Debugger.isDebugging())
				System.out.println("themeReader other: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else {
			throw new RuntimeException(Strings.Get(
					"themeErrorUnsupportedObjectTypeMessage", type));
		}
		// Kept in the same transient slot as in the older parser, so readers of the group see no
		// difference.
		mastergroup.setTransientValue("checksum", new Long(checksum));

		updateTheme(mastergroup);
		if (Debugger.isDebugging())
			System.out.println("themeReader update: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		if (mastergroup != null) {
			boolean[] hits = checkThemeValidity(mastergroup);
			boolean isValid = (hits[1] && hits[2]);
			if (!isValid) {
				if (!hits[1] && !hits[2]) {
					System.err
							.println("The \"landscape\" page and the \"image\" page weren't found.");
				} else if (!hits[1]) {
					System.err.println("The \"landscape\" page wasn't found.");
				} else if (!hits[2]) {
					System.err
							.println("The \"image\" in \"landscape\" page wasn't found.");
				}
				MessageDialog.showErrorDialog((Frame) null, Strings.Get("themeLoaderError"));
				throw new UserCancelledException(Strings.Get("themeLoaderError"));
			}
		}

		if (Debugger.isDebugging())
			System.out.println("themeReader validity: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();
		preloadShadows();
		if (Debugger.isDebugging())
			System.out.println("themeReader shadows: "
					+ (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		if (mastergroup != null) {
			mastergroup.cache();
			if (Debugger.isDebugging())
				System.out.println("themeReader rest: "
						+ (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		} else {
			throw new IllegalArgumentException(Strings.Get("themeLoaderError"));

		}
	}

	/**
	 * Renders a 76x57 thumbnail of every template canvas and hands it straight back via
	 * checkinImage; only the side effect of preparing shadows is wanted.
	 */
	private void preloadShadows() {
		Dimension thumbnailSize = new Dimension(76, 57);

		VisualCanvas[] vc = mastergroup.getCanvases();
		for (int a = 0; a < vc.length; a++) {
			ImageUtilities.checkinImage(vc[a].getThumbnail(null, thumbnailSize,
					false)); // this ensures the shadows are preloaded...
		}
	}

	/**
	 * Returns null until a theme has been loaded; otherwise it returns a new Dimension on each
	 * call.
	 */
	public Dimension getSize() {
		if (mastergroup == null) {
			return null;
		}

		return new Dimension(mastergroup.getWidth(), mastergroup.getHeight());
	}

	/**
	 * If no canvas is named "landscape", the first canvas named "page" is renamed to "landscape".
	 * For example, a theme with "title" and "page" ends up with "title" and "landscape", after
	 * which lookups for "page" and the text fallback find nothing.
	 */
	private void updateTheme(VisualCanvasGroup g) {
		if (g == null)
			return;
		boolean hasLandscape = false;

		for (int i = 0; i < g.getCanvasCount(); i++) {
			if (g.getCanvas(i).getName().equalsIgnoreCase(LANDSCAPE_KEY)) {
				hasLandscape = true;
				break;
			}
		}
		if (!hasLandscape) {
			for (int i = 0; i < g.getCanvasCount(); i++) {
				if (g.getCanvas(i).getName().equalsIgnoreCase(PAGE_KEY)) {
					g.getCanvas(i).setName(LANDSCAPE_KEY);
					return;
				}
			}
		}
	}

	/**
	 * Returns a localized clone, so callers can modify pages without touching the template; the
	 * template itself is cached. A missing "text" template falls back to "page", and any other
	 * missing name yields null.
	 */
	private VisualCanvas getCanvas(String name) {
		try {
			loadTheme(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mastergroup == null) {
			throw new IllegalArgumentException(Strings.Get("themeErrorCanvasRetrieval"));
		}
		int c = mastergroup.getCanvasCount();
		for (int i = 0; i < c; i++) {
			VisualCanvas canvas = mastergroup.getCanvas(i);
			if (canvas.getName().equalsIgnoreCase(name)) {
				VisualCanvas r = (VisualCanvas) canvas.cloneNode();
				canvas.cache();
				localizeTextComponents(r);
				return r;
			}
		}
		if (name.equalsIgnoreCase(TEXT_KEY)) {
			return getCanvas(PAGE_KEY);
		}

		return null;

	}

	/**
	 * Depth-first, pre-order search that returns the first component whose name matches
	 * case-insensitively, starting with comp itself when it is a member; a null comp yields null.
	 */
	public static VisualMember getMember(VisualComponent comp, String name) {
		if (comp == null)
			return null;
		if (comp instanceof VisualMember) {
			if (comp.getName().equalsIgnoreCase(name)) {
				return (VisualMember) comp;
			} else if (comp.getName() != null
					&& comp.getName().equalsIgnoreCase(name)) {
				return (VisualMember) comp;
			}
		}
		for (int a = 0; a < comp.getChildCount(); a++) {
			VisualMember m = getMember((VisualComponent) comp.getChildAt(a),
					name);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public File getSource() {
		return source;
	}

	/**
	 * Unlike the constructor, this does not check source for null; for a plain file, any earlier
	 * sourceList is kept, but getGroup checks isFile first, so the single file wins.
	 */
	public void setSource(File source) {
		this.source = source;
		if (source.isDirectory()) {
			sourceList = source.listFiles();
		}
		sortSourcelist();
	}

	public URL getTheme() {
		return theme;
	}

	public URL getThemeSource() {
		return originalTheme;
	}

	/**
	 * The template is discarded only when the new URL is neither the current nor the original
	 * reference, forcing a fresh download and parse on the next load.
	 */
	public void setTheme(URL theme) {
		if (this.theme != theme && originalTheme != theme) {
			this.theme = theme;
			originalTheme = theme;
			mastergroup = null;
		}
	}

	/**
	 * Shared by all instances; getPageCanvas reads its last document root after createVisualMember
	 * has used it.
	 */
	static VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();

	/**
	 * Attempts run in order: an animation member, then an image for files the graphic filter
	 * accepts, then a generic toolkit image if nothing has worked yet, then VisualMember's own
	 * file loader. Returns null on IOException or when every attempt fails.
	 */
	public static VisualMember[] createVisualMember(File file) {
		try {
			VisualMember[] t = null;
			if (VisualAnimationMember.supportsFile(file)) {
				try {
					t = new VisualMember[] { VisualAnimationMember
							.createMember(file, null, null) };									
				} catch (Exception e) {
				}

			}
			// A successful image here replaces an animation result produced above.
			if (Tech4Learning.getGraphicFileFilter().accept(
					file.getParentFile(), file.getName())) {

				BufferedImage bi = (BufferedImage) vpit
						.createImage(file, null);
				if (bi != null) {
					t = new VisualMember[] { new VisualImage(bi) };
				}

			}
			if (t == null) { // Use image tool kit methods, get whatever
				// java can throw at us...
				BufferedImage bi = ImageUtilities.createBufferedImage(vpit
						.createImage(file, null));
				if (bi != null) {
					t = new VisualMember[] { new VisualImage(bi) };
				}
			}			
			if (t == null) {
				try {
					t = VisualMember.createVisualMember(file, null);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}

			return t;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Reads the theme package directly on every call and never uses or fills mastergroup. A null
	 * file selects the title template and leaves it unchanged. A file selects landscape or
	 * portrait by shape, falling back to "page". With the sax preference on, it throws instead.
	 */
	public static VisualCanvas getPreviewCanvas(URL theme, File newfile) {
		String targetkey = PAGE_KEY;
		VisualMember[] t = null;
		if (newfile == null) {
			targetkey = TITLE_KEY;
		} else {
			if (!newfile.canRead() || newfile.isHidden()) {
				return null;
			}

			try {
				t = createVisualMember(newfile);
			} catch (Exception e) {
			}
			if (t == null || t.length == 0) {
				return null;
			}
			// figure out which canvas we're going to give back
			if (t[0].getWidth() >= t[0].getHeight()) {
				targetkey = LANDSCAPE_KEY;
			} else {
				targetkey = PORTRAIT_KEY;
			}
		}
		VisualCanvas canvas = null;
		if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
			throw new RuntimeException("Method not implemented.");
		} else {
			try {
				Hashtable canvasTable = new Hashtable();

				XMLTag tag = null;

				Hashtable resources = null;

				XMLZipReader reader = new XMLZipReader(theme, -1L, null,
						new String[] { "large_preview.png", "preview.png" },
						null);
				reader.read();
				tag = reader.getMainTag();
				resources = reader.resourceMap;

				XMLTag document = tag.getTag("document");

				// Only top-level "child" tags whose type is "canvas" are checked, and the first
				// one whose "name" key matches wins.
				for (int a = 0; a < document.getTagCount(); a++) {
					XMLTag ctag = document.getTag(a);
					if (ctag.getName().toLowerCase().equals("child")) {
						String type = ctag.getTag("type").getValue();
						if (type.equals("canvas")) {
							// The table is cleared for each tag so that a name loaded from an
							// earlier canvas cannot match this one.
							canvasTable.clear();
							DocumentNode.loadKeys(ctag, resources, canvasTable);
							if (canvasTable.get("name") != null) {
								String name = (String) canvasTable.get("name");
								if (name.equalsIgnoreCase(targetkey)) {
									canvas = new VisualCanvas(ctag, resources,
											false, null, null);
									break;
								}
							}
						}
					}
				}
				if (canvas == null) {
					for (int a = 0; a < document.getTagCount(); a++) {
						XMLTag ctag = document.getTag(a);
						if (ctag.getName().toLowerCase().equals("child")) {
							String type = ctag.getTag("type").getValue();
							if (type.equals("canvas")) {
								canvasTable.clear();
								DocumentNode
										.loadKeys(ctag, resources, canvasTable);
								if (canvasTable.get("name") != null) {
									String name = (String) canvasTable
											.get("name");
									if (name.equalsIgnoreCase(PAGE_KEY)) {
										canvas = new VisualCanvas(ctag,
												resources, false, null, null);
										break;
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {

			}
		}
		// now have the canvas, lets replace the image in it with our image...
		if (canvas != null) {
			// A template without an "image" member cannot show the file, so null is returned
			// instead of the bare template.
			if (t != null) {
				VisualMember member = getMember(canvas, IMAGE_KEY);
				if (member == null) {
					return null;
				} else {
					replaceVisualMember(canvas, t, member);
				}
			}
			return canvas;
		} else {
			// A missing template is an error only when there is file content to show; the
			// title-only case just returns null.
			if (t != null && t.length > 0) {
				// Print error here
				System.err.println("Missing canvas named \"" + targetkey
						+ "\"");
				throw new RuntimeException(Strings
						.Get("themeErrorInvalidTheme")								
						+ targetkey + "\".)");
			} else {
				return null;
			}
		}
	}

	public boolean isIncludeTitlePage() {
		return includeTitlePage;
	}

	public void setIncludeTitlePage(boolean includeTitlePage) {
		this.includeTitlePage = includeTitlePage;
	}

	/**
	 * @return Returns the includeTOC.
	 */
	public boolean isIncludeTOC() {
		return includeTOC;
	}

	public void setIncludeTOC(boolean includeTOC) {
		this.includeTOC = includeTOC;
	}

	/**
	 * Flags by index: 0 title, 1 landscape, 2 image member in landscape, 3 portrait, 4 image
	 * member in portrait, 5 text. All names are compared case-insensitively.
	 */
	public static boolean[] checkThemeValidity(VisualCanvasGroup group) {
		VisualCanvas[] vc = group.getCanvases();
		Vector missing = new Vector();
		boolean[] hits = new boolean[6];
		for (int a = 0; a < vc.length; a++) {
			String name = vc[a].getName().toLowerCase();
			if (name.equalsIgnoreCase(TITLE_KEY)) {
				hits[0] = true;
			} else if (name.equalsIgnoreCase(LANDSCAPE_KEY)) {
				hits[1] = true;
				VisualMember[] m = vc[a].getMembers();
				for (int i = 0; i < m.length; i++) {
					String objName = m[i].getName().toLowerCase();
					if (objName.equalsIgnoreCase(IMAGE_KEY)) {
						hits[2] = true;
					}
				}
			} else if (name.equalsIgnoreCase(PORTRAIT_KEY)) {
				hits[3] = true;
				VisualMember[] m = vc[a].getMembers();
				for (int i = 0; i < m.length; i++) {
					String objName = m[i].getName().toLowerCase();
					if (objName.equalsIgnoreCase(IMAGE_KEY)) {
						hits[4] = true;
					}
				}
			} else if (name.equalsIgnoreCase(TEXT_KEY)) {
				hits[5] = true;
			}
		}
		return hits;
	}

	/**
	 * Loads the theme if needed and returns the live template group itself, not a clone, so
	 * changes to it affect every later page.
	 */
	public VisualCanvasGroup getMasterGroup() throws Exception {
		loadTheme(null);
		return mastergroup;
	}
}
