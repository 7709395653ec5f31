/*
 * Detects the host platform once, at class load, from system properties and environment variables,
 * and keeps the result in static flags and numeric codes. Each platform-specific operation
 * (opening files and URLs, killing processes, reading hardware info and free disk space) branches
 * on those flags and returns null, false, -1 or empty insets when it fails or is unsupported.
 * Field initializers run in textual order and several call getSystemVersion and getOS, so those
 * methods may rely only on system properties and on the usingMac, usingWindows and usingLinux
 * flags declared above them. Mac-only features reach Apple classes by reflection and cache the
 * looked-up classes and methods in static fields, so each lookup runs at most once.
 */
package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.mac.jni.MacIO;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;
import com.t4l.util.win32.registry.Registry;

import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.commons.codec.binary.Hex;

/**
 *	The purpose of this class is to take common platform specific
 *  functions and return appropriate results without blowing up the program.
 */
@SuppressWarnings( { "JavaDoc", "deprecation" } )
public class OSTricks {

	// Distinct codes 1 to 13; getOS returns one of them or -1, and getOSName maps each back to
	// text.
	public static final int MAC_10_1_OR_EARLIER = 1;
	public static final int MAC_10_2 = 2;
	public static final int MAC_10_3 = 3;
	public static final int MAC_10_4 = 4;
	public static final int MAC_10_5 = 5;
	public static final int MAC_10_6 = 6;
	public static final int MAC_10_6_OR_LATER = 7;

	public static final int WIN_2000_OR_EARLIER = 8;
	public static final int WIN_2000 = 9;
	public static final int WIN_XP = 10;
	public static final int WIN_VISTA = 11;
	public static final int WIN_7 = 12;

	public static final int LINUX = 13;

	// Plain substring tests on the upper-cased os.name, so a name like "Mac OS X" sets usingMac;
	// each of the three flags is computed on its own.
	public static boolean usingMac = System.getProperty( "os.name" ).toUpperCase().indexOf( "MAC" ) != -1;
	public static boolean usingWindows = System.getProperty( "os.name" ).toUpperCase().indexOf( "WINDOWS" ) != -1;
	public static boolean usingLinux = System.getProperty( "os.name" ).toUpperCase().indexOf( "LINUX" ) != -1;
	// These stay false until the static block below sets them, which runs after every field
	// initializer above it.
	public static boolean usingLinuxGnome = false;
	public static boolean usingLinuxKDE = false;
	// A substring test, so any os.version containing "6.0" counts; the OrLater flags below use the
	// parsed float instead.
	public static boolean usingVista = usingWindows && System.getProperty( "os.version" ).indexOf( "6.0" ) != -1;
	// The threshold sits slightly under 6.0 to tolerate float rounding: "6.0" parses to 6.0f and
	// "6.1" to 6.1f, and both are at least 5.99.
	public static boolean usingVistaOrLater = usingWindows && getSystemVersion() >= 5.99F;

	public static boolean usingWindows7 = usingWindows && System.getProperty( "os.version" ).indexOf( "6.1" ) != -1;
	// 6.099 lets "6.1" (6.1f) pass while "6.0" stays below it.
	public static boolean usingWindows7OrLater = usingWindows && getSystemVersion() >= 6.099F;

	// getOS reports WIN_XP only when the name contains "XP"; Vista and later come from the version
	// flag instead.
	public static boolean usingXPOrLater = usingWindows && ( getOS() == WIN_XP || usingVistaOrLater );

	// Matches architectures such as "i386"; "x86_64" and "ppc" do not start with "i".
	public static boolean usingIntelMac = usingMac && System.getProperty( "os.arch" ).startsWith( "i" );
	public static boolean usingTiger = usingMac && System.getProperty( "os.version" ).toUpperCase().indexOf( "10.4" ) != -1;
	// getSystemVersion turns "10.4" into 10.4f, which is above 10.39; a two-digit minor such as
	// "10.10" becomes 10.9 and also passes.
	public static boolean usingTigerOrLater = usingMac && getSystemVersion() > 10.39F;
	public static boolean usingLeopard = usingMac && System.getProperty( "os.version" ).toUpperCase().indexOf( "10.5" ) != -1;
	public static boolean usingLeopardOrLater = usingMac && getSystemVersion() > 10.49F;
	public static boolean usingOSX103 = usingMac && System.getProperty( "os.version" ).toUpperCase().indexOf( "10.3" ) != -1;
	public static boolean usingOSX102 = usingMac && System.getProperty( "os.version" ).toUpperCase().indexOf( "10.2" ) != -1;

	// True on any Mac before Tiger and on every non-Mac; on Tiger or later it is true only when
	// the property equals "true", ignoring case.
	public static boolean usingQuartzRenderer = !usingTigerOrLater || "true".equalsIgnoreCase( System.getProperty( "apple.awt.graphics.UseQuartz" ) );

	static {
		// Only the presence of each variable matters, not its value; getenv can throw a
		// SecurityException, and then both flavors stay false.
		if ( usingLinux ) {
			try {
				usingLinuxGnome = System.getenv( "GNOME_DESKTOP_SESSION_ID" ) != null;
				usingLinuxKDE = System.getenv( "KDE_FULL_SESSION" ) != null;
			}
			catch ( Exception e ) {
				System.out.println( "Can't determine Linux flavor: " + e );
				usingLinuxGnome = false;
				usingLinuxKDE = false;
			}
		}
	}

	/**
	 *	Returns the OS Name as a String from getOS.  Possible values:
	 *  - Mac OS 10.1 or earlier<br>
	 *	- Mac OS 10.2<br>
	 *  - Mac OS 10.3<br>
	 *  - Mac OS 10.4<br>
	 *  - Mac OS 10.5<br>
	 *  - Mac OS 10.6<br>
	 *  - Mac OS 10.6 or later<br>
	 *	- Windows 2000<br>
	 *	- Windows 2000 or earlier<br>
	 *	- Windows XP<br>
	 *	- Windows Vista<br>
	 *	- Windows 7<br>
	 *	- Linux<br>
	 *	- Unknown<br>
	 */
	public static String getOSName() {
		// getOS may return -1, which maps to "Unknown".
		return getOSName( getOS() );
	}

	/**
	 *	Returns the String representation of the generic OS int value.
	 */
	public static String getOSName( int os ) {

		// Any code outside 1 to 13, including -1, falls to the default branch and yields
		// "Unknown".
		switch ( os ) {

			case MAC_10_1_OR_EARLIER:
				return "Mac OS 10.1 or earlier";

			case MAC_10_2:
				return "Mac OS 10.2";

			case MAC_10_3:
				return "Mac OS 10.3";

			case MAC_10_4:
				return "Mac OS 10.4";

			case MAC_10_5:
				return "Mac OS 10.5";

			case MAC_10_6:
				return "Mac OS 10.6";

			case MAC_10_6_OR_LATER:
				return "Mac OS 10.6 or later";

			case WIN_2000_OR_EARLIER:
				return "Windows 2000 or earlier";

			case WIN_2000:
				return "Windows 2000";

			case WIN_XP:
				return "Windows XP";

			case WIN_VISTA:
				return "Windows Vista";

			case WIN_7:
				return "Windows 7";

			case LINUX:
				return "Linux";

			default:
				break;
		}

		return "Unknown";
	}

	//get a simple lowercase OS name
	public static String getSimpleOSName() {

		// The first matching flag wins.
		if (usingWindows) {
			return "windows";
		}

		if (usingMac) {
			return "osx";
		}

		if (usingLinux) {
			return "linux";
		}

		return "unknown";
	}

	//get the whole OS version
	public static String getOSVersionString() {
		return System.getProperty( "os.version" );
	}

	//get whole OS Name
	public static String getOSNameString() {
		return System.getProperty( "os.name" );
	}

	// Returns the first space-delimited word of os.name, so "Mac OS X" gives "Mac" and "Linux"
	// comes back whole.
	public static String getOSNameKernel() {

		String os = System.getProperty( "os.name" );

		if ( os.indexOf( " " ) != -1 ) {
			os = os.substring( 0, os.indexOf( " " ) );
		}

		return os;
	}


	/**
	 *	Returns an int that covers the operating systems we test for most.
	 */
	public static int getOS() {

		// Each Mac band's upper bound sits just under the next tenth to absorb float rounding:
		// "10.3" gives 10.3f, which is below 10.399, so MAC_10_3; "10.10", read as 10.9, passes
		// every bound and gives MAC_10_6_OR_LATER.
		if ( usingMac ) {

			float f = getSystemVersion();

			// An unparsable version comes back as 0 and lands here too.
			if ( f < 10.2 ) {
				return MAC_10_1_OR_EARLIER;
			}
			else if ( f < 10.299 ) {
				return MAC_10_2;
			}
			else if ( f < 10.399 ) {
				return MAC_10_3;
			}
			else if ( f < 10.499 ) {
				return MAC_10_4;
			}
			else if ( f < 10.599 ) {
				return MAC_10_5;
			}
			else if ( f < 10.699 ) {
				return MAC_10_6;
			}
			else {
				return MAC_10_6_OR_LATER;
			}

		}
		else if ( usingWindows ) {

			// Windows is classified by name substrings alone; a name that contains none of them
			// leaves this branch and returns -1, not WIN_2000_OR_EARLIER.
			String s = System.getProperty( "os.name" ).toUpperCase();

			if ( s.indexOf( "2000" ) != -1 ) {
				return WIN_2000;
			}
			else if ( s.indexOf( "XP" ) != -1 ) {
				return WIN_XP;
			}
			else if ( s.indexOf( "VISTA" ) != -1 ) {
				return WIN_VISTA;
			}
			else if ( s.indexOf( "WINDOWS 7" ) != -1 ) {
				return WIN_7;
			}
		}
		else if (usingLinux) {
			return LINUX;
		}

		// Reached for unknown platforms and for Windows names that match no substring.
		return -1;
	}

	/**
	 *	Returns a float version of what we are running on.
	 */
	public static float getSystemVersion() {

		// Keeps the digits and the first dot and stops at the second dot; any other character is
		// skipped without ending the scan. Example: "10.5.8" gives "10.5", which parses to 10.5f.
		String s = System.getProperty( "os.version" );
		StringBuffer sb = new StringBuffer();
		boolean foundDecimalYet = false;

		for ( int index = 0; index < s.length(); index++ ) {

			char c = s.charAt( index );

			if ( Character.isDigit( c ) ) {
				sb.append( c );
			}
			else if ( c == '.' ) {

				if ( !foundDecimalYet ) {
					foundDecimalYet = true;
					sb.append( '.' );
				}
				else {
					// Setting the index to the length ends the loop at the second dot.
					index = s.length();
				}
			}
		}

		try {
			String v = sb.toString();
			int dot = v.indexOf( '.' );
			// A two-digit Mac minor version such as "10.10" would otherwise read as 10.1.
			if ( usingMac && dot != -1 && v.length() - dot > 2 ) {
				// Example: "10.10" has three characters from the dot to the end, so it becomes
				// "10.9", which ranks above every 10.6 threshold used elsewhere.
				v = v.substring( 0, dot ) + ".9";
			}
			// If no digits were found, the empty string fails to parse and the method returns 0.
			return Float.parseFloat( v );
		} catch ( Exception e ) {
			return 0;
		}
	}

	// Returns null on platforms that cannot open files. The file is looked up once, when the item
	// is built, and the action opens that same File. The item is disabled when the lookup finds
	// nothing, so openFile is not reached with null from this menu.
	public static JMenuItem getJMenuItemForFile( String menuItemName, final String fileName, KeyStroke keyStroke ) {
		if ( !canOpenFiles() ) {
			return null;
		}

		// The lookup may return null, which the disabled state below handles.
		File file = MiscIO.findFile( fileName, System.out );

		AbstractAction action =
				new AbstractAction() {
					public void actionPerformed( ActionEvent e ) {
						openFile( file );
					}
				};

		action.putValue( AbstractAction.NAME, menuItemName );

		JMenuItem item = new JMenuItem( action );

		if ( keyStroke != null ) {
			item.setAccelerator( keyStroke );
		}

		if ( file == null ) {
			item.setEnabled( false );
		}

		return item;
	}

	// Builds the path to the Dock preference list under the user's home directory without checking
	// that it exists; null off Mac.
	public static File getDockFile() {
		if ( !usingMac ) {
			return null;
		}

		String name = System.getProperty( "user.home" ) + File.separator + "Library" + File.separator + "Preferences" + File.separator + "com.apple.dock.plist";
		return new File( name );
	}

	// Scans "ps ax" output for the first line containing processName anywhere. On that line it
	// gathers digits while skipping whitespace, and at the first other character it kills the PID
	// made of those digits. Example: "412 ?? S /bin/foo" collects "412", hits '?' and calls
	// kill(412). A matching line with no digits throws on parse, is logged, and returns false.
	public static boolean kill( String processName ) {
		try {
			Process p = Runtime.getRuntime().exec( "ps ax" );
			byte[] b = MiscIO.readInputStream( p.getInputStream(), null, -1 );

			String[] id = MiscIO.separateLines( new String( b ) );

			for ( int index = 0; index < id.length; index++ ) {
				if ( id[ index ].indexOf( processName ) != -1 ) {
					id[ index ] = id[ index ].trim();
					StringBuffer sb = new StringBuffer();
					for ( int charIndex = 0; charIndex < id[ index ].length(); charIndex++ ) {
						char c = id[ index ].charAt( charIndex );
						if ( Character.isDigit( c ) ) {
							sb.append( c );
						}
						else if ( !Character.isWhitespace( c ) ) {
							return kill( Integer.parseInt( sb.toString() ) );
						}
					}
				}

			}

		} catch ( Exception e ) {
			ErrorManager.println( e );
		}
		return false;
	}

	// Runs the system kill command and blocks until it exits; an exit code of zero counts as
	// success.
	protected static boolean kill( int pid ) {
		try {
			Process p = Runtime.getRuntime().exec( "kill " + pid );
			return p.waitFor() == 0;
		} catch ( Exception e ) {
			ErrorManager.println( e );
		}
		return false;
	}

	// Filled on the first call to getMouseLocation and never refreshed afterwards.
	private static Class macAppClass;
	private static boolean macAppLookedBefore = false;
	private static Method macAppMouseMethod;

	public static Point getMouseLocation() {
		// The lookup is tried only once; if it fails, the method stays null and every later call
		// returns null without trying again.
		if ( !macAppLookedBefore ) {
			try {
				macAppClass = Class.forName( "com.apple.eawt.Application" );
				macAppMouseMethod = macAppClass.getMethod( "getMouseLocationOnScreen" );
			} catch ( Throwable t ) {
			}
			;
			macAppLookedBefore = true;
		}

		if ( macAppMouseMethod == null ) {
			return null;
		}
		try {
			// Invoked as a static method, so the receiver is null.
			return ( Point ) macAppMouseMethod.invoke( null, new Object[] {} );
		} catch ( Throwable t ) {
			return null;
		}
	}

	// Like the file variant, but the URL is not checked up front and the shortcut is set on the
	// action rather than on the item.
	public static JMenuItem getJMenuItemForURL( String menuItemName, final String url, KeyStroke keyStroke ) {

		if ( !canOpenURLs() ) {
			return null;
		}

		AbstractAction action =
				new AbstractAction() {
					public void actionPerformed( ActionEvent e ) {
						openURL( url );
					}
				};

		action.putValue( AbstractAction.NAME, menuItemName );
		if ( keyStroke != null ) {
			action.putValue( AbstractAction.ACCELERATOR_KEY, keyStroke );
		}

		return new JMenuItem( action );
	}

	// Lazily loaded class caches shared by the reflective lookups below.
	static Class toolkitClass;
	static Class graphicsConfigurationClass;

	public static Insets getScreenInsets() {
		try {
			// Looks up getScreenInsets(GraphicsConfiguration) by reflection and asks only for the
			// first screen device; any Exception yields zero insets.
			Class c = ( toolkitClass == null ) ? ( toolkitClass = loadClass( "java.awt.Toolkit" ) ) : toolkitClass;
			Method m = c.getMethod( "getScreenInsets", ( graphicsConfigurationClass == null ) ? ( graphicsConfigurationClass = loadClass( "java.awt.GraphicsConfiguration" ) ) : graphicsConfigurationClass );
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Object[] args = new Object[] { GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[ 0 ].getDefaultConfiguration() };
			return ( Insets ) m.invoke( toolkit, args );
		} catch ( Exception e ) {
			return new Insets( 0, 0, 0, 0 );
		}
	}

	// The URL text is decoded and then passed on with encoding on, so on Mac encodeURL re-escapes
	// the plain text instead of escaping existing percent signs a second time.
	public static boolean openURL( URL url ) {
		boolean encode = false;
		String s = url.toString();
		String d = HTMLUtils.decode( s, false );
		if ( s.equals( d ) ) {
			encode = true;
		}
		return openURL( d, true );
	}

	// The String form always asks for Mac encoding.
	public static boolean openURL( String url ) {
		return openURL( url, true );
	}

	static Class stringClass;

	// On Mac, a successful reflective call returns true right away, with no process to wait for;
	// if both Apple APIs fail, control falls through to the null-process check and returns false.
	// On Windows and Linux a launcher process is started, and success means it exits with code
	// zero. Any other platform returns false.
	private static boolean openURL( String url, boolean doMSFTEncode ) {
		Process process = null;
		if ( usingMac ) {
			try {
				Class c = Class.forName( "com.apple.eio.FileManager" );
				// The lookup uses openURL(String); the cached String class is shared with the
				// other reflective lookups.
				Method m = c.getMethod( "openURL", ( stringClass == null ) ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass );
				if ( doMSFTEncode ) {
					url = encodeURL( url );
				}
				Object[] parameters = new Object[] { url };
				m.invoke( null, parameters );
				return true;
			} catch ( Throwable t ) {
				try {
					// fall back to the older MRJ API
					Class c = Class.forName( "com.apple.mrj.MRJFileUtils" );
					Method m = c.getMethod( "openURL", ( stringClass == null ) ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass );
					if ( doMSFTEncode ) {
						url = encodeURL( url );
					}
					Object[] parameters = new Object[] { url };
					m.invoke( null, parameters );
					return true;
				} catch ( Throwable t2 ) {
				}
			}
		}
		else if ( usingWindows ) {
			try {
				//on Windows 2000, an HTM or HTML URL gets "?" appended to the end.
				if (getOS() == WIN_2000 && (url.toLowerCase().endsWith(".htm") || url.toLowerCase().endsWith(".html")))
				{
					url += "?";
				}

				if (url.startsWith("file:"))
				{
					try
					{
						// toURI rejects raw spaces, so they become %20 first; the file URL is then
						// turned into a local absolute path. If the conversion fails, the original
						// text is launched unchanged.
						url = url.replaceAll(" ", "%20");
						URI uri = new URL(url).toURI();
						File f = new File(uri);
						url = f.getAbsolutePath();
					}
					catch (Exception e)
					{
						ErrorManager.println(e);
					}
				}

				System.out.println("launching URL with rundll:" + url);
				// The array form hands the URL to rundll32 as a single argument, so spaces in it
				// do not split it.
				process = Runtime.getRuntime().
						exec( new String[] { "rundll32.exe", "url.dll", "FileProtocolHandler", url } );
			} catch ( Throwable t ) {
				ErrorManager.println( t );
			}
		} else if (usingLinux) {
			process = openLinuxResource(url);
		}


		if ( process == null ) {
			System.err.println( "The process was null" );
			return false;
		}

		try {
			// Blocks until the launcher exits; an interruption is logged and reported as failure.
			int result = process.waitFor();
			return result == 0;
		} catch ( InterruptedException e ) {
			ErrorManager.println( e );
		}
		return false;
	}

	// Builds a mailto URL; the recipient is inserted as given. The two-argument URLEncoder.encode
	// is used only when the Java version is 1.39 or higher. The result goes to openURL with
	// encoding off, so the escapes made here are not escaped again.
	public static boolean openMailURL( String to, String subject, String body ) {
		try {
			float javaVersion = SystemConfiguration.getJavaVersion();
			if ( javaVersion < 1.39 ) {
				body = URLEncoder.encode( body );
				subject = URLEncoder.encode( subject );
			}
			else {
				body = URLEncoder.encode( body, "ISO-8859-1" );
				subject = URLEncoder.encode( subject, "ISO-8859-1" );
			}
			// URLEncoder writes spaces as '+', which mailto URLs do not read as spaces: "Hi there"
			// becomes "Hi+there" and then "Hi%20there".
			subject = replaceText( subject, "+", "%20", true );
			body = replaceText( body, "+", "%20", true );
			String s = "mailto:" + to + "?subject=" + subject + "&body=" + body;
			return openURL( s, false );
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	// Scanning resumes just after each inserted replacement, so text inside a replacement is never
	// searched again. With replaceAll false, it stops after the first hit. Example: "a+b+c" with
	// "+" to "%20" gives "a%20b%20c".
	private static String replaceText( String text, String find, String replace, boolean replaceAll ) {
		int i = 0;
		while ( i < text.length() ) {
			int t = text.indexOf( find, i );
			if ( t == -1 ) {
				i = text.length();
				continue;
			}
			text = text.substring( 0, t ) + replace + text.substring( t + find.length(), text.length() );
			i = t + replace.length();
			if ( !replaceAll ) {
				i = text.length();
			}
		}
		return text;
	}

	// Keeps letters, digits and / : . ? & _ = - as they are, drops carriage returns, and writes
	// every other character as percent-escaped UTF-8 bytes in lowercase hex. Example: a space
	// becomes "%20", 'é' becomes "%c3%a9", and '%' itself becomes "%25", which is why input should
	// not already be escaped.
	public static String encodeURL( String s ) {
		StringBuffer b = new StringBuffer();
		for ( int index = 0; index < s.length(); index++ ) {
			char c = s.charAt( index );
			if ( ( c >= 'a' && c <= 'z' ) ||
					( c >= 'A' && c <= 'Z' ) ||
					( c >= '0' && c <= '9' ) ||
					( c == '/' ) ||
					( c == ':' ) ||
					( c == '.' ) ||
					( c == '?' ) ||
					( c == '&' ) ||
					( c == '_' ) ||
					( c == '=' ) ||
					( c == '-' ) ) {
				b.append( c );
			} else
			if ( c == '\r' ) {
				// throw it out
			}
			else {
				try {
					// UTF-8 is a charset every Java platform must support, so the empty catch is
					// not expected to run.
					byte[] utf8Bytes = Character.toString( c ).getBytes( "UTF-8" );
					for ( int byteIndex = 0; byteIndex < utf8Bytes.length; byteIndex++ ) {
						b.append( '%' );
						b.append( Hex.encodeHex( new byte[] { utf8Bytes[ byteIndex ] } ) );
					}
				} catch ( UnsupportedEncodingException e ) {
				}
			}
		}
		return b.toString();
	}

	// Both checks accept the same three platforms; elsewhere the menu-item builders return null.
	public static boolean canOpenFiles() {
		return usingMac || usingWindows || usingLinux;
	}

	public static boolean canOpenURLs() {
		return usingMac || usingWindows || usingLinux;
	}

	// Throws on any platform but Mac. If the Cocoa classes could not be loaded, it does nothing.
	// Otherwise it compiles and then executes the script with one shared dictionary, which
	// collects error details, and prints the dictionary and the result to standard error.
	public static void runAppleScript( String scriptText ) {
		if ( !usingMac ) {
			throw new RuntimeException( "AppleScripts can only be run on Macs." );
		}
		initAppleScriptReflection();
		if ( nsasClass != null ) {
			try {
				Object script = nsasConstructor.newInstance( new Object[] { scriptText } );
				Object dict = nsmdConstructor.newInstance();
				nsasCompileMethod.invoke( script, new Object[] { dict } );
				System.err.println( "compile" );
				System.err.println( dict );
				System.err.println( "execute:" );
				Object result = nsasExecuteMethod.invoke( script, new Object[] { dict } );
				System.err.println( result );
				System.err.println( dict );
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		}
	}

	// Filled once by initAppleScriptReflection; a null nsasClass marks AppleScript as unavailable,
	// and runAppleScript checks it before touching the other fields.
	private static Class nsasClass;
	private static Class nsmdClass;
	private static Constructor nsasConstructor;
	private static Constructor nsmdConstructor;
	private static Method nsasCompileMethod;
	private static Method nsasExecuteMethod;
	private static boolean initializedAppleScriptReflection = false;

	private static void initAppleScriptReflection() {
		if ( initializedAppleScriptReflection ) {
			return;
		}
		// The flag is set before the lookups run, so a failed lookup is not tried again.
		initializedAppleScriptReflection = true;
		try {
			nsasClass = Class.forName( "com.apple.cocoa.foundation.NSAppleScript" );
			nsasConstructor = nsasClass.getDeclaredConstructor( ( stringClass == null ) ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass );
			nsmdClass = Class.forName( "com.apple.cocoa.foundation.NSMutableDictionary" );
			nsmdConstructor = nsmdClass.getDeclaredConstructor();
			nsasCompileMethod = nsasClass.getDeclaredMethod( "compile", new Class[] { nsmdClass } );
			nsasExecuteMethod = nsasClass.getDeclaredMethod( "execute", new Class[] { nsmdClass } );
		} catch ( Throwable t ) {
			t.printStackTrace();
			// Some fields may already be filled when a later lookup fails; nulling the class alone
			// is what turns runAppleScript into a no-op.
			nsasClass = null;
		}
	}

	// Wraps the file with BetterFile, throws for a null or missing file, and then launches it with
	// the platform's opener. On Vista or later, a successful WinJNI launch returns true at once;
	// every other path waits for the spawned process and needs exit code zero.
	public static boolean openFile( File file ) {
		file = BetterFile.getBetterFile( file );
		if ( file == null ) {
			throw new NullPointerException( "There was no file provided to open." );
		}

		if ( !file.exists() ) {
			throw new UserFriendlyException( Strings.Get( "Tech4Learning.filenotfound", file.getName() ) );
		}

		Process process = null;

		if ( usingMac ) {

			MiscIO.getFileType( file, true );
			URL url = null;
			try {
				url = file.toURI().toURL();
			} catch ( MalformedURLException e ) {
			}
			try {
				// the normal way to succeed opening in another app
				String[] cmd = { "open", file.getAbsolutePath() };
				process = Runtime.getRuntime().exec( cmd );
			} catch ( Throwable t ) {

			}

		}
		else if ( usingWindows ) {
			try {
				if (usingVistaOrLater)
				{
					//on Vista and later, try launching through WinJNI first.
					boolean launched = WinJNI.launchProcess(file,"");
					if (launched)
					{
						return true;
					}
				}

				// rundll32 with FileProtocolHandler opens the path with the application associated
				// with the file.
				String cmd = "rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath();
				process = Runtime.getRuntime().exec( cmd );
			} catch ( Throwable t ) {

			}
		}
		else if ( usingLinux ) {
			process = openLinuxResource( file.getAbsolutePath() );
		}

		if ( process == null ) {
			return false;
		}

		// An interruption does not end the wait: the loop sleeps 20 ms and waits again until the
		// process exits, so this call cannot be cancelled by interrupting the thread.
		while ( true ) {
			try {
				int result = process.waitFor();
				return result == 0;
			} catch ( InterruptedException e ) {
				try {
					Thread.sleep( 20 );
				} catch ( InterruptedException e1 ) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * This is similar to openFile, but it is used for an attempt at opening files via a hyperlink.
	 * @param inFile the file to open
	 * @return true if it was opened...false otherwise
	 */
	public static boolean openFileForHyperlink( File inFile ) {
		// Differs from openFile: existence is checked through BetterFile.exists(true), the Mac
		// branch skips the file-type lookup, and the WinJNI call sits outside any try, so its
		// exceptions reach the caller.
		BetterFile file = BetterFile.getBetterFile(inFile);
		if ( file == null ) {
			throw new NullPointerException( "There was no file provided to open." );
		}

		if ( !file.exists(true) ) {
			throw new UserFriendlyException( Strings.Get( "Tech4Learning.filenotfound", file.getName() ) );
		}

		Process process = null;

		if ( usingMac ) {
			try {
					// the normal way to succeed opening in another app
					String[] cmd = { "open", file.getAbsolutePath() };
					process = Runtime.getRuntime().exec( cmd );
			} catch ( Throwable t ) {

			}

		}
		else if ( usingWindows ) {

			if (usingVistaOrLater)
			{
				//on Vista and later, try launching through WinJNI first.
				boolean launched = WinJNI.launchProcess(file,"");
				if (launched)
				{
					return true;
				}
			}

			try {
				String cmd = "rundll32 url.dll,FileProtocolHandler " + file.getAbsolutePath();
				process = Runtime.getRuntime().exec( cmd );
			} catch ( Throwable t ) {

			}
		}
		else if (usingLinux) {
			process = openLinuxResource(file.getAbsolutePath());
		}

		if ( process == null ) {
			return false;
		}

		while ( true ) {
			try {
				int result = process.waitFor();
				return result == 0;
			} catch ( InterruptedException e ) {
				try {
					Thread.sleep( 20 );
				} catch ( InterruptedException e1 ) {
					Thread.yield();
				}
			}
		}
	}

	// Chooses the opener from the desktop detected at class load: gnome-open, kfmclient exec, or
	// sensible-browser as the fallback. If exec fails, the error is logged and null is returned,
	// which callers treat as failure.
	private static Process openLinuxResource(String resource) {
		String[] cmdargs;
		if (usingLinuxGnome) {
			cmdargs = new String[]{"gnome-open", resource};
		} else if (usingLinuxKDE) {
			cmdargs = new String[]{"kfmclient", "exec", resource};
		} else {
			cmdargs = new String[]{ "sensible-browser", resource };
		}

		Process process;
		try {
			process = Runtime.getRuntime().exec(cmdargs);
		} catch (Exception e) {
			process = null;
			ErrorManager.println(e);
		}
		return process;
	}

	// Created once, on the first Mac call to showFile, and reused afterwards.
	static Object nsWorkSpace = null;
	static Method selectFileMethod = null;

	// Reveals the file through NSWorkspace.selectFile with its absolute path and an empty root
	// path. Returns false for null, off Mac, or when reflection fails.
	public static boolean showFile( File file ) {
		if ( file == null ) {
			return false;
		}

		if ( usingMac ) {
			try {
				if ( nsWorkSpace == null ) {
					Class wsClass = Class.forName( "com.apple.cocoa.application.NSWorkspace" );
					// Both parameters of selectFile are String, so the same cached class is passed
					// twice.
					selectFileMethod = wsClass.getMethod( "selectFile", ( stringClass == null ) ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass, ( stringClass == null ) ? ( stringClass = loadClass( "java.lang.String" ) ) : stringClass );
					nsWorkSpace = wsClass.newInstance();
				}
				return ( ( Boolean ) selectFileMethod.invoke( nsWorkSpace, file.getAbsolutePath(), "" ) );
			} catch ( Exception e ) {
				ErrorManager.println( e );
			}
		}

		return false;
	}

	// Parsed sysctl hw output, cached after the first successful read and never refreshed.
	private static Properties macHardWare;

	/**
	 * Gets the properties of the hardware on Mac OS X
	 *
	 * @return the hardware properties as a Properties object
	 */
	private static Properties getMacHardware()
			throws Exception {
		if ( macHardWare != null ) {
			return macHardWare;
		}

		Runtime r = Runtime.getRuntime();
		Process p = r.exec( new String[] { "sysctl", "hw" } );
		BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
		Properties hw = new Properties();
		String line;
		int idx;

		try {
			while ( ( line = br.readLine() ) != null ) {
				// Accepts "key = value" or "key: value" lines, trying '=' first. An index above
				// zero skips lines that start with the separator or lack one. Example:
				// "hw.memsize: 8589934592" stores key "hw.memsize" with value "8589934592".
				idx = line.indexOf( '=' );
				if ( idx == -1 ) {
					idx = line.indexOf( ':' );
				}
				if ( idx > 0 ) {
					String key = line.substring( 0, idx );
					String value = line.substring( idx + 1 );
					hw.put( key.trim(), value.trim() );
				}
			}
		} finally {
			// The reader is closed and the process destroyed even when reading fails; the
			// exception then propagates and the cache stays null, so the next call runs sysctl
			// again.
			br.close();
			p.destroy();
		}

		macHardWare = hw;
		return hw;
	}

	// Reports megabytes on Mac only. Example: a memsize of 8589934592 / 1024 / 1024 gives 8192. A
	// missing key throws a NullPointerException, which becomes -1.
	public static int getRAM() {

		try {
			if ( usingWindows ) {
				return -1;
			}
			else if ( usingMac ) {
				Properties hw = getMacHardware();
				String ret = ( ( String ) hw.get( "hw.memsize" ) ).trim();
				return ( int ) ( Long.parseLong( ret.trim() ) / 1024 / 1024 );
			}
			else {
				return -1;
			}
		} catch ( Exception e ) {
			return -1;
		}
	}

	// Converts hw.cpufrequency from hertz to megahertz on Mac only. Example: 2400000000 / 1000000
	// gives 2400. A missing or bad value gives -1.
	public static int getCPU() {

		try {
			if ( usingWindows ) {
				return -1;
			}
			else if ( usingMac ) {
				Properties hw = getMacHardware();
				String ret = ( ( String ) hw.get( "hw.cpufrequency" ) ).trim();
				return ( int ) ( Long.parseLong( ret ) / 1000000 );
			}
			else {
				return -1;
			}
		} catch ( Exception e ) {
			return -1;
		}
	}

	// Windows delegates to the registry reader. Mac builds a space-separated summary from the
	// sysctl properties, skipping absent keys and appending unparsable numbers as raw text without
	// a unit. Other platforms, and a sysctl failure, give null.
	public static String hwInfo() {

		if ( usingWindows ) {
			return Registry.getCPU();
		}
		else if ( usingMac ) {

			try {
				Properties hw = getMacHardware();

				// Starts with a space and trims at the end, so no separator logic is needed
				// between parts.
				String ret = " ";
				if ( hw.get( "hw.machine" ) != null ) {
					ret += hw.get( "hw.machine" ) + " ";
				}
				if ( hw.get( "hw.model" ) != null ) {
					ret += hw.get( "hw.model" ) + " ";
				}

				try {
					if ( hw.get( "hw.cpufrequency" ) != null ) {
						String cpu = ( ( String ) hw.get( "hw.cpufrequency" ) ).trim();
						ret += "CPU: " + ( Long.parseLong( cpu ) / 1000000 ) + "mhz ";
					}
				} catch ( Exception e ) {

					if ( hw.get( "hw.cpufrequency" ) != null ) {
						ret += "CPU: " + ( ( String ) hw.get( "hw.cpufrequency" ) ).trim();
					}

				}

				try {
					if ( hw.get( "hw.memsize" ) != null ) {
						String mem = ( ( String ) hw.get( "hw.memsize" ) ).trim();
						// 0x100000 is 1048576, the same megabyte conversion that getRAM uses.
						ret += "Memory: " + ( Long.parseLong( mem ) / 0x100000 ) + "mb ";
					}
				} catch ( Exception e ) {

					if ( hw.get( "hw.memsize" ) != null ) {
						ret += "Memory: " + ( ( String ) hw.get( "hw.memsize" ) ).trim();
					}

				}
				return ret.trim();
			} catch ( Exception e ) {
				return null;
			}
		}
		else {
			return null;
		}
	}

	// Windows and Mac use native helpers; every other platform falls back to parsing df.
	public static long getDiskFreeSpace( String path ) {

		if ( usingWindows ) {
			return WinJNI.getDiskFreeSpace( path );
		}
		else if ( usingMac ) {
			return MacIO.getDiskFreeSpace( path );
		}

		return getDiskFreeSpaceFromUnix( path );
	}

	// Runs "df -k path". A nonzero exit becomes an IOException carrying the first stderr line,
	// which is logged, and -1 is returned. Otherwise it reads the available kilobytes from the
	// first data line and converts them to bytes. Example: "/dev/sda1 1000 400 600 40% /" gives
	// 600 * 1024 = 614400.
	public static long getDiskFreeSpaceFromUnix( String path ) {
		Process process = null;
		long available = -1;

		try {
			process = Runtime.getRuntime().exec( new String[] { "df", "-k", path } );
			if ( process.waitFor() != 0 ) {
				throw new IOException( new BufferedReader(
						new InputStreamReader( process.getErrorStream() ) )
						.readLine() );
			}

			BufferedReader lines = new BufferedReader(
					new InputStreamReader( process.getInputStream() ) );
			lines.readLine(); // Skip header line

			// '%' is a delimiter, so the use column reads as a plain integer such as "40".
			StringTokenizer tokens =
					new StringTokenizer( lines.readLine(), " \t\n\r\f%" );

			// some versions of df report the device (such as /dev/hda1)
			// on a line by itself when the device name is long to avoid
			// messing up formatting, so we have to account for that here.
			tokens.nextToken(); // device, (or total for next two lines)
			if ( !tokens.hasMoreTokens() ) // no more tokens
			{
				// the next line will have the tokens
				tokens = new StringTokenizer( lines.readLine(), " \t\n\r\f%" );
			}

			// Total and used are parsed only to move past them; a non-numeric token here aborts
			// with -1.
			Long.parseLong( tokens.nextToken() ); // total
			Long.parseLong( tokens.nextToken() ); // used
			available = Long.parseLong( tokens.nextToken() ); // available
			// Once this is set, a parse failure in the use column below is logged but the byte
			// count is still returned.
			available *= 1024;
			Integer.parseInt( tokens.nextToken() ); // % used
		} catch ( Exception e ) {
			ErrorManager.println( e );
		} finally {
			if ( process != null ) {
				process.destroy();
			}
		}

		return available;
	}

	// Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	// the cause, so the inline cache expressions can call it without a try block.
	static Class loadClass( String name ) {
		try {
			return Class.forName( name );
		} catch ( ClassNotFoundException e ) {
			throw ( NoClassDefFoundError ) new NoClassDefFoundError().initCause( e );
		}
	}

}
