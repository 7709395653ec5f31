package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The Strings Handler is so object that imports Strings and gives you the
 * objects.<br>
 * StringsHandler differs from the ResourceBundle by adding several extra
 * features. One, it provides convenient abstraction to the String Internalizing
 * process, and two, it adds "Variable Based Strings" which are Strings that
 * contain variables. For example, the String "Picture ^1 of ^2" would be
 * converted to "Picture 5 of 10" when the variables "^1" and "^2" were filled
 * with the Strings/Objects "5" and "10"<br>
 * <br>
 * Loaded <code>Strings</code> objects are cached by their base name.
 * Using these Strings is simple, just call the <code>get</code> methods with
 * the same of the Key you would like. The <code>get</code> methods have
 * associated V.B.S. methods for your ease of use. Their can be up to 9
 * arguments in a variable based string, and the Strings class allows you to
 * create your keys for the Variables with the "argumentKeys" key.
 */
public class Strings
	{
	
	      /**
	       * Read once per instance; it is false when roaming preferences are unavailable.
	       */
	      private boolean debugging = (PreferenceManager.roaming == null) ? false : PreferenceManager.roaming.getBoolean("localizationTesting", false); 
	
	      private ResourceBundle defaultRes; 
		
	      public static String LOCALE_KEY = "locale.key";
	      public static String LOCALE_DEFAULT = "default"; 
	      public static String LOCALE_ENGLISH = "en";
	      public static String LOCALE_ENGLISH_UK = "en_GB";
	      public static String LOCALE_ENGLISH_CA = "en_CA";
	      public static String LOCALE_SPANISH = "es";
	      public static String LOCALE_FRENCH = "fr";
			
		public static String loadedPreference = null; 
		
		Object baseName;
		Locale locale;
		Strings parent;
		ResourceBundle res;
		boolean loggingDanglingKeys = false; 
		/**
		 * Captured at class load, before any bundle build can call Locale.setDefault, so "default"
		 * always means the startup locale.
		 */
		public static final Locale DEFAULT_JVM_LOCALE = Locale.getDefault();
		public static Locale preferenceLocale;
		
		public static String LocaleToKey(Locale l)
			{
			// Any locale other than UK, English Canada, Spanish or French maps to "en". For
			// example, Locale.GERMAN gives "en".
			if ( l.equals(Locale.UK)) 
				return LOCALE_ENGLISH_UK; 
			else if ( l.getLanguage().equals("en") && l.getCountry().equals("CA")) 
				return LOCALE_ENGLISH_CA; 
			else if ( l.getLanguage().equals("es")) 
				return LOCALE_SPANISH; 
			else if ( l.getLanguage().equals("fr")) 
				return LOCALE_FRENCH; 	
			else 
				return LOCALE_ENGLISH; 
			}
		
		public static Locale KeyToLocale(String key)
			{
			// Keys other than "default", en_GB and fr are used whole as the language code.
			if (LOCALE_DEFAULT.equals(key)) 
				return Strings.DEFAULT_JVM_LOCALE; 
			else if ( key.equals(LOCALE_ENGLISH_UK)) 
				return Locale.UK; 
			else if ( key.equals(LOCALE_FRENCH)) 
				return Locale.FRENCH;
			else 
				return new Locale(key); 
			}
		
		public static void updateLocale(Locale l)
			{
			// This only affects instances built later with a null locale. Once this is set, the
			// stored preference is not read and the JVM default is left unchanged.
			preferenceLocale = l; 
			}
		
		private String [] argumentKey= new String[9];
		static Hashtable table= new Hashtable();
		/**
		 * Keep this after the locale constants and DEFAULT_JVM_LOCALE, because building DEFAULT
		 * reads them. Static initializers run in order, so the explicit null on localeFormat just
		 * below runs afterwards and clears any format DEFAULT's construction set.
		 */
		public static final Strings DEFAULT = new Strings("com.t4l.resources.messages", null, null);
		static NumberFormat localeFormat= null;
			
		Vector keyLog; 
		
		private static Object lock = new Object();
		
		public static Strings getDefaultStrings()
			{
			return DEFAULT;
			}
		
		public String getString(String s)
			{
			return get(s);
			}
		
/**
 * Loads the specified Strings object, first checking the cache for one
 * already loaded with the same base name.
 * 
 * @param baseName The name of the ResourceBundle, or its File
 * @param locale The locale to load for
 * @return The specified Strings object
 * 
 */
public static Strings loadStrings(
	Object baseName,
	Locale locale)
	{
	return loadStrings(baseName, locale, true);
	}
				/**
 * Loads the specified Strings object, first checking the cache for one
 * already loaded with the same base name when <code>cache</code> is true.
 * 
 * @param baseName The name of the ResourceBundle, or its File
 * @param locale The locale to load for
 * @param cache Whether to use and fill the cache
 * @return The specified Strings object
 * 
 */
public static Strings loadStrings(
	Object baseName,
	Locale locale, boolean cache)
	{
		// The cache key is the base name's text only, so a File and a String with the same text
		// share one entry. The locale is not part of the key: every caller gets the same instance,
		// and the setLocale below changes it for all holders.
		String key = baseName + "" ; 
		Strings s = null;
		if ( cache ) 
			s= (Strings) table.get(key);
		if (s == null)
			{
			s= new Strings(baseName, locale, null);
			if ( cache ) 
				table.put(key, s);
			}
			if ( locale != null ) 
				s.setLocale(locale);
			else s.setLocale(preferenceLocale != null ? preferenceLocale : Locale.getDefault()); 
		return s;
	}

private Strings( Object baseName, Locale locale, Strings parent)
	{
	this.baseName= baseName; 
	this.locale= locale;
	this.parent= parent;
	initialize();
	}
	
	private void initialize()
		{		
		if ( res == null )
			buildResourceBundle();
		String keys= get("argumentKeys");
		if (keys == null) keys= "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";
		java.util.StringTokenizer t= new java.util.StringTokenizer(keys);
		int ctr= 0;

		// "argumentKeys" may hold at most 9 whitespace-separated tokens; a tenth overruns
		// argumentKey.
		while (t.hasMoreTokens())
			argumentKey[ctr++]= t.nextToken();
		}

	private void buildResourceBundle()
		{
		// A null locale resolves through the stored preference. The stored preference is read once
		// per process and the result kept in static fields.
		if ( locale == null ) 
			{
			if ( preferenceLocale == null ) 
				{
				if ( loadedPreference == null ) 
					{
					// fall back to the default when the roaming prefs are unavailable
					if ( PreferenceManager.roaming == null ) 
						loadedPreference = LOCALE_DEFAULT; 
					else loadedPreference = PreferenceManager.roaming.getString(LOCALE_KEY, LOCALE_DEFAULT);
					}
				// This mapping must stay consistent with KeyToLocale.
				if ( loadedPreference.equals(LOCALE_DEFAULT)) 
					preferenceLocale = DEFAULT_JVM_LOCALE; 
				else if ( loadedPreference.equals(LOCALE_ENGLISH_UK)) 
					preferenceLocale = Locale.UK; 
				else if ( loadedPreference.equals(LOCALE_FRENCH)) 
					preferenceLocale = Locale.FRENCH; 
				else preferenceLocale = new Locale(loadedPreference); 
				
				// This changes the default locale for the whole JVM, not just this instance.
				if ( preferenceLocale != null )
					Locale.setDefault(preferenceLocale); 
				System.out.println("Language: " 
					+ Locale.getDefault().getDisplayName() + "(" 
					+ Locale.getDefault().toString() + ")"); 
				}
			if ( preferenceLocale != null) 
				locale = preferenceLocale;
			}
				
			// localeFormat is shared by every instance and is built from the locale of whichever
			// instance builds first after it was cleared.
			if( localeFormat == null)
				localeFormat= NumberFormat.getInstance(locale);
				
			// In localization testing, the en_US bundle is loaded as a reference so get can mark
			// strings that are still untranslated.
			if (debugging && locale != null)
			  {
			  try {
			  Locale k= new Locale("en", "US");
        if ( baseName instanceof String ) 
          {
          String s = (String) baseName; 
          // resources under com.t4l are read from the class path
          if ( s.startsWith("com.t4l.") || s.startsWith("com/t4l/")) 
            {
            s = "resources/messages.properties"; 
            // A messages file on the class path takes precedence; if none is found, the normal
            // bundle lookup below is used.
            URL url = Strings.class.getResource("/com/t4l/resources/messages.properties"); 
            InputStream in = null; 
             try { 
              if ( url != null ) 
                {
                in = url.openStream(); 
                defaultRes = new PropertyResourceBundle(in); 
                }
            } catch ( IOException e2)
              {
              e2.printStackTrace(); 
              }
             finally 
              {
              try { in.close();} catch ( Exception ignore) {}
              }
            }
          
          if ( defaultRes == null )
             defaultRes= ResourceBundle.getBundle((String) baseName, k);
          } else 
          defaultRes = ExternalResourceBundle.getBundle((File) baseName, k);
				}
			catch (RuntimeException e)
			  {
			  e.printStackTrace();
				}
			} else defaultRes= null;

			// The base name must be a String bundle name or a File; any other type is rejected.
			if ( baseName instanceof String) 
			  res= ResourceBundle.getBundle((String) baseName, locale);
			  else if ( baseName instanceof File)
			  res= ExternalResourceBundle.getBundle((File)baseName, locale);
			else throw new IllegalArgumentException("ResourceBundle " + 
			"cannot be built with a bas of type " + baseName.getClass()); 
		}
	
	public Locale getLocale()
		{
		return locale;
		}
	
	public void setLocale ( Locale locale)
		{
	  if ( locale == null ) throw new NullPointerException(); 
	  // Setting the same locale again is a no-op. Otherwise the shared number format is dropped
	  // and the bundle is rebuilt.
	  if ( this.locale != null && this.locale.equals(locale))
		  return; 
	  
	  localeFormat = null; 
		this.locale= locale;
		res= null;
		initialize();
		}
	
	
	public ResourceBundle getResourceBundle()
		{
		if ( res == null )
		  buildResourceBundle();
		return res;
		}
		
		public void setResourceBundle ( ResourceBundle res )
			{
			// initialize keeps this bundle because res is already set; the locale is taken from
			// the bundle.
			this.res = res; 
			locale = res.getLocale(); 
			initialize();
			}
		
		public void setResourceBundle ( Object baseName )
		  {
		  this.baseName = baseName; 
		  res = null; 
		  initialize();
		  }
		
		public static NumberFormat getNumberFormat()
			{
		    // Any setLocale clears this shared format, and it is rebuilt on the next request.
		    if ( localeFormat == null)
				  {
				  Strings s = new Strings(DEFAULT.baseName, Locale.getDefault(), null);
				  s.initialize();
				  localeFormat= NumberFormat.getInstance(s.getLocale());
				  }
		    return localeFormat;
			}
		
/**
 * Gets the String for the matching key, without any variable based string
 * functionality, simply returning the String.
 * 
 * @param key The key to search the Strings for.
 * @return The String of whatever language you are looking in
 */
public String get( String key)
	{
	if (loggingDanglingKeys) 
		logKeyAccess(key);
	
	if (res == null)
		return null;
	
	
	String ret = null;
	try {
	// A missing key, or a value that is not a String, gives null.
	ret= (String) res.getObject(key);
	} catch (Exception e) {}
	
	// With the localization mask on, the language is prefixed, e.g. "-fr-Bonjour". Because this
	// happens first, a prefixed value no longer equals the reference value below.
	if ( Debugger.getMask(Debugger.LOCALIZATION_MASK)  && 
	ret != null) ret = "-" + locale.getLanguage() + "-" + ret; 
	
	// While DEFAULT itself is being built, DEFAULT is still null, so its own "argumentKeys" lookup
	// skips the reference comparison.
	if (defaultRes != null && DEFAULT != null)
		{
		try
			{
				// A key absent from the reference bundle ends here and returns the unmarked value.
				String k= defaultRes.getString(key);
				if ( k == null ) 
					return ret; 
				
				// Values naming an image file are returned unmarked, whether or not they match the
				// reference.
				String type = MiscIO.getSuffix(k); 
				
				boolean isImage = false; 
				// see if it's an image
				if ( type.length() > 0)
					{
					try {
					isImage = ImageUtilities.supportsReadingFileType(type); 
					} catch ( RuntimeException e) 
					  {
					  System.err.println("An error occurred in com.t4l.util.Strings" + 
					  " while asking ImageUtilities if can read \"" + type + "\""); 
					  
					  }
					finally 
					  {
					  // png, jpg and jpeg count as images even if the ImageUtilities query failed.
					  isImage = isImage || 
					  type.equalsIgnoreCase("png") || 
					  type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg"); 
					  }
					}
				// mark strings that are still the same as the default ones
				if ( k == null || ret == null || !k.equals(ret) || isImage ) 
					return ret;
				
					// Empty values and the slide-show music key are never marked.
					if (ret.length() > 0)
						if ( key.equals("VisualCanvasSlideShow.Music") )
							return ret; 
						else return addDebugOutput(ret);
					return ret; 
			}
		catch (MissingResourceException e2)
			{
			}
		catch ( RuntimeException e) 
		  {
		  System.err.println("key = \"" + key + "\"");
		  e.printStackTrace(); 
		  }
			return ret;
		}
	
	return ret; 
	}
	
/**
 * Every line gets a leading star, e.g. "a\nb" becomes "*a\n*b".
 */
private String addDebugOutput(String s)
	{
	// now put the star on each line
	s= s.replaceAll("\n", "\n*");
	s= "*" + s;
	return s;
	}

private void logKeyAccess(String key)
	{
	if (keyLog == null)
		{
		keyLog = new Vector(); 
		// The first logged access registers one shutdown hook. At exit, it prints the current
		// bundle's keys that were never requested.
		Runtime.getRuntime().addShutdownHook( new Thread() {
			
			public void run()
				{
				boolean outputYet = false; 
				synchronized(lock)
					{
					Enumeration e = res.getKeys(); 
					while ( e.hasMoreElements()) 
						{
						String s = (String) e.nextElement(); 
						if (!keyLog.contains(s))
							{
							if ( !outputYet ) 
								{
								outputYet = true; 
								System.out.println("\tDANGLING KEYS IN \"" + baseName + "\":" ); 
								}
							System.out.println(s);
							}
						}
					}
				}
			}
			);
		}
	// Each key is recorded once.
	if (!keyLog.contains(key))
		keyLog.add(key);
	}
	
public String get( String key, String x, String y, String z)
	{
	return get(key, new String[]{x, y, z});
	}
	
public String get( String key, String w, String x, String y, String z)
	{
	return get(key, new String[]{w, x, y, z});
	}

public String get ( String key, String [] arguments)
	{
	if (res == null)
		return null;
	String myString= get(key);
	if ( (arguments != null) && (myString != null))
		{
		for (int index= 0; index < arguments.length; index++)
			{
			// Each argument index uses the key at the same index, so arguments.length must not
			// exceed the number of keys defined. After a replacement, the search resumes
			// key-length characters past the match. Example: "Picture ^1 of ^2" with {"5", "10"}
			// becomes "Picture 5 of 10".
			for ( int i= myString.indexOf(argumentKey[index]); i != -1; i= myString.indexOf(argumentKey[index], i + argumentKey[index].length()))
				myString= myString.substring(0, i) + arguments[index] + myString.substring(i + argumentKey[index].length());
			}
		}
	return myString;
	}

public String get(String key, String x)
	{
	// Concatenating with "" turns a null argument into the text "null".
	return get(key, new String[]{ x + ""});
	}
	
public String get(String key, String x, String y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, String x, int y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, String x, float y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, String x, double y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, String x, char y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, int x)
	{
	return get(key, new String[]{ x + ""});
	}
	
public String get(String key, int x, String y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, int x, int y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, int x, float y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, int x, double y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, int x, char y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, float x)
	{
	return get(key, new String[]{ x + ""});
	}
	
public String get(String key, float x, String y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, float x, int y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, float x, float y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, float x, double y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, float x, char y)
	{
	return get(key, new String[]{ x + "", y +""});
	}

public String get(String key, double x)
	{
	return get(key, new String[]{ x + ""});
	}
	
public String get(String key, double x, String y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, double x, int y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, double x, float y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, double x, double y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, double x, char y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, char x)
	{
	return get(key, new String[]{ x +"" });
	}

public String get(String key, char x, String y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, char x, int y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}
	
public String get(String key, char x, float y)
	{
	return get(key, new String[]{ x + "", y +""});
	}
	
public String get(String key, char x, double y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

public String get(String key, char x, char y)
	{
	return get(key, new String[]{ x + "", y + ""});
	}

/**
 * Returns a localized display name for a file. First looks in the same
 * directory for a file called 'index.properties'; if found, it is loaded
 * and the file's name is used as key. Otherwise the name from
 * MiscIO.getLocalizedName is used, then the name without its suffix, and
 * finally the plain file name.
 * 
 * @param file
 * @return The localized name, or null if file is null
 */
public static String GetLocalizedFilename( File file)

	{	
	if (file == null) return null;
	String filename= file.getName();
	Strings strings = null; 
	try {
	  // index.properties goes through the cache, so it is loaded once per directory path. Any
	  // failure finding or loading it falls back to the other name sources.
	  File test = new BetterFile(file.getParentFile(), "index.properties"); 
	  if ( test.exists() && test.canRead())  
		  strings = Strings.loadStrings(test, null); 
	  } catch ( Exception e ) { }
	
	if ( strings != null ) 
		{
		String localized = strings.get(filename); 
		if ( localized != null ) return localized; 
		}
	
	String mtest = com.t4l.io.MiscIO.getLocalizedName(filename); 
	if (mtest != null ) return mtest; 
	String text = com.t4l.io.MiscIO.getFileNameWithoutSuffix(filename); 
	// If the name without its suffix is empty, the full file name is returned.
	if ( text != null && text.length() > 0 ) return text; 
	return filename; 
	}

	public static Locale GetLocale()
		{
		return DEFAULT.getLocale();
		}
		
	/**
	 * The static Get methods all read the com.t4l.resources.messages bundle through DEFAULT.
	 */
	public static String Get( String key)
		{
		return DEFAULT.get(key);
		}
	
	public static String Get( String key, String x, String y, String z)
		{
		return DEFAULT.get(key, x, y, z);
		}
	
	public static String Get( String key, String w, String x, String y, String z)
		{
		return DEFAULT.get(key, w, x, y, z);
		}
	
	public static String Get ( String key, String [] arguments)
		{
		return DEFAULT.get(key, arguments);
		}
	
	public static String Get(String key, String x)
		{
		return DEFAULT.get(key,x);
		}
	
	public static String Get(String key, String x, String y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, String x, int y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, String x, float y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, String x, double y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, String x, char y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, int x)
		{
		return DEFAULT.get(key, new String[]{ x + ""});
		}
	
	public static String Get(String key, int x, String y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, int x, int y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, int x, float y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, int x, double y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, int x, char y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}

	public static String Get(String key, float x)
		{
		return DEFAULT.get(key, new String[]{ x + ""});
		}
	
	public static String Get(String key, float x, String y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, float x, int y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, float x, float y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, float x, double y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, float x, char y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, double x)
		{
		return DEFAULT.get(key, new String[]{ x + ""});
		}
	
	public static String Get(String key, double x, String y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, double x, int y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, double x, float y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, double x, double y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, double x, char y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, char x)
		{
		return DEFAULT.get(key, new String[]{ x + "" });
		}
	
	public static String Get(String key, char x, String y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, char x, int y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, char x, float y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, char x, double y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}
	
	public static String Get(String key, char x, char y)
		{
		return DEFAULT.get(key, new String[]{ x + "", y + ""});
		}


	}
