/*
 * Starts the application and routes file arguments to it. main runs one-time startup in order:
 * debugger, single-JVM check, registration, splash screen, requirement checks and library setup.
 * It then constructs the first WebBlender, which builds the main frame on the event dispatch
 * thread and opens any file arguments. Later constructions in the same JVM build no frame; they
 * pass existing files to the running instance through OpenFileRunnable, or bring its frame forward
 * through showRunnable. Construction waits for REGISTRATION_CHECKED, and the helper runnables wait
 * on finishedConstruction before they touch the frame.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.AWTBlockChangeListener;
import com.t4l.debug.Debugger;
import com.t4l.debug.gui.ThreadProfilerPanel;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.StartupDialogManager;
import com.t4l.swing.library.ITunesLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class WebBlender extends Application {
	private static final String APPLICATION_NAME = "Share";
	private static final float APPLICATION_VERSION = 3.2f;
	
	static {
		// Runs at class load before the static fields declared below are initialized, so the
		// application name and preference files are set first.
		setApplication(APPLICATION_NAME, APPLICATION_VERSION);	
		PreferenceManager.initialize(APPLICATION_NAME+" Prefs.pref", "sysclock.cfg");
	}

	public static final String versionString = getVersionString();
	/**
	 * Rounds the version to two places; if the rounded text has no decimal point, such as "3", it
	 * becomes "3.0", while 3.2f stays "3.2".
	 */
	private static String getVersionString() {
		String versionString = MeasuredDimension2D.roundString( APPLICATION_VERSION, 2 );
		if (versionString.indexOf( "." ) == -1) versionString += ".0";
		return versionString;
	}

	/**
	 * Set only by checkRegistration; every constructor spins until it is true, so a constructor
	 * called before checkRegistration runs blocks.
	 */
	public static boolean REGISTRATION_CHECKED = false;
	
	/**
	 * Message shown when the open-frame limit is reached.
	 */
	protected String OVERFLOW = Strings.Get( "WebBlender.overflow" );
	public static SuffixFileFilter SUPPORTED_AUDIO_FILES = new SuffixFileFilter( new String[]{"wav", "mp3", "mid"} );

	public static final String LINK_LOCK_KEY = "share.linkable";

	public static final String PAGE_DEFAULT_WIDTH = "share.page.width";
	public static final String PAGE_DEFAULT_HEIGHT = "share.page.height";
	public static final String THEME_KEY = "theme";
	
	public static final String ONLINE_PORTAL_SUBDOMAIN = "share.online.subdomain";
	public static final String ONLINE_PORTAL_DOMAIN = "share.online.domain";
	public static final String ONLINE_PORTAL_XML_ROOT = "share.online.xml.root";
	public static final String ONLINE_PORTAL_ENABLED = "share.online.enabled";
	
	/**
	 * Converts the files to path strings with createStringArguments and follows the String
	 * constructor path.
	 */
	public WebBlender( File[] f )   {
		this(createStringArguments(f));
	}
	public WebBlender( String[] s )   {
		this( s, true );
	}
	/**
	 * Only the first argument is tested for "-debug", and it is not removed from s, so it later
	 * goes through de-duplication and is opened only if a file by that name exists.
	 */
	public WebBlender( String[] s, boolean showImmediately )   {
		int startCtr = 0;
		if (s.length > 0 && s[0] != null && s[0].equals( "-debug" )) {
			Debugger.setDebugging( true );
			startCtr++;
		}
		try {
			// The catch is outside the loop, so an interrupt ends the wait early with the stack
			// trace printed.
			while (!REGISTRATION_CHECKED) { Thread.sleep( 50 ); }
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On reaching the limit it returns before finishedConstruction is set and before any file
		// is opened.
		if (WebBlenderFrame.count() >= WebBlenderFrame.OPEN_FRAME_LIMIT) {
			MessageDialog.showErrorDialog( WindowManager.getForemostFrame(), OVERFLOW );
			return;
		}
		// When the launch file list exists and is readable, its path replaces every argument,
		// including "-debug", which has already taken effect.
		if (OSTricks.usingMac) {
			File f = new File( ApplicationFrame.OSX_LAUNCH_FILELIST );
			if (f.exists() && f.canRead()) {
				s = new String[] { ApplicationFrame.OSX_LAUNCH_FILELIST };
			}
		}
		// remove duplicate arguments
		Vector v = new Vector();
		// Keeps the first occurrence of each argument in order, so {"a","b","a"} becomes
		// {"a","b"}; a null entry is kept once.
		for (int i = 0; i < s.length; i++) {
			String str = s[i];
			if (!v.contains( str )) {
				v.add( str );
			}
		}
		s = (String[])v.toArray( new String[v.size()] );
		for (int i = 0; i < s.length; i++) {
			System.out.println( "s["+i+"] = " + s[i] );
		}
		// The first instance in the JVM becomes runtimeInstance and owns the main frame.
		if (runtimeInstance == null) {
			// first instance: create the main frame
			runtimeInstance = this;
			// The frame is built on the event dispatch thread while this thread polls frameMade
			// every 25 ms; frameMade is set in a finally block, so the wait also ends when frame
			// construction throws.
			SwingUtilities.invokeLater( makeFrame );
			while (!frameMade) {
				try {
					Thread.sleep( 25 );
				} catch (Exception ignore) {
					Thread.yield();
				}
			}
			try {
				if (s == null || s.length < 1) {
				} else {
					for (int i = 0; i < s.length; i++) {
						if (s[i] == null) continue;
						File f = new File( s[i] );
						// Paths that do not exist are skipped without notice; an exception stops
						// the remaining opens and is reported through ErrorManager.
						if (f.exists()) frame.open( f );
					}
				}
			} catch (Exception e) {
				ErrorManager.println( e );
			}
			if (showImmediately) {
				// Off the event dispatch thread, show is queued and this thread polls isVisible
				// every 100 ms. After one second it warns once. Thread dumps come 10 s after the
				// start, then with the gap growing by 5 s: at 10 s, 25 s, 45 s and so on.
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater( new Runnable() {
						public void run() { frame.show(); } } );
					
					long t = System.currentTimeMillis();
					boolean scary = false;
					long lastDump = t;
					long dumpDelay = 10000;
					while (!frame.isVisible()) {
						try {
							Thread.sleep( 100 );
							long current = System.currentTimeMillis();
							if (!scary && (current - t) > 1000) {
								scary = true;
								System.err.println( "It took over a second to show the window..." );
							}
							if ((current - lastDump) > dumpDelay) {
								System.out.println( (dumpDelay / 1000) + " seconds have passed and the window still isn't visible.  Here's the current dump of threads:" );
								AWTBlockChangeListener.dumpAllThreads();
								lastDump = current;
								dumpDelay += 5 * 1000;
							}
						} catch (Exception ignore) { Thread.yield(); }
					}
					if (scary) {
						System.err.println( "AWT thread recovered: "+(System.currentTimeMillis() - t)+" ms" );
					}
				} else {
					// Already on the event dispatch thread, so the frame is shown directly;
					// polling here would block the thread that has to show it.
					frame.show();
				}
			}
			// Releases showWindow, showRunnable and OpenFileRunnable, which all wait on this flag
			// of runtimeInstance.
			finishedConstruction = true;
			
		} else {
			// A later instance opens nothing itself; existing files are handed to the running
			// instance off the event dispatch thread.
			if (s != null && s.length >= 1) {
				Vector files = new Vector(); 
				for (int i = 0; i < s.length; i++) {
					if (s[i] == null) continue;
					File f = new File( s[i] );
					if (f.exists()) files.add( f );
				}
				// When arguments are given but none exist, nothing is opened and the frame is not
				// brought forward.
				if (files.size() > 0) {
					File[] f = (File[])files.toArray( new File[files.size()] );
					MiscAWT.runOffEventDispatchThread( false, new OpenFileRunnable( f ) );
				}
			} else {
				// With no arguments, the running instance's frame is brought forward instead.
				MiscAWT.runOffEventDispatchThread( false, showRunnable );
			}
			finishedConstruction = true;
		}
	}
	
	/**
	 * Yields until the first instance finishes construction, then on the event dispatch thread
	 * brings its frame to the front and restores it from the minimized state.
	 */
	Runnable showRunnable = new Runnable() {
		public void run() {
			while (!Application.runtimeInstance.finishedConstruction) { try { Thread.yield(); } catch (Exception ignore) {} }
			MiscAWT.runInEventDispatchThread( false, new Runnable() {
				public void run() {
					Application.runtimeInstance.frame.toFront();
					Application.runtimeInstance.frame.setState( Frame.NORMAL );
				}
			});
		}
	};
	
	
	/**
	 * Waits in 250 ms steps for the first instance, then on the event dispatch thread picks a
	 * frame and opens the files in argument order.
	 */
	class OpenFileRunnable implements Runnable {
		File[] file;
		public OpenFileRunnable( File[] f ) { file = f; }
		public void run() {
			while (!Application.runtimeInstance.finishedConstruction) { try { Thread.sleep( 250 ); } catch (Exception ignore) { Thread.yield(); } }
			MiscAWT.runInEventDispatchThread( true, new Runnable() {
				public void run() {
					ApplicationFrame frame = getValidFrame();
					frame.toFront();
					frame.setState( Frame.NORMAL );
					for (int i = 0; i < file.length; i++) {
						frame.open( file[i] );
					}
				}
			});
		}
		
		/**
		 * Starts from the main frame and prefers the foremost frame when it is an
		 * ApplicationFrame; if that choice is hidden, it takes the first visible frame, and if
		 * none is visible it keeps the hidden one.
		 */
		private ApplicationFrame getValidFrame() {
			ApplicationFrame frame = Application.runtimeInstance.frame;
			if (WindowManager.getForemostFrame() instanceof ApplicationFrame) {
				frame = (ApplicationFrame)WindowManager.getForemostFrame();
			}
			if (!frame.isVisible()) {
				Frame[] visibleFrames = WindowManager.getVisibleFrames();
				if (visibleFrames.length > 0) {
					frame = ((ApplicationFrame)visibleFrames[0]);
				}
			}
			return frame;
		}
	}
	
	/**
	 * The class passed to JVMConsolidator; it follows the String constructor with the frame shown
	 * immediately.
	 */
	public static class Share extends WebBlender {
		public Share( String[] s ) { super( s ); }
	}
	
	public static void main( String[] args )   {
		initializeDebugger( args );
		// A long ping interval during startup, lowered to 2000 at the end of main.
		AWTBlockChangeListener.PING_INTERVAL = 20000;
		
		SessionManager.initialize("Share", APPLICATION_VERSION, true);
		// A false result means another JVM already runs the application; this process exits with
		// status 0 instead of starting a second copy.
		if (!JVMConsolidator.initialize( Share.class, args )) {
			System.out.println( "Deferred to an existing JVM.  Shutting down..." );
			System.exit( 0 );
			return;
		}
		setLookAndFeel();
		checkProfiler();
		// check registration, show splash screen, then check minimum requirements
		checkRegistration();
		{
	// Both constraints place their component in the same cell (0,0), so the body text and the link
	// overlap and are kept apart only by anchor and insets.
	GridBagConstraints c;
	c = new GridBagConstraints();
	c.gridx = 0;		// leftmost column
	c.gridy = 0;		// top row
	c.weightx = 1.0;		// extra space on the right
	c.weighty = 1.0;	// extra space on the bottom
	c.anchor = GridBagConstraints.NORTH;	// set text at the NORTH
	c.insets = new Insets( 127, 6, 6, 6 ); // physical offset, 6 pixel border otherwise
	c.fill = GridBagConstraints.HORIZONTAL;
	ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = c;
	
	c = new GridBagConstraints();
	c.gridx = 0;		// leftmost column
	c.gridy = 0;		// top row
	c.weightx = 1.0;		// extra space on the right
	c.weighty = 1.0;	// extra space on the bottom
	c.anchor = GridBagConstraints.SOUTHEAST;	// set link at the SOUTHEAST
	c.insets = new Insets( 6, 236, 6, 6 ); // physical offset, 6 pixel border otherwise
	ABOUT_DIALOG_LINK_CONSTRAINTS = c;
		}
		ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0.5F;
		SPLASH_SCREEN_CENTER_TEXT = true;
		SPLASH_SCREEN_TEXT_LEFT_INSET = 10;
		SPLASH_SCREEN_TEXT_COLOR = Color.white;
		// The splash image name comes from the string resources and is resolved in the resources
		// folder next to this class.
		Image simage = Utilities.loadImage( WebBlender.class.getResource( "resources/"+Strings.Get( "splashScreenImage" ) ) );
		splash = SplashScreen.createAndShowSplashScreen( Utilities.makeBufferedImage( simage ) );
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitToolkits" ) );
		ImageUtilities.initialize( true );
		checkMinimumRequirements( 1.4F, 3, 10, APPLICATION_NAME );
		checkMinimumRequirements( new int[] { 256, 800 }, new int[] { 256, 700 }, APPLICATION_NAME, false );
		checkMinimumRequirements( null, new Dimension( 1024, 768 ), APPLICATION_NAME, false, true, true );
		VisualMember.SUPPORT_ANIMATIONS = true;
		ITunesLibraryObject.ALLOW_STREAMING_FILES = true;

		// Startup cannot go on without the file manager, so failure shows an error and exits with
		// status 1.
		if (!FileManager.initialize( APPLICATION_NAME )) {
			com.t4l.error.ErrorManager.showErrorDialog( null, Strings.Get( "FileManagerStartupError", Application.getApplicationName() ), false, true, true );
			System.exit( 1 );
		}
		
		// iPhoto and iTunes are set up only when their preference, which defaults to true, is on
		// and the program is available.
		if (PreferenceManager.roaming.getBoolean( LibraryPanel.KEY_IPHOTO, true ) && IPhotoUtilities.isIPhotoAvailable()) {
			SplashScreen.setDisplayText( Strings.Get( "splashMessageInitIPhoto" ) );
			IPhotoUtilities.initialize();
		}
		if (PreferenceManager.roaming.getBoolean( LibraryPanel.KEY_ITUNES, true ) && ITunesUtilities.isITunesAvailable()) {
			SplashScreen.setDisplayText( Strings.Get( "splashMessageInitITunes" ) );
			ITunesUtilities.initialize();
		}
		
		// Mac only; a NoSuchMethodException is printed and startup continues without the opener.
		if (OSTricks.usingMac) {
			try {
				OpenDocumentManager.addDocumentOpener( new WBClassDocumentOpener( WebBlenderRegistrar.global, WebBlender.class ) );
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitIO" ) );
		MovieUtilities.initialize();
		MiscIO.initialize();
		
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitAudio" ) );
		AudioUtilities.initialize();
		
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitTTS" ) );
		MemoryMonitor.initialize();
		
		SplashScreen.setDisplayText( Strings.Get( "splashMessageSpellCheck" ) );
		SpellCheck.initialize();
		
		SplashScreen.setDisplayText( "" );
		GroupPolicy.profile();
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitMain" ) );
		// Blocks until the frame is built, the argument files are opened and the frame is shown.
		new WebBlender( args );
		// showWindow is queued before the missing-files dialog, so it runs first on the event
		// dispatch thread.
		SwingUtilities.invokeLater( showWindow );
		SplashScreen.setDisplayText( "" );
		
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				MiscFileDialog.showMissingFilesDialog( Application.runtimeInstance.frame, APPLICATION_NAME, new String[] { "Photos", "Clip Art", "Buttons", "Animations" } );
			}
		});
		
		SplashScreen.setDisplayText( Strings.Get( "splashMessageInitFinish" ) );
		
		AWTBlockChangeListener.PING_INTERVAL = 2000;
	}

	/**
	 * Counts down one line per second; an interrupt ends the pause silently.
	 */
	private static void pause( int seconds ) {
		try {
			for (int i = seconds; i > 0; i--) {
				System.out.println( "Paused: " + i );
				Thread.sleep( 1000 );
			}
		} catch (InterruptedException e) {}
	}
	
	
	/**
	 * Reads its preferences only when roaming preferences exist, otherwise it stays off. A
	 * positive delay shows a notice and sleeps on the calling thread, which holds up startup for
	 * that many milliseconds before the notice is hidden.
	 */
	protected static void checkProfiler() {
		boolean showProfiler = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean( "showProfilerAtStartup", false );
		if (showProfiler) {
			JFrame frame = ThreadProfilerPanel.createFrame( 116 );
			frame.pack();
			frame.show();
			final JWindow window = new JWindow();
			long delay = PreferenceManager.roaming == null ? 0L : PreferenceManager.roaming.getLong( "showProfilerDelay", 0L );
			if (delay > 0L) {
				window.getContentPane().add( new JLabel( " The launch process will resume in " + delay + " milliseconds... " ) );
				SwingUtilities.invokeLater( new Runnable() { public void run() { window.pack(); window.show(); } } );
				try { Thread.sleep( delay ); } catch (Exception e) { e.printStackTrace(); }
			}
			SwingUtilities.invokeLater( new Runnable() { public void run() { window.show( false ); } } );
		}
	}	

	// shows the main frame once construction has finished, then closes the splash screen
	static Runnable showWindow = new Runnable() {
		// Requeues itself until the first instance finishes construction, so it cycles through the
		// event queue rather than blocking it.
		public void run() {
			if (!Application.runtimeInstance.finishedConstruction) SwingUtilities.invokeLater( this );
			else {
				Application.runtimeInstance.frame.setVisible( true );
				splash.dispose();
			}
		}
	};
	/**
	 * Volatile because it is written on the event dispatch thread and polled by the constructing
	 * thread.
	 */
	private volatile boolean frameMade = false;
	private Runnable makeFrame = new Runnable() { 
		public void run() { 
			try { frame = new WebBlenderFrame(); } 
			catch (Throwable t) { 
				t.printStackTrace(); 
			} finally {
				frameMade = true;
			}
		} 
	};
	/**
	 * Created in main and disposed by showWindow once the frame is visible.
	 */
	private static SplashScreen splash;
	
	/**
	 * Any Throwable from the availability check counts as not available.
	 */
	public static boolean isQTExportEnabled() {
		try { return MovieUtilities.isAvailable( "mov" ); }
		catch (Throwable t) { return false; }
	}
	
	/**
	 * The flag is set whether or not registration was needed, and the finally block activates the
	 * startup dialog jobs even when the check or dialog throws.
	 */
	public static void checkRegistration() {
		try {
			if (!WebBlenderRegistrar.global.isRegistered()) {
				WebBlenderRegistrar.global.showDialog();
				REGISTRATION_CHECKED = true;
			}
			REGISTRATION_CHECKED = true;
		} finally {
			StartupDialogManager.setAllJobsActive();
		}
	}
}
