/*
 * Starts the application: main sets up session handling, exits at once if JVMConsolidator
 * declines, then initializes files, look and feel, registration, splash screen, playback size,
 * requirement checks, global visual flags, and media, I/O and spell support, naming each stage on
 * the splash screen before constructing the application. The static initializer registers the
 * application name and preferences before main runs. The constructor waits until registration has
 * been checked, then calls initialize with its arguments, and makeFrame supplies an FRWindow as
 * the application frame.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.SwingUtilities;

public class Frames extends Application {

	private static final String APPLICATION_NAME = "Frames";
	private static final float APPLICATION_VERSION = 4.0f;

	/**
	 * Keys for frame sizing choices, assigned in the static block to strings equal to their own
	 * names.
	 */
	public static String
		CUSTOM_FRAME_SIZE,
		LARGEST_IMAGE_SIZE,
		FIRST_IMAGE_SIZE;

	/**
	 * Property that FRTimeline reads from group nodes to choose between the group and
	 * transition-group icon.
	 */
	public static final String TRANSITION_PROPERTY = "transition";

	static SplashScreen splash;

	static {
		Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

		// Class initialization runs before main, so the name and preferences are in place for
		// everything main does.
		setApplication(APPLICATION_NAME, APPLICATION_VERSION);
		PreferenceManager.initialize("Frames 4 Prefs.pref", "sysclock.cfg");
		CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";

		LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
		FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

	}

	/**
	 * Derives a 4:3 size from the screen: 550 by 300 pixels are reserved for panels and timeline,
	 * insets and 20 more each way are removed, and the smaller of width/4 and height/3 sets the
	 * scale; a 1280 by 1024 screen with no insets leaves 710 by 704, ratios 177.5 and 234.67,
	 * giving 710 by 533.
	 */
	protected static Dimension getPlaybackImageSize() {
		Dimension d;
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		d = toolkit.getScreenSize();
		d.width -= 550; // room for surrounding panels
		d.height -= 300; // room for timeline

		// insets
		Insets insets = OSTricks.getScreenInsets();
		d.width -= (insets.left + insets.right);
		d.height -= (insets.top + insets.bottom);

		d.width -= 20;
		d.height -= 20;

		// largest 4:3 size that fits
		float widthRatio = (d.width / 4.0f);
		float heightRatio = (d.height / 3.0f);
		float ratio = widthRatio;
		if (heightRatio < widthRatio)
			ratio = heightRatio;

		d = new Dimension((int) ((4.0f * ratio) + 0.5f), (int) ((3.0f * ratio) + 0.5f));

		return d;
	}

	/**
	 * Polls every 50 ms until the registration check begun in main has finished; an exception ends
	 * the wait and initialization proceeds.
	 */
	public Frames(String[] args) {
		super();

		// ensure registration done first
		try {
			while (!checkedRegistration()) {
				Thread.sleep(50);
			}
		} catch (Exception x) {
		}

		initialize(args, true);
	}

	/**
	 * Converts the files to argument strings and delegates to the String constructor.
	 */
	public Frames(File[] files) {
		this(createStringArguments(files));
	}

	protected void makeFrame() {
		frame = new FRWindow();
	}

	/**
	 * Order matters here: the session and JVM steps come first so a second launch exits before any
	 * further setup, and the global visual flags are set before the application is constructed.
	 */
	public static void main(final String[] args) {
		initializeDebugger(args);

		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);

		// frameClass is loaded on first use and reused by later lookups; a false result prints a
		// notice and exits this process with status 0.
		if (!JVMConsolidator.initialize(frameClass == null ? (frameClass = loadClass("com.t4l.frames.Frames")) : frameClass, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");

			System.exit(0);
			return;
		}

		FileManager.initialize(APPLICATION_NAME);

		setLookAndFeel();

		// ensure registration done first
		checkRegistration(FRRegistrar.global);

		// init splash
		java.awt.Image simage = Utilities.loadImage((frameClass == null ? (frameClass = loadClass("com.t4l.frames.Frames")) : frameClass).getResource("resources/" + com.t4l.util.Strings.Get("APPLICATION_SPLASH_IMAGE")));
		// The splash image name comes from the localized strings and is resolved against this
		// class's resources folder.
		splash = SplashScreen.createAndShowSplashScreen(Utilities.makeBufferedImage(simage));

		// compute playback size
		VisualTreeAnimation.playbackImageSize = Frames.getPlaybackImageSize();

		// Outside Mac OS, a window icon image is set globally.
		if (!OSTricks.usingMac) {
			java.awt.Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
			Tech4Learning.frameIconImage = appIcon;
		}

		// check for minimum java version
		checkMinimumRequirements(1.4f, 3, 9, "Frames");

		// check for minimum Resolution required
		checkMinimumRequirements(new int[]{ 256, 800 }, new int[]{ 256, 700 }, "Frames", false);

		// check for nominal resolution required
		screenSizeWrong = checkMinimumRequirements(null, new Dimension(1024, 768), "Frames", false, true, true);

		// Global switches on shared visual classes, set once before the application and its
		// documents are created.
		AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
		VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;

		// warn the user when disk space runs low
		FileManager.WARN_FOR_LOW_DISK_SPACE = true;

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IMAGE"));
		ImageUtilities.initialize(true);

		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;

		// Registers this class with the open document manager under the global registrar.
		OpenDocumentManager.addDocumentOpener(FRRegistrar.global, frameClass == null ? (frameClass = loadClass("com.t4l.frames.Frames")) : frameClass);

		// load movie and I/O support
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IO"));
		MovieUtilities.initialize();
		MiscIO.initialize();

		// load audio support
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_AUDIO"));
		AudioUtilities.initialize();

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_TTS"));
		MemoryMonitor.initialize();

		// Force load of common Vector shape data:
		CoolShapes.initialize();

		// Load iPhoto if enabled and available:
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true) && IPhotoUtilities.isIPhotoAvailable()) {
			SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
			IPhotoUtilities.initialize();
		}

		// Load iTunes if enabled and available:
		if (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES, true) && ITunesUtilities.isITunesAvailable()) {
			SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_ITUNES"));
			ITunesUtilities.initialize();
		}

		// pre-load spell checker
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
		SpellCheck.initialize();

		SplashScreen.setDisplayText("");

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_MAIN"));
		// Construction blocks until the registration check is done, then builds the main window.
		Application fr = new Frames(args);

		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_FINSIHED"));

		// close the splash screen
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				splash.dispose();

			}
		});

		// Shown against the main window for the two named content sets.
		MiscFileDialog.showMissingFilesDialog(fr.frame, APPLICATION_NAME, new String[]{ "Photos", "Clip Art" });

		// A media runtime check with a localized message runs everywhere except Linux.
		if (!OSTricks.usingLinux) {
			String msg = Strings.Get("Frames.NO_QUICKTIME");
			checkQTJava(fr.frame, msg);
		}
	}

	/**
	 * Class object for this type, filled in on first lookup in main.
	 */
	static Class frameClass;

	/**
	 * Wraps ClassNotFoundException in a NoClassDefFoundError with the cause attached, so callers
	 * need no checked handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException nf) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(nf);
		}
	}

	/**
	 * Holds the result of the nominal 1024 by 768 screen check made in main.
	 */
	public static boolean screenSizeWrong = false;

}
