package com.t4l.qt;

import com.obberex.qt.QTAudio;
import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

/**
 * This contains miscellaneous QuickTime tools; various common operations written for QuickTime.
 */

public class MiscQT implements StdQTConstants
{
    public static Object syncObject = new Object();

    /**
     * This is loaded once at class initialization. If the resource cannot be read, the Properties
     * object stays empty, so every default lookup misses.
     */
    private static Properties defaultSettings = loadDefaultSettings();

    // =========================================================================
    //
    // STATIC TEMP FILE CREATION
    //
    // =========================================================================

    public static QTFile createTempFile(String suffix) throws IOException, QTException
    {
        // The final argument is true, and getQTFile then requires that the file exists.
        File file = FileManager.createTempFile(-1L, null, "qtmov", suffix, true);
        return getQTFile(file, true);
    }

    // =========================================================================
    //
    // STATIC FILE UTILITIES
    //
    // =========================================================================

    public static QTFile getQTFile(File f, boolean shouldExist)
            throws QTException
    {
        // tries the file itself, then its absolute form, then its URL path

        QTFile file;

        try
        {
            file = new QTFile(f);

            if (shouldExist)
            {
                if (!file.exists())
                    throw new QTException("File doesn't exist.");
            }

            return file;
        } catch (QTException qtE)
        {
            try
            {
                file = new QTFile(f.getAbsoluteFile());

                if (shouldExist)
                {
                    if (!file.exists())
                        throw new QTException("File doesn't exist.");
                }

                return file;

            } catch (QTException e2)
            {
                try
                {
                    // The first five characters of a file URL are "file:", so "file:/tmp/a.mov"
                    // becomes "/tmp/a.mov". Any failure here is dropped and reported as the "could
                    // not be found" error below.
                    file = new QTFile(f.toURI().toURL().toString().substring(5));

                    if (shouldExist)
                    {
                        if (!file.exists())
                            throw new QTException("File doesn't exist.");
                    }

                    return file;

                } catch (Exception e)
                {
                }

                throw new QTException("File could not be found: " + f);
            }
        }

    }

    // =========================================================================
    //
    // STATIC MOVIE CONVERTER
    //
    // =========================================================================

    public static void convertMovie(QTFile destFile, Movie theMovie, final FeedbackMonitor monitor, MovieExporter exporter, final String monitorNote) throws Exception
    {
        MovieProgress mp = getMovieProgress(monitor, monitorNote);

        exporter.setProgressProc(mp);

        if (monitor != null)
        {
        	monitor.setNote(Strings.Get("MiscQT.StepMessageConverting"));
			// The monitor stays indeterminate until the first progress callback switches it back
			// to determinate.
			monitor.setIndeterminate(true);
		}
		
		// The whole movie is exported, from time 0 to its full duration.
		exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());

        // The progress procedure is also set on the movie after the export.
        theMovie.setProgressProc(mp);
    }

    /** Gets a movie progress for a FeedbackMonitor */
    public static MovieProgress getMovieProgress(final FeedbackMonitor monitor, final String note)
    {
        final MovieProgress mp = new MovieProgress()
        {
            public int execute(Movie m, int msg, int whatOperation, float percentDone)
            {
                if (monitor != null && monitor.isDone())
                {
                    // Returning -128 asks QuickTime to cancel the operation once the monitor
                    // reports it is done.
                    return -128; // cancel
                }

                try
                {
                    // Each callback pauses 25 ms, which slows the export in exchange for a more
                    // responsive UI.
                    Thread.sleep(25);
                } catch (InterruptedException e)
                {
                    ErrorManager.println(e);
                    Thread.yield();
                }

                try
                {
                    if (msg == 1)  // progress update
                    {
                        if (monitor != null)
                        {
                            // if this is indeed a progress op, then execute this command in the EDT!
                            final float pdone = percentDone;

                            // The update runs later on the EDT, so anything thrown inside run() is
                            // not caught by the catch below.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    // The monitor must be a FeedbackPanel here, or the cast fails
                                    // on the EDT.
                                    if (((FeedbackPanel) monitor).cancel != null)
                                        ((FeedbackPanel) monitor).cancel.setEnabled(true);
									monitor.setIndeterminate(false);
                                    if (note == null)
                                    	monitor.setNote(Strings.Get("MiscQT.StepMessageConverting"));
                                    else monitor.setNote(note);
                                    // percentDone runs from 0 to 1, so 0.375 shows as 37.
                                    monitor.setProgress((int) (pdone * 100f));
                                }
                            });
                        }
                    }
                } catch (Throwable t)
                {
                    // important to catch all throwables here; lest any
                    // exception along the way results in the
                    // QuickTime progress operation being canceled!
                    ErrorManager.println(t);
                }

                return 0;
            }
        };

        return mp;
    }

    /**
     * The names are lowercased before the key is built, so the saved preferences do not depend on
     * case.
     */
    public static MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser, Vector disposables, PreferenceManager prefs) throws Exception
    {
        // grab/create the movie exporter
        if (settingsName != null) settingsName = settingsName.toLowerCase();
        if (fileTypeString != null) fileTypeString = fileTypeString.toLowerCase();

        String key = createStandardKey(settingsName, fileTypeString);
        // noChange starts as true, so nothing is saved unless the dialog is shown and not
        // cancelled.
        boolean noChange = true;
		MovieExporter exporter = loadExporter(key, fileTypeString, disposables, prefs);

        if (promptUser)
        {
        	// a tiny sample movie is passed to the export dialog
			try
			{
				// The sample movie is built once and cached in QTUtils. If building it fails, the
				// error is ignored, the dialog may receive a null movie and the next call builds it again.
				if (QTUtils.sampleFile == null || QTUtils.sampleMovie == null)
				{
					QTUtils.sampleFile = FileManager.createTempFile(-1, null, "sample", "MOV", false); 
					InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
					MiscIO.readFileFromInputStream(QTUtils.sampleFile, in, -1L, "MOV");
					in.close();
					QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);       	
				}     
			} catch (Exception e)
			{
			}

            noChange = exporter.doUserDialog(QTUtils.sampleMovie, null, 0, 0);
        }

        if (!noChange)
        {
            String newString = new String(exporter.getExportSettingsFromAtomContainer().getBytes(), StandardCharsets.ISO_8859_1);
            prefs.setString(key, newString);
            prefs.save();
        }

        return exporter;
    }

    public static MovieExporter createMovieExporter(String fileTypeString) throws QTException
    {
        int componentType = 1936746868; //spit - MovieExport
        int componentSubType = kQTFileTypeMovie;

        // strip off the extension if necessary.
        if (fileTypeString.indexOf('.') >= 3)
            fileTypeString = fileTypeString.substring(0, fileTypeString.indexOf('.'));

        // create a list of strings to try.
        String[] s;

        // OSTypes are four characters, so a three-letter type is also tried with a trailing space,
        // e.g. "aif" yields "aif", "AIF", "aif " and "AIF ".
        if (fileTypeString.length() == 3)
            s = new String[] { fileTypeString.toLowerCase(), fileTypeString.toUpperCase(), fileTypeString.toLowerCase() + " ", fileTypeString.toUpperCase() + " " };
        else
            s = new String[] { fileTypeString.toLowerCase(), fileTypeString.toUpperCase() };



        for (int i = 0; i < s.length; i++)
        {
            int fileType = kQTFileTypeMovie;

            // Matching is by substring and in this order, so "movie" matches "mov" and anything
            // containing "wav" is checked first. The m4a and m4v types both use the MooV exporter.
            if (s[i].indexOf("wav") != -1)
            {
                fileType = kQTFileTypeWave;
                componentSubType = -1;
            } else if (s[i].indexOf("dvc") != -1)
            {
                fileType = 1685480225; //dvc!
                componentSubType = 1685480225; //dvc!
            } else if (s[i].indexOf("avi") != -1)
            {
                fileType = kQTFileTypeAVI;
                componentSubType = kQTFileTypeAVI;
            } else if (s[i].indexOf("mov") != -1)
            {
                fileType = kQTFileTypeMovie;
                componentSubType = kQTFileTypeMovie;
            } else if (s[i].indexOf("m4a") != -1)
            {
                fileType = kQTFileTypeMovie;
                componentSubType = kQTFileTypeMovie;
            } else if (s[i].indexOf("m4v") != -1)
            {
                fileType = kQTFileTypeMovie;
                componentSubType = kQTFileTypeMovie;
            } else
            {
                fileType = quicktime.util.QTUtils.toOSType(s[i]);
                componentSubType = -1;
            }

            MovieExporter exporter = null;

            // For each candidate, the exporter is first built from the file type alone. The
            // component lookup is tried only when a subtype is known, meaning it is not -1.
            try
            {
                // first try the file type.
                exporter = new MovieExporter(fileType);
                // done...
                return exporter;
            } catch (QTException e)
            {
            }

            // then try the component.
            if (componentSubType != -1)
            {
                try
                {
                    Component component = new Component(componentType, componentSubType);
                    exporter = new MovieExporter(component);

                    // done...
                    return exporter;
                } catch (QTException e)
                {
                }
            }
        }

        System.err.println("MiscQT could not create a MovieExporter for \"" + fileTypeString + "\"");
        // This is thrown only after every spelling has failed with both constructors.
        throw new RuntimeException("Unsupported file format \"" + fileTypeString + "\"");
    }


    /**
     * Loads a MovieExporter; given a key and file type, this will check the prefs file for the specified
     * options.
     */
    public static MovieExporter loadExporter(String key, String fileTypeString, Vector disposables, PreferenceManager prefs) throws QTException
    {
        MovieExporter exporter = createMovieExporter(fileTypeString);

        key = createStandardKey(key, fileTypeString);

        // load settings for the exporter if necessary.
        String s = prefs.getString(key, null);
        byte[] t = null;

        // A string saved in the prefs takes priority over the defaults resource. When neither has
        // settings, the exporter keeps its own defaults.
        if (s == null)
            t = getDefaultExportSettings(fileTypeString, key, null); // no sample movie is available here
        else
            t = s.getBytes(StandardCharsets.ISO_8859_1);

        if (t == null)
        {
            return exporter;
        }

        try
        {
            // create the full atom container.
            AtomContainer ac = new AtomContainer();

            // The raw bytes are written as atom data and then copied over the container. The copy
            // is capped at the shorter of the two lengths so it never runs past either buffer.
            ac.setAtomData(new Atom(0), t);

            // copy the data into the atom container itself.
            int size = Math.min(ac.getSize(), t.length);

            ac.copyFromArray(0, t, 0, size);

            // load it into the exporter.
            exporter.setExportSettingsFromAtomContainer(ac);

            System.out.println("MiscQT: I successfully loaded the settings: \"" + key + "\".");
            System.out.println(encodeHex(t));
        } catch (Exception e)
        {
            // A failure to load only logs the error, and the exporter is still returned.
            ErrorManager.println(e);
            System.err.println("MiscQT: An error occurred trying to load settings for \"" + key + "\".  I used the default settings and kept going.");
        }

        return exporter;
    }

    /**
     * Builds the standard preferences key for a setting name and file type.
     * Names that already are standard keys are returned unchanged.
     */
    private static String createStandardKey(String prefName, String fileType)
    {
        // A null name becomes "defaults". A key that already has the standard form is returned as
        // is, so passing a built key through here again does not change it.
        if (prefName == null)
            prefName = "defaults";
        else if (isStandardKey(prefName))
            return prefName;

        prefName = prefName.toLowerCase();
        // fileType must not be null here.
        fileType = fileType.toLowerCase();
        String os = OSTricks.getOSNameString();

        // Only the first word of the OS name is kept, so a key looks like
        // "qt.export.defaults.mov.Mac".
        if (os.indexOf(" ") != -1)
            os = os.substring(0, os.indexOf(" "));

        String key = "qt.export." + prefName + "." + fileType + "." + os;

        if (OSTricks.usingMac && OSTricks.getOS() <= OSTricks.MAC_10_3)
        {
            // older Mac OS versions may have their own settings
            String osx103Key = key + "103";

            // The "103" variant is used only when the defaults file actually contains it.
            if (defaultSettings.containsKey(osx103Key))
                return osx103Key;
        }

        return key;
    }

    private static boolean isStandardKey(String key)
    {
        //        qt.  export . prefName .      extension . os
        int i = key.indexOf("qt.export.");
        if (i != 0) return false;
        key = key.substring("qt.export.".length());

        i = key.indexOf('.');
        if (i == -1) return false;
        String prefName = key.substring(0, i);
        key = key.substring(i + 1);

        i = key.indexOf('.');
        if (i == -1) return false;
        String fileType = key.substring(0, i);
        key = key.substring(i + 1);

        String os = key;

        // All three parts must be non-empty. The OS part takes the rest of the string, so it may
        // contain dots. "qt.export.mov" has too few parts and returns false.
        if (prefName.length() > 0 && os.length() > 0 && fileType.length() > 0)
            return true;
        return false;
    }

    // initialize pref settings
    private static Properties loadDefaultSettings()
    {
        Properties _defaultSettings = new Properties();

        try
        {
            URL url = MiscQT.class.getResource("defaultQT.prefs");
            InputStream in = url.openStream();
            _defaultSettings.load(in);
            in.close();
        } catch (Exception e)
        {
            ErrorManager.println(e);
        }

        return _defaultSettings;
    }

    /**
     * Returns the default export settings for a given file type, as stored
     * in the defaultQT.prefs resource.
     *
     * @param fileType	The extension to load the settings for.
     * @param name		The settings name used to build the preferences key; may be null.
     * @param mov		The movie to be used in the doUserDialog() of the exporter; can be null.
     * @return	The exporter settings, or null if none are available.
     */
    public static byte[] getDefaultExportSettings(String fileType, String name, Movie mov)
    {
		// While this stays false, file remains null. A missing key then takes the "no settings"
		// branch and returns null, and no dialog is shown.
		boolean REWRITE_PREFS_FILE = false; // set to true to edit defaultQT.prefs on disk
    	
        // M4V uses the QuickTime default settings.
        if (fileType.equalsIgnoreCase("m4v"))
            return null;

        try
        {
            // load the properties from file.
            File file = null;

            if (REWRITE_PREFS_FILE)
            {
                file = MiscIO.findFile("defaultQT.prefs", System.out);
                if (file == null)
                {
                    System.err.println("Could not locate the resource \"defaultQT.prefs\".  Default QT settings will be used; unless you specifically change these settings your movie quality will be rather poor.");
                    return null;
                }

                try
                {
                    InputStream in = new FileInputStream(file);
                    defaultSettings.clear();
                    defaultSettings.load(in);
                    in.close();
                } catch (Exception e)
                {
                    ErrorManager.println(e);
                    return null;
                }
            }

            // get key
            String key = createStandardKey(name, fileType);

            // On QuickTime versions before 6, a key ending in "5" takes precedence when it is
            // present.
            if (QTSession.getMajorVersion() < 6)
            {
                String pre6Key = key + "5";

                if (defaultSettings.containsKey(pre6Key))
                    return decodeHex(defaultSettings.getProperty(pre6Key));
            }

            if (defaultSettings.containsKey(key) && REWRITE_PREFS_FILE == false)
            {
                System.out.println("MiscQT loaded the settings \"" + key + "\"");
                return decodeHex(defaultSettings.getProperty(key));
            }
            else
            {
            	if (file != null)
            	{
            		System.out.println("MiscQT did not load the settings \"" + key + "\"");
            		
            		if (file.canWrite() == false)
            		{
                        JOptionPane.showMessageDialog(null, "Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
            			return null;
            		}
            		
            		int choice = JOptionPane.showConfirmDialog(null, "There are no default settings for \"" + fileType + "\".\nWould you like to create them now?", "Default Options", JOptionPane.YES_NO_OPTION);

            		if (choice == JOptionPane.YES_OPTION)
            		{
            			// get the exporter.
            			MovieExporter e = createMovieExporter(fileType);

            			// load settings for the exporter if necessary.
            			if (defaultSettings.containsKey(key))
            			{
            				byte[] t = decodeHex(defaultSettings.getProperty(key));
            				AtomContainer ac = new AtomContainer();
            				ac.setAtomData(new Atom(0), t);

            				// copy the data into the atom container itself.
            				int size = Math.min(ac.getSize(), t.length);
            				ac.copyFromArray(0, t, 0, size);

            				// load it into the exporter.
            				e.setExportSettingsFromAtomContainer(ac);
            			}

            			// doUserDialog returns true when the user cancels.
            			boolean cancelled = e.doUserDialog(mov, null, 0, 0);

            			if (cancelled == false)
            			{
            				byte[] bytes = e.getExportSettingsFromAtomContainer().getBytes();
            				defaultSettings.setProperty(key, encodeHex(bytes));
            				FileOutputStream out = new FileOutputStream(file);
            				defaultSettings.store(out, "qt.export.defaults");
            				out.close();
            				System.err.println("New preferences saved: " + file.getAbsolutePath());

            				return bytes;
            			}
            			else
            				return decodeHex(defaultSettings.getProperty(key));
            		}
            	}
            	else
            	{
            		System.err.println("There are no settings in \"defaultQT.prefs\" for the key \"" + key + "\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
            		return null;
            	}
            }

        } catch (Throwable t)
        {
            ErrorManager.println(t);
        }

        return null;
    }

    // =========================================================================
    //
    // STATIC SHUTDOWN
    //
    // =========================================================================

    public static void shutdown()
    {
        // syncObject serializes shutdown with any other code that locks the same object.
        synchronized (syncObject)
        {
            int ctr = 0;

            try
            {
                // Sessions are closed until none remain, so nested opens are all undone, and the
                // count reports how many were closed.
                while (QTSession.isInitialized())
                {
                    ctr++;
                    QTSession.close();
                }
            } catch (Throwable t)
            {
                t.printStackTrace();
            }

            if (ctr == 0)
                System.out.println("No QuickTime sessions closed.");
            else if (ctr == 1)
                System.out.println("1 QuickTime session closed.");
            else if (ctr > 1)
                System.out.println(ctr + " QuickTime sessions closed.");
        }
    }

    // =========================================================================
    //
    // STATIC MOVIE READER
    //
    // =========================================================================

    public static Movie readMovie(File f) throws QTException, IOException
    {
        Movie theMovie = null;

        // The file must exist, or getQTFile throws.
        OpenMovieFile omf = OpenMovieFile.asRead(getQTFile(f, true));
        try
        {
            theMovie = Movie.fromFile(omf);
        }
        finally
        {
            omf.close();
        }

        return theMovie;
    }

    /**
     * Resamples the audio file of an entry with the given quality setting.
     * The entry keeps its file if resampling fails.
     */
    public static void resampleAudioEntry(AudioEntry audioEntry, String q)
    {
    	// If resampling returns null, the entry keeps its current file.
    	File f = audioEntry.getFile();

    	File newAudio = resampleAudioFile(f, q);

    	if (newAudio != null)
    		audioEntry.setFile(newAudio);
    }

    /**
     * Extracts the sound track of a movie into a temporary WAV file.
     * @param downsampleQuality One of the AudioUtilities quality values, such as VALUE_QUALITY_LOW,
     * selecting 44100, 22050 or 11025 Hz; any other value keeps the original rate.
     * @return the WAV file, or null if an error occurred.
     */
    public static File extractAudioAsWAVFile(File inFile, String downsampleQuality)
    {
    	try 
    	{
        	OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(inFile, true));
        	Movie mov = Movie.fromFile(omf);

        	File outFile = com.t4l.io.FileManager.createTempFile(-1, null, "audio", "wav", true);			

        	// The temp file is deleted and recreated so that an empty file exists at this path.
        	if (outFile.exists ())
        		outFile.delete();

        	outFile.createNewFile();
        	SoundMedia soundMedia = null;

        	for (int trackIndex = 0; trackIndex < mov.getTrackCount(); trackIndex++)
        	{
        		// QuickTime tracks are numbered from 1.
        		Track track = mov.getTrack(trackIndex + 1); // use 1-based index
        		Media media = track.getMedia ();

        		if (media instanceof SoundMedia)
        		{
        			// A movie with more than one sound track is rejected, and the method then
        			// returns null. With no sound track, soundMedia stays null when it is passed
        			// on.
        			if (soundMedia != null)
        				throw new RuntimeException ("too many tracks");

        			soundMedia = (SoundMedia) media;
        		}
        	}        	

        	// -1 keeps the source's original sample rate.
        	int downsampleRate = -1;

        	if (AudioUtilities.VALUE_QUALITY_HIGH.equals(downsampleQuality))
        		downsampleRate = 44100;
        	else if (AudioUtilities.VALUE_QUALITY_MED.equals(downsampleQuality))
        		downsampleRate = 22050;
        	else if (AudioUtilities.VALUE_QUALITY_LOW.equals(downsampleQuality))
        		downsampleRate = 11025;

        	QTAudio.extractAudioAsWaveFile(soundMedia, outFile, downsampleRate);
        	
        	return outFile;
    	} 
    	catch (Exception e)
    	{
    		com.t4l.error.ErrorManager.println(e);
    		return null;
    	} 
    }

    /**
     * Resamples an audio file to WAV with the MovieExporter, using the default export settings for <tt>q</tt>.
     * @param q The settings name; the M4A default is passed on to {@link #resampleAudioFile(File, String, String)}.
     * @return the new file, or null if the export failed.
     */
    public static File resampleAudioFile(File f, String q)
    {
    	// This is an identity comparison, so only the constant's own string instance takes the M4A
    	// path.
    	if (q == AudioUtilities.VALUE_M4A_DEFAULT)
    		return resampleAudioFile(f, AudioUtilities.VALUE_M4A_DEFAULT, "m4a");

    	try
    	{
    		OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
    		Movie mov = Movie.fromFile(omf);

    		File outFile = com.t4l.io.FileManager.createTempFile(-1, null, "audio", "wav", true);			

    		if (outFile.exists ())
    			outFile.delete();

    		outFile.createNewFile();
    		// The temp file was just created, so the existence check passes.
    		QTFile dest = MiscQT.getQTFile(outFile, true);

    		MovieExporter exporter;		    					
    		exporter = new MovieExporter(kQTFileTypeWave);

    		byte[] settings = null;

    		if (q == null)
    			settings = null;
    		else
    			settings = getDefaultExportSettings(q, null, null);

   			// Without stored settings, including when q is null, the user picks the settings in
   			// the exporter dialog.
   			if (settings == null)
   			{
   				exporter.doUserDialog(mov, null, 0, 0);
   			}
   			else
   			{
   				AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(settings));
   				exporter.setExportSettingsFromAtomContainer(ac);
   			}				    										

   			try
   			{
   				if (!exporter.validate(mov, null))
   					return null;

   				// This progress procedure always returns 0 and so never cancels the export.
   				exporter.setProgressProc(new MovieProgress()
   				{
   					public int execute(Movie movie, int msg, int whatOperation, float percentDone) 
   					{
   						return 0;
   					}
   				});

   				exporter.toFile(dest, mov, null, 0, mov.getDuration());

   				return outFile;
   			} finally
   			{
   				// This runs on every exit from the block, including when validate fails.
   				reclaimMemoryLater(true);
   			}
    	}
    	catch (Exception e)
    	{
    		com.t4l.error.ErrorManager.println(e);
    		return null;
    	}
    }

    /**
     * Exports an audio file with the MovieExporter to a file with the given extension.
     * Only the M4A default settings are supported.
     *
     * @param f
     * @param q Must be com.t4l.audio.AudioUtilities.VALUE_M4A_DEFAULT.
     * @param ext The extension of the new file, without a leading '.'.
     */
    public static File resampleAudioFile(File f, String q, String ext)
    {
    	// This is an identity comparison; any other string instance is rejected, even one with
    	// equal text.
    	if (q != AudioUtilities.VALUE_M4A_DEFAULT) 
    		throw new IllegalArgumentException("Cannot export to type: "+q);

    	try
    	{
    		OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
    		Movie mov = Movie.fromFile(omf);

    		File outFile = com.t4l.io.FileManager.createTempFile(-1, null, "audio", ext, true);			

    		if (outFile.exists ())
    			outFile.delete();

    		outFile.createNewFile();
    		QTFile dest = MiscQT.getQTFile(outFile, true);

    		MovieExporter exporter = new MovieExporter(kQTFileTypeMovie);

    		// The default settings are looked up a second time below when they exist.
    		if (q == null || getDefaultExportSettings(q, null, mov) == null)
    			exporter.doUserDialog(mov, null, 0, 0);
    		else
    		{
    			AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(getDefaultExportSettings(q, null, mov)));
    			exporter.setExportSettingsFromAtomContainer(ac);
    		}

    		// If the movie fails validation, null is returned and the empty temp file is left in
    		// place.
    		if (!exporter.validate(mov, null))
    			outFile = null;
    		else
    			exporter.toFile(dest, mov, null, 0, mov.getDuration());

    		reclaimMemoryLater(true);

    		return outFile;
    	}
    	catch (Exception e)
    	{
    		com.t4l.error.ErrorManager.println(e);
    	}

    	return null;
    }

    private static void reclaimMemoryLater(boolean inEDTThread)
    {
    	Thread wait = new ReclaimMemoryThread(inEDTThread);
    	wait.start();
    }

    /**
     * This thread waits and then calls QTUtils.reclaimMemory, either on the EDT or on itself
     * depending on the flag.
     */
    static class ReclaimMemoryThread extends Thread
    {
        static long idCtr = 0;

        /**
         * Each thread takes the next id from a counter shared by all instances, and run() compares
         * its id against that counter.
         */
        long id = idCtr++;
        /**
         * The wait is in milliseconds, so one second.
         */
        long delay = 1000;
        boolean inEDTThread = false;

    	public ReclaimMemoryThread(boolean inEDTThread)
    	{
    		super("timer to reclaim memory");
            this.inEDTThread = inEDTThread;
    	}

    	public void run()
    	{
    		MiscQT.delay(delay);

    		// only the most recently started thread reclaims memory
    		if (id != idCtr - 1) return;

    		if (inEDTThread)
            {
                SwingUtilities.invokeLater(new Runnable()
    	    	{
    	    		public void run()
    	    		{
    	    			System.out.println("Calling QTUtils.reclaimMemory on the EDT");	
    	    			quicktime.util.QTUtils.reclaimMemory();	
    	    			System.out.println("Finished calling QTUtils.reclaimMemory");	
    	    		}
    			});
            }
            else
            {
                System.out.println("Calling QTUtils.reclaimMemory off the EDT");
                quicktime.util.QTUtils.reclaimMemory();
                System.out.println("Finished calling QTUtils.reclaimMemory");
            }
    	}
    }

    private static void delay(long ms)
    {
    	long start = System.currentTimeMillis();	

    	while (true)
    	{
    		long elapsed = System.currentTimeMillis()-start;

    		// Sleeps for the time still remaining and loops until the full delay has passed; an
    		// interruption is ignored. For example, with ms = 1000, a wake-up at 400 ms sleeps
    		// another 600 ms.
    		if (System.currentTimeMillis()-start < ms)
    		{
    			try {	Thread.sleep(Math.max(1, ms-elapsed)); } catch (InterruptedException ie) { }                  		
    		}
    		else break;
    	}
    }

    /**
     * Exports a movie with the MovieExporter for the given OSType to a file with the given extension.
     * @return the new file, or null if the export failed.
     */
    public static File exportOSType(File f, String q, String ext)
    {
    	// This conversion is outside the try, so an exception here reaches the caller instead of
    	// being logged.
    	int osType = quicktime.util.QTUtils.toOSType(q);

    	try
    	{
    		OpenMovieFile omf = OpenMovieFile.asRead(MiscQT.getQTFile(f, true));
    		Movie mov = Movie.fromFile(omf);

    		File outFile = com.t4l.io.FileManager.createTempFile(-1, null, "audio", ext, true);			

    		if (outFile.exists ())
    			outFile.delete();

    		outFile.createNewFile();
    		QTFile dest = MiscQT.getQTFile(outFile, true);

    		MovieExporter exporter = new MovieExporter(osType); 

    		if (exporter.validate(mov, null))
    			exporter.toFile(dest, mov, null, 0, mov.getDuration());
    		else
    			outFile = null;

    		reclaimMemoryLater(true);

    		return outFile;
    	}
    	catch (Exception e)
    	{
    		com.t4l.error.ErrorManager.println(e);
    	}

    	return null;
    }

    /** Decodes a hexadecimal string; returns null for null. */
    private static byte[] decodeHex(String s) throws DecoderException	
    {
        if (s == null)
            return null;

        return Hex.decodeHex(s.toCharArray());
    }

    /** Encodes bytes as a hexadecimal string; returns null for null. */
    private static String encodeHex(byte[] bytes) throws DecoderException	
    {
        if (bytes == null)
            return null;

        return new String(Hex.encodeHex(bytes));
    }
}
