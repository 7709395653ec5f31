/*
 * Wraps QuickTime for Java calls used by the rest of the program: turning files into QTFile
 * objects, reading movies, building and configuring movie exporters, exporting with progress
 * feedback, resampling audio to WAV, and importing a movie as captured frames plus audio. Exporter
 * settings travel as ISO-8859-1 strings. getMovieExporter builds a preference key, and
 * loadExporter reads the string from roaming preferences or from getDefaultExportSettings, which
 * reads a defaultQT.prefs properties file, then applies it to the exporter as an atom container.
 * The frame importer opens its own QuickTime session and closes it in a finally block. shutdown
 * closes any sessions still open while holding syncObject.
 */
package com.obberex.qt;

import com.obberex.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMovieAdjuster;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.vr.QTVRInstance;

public class MiscQT implements StdQTConstants {

	/**
	 * Shared lock object; within this class only shutdown synchronizes on it.
	 */
	public static Object syncObject = new Object();

	/**
	 * getQTFile is called with exists set to true, so a QTException is thrown unless FileManager
	 * has already put the file on disk.
	 */
	public static QTFile createTempFile(String suffix) throws IOException, QTException {
		File file = FileManager.createTempFile(-1, null, "qtmov", suffix, true);
		return getQTFile(file, true);
	}

	/**
	 * Returns the first of three QTFile forms that both constructs and, when exists is true, names
	 * an existing file. Each failure falls through to the next form, and a QTException naming the
	 * file is thrown only when all three fail. With exists false, the first form that constructs
	 * is returned.
	 */
	public static QTFile getQTFile(File file, boolean exists) throws QTException {
		QTFile p;
		// try the file as given, then its absolute form, then a path taken from its URL
		try {
			p = new QTFile(file);
			if(exists && !p.exists()) throw new QTException("File doesn't exist.");
			return p;
		} catch(QTException e) { /* try the next form */ }
		try {
			p = new QTFile(file.getAbsoluteFile());
			if(exists && !p.exists()) throw new QTException("File doesn't exist.");
			return p;
		} catch(QTException e) { /* try the next form */ }
		try {
			// substring(5) drops the leading "file:" of the URL string, e.g. "file:/tmp/a.mov"
			// becomes "/tmp/a.mov".
			p = new QTFile(file.toURI().toURL().toString().substring(5));
			if(exists && !p.exists()) throw new QTException("File doesn't exist.");
			return p;
		} catch(Exception e) { /* no form worked */ }
		throw new QTException("File could not be found: " + file);
	}

	/**
	 * Exports the whole movie, from time 0 to its duration, into destFile through the given
	 * exporter. Progress goes to monitor through the callback from getMovieProgress. toFile blocks
	 * until the export finishes.
	 */
	public static void convertMovie(QTFile destFile, Movie movie, final FeedbackMonitor monitor, MovieExporter exporter, final String monitorNote) throws Exception {

		MovieProgress mp = getMovieProgress(monitor, monitorNote);
		exporter.setProgressProc(mp);

		exporter.toFile(destFile, movie, null, 0, movie.getDuration());
		movie.setProgressProc(mp);
	}

	/**
	 * Builds a progress callback. execute returns -128 once the monitor reports done, and returns
	 * 0 otherwise. Each call sleeps 25 ms before updating the monitor, which slows the operation
	 * and leaves time to other threads.
	 */
	public static MovieProgress getMovieProgress(final FeedbackMonitor monitor, final String note) {
		return new MovieProgress() {
			public int execute(Movie theMovie, int what, int operation, float percentDone) {
				if(monitor != null && monitor.isDone()) {
					return -128; // user canceled
				}
				try {
					Thread.sleep(25);
				} catch(InterruptedException e) {
					ErrorManager.println(e);
					Thread.yield();
				}
	
				try {
					if(what == 1 && monitor!=null) {  // what == 1 reports progress
						// The cast requires the monitor to be a FeedbackPanel. Any other type
						// throws ClassCastException, which the catch below logs without stopping
						// the operation.
						if(((FeedbackPanel)monitor).cancel!=null) ((FeedbackPanel)monitor).cancel.setEnabled(true);
						monitor.setIndeterminate(false);
						if(note==null) monitor.setNote("Converting:");
						else monitor.setNote(note);
						// percentDone is a fraction, so 0.425 becomes progress 42 after the int
						// cast truncates.
						monitor.setProgress((int)(percentDone*100f));
					}
				} catch(Throwable t) {
					ErrorManager.println(t);
				}
				return 0; // continue
			}
		};
	}
	
	/**
	 * Keys are built from lower-cased names, e.g. ("AVI", "High") gives "qtexporter.avi.high", and
	 * a null settingsName gives "qtexporter.avi". When promptUser is true, the exporter's settings
	 * dialog is shown. Settings are written back under the key only when doUserDialog returns
	 * false.
	 */
	public static MovieExporter getMovieExporter(String fileTypeString, String settingsName, boolean promptUser, Vector disposables) throws Exception {

		settingsName = settingsName == null ? null : settingsName.toLowerCase();
		fileTypeString = fileTypeString == null ? null : fileTypeString.toLowerCase();
		
		String key = "qtexporter." + fileTypeString;
		fileTypeString = fileTypeString.toLowerCase();
		if(settingsName != null) key += "." + settingsName;
		boolean saveChange = true;
		MovieExporter exporter = loadExporter(key, fileTypeString, disposables);
		if(promptUser) saveChange = exporter.doUserDialog(null, null, 0, 0);

		if(!saveChange) {
			// we have changes
			String newString = new String(exporter.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
			PreferenceManager.roaming.setString(key, newString);
			PreferenceManager.roaming.save();
		}

		return exporter;
	}

	/**
	 * Creates a MovieExporter for the given file type ("mov", "avi" or "dvc").
	 * If the file-type constructor fails, the exporter component is constructed manually.
	 * 
	 * @param fileTypeString
	 * @throws QTException
	 */
	@SuppressWarnings("deprecation")
	public static MovieExporter createMovieExporter(String fileTypeString) throws QTException {
		// A null fileTypeString throws NullPointerException here.
		fileTypeString = fileTypeString.toLowerCase();
		int componentType = 1936746868; // 'spit': movie export component
		int componentSubType = StdQTConstants.kQTFileTypeMovie;
		int fileType = StdQTConstants.kQTFileTypeMovie;
		// Matching uses indexOf, so any string containing "dvc" selects DV, since it is checked
		// first. Otherwise a string containing "avi" selects AVI, and anything else keeps the
		// movie file type.
		if(fileTypeString.indexOf("dvc") != -1) {
			fileType = 1685480225; // 'dvc!'
			componentSubType = 1685480225;
		} else if(fileTypeString.indexOf("avi") != -1) {
			fileType = StdQTConstants.kQTFileTypeAVI;
			componentSubType = StdQTConstants.kQTFileTypeAVI;
		}
		MovieExporter exporter = null;
		// if the file-type constructor fails, set the component type and sub-type manually
		try {
			exporter = new MovieExporter(fileType);
		} catch(Exception e) {
			System.err.println("MiscQT: An error occurred when I tried to initialize the default " +
					"\"" + fileTypeString + "\" settings.");
			try {
				Component component = new Component(componentType, componentSubType);
				exporter = new MovieExporter(component);
				System.err.println("Error was resolved.");
			} catch(QTException ex) {
				System.err.println("MiscQT: Attempt to manually override Component construction also failed.  The first error below describes the manual-override error; the second describes the general constructor error...");
				ex.printStackTrace();
				throw ex;
			}
		}
		return exporter;
	}
	
	/**
	 * Returns an importer whose importFrames fills toAddTo in this order: the movie's Dimension,
	 * its time scale, the number of frames to capture, a Vector of AudioTracks (empty when the
	 * movie has no sound), then one Object[]{image, duration} per captured time. Consumers must
	 * read the entries in that order.
	 */
	public static FrameImporter getFrameImporter() {
		return new FrameImporter() {

			public void importFrames(final List toAddTo, String file) throws Exception {
				Exception e = null;
				// The capture loop waits while the list holds more than max entries, so the
				// consumer must remove entries for capture to go on.
				final int max = 1;
				
				try {
					if(file.startsWith("file:")) file = file.substring(5);
					// name is the last path component and becomes the label of the audio entry.
					final String name = file.substring(file.lastIndexOf(File.separatorChar) + 1);
	
					// The session opened here is closed in the finally block, even when import
					// fails.
					QTSession.open();
					
					// load the real movie and display info
					final Movie movie = readMovie(new File(file));
					final int timeScale = movie.getTimeScale();
					final Dimension d = new Dimension(movie.getBounds().getWidth(), movie.getBounds().getHeight());
					toAddTo.add(d);
					toAddTo.add(new Integer(timeScale));
	
					// Step 1: create the adjusters
					// ============================================================
					final Set<Integer> timeline = new TreeSet<Integer>();
					Vector<QTMovieAdjuster> adjusters = new Vector<QTMovieAdjuster>();
	
					// 1b. we need to parse the audio from the movie and save it to a file
					QTFile tempAudio = createTempFile("mov");
					// audioMovie collects every sound and music track. Any existing file is
					// deleted first because of createMovieFileDeleteCurFile.
					Movie audioMovie = Movie.createMovieFile(tempAudio, StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile);
					int time = 0;
					Media[] media = new Media[movie.getTrackCount()];
					int totalTimeInMovie = movie.getDuration();
					MovieController controller = new MovieController(movie);
					for(int a = 0; a<media.length; a++) {
						// Tracks are numbered from 1, while the media array is indexed from 0.
						media[a] = movie.getIndTrack(a+1).getMedia();
						if(media[a] == null)
							System.out.println("media[" + a + "]: null");
						else {
							System.out.println("media[" + a + "]: " + media[a].getClass().getName());
						}
					}
	
					// Each track is sorted by media type. Sound and music are copied into
					// audioMovie at their track offset, and the array slot is then set to null.
					// Video gets a QTVideoAdjuster. Generic media is tried as a VR panorama, and
					// failures are logged and ignored.
					for(int a = 0; a<media.length; a++) {
						int oldSize = adjusters.size();
						if(media[a] instanceof SoundMedia || media[a] instanceof MusicMedia) {
							com.t4l.qt.QTSoundData soundData = new com.t4l.qt.QTSoundData(media[a]);
							soundData.addToMovie(audioMovie, media[a].getTrack().getOffset(), -1, 1, null, false, 1);
							media[a] = null;
							// The nulled slot and the raised oldSize both keep the fallback below
							// from adding an adjuster for an audio track.
							oldSize++;
						} else if(media[a] instanceof VideoMedia) {
							com.t4l.qt.QTVideoAdjuster adjuster = new com.t4l.qt.QTVideoAdjuster(media[a]);
							adjusters.add(adjuster);
						} else if(media[a] instanceof GenericMedia) {
							try {
								if(!QTSession.isVRInitialized()) QTSession.initializeVR();
								QTVRInstance qtvr = new QTVRInstance(media[a].getTrack(), controller);
								com.t4l.qt.QTVRAdjuster adjuster = new com.t4l.qt.QTVRAdjuster(qtvr);
								adjusters.add(adjuster);
							} catch(Throwable t) {
								System.err.println("Ignoring the following error:");
								ErrorManager.println(t);
							}
						}
						// Any other track that gained no adjuster, including unrecognized media or
						// a failed VR attempt, gets a QTUnknownAdjuster.
						if(adjusters.size() == oldSize && media[a] != null) {
							// There still aren't any adjusters for this track
							QTMovieAdjuster adjuster = new com.t4l.qt.QTUnknownAdjuster(media[a]);
							adjusters.add(adjuster);
						}
					}
					QTFile audioFile = null;
					// The collected audio is flattened into its own temp file only when it has
					// some duration. The scratch file is deleted either way.
					if(audioMovie.getDuration() > 0) {
						audioFile = createTempFile("mov");
						audioMovie.flatten(0, audioFile, StdQTConstants.kMoviePlayer, -1, StdQTConstants.createMovieFileDeleteCurFile, -1, "Captured Audio");
					}
					tempAudio.delete();
	
					// Step 2. Generate the "interesting times". These are the times to which the movie will be advanced and captured.
					// ==================================================================================================
					// 2a. Get what times we care about
					if(adjusters.size() > 0) timeline.add(new Integer(0));
					for(int a = 0; a<adjusters.size(); a++) {
						QTMovieAdjuster adjuster = (QTMovieAdjuster)adjusters.get(a);
						timeline.addAll(adjuster.getInterestingTimes(timeScale, totalTimeInMovie));
					}
					// at this point we have every time that we care about in the movie.
					// we can create the array of "interesting times"
					Integer[] interestingTimes = (Integer[])timeline.toArray(new Integer[timeline.size()]);
					toAddTo.add(new Integer(timeline.size())); // the number of imported frames
	
					// Step 3. Extract the audio
					// ========================================================================
					java.util.Vector audioTracks = new java.util.Vector();
					if(audioFile != null) {
						// Seconds are duration divided by time scale, e.g. 1800 units at scale 600
						// give 3.0 seconds.
						double audioDuration = audioMovie.getDuration();
						double audioTimescale = audioMovie.getTimeScale();
						AudioTrack track = new AudioTrack();
						track.addAudioEntry(new AudioEntry(0, audioFile, name, audioDuration / audioTimescale));
						audioTracks.add(track);
					}
					toAddTo.add(audioTracks);
	
					// Step 4. Capture the images
					// ====================================================================
					if(d.width > 0 && d.height > 0) {
						QTImage qtImage = null;
						
						// Step 4a: Prep for frame capture
						int counter = 0;
						movie.setActive(true);
		
						// benchmarking variables
						long sleepTime = 0;
						long getPictTime = 0;
						long drawTime = 0;
						long updateTime = 0;
						
						// initialize the movie
						qtImage = new QTImage(d);
						// The movie and its controller draw into the QTImage's offscreen graphics,
						// which is where updateImage reads the pixels from.
						QDGraphics offScreenGraphics = qtImage.getQDGraphics();
						movie.setGWorld(offScreenGraphics, null);
						controller.activate(offScreenGraphics, true);
						controller.setPort(offScreenGraphics);
		
						// use the largest minimum alpha of all the adjusters
						int minimumAlpha = 0;
						for(int a = 0; a<adjusters.size(); a++) {
							QTMovieAdjuster adjuster = (QTMovieAdjuster) adjusters.get(a);
							minimumAlpha = Math.max(minimumAlpha, adjuster.getMinimumAlpha());
						}
						qtImage.setMinimumAlpha(minimumAlpha);
		
						// Step 4b: capture images
						while(counter<interestingTimes.length && adjusters.size() > 0) {
							// For each "interesting time", set the movie time and call qtImage.updateImage()
		
							// grab the appropriate start time
							long startTime = System.currentTimeMillis();
							if(counter<interestingTimes.length) time = interestingTimes[counter].intValue();
							else if(counter == interestingTimes.length) time = totalTimeInMovie;
							else throw new RuntimeException("Invalid index: " + time + " (not between 0 and " + (interestingTimes.length - 1) + ")");
		
							// set the time to the desired time
							for(int a = 0; a<adjusters.size(); a++) {
								QTMovieAdjuster adjuster = (QTMovieAdjuster)adjusters.get(a);
								adjuster.adjustMovie(controller, movie, time, totalTimeInMovie, timeScale);
							}
							
							getPictTime += System.currentTimeMillis() - startTime;
							startTime = System.currentTimeMillis();
							
							// wait until the list holds no more than max entries before grabbing the next frame
							try {
								Thread.sleep(50);
							} catch (Exception ex) {
								Thread.yield();
							}
							
							while(max != -1 && toAddTo.size() > max) {
								try {
									Thread.sleep(50);
								} catch (Exception ex) {
									Thread.yield();
								}
							}
							
		
							sleepTime += System.currentTimeMillis() - startTime; startTime = System.currentTimeMillis();
							qtImage.updateImage();
							drawTime += System.currentTimeMillis() - startTime; startTime = System.currentTimeMillis();
		
							counter++;
							Object[] data = new Object[2];
							data[0] = qtImage.getImage();
							// counter was already incremented, so this is the gap in movie time
							// units up to the next captured time. Example: times {0, 300, 600}
							// with duration 1200 give gaps 300, 300, 600.
							if(counter<interestingTimes.length) {
								data[1] = new Integer(interestingTimes[counter].intValue() - time);
							} else {
								data[1] = new Integer(totalTimeInMovie - time);
							}
							toAddTo.add(data);
							updateTime += System.currentTimeMillis() - startTime; startTime = System.currentTimeMillis();
						}
						qtImage.setRecycling(false);
					}
					controller.deactivate();
					controller.disposeQTObject();
					movie.setActive(false);
					movie.disposeQTObject();
				} catch(Exception ex) {
					// The exception is held until after the finally block has closed the session,
					// then rethrown to the caller.
					e = ex;
				} finally {
					QTSession.close();
				}
				if(e != null) throw e;
			}
		};
	}

	/**
	 * Creates an exporter for the file type and applies stored settings when any are found. Lookup
	 * goes to roaming preferences under prefsKey first, then to getDefaultExportSettings. If
	 * neither yields a string, the exporter keeps its built-in defaults.
	 */
	public static MovieExporter loadExporter(String prefsKey, String fileTypeString, Vector disposables) throws QTException {
		// load in the exporter
		MovieExporter exporter = createMovieExporter(fileTypeString);
		String prefs = null;
		if(prefsKey == null) {
			System.err.println("MiscQT: There were no existing movie settings for the key \"" + prefsKey + "\".");
			prefs = getDefaultExportSettings(fileTypeString);
		} else {
			prefs = PreferenceManager.roaming.getString(prefsKey, null);
			if(prefs == null) {
				prefs = getDefaultExportSettings(fileTypeString);
			}
		}
		if(prefs == null) return exporter;
		try {
			// The stored string is turned back into bytes with ISO-8859-1, which maps each char
			// to the one byte it was saved from.
			byte[] t = prefs.getBytes("ISO-8859-1");
			AtomContainer ac = new AtomContainer();
			// setAtomData sizes the container. The raw bytes are then copied over its start,
			// limited to the smaller of the container size and the byte count.
			ac.setAtomData(new Atom(0), t);
			int size = Math.min(ac.getSize(), t.length);
			ac.copyFromArray(0, t, 0, size);
			exporter.setExportSettingsFromAtomContainer(ac);
			System.out.println("MiscQT: I successfully loaded the settings: \"" + prefsKey + "\".");
		} catch(Exception e) {
			ErrorManager.println(e);
			System.err.println("MiscQT: An error occurred trying to load settings for \"" + prefsKey + "\".  I used the default settings and kept going.");
		}
		return exporter;
	}
	
	/**
	 * Loads defaultQT.prefs from the classpath, or through MiscIO.findFile if it is not found
	 * there, and returns the setting for this file type and operating system. Returns null on any
	 * error or missing setting. The user is asked to create a missing setting only when the file
	 * came from findFile and is writable, and the new setting is then written back into that file.
	 */
	public static String getDefaultExportSettings(String fileType) {
		try {
			URL url = MiscQT.class.getResource("defaultQT.prefs");
			File file = null;
			if(url==null) {
				file = MiscIO.findFile("defaultQT.prefs", System.out);
				if(file==null) {
					System.err.println("Could not locate the resource \"defaultQT.prefs\".  " +
						"Default QT settings will be used; unless you specifically change these " +
						"settings your movie quality will be rather poor.");
					return null;
				} else {
					try{
						url = file.toURI().toURL();
					} catch(MalformedURLException e) {
						ErrorManager.println(e);
						return null;
					}
					
				}
			}
			Properties p = new Properties();
			InputStream in = url.openStream();
			p.load(in);
			in.close();

			// load up the system's prefs, such as qt.export.defaults.avi.Mac
			String os = System.getProperty("os.name");
			// Only the first word of os.name is used, e.g. "Mac OS X" gives "Mac", which makes the
			// key "qt.export.defaults.avi.Mac".
			if(os.indexOf(" ")!=-1) os = os.substring(0, os.indexOf(" "));
			String key = "qt.export.defaults." + fileType + "." + os;
			
			if(QTSession.getMajorVersion() < 6) {
				// settings for versions before 6 use the key with a "5" suffix
				String pre6Key = key + "5";
				if(p.containsKey(pre6Key)) return (String)p.get(pre6Key);
			}
			// Reached on version 6 or later, or when no pre-6 entry exists.
			if(p.containsKey(key)) return (String)p.get(key);
			
			// A file found as a classpath resource is never written back, so a missing setting
			// just gives null.
			if(file==null) {
				System.err.println("There are no settings in \"defautlQT.prefs\" for the key \"" + key + "\".  " +
						"The default QT settings will be used; unless you specifically adjust " +
						"these settings, your movie quality will be poor.");
				return null;
			} else {
				if(!file.canWrite()) {
					JOptionPane.showMessageDialog(null, "Although the file \"" + "" + "defaultQT.prefs\"" + " exists, " +
						"I can't write to it.\n" +
						"So the default QT settings will be used.");
					return null;
				}
				int choice = JOptionPane.showConfirmDialog(null, "There are no default settings for \"" + fileType + "\".\n" +
						"Would you like to create them now?", "Default Options", JOptionPane.YES_NO_OPTION);
				if(choice == JOptionPane.YES_OPTION) {
					choice = JOptionPane.showConfirmDialog(null, "Would you like to create two settings:\n" +
							"One for QT v6+, and one for earlier versions?", "Default Options", JOptionPane.YES_NO_OPTION);
					// The same exporter serves both dialogs, so the v6+ dialog starts from the
					// choices made in the pre-6 dialog.
					MovieExporter e = createMovieExporter(fileType);
					if(choice == JOptionPane.YES_OPTION) {
						JOptionPane.showMessageDialog(null, "You are about to be presented with two dialogs. The first dialog will be for\n" +
								"earlier versions (pre-6) of QT, the second is for v6+");
						e.doUserDialog(null,null,0,0);
						p.setProperty(key + "5", new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1"));
					}
					e.doUserDialog(null,null,0,0);
					String s = new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
					p.setProperty(key, s);
					// store rewrites the whole file from p, which still holds every key loaded
					// earlier, so existing settings are kept.
					FileOutputStream out = new FileOutputStream(file);
					p.store(out, "qt.export.defaults");
					out.close();
					System.err.println("New preferences saved: " + file.getAbsolutePath());
					return s;
				}
				return null;
			}
		} catch(Throwable t) {
			ErrorManager.println(t);
			return null;
		}
	}

	/**
	 * Matches whole names, ignoring case. Unknown names are logged and fall back to the movie file
	 * type.
	 */
	public static int getFileType(String fileType) {
		if(fileType.toLowerCase().equals("mov")) {
			return StdQTConstants.kQTFileTypeMovie;
		} else if(fileType.toLowerCase().equals("avi")) {
			return StdQTConstants.kQTFileTypeAVI;
		} else if(fileType.toLowerCase().equals("dvc")) {
			return 1685480225; // 'dvc!'
		} else {
			System.err.println("MiscQT: Requested unknown file type: " + fileType + ".  I returned kQTFileTypeMovie.");
			return StdQTConstants.kQTFileTypeMovie;
		}
	}

	/**
	 * Calls close repeatedly until no session remains initialized, counting each call, so sessions
	 * opened more than once are all closed.
	 */
	public static void shutdown() {
		synchronized(MiscQT.syncObject) {
			int ctr = 0;
			try {
				while(QTSession.isInitialized()) {
					ctr++;
					QTSession.close();
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
			if(ctr==0) System.out.println("No QuickTime sessions closed.");
			else if(ctr==1) System.out.println("1 QuickTime session closed.");
			else if(ctr>1) System.out.println(ctr + " QuickTime sessions closed.");
		}
	}

	/**
	 * Opens the file read-only and builds a Movie from it. The OpenMovieFile is closed in the
	 * finally block whether or not reading succeeds. A QTException is logged and rethrown with its
	 * text.
	 */
	public static Movie readMovie(File file) throws QTException, IOException {
		Movie theMovie = null;
		OpenMovieFile omf = null;
		try {
			omf = OpenMovieFile.asRead( getQTFile(file, true) );
			theMovie = Movie.fromFile(omf);
		} catch(QTException e) {
			ErrorManager.println(e);
			throw new QTException("The movie could not be read: " + e.toString());
		} finally {
			if(omf != null) omf.close();
		}
		return theMovie;
	}
	
	/**
	 * Exports the entry's audio into a new temporary WAV file and points the entry at that file.
	 * Settings come from getDefaultExportSettings when fileType yields one; otherwise the exporter
	 * dialog is shown.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String fileType) {
		try {
			File f = entry.getFile();
			OpenMovieFile omf = OpenMovieFile.asRead( getQTFile(f, true) );
			quicktime.std.movies.Movie movie = Movie.fromFile(omf);
			omf.close();
			
			File destFile = FileManager.createTempFile(-1, null, "audio", "wav", true);
			// The file is deleted and recreated empty so that getQTFile's exists check passes.
			if(destFile.exists()) destFile.delete();
			destFile.createNewFile();
			QTFile qtDestFile = getQTFile(destFile, true);
			// initiate the exporter
			MovieExporter exporter = new MovieExporter(StdQTConstants.kQTFileTypeWave);
			if(fileType!=null && getDefaultExportSettings(fileType)!=null) {
				AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(getDefaultExportSettings(fileType).getBytes("ISO-8859-1")));
				exporter.setExportSettingsFromAtomContainer(ac);
			} else {
				exporter.doUserDialog(movie, null, 0, 0);
			}
			// validate checks that the exporter can handle this movie before toFile writes it.
			exporter.validate(movie, null);
	
			exporter.toFile(qtDestFile, movie, null, 0, movie.getDuration());
			movie.disposeQTObject();
			quicktime.util.QTUtils.reclaimMemory();
	
			// Reached only after a successful export, so the entry is switched to the new file
			// only then.
			entry.setFile(destFile);
		} catch(Exception ex) {
			// on failure the entry keeps its original file
		}
	}
}
