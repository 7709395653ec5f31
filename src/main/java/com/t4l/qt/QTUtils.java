package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.mac.jni.MacIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

/**
 * MovieToolkit backed by QuickTime for Java. Public operations open a QTSession and close it in
 * their finally block. QT objects made along the way are gathered in a disposables vector and
 * disposed there too.
 */
public class QTUtils implements MovieToolkit {
	public static final String BEST_MOVIE = "BEST MOVIE";
	private static AudioEntry silentWavEntry = null;

	/**
	 * Built lazily from the bundled resource. On failure the field stays null, so the next call
	 * tries again, and callers must handle a null result.
	 */
	protected static AudioEntry getSilentWavEntry() {
		if (silentWavEntry == null) {
			// create a silent WAV from the bundled resource
			try {
				InputStream in = QTUtils.class.getResource("silence.wav") //$NON-NLS-1$
						.openStream();
				File silentWav = MiscIO.readFileFromInputStream(null, in, -1,
						"WAV"); //$NON-NLS-1$
				in.close();
				silentWavEntry = new AudioEntry(silentWav);
			} catch (Exception e) {
				ErrorManager.println(e);
				silentWavEntry = null;
				System.err
						.println("Could not create silent WAV for QT Export");
			}
		}
		return silentWavEntry;

	}

	/**
	 * Construction fails with a RuntimeException unless QT Java works, so an instance always means
	 * QuickTime was usable at that moment.
	 */
	public QTUtils() {
		if (!QTMiddleMan.isQTJavaWorking()) {
			throw new RuntimeException(
					"QTUtils: This MovieToolkit could not be constructed.");
		}
	}

	public void shutdown() {
		MiscQT.shutdown();
	}

	String[] writableFileTypes = { "mov", "avi", "dvc", "mpg4" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Field initializer, so every construction calls supportsWMV(). On a Mac the first one runs
	 * the WMV probe, which opens a QT session and writes a temp file.
	 */
	String[] readableFileTypes = createReadableTypes();

	private String[] createReadableTypes() {
		Vector<String> types = new Vector<String>();
		// make sure we can read basically everything we try to export
		types.add("moov"); //$NON-NLS-1$
		types.add("mov"); //$NON-NLS-1$
		types.add("avi"); //$NON-NLS-1$
		types.add("dvc"); //$NON-NLS-1$
		types.add("mpg"); //$NON-NLS-1$
		types.add("mpg4"); //$NON-NLS-1$
		types.add("mpeg"); //$NON-NLS-1$
		types.add("3gp"); //$NON-NLS-1$
		types.add("mp4"); //$NON-NLS-1$

		if (supportsWMV()) {
			types.add("wmv"); //$NON-NLS-1$
		}

		return types.toArray(new String[types.size()]);
	}

	private static boolean checkedWMV = false;
	private static boolean supportsWMV = false;

	/**
	 * Always false off the Mac. The probe runs at most once, because checkedWMV is set in finally
	 * whatever the outcome. Later calls return the cached flag, and a failed probe is not retried.
	 */
	public static boolean supportsWMV() {
		if (!OSTricks.usingMac)
			return false;

		if (checkedWMV)
			return supportsWMV;

		try {
			QTSession.open();

			// see if we can read a sample WMV
			File test = FileManager.createTempFile(-1, null, null, "wmv", true);
			URL url = QTUtils.class.getResource("tiny_test.wmv"); //$NON-NLS-1$
			InputStream in = url.openStream();
			FileOutputStream out = new FileOutputStream(test);
			MiscIO.readInputStream(out, in, null, -1);
			out.close();
			in.close();
			Movie movie = MiscQT.readMovie(test);
			movie.disposeQTObject();
			supportsWMV = true;
			test.delete();
		} catch (Throwable t) {
			System.err
					.println("WMV files cannot be read.  (Flip4Mac does not appear to be installed.)"); //$NON-NLS-1$
			supportsWMV = false;
		} finally {
			QTSession.close();
			checkedWMV = true;
		}

		return supportsWMV;
	}

	public String[] getReadableFileTypes() {
		return readableFileTypes;
	}

	public String[] getWriteableFileTypes() {
		return writableFileTypes;
	}

	/**
	 * Returns null when the type is not in the readable list or when the importer cannot be built.
	 * Only the list entry is lowercased, so fileType is compared exactly as getFileType returns
	 * it.
	 */
	public FrameImporter getFrameImporter(File file) {
		String fileType = MiscIO.getFileType(file, true);

		// see if this is a readable video type
		String[] types = getReadableFileTypes();
		boolean hit = false;
		for (int i = 0; i < types.length; i++) {
			if (types[i].toLowerCase().equals(fileType)) {
				hit = true;
			}
		}

		// see if it's readable
		if (!hit)
			return null;

		try {
			return new QTFrameImporter(file);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Returns the exporter's settings atom as a String made with the platform default charset. Any
	 * failure gives null.
	 */
	public String getAtomData(String type, String settings,
			PreferenceManager prefs) {
		Vector<QTObject> disposables = new Vector<QTObject>();
		try {
			MovieExporter exporter = MiscQT.getMovieExporter(type, settings,
					false, disposables, prefs);
			disposables.add(exporter);
			return new String(exporter.getExportSettingsFromAtomContainer()
					.getBytes());

		} catch (Exception e) {
			return null;
		} finally {
			for (int i = 0; i < disposables.size(); i++) {
				try {
					disposables.get(i).disposeQTObject();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns true only if the preference stored under the key differs before and after the
	 * exporter step. The key is settings when given, otherwise "qtexporter." plus the type. Null
	 * on one side and a value on the other counts as a change.
	 */
	public boolean changeMovieSettings(String type, String settings,
			Frame host, Animation animation, PreferenceManager prefs) {
		boolean returnValue = false;
		Exception error = null;
		Vector<QTObject> disposables = new Vector<QTObject>();
		try {
			QTSession.open();

			// get old compression settings for later
			String prefKey = "qtexporter." + type; //$NON-NLS-1$
			if (settings != null)
				prefKey = settings;
			String oldValue = prefs.getString(prefKey, null);

			// do dialog
			MovieExporter exporter = MiscQT.getMovieExporter(type, settings,
					true, disposables, prefs);

			// get the new setting
			String newValue = prefs.getString(prefKey, null);

			// see if anything changed
			if (oldValue == null && newValue == null) {
				returnValue = false;
			} else if (oldValue == null || newValue == null) {
				returnValue = true;
			} else {
				returnValue = !(oldValue.equals(newValue));
			}

			disposables.add(exporter);

		} catch (Exception e) {
			error = e;
		} finally {
			for (int i = 0; i < disposables.size(); i++) {
				try {
					disposables.get(i).disposeQTObject();
				} catch (Exception e) {
				}
			}
			QTSession.close();
		}

		if (error != null) {
			ErrorManager.println(error);
		}

		return returnValue;
	}

	/**
	 * Makes a temp file and creates an empty QT movie file in it. On failure it logs the path and
	 * whether the file exists, then rethrows.
	 */
	private static QTFile getConvertedQTFile(String fileTypeString)
			throws Exception {
		// create a place to store the result
		File convertedFile = FileManager.createTempFile(-1, null, "movie", //$NON-NLS-1$
				fileTypeString, true);
		QTFile convertedQTFile = MiscQT.getQTFile(convertedFile, false);

		try {
			// creator 'TVOD', flags 0x90000000
			convertedQTFile.createMovieFile(StdQTConstants.kMoviePlayer, -1879048192);
			return convertedQTFile;
		} catch (Exception e) {
			ErrorManager.println(e);

			System.err
					.println("** QT encountered the above error when trying to create the file: " //$NON-NLS-1$
							+ convertedQTFile + ":"); //$NON-NLS-1$
			System.err.println("Exists: " + convertedQTFile.exists()); //$NON-NLS-1$
			System.err.println("Absolute Path: " //$NON-NLS-1$
					+ convertedQTFile.getAbsolutePath());
			throw e;
		} finally {
			System.out.println("tried getConvertedQTFile " + convertedFile); //$NON-NLS-1$
		}
	}

	/**
	 * Returns {video description, audio description, size or null}. Both strings default to
	 * "Unknown", and these defaults are what comes back after any error.
	 */
	public Object[] getDescription(String fileType, String settings,
			PreferenceManager prefs) {
		// instead of reading metadata directly out of a file we have to export
		// the movie according to the settings and then read the metadata out of
		// that
		String[] info = { "Unknown", "Unknown" }; //$NON-NLS-1$ //$NON-NLS-2$
		Object[] description = new Object[3];
		description[0] = info[0];
		description[1] = info[1];

		Vector<QTObject> disposables = new Vector<QTObject>();
		try {
			// see if we have a sample file if not create one
			if (sampleFile == null || sampleMovie == null) {
				sampleFile = FileManager.createTempFile(-1, null, "sample", //$NON-NLS-1$
						"MOV", false); //$NON-NLS-1$

				InputStream in = QTUtils.class.getResource("tiny_test.MOV") //$NON-NLS-1$
						.openStream();
				MiscIO.readFileFromInputStream(sampleFile, in, -1, "MOV"); //$NON-NLS-1$
				in.close();
				sampleMovie = MiscQT.readMovie(sampleFile);
			}

			// export sample movie into FileType according to specified settings
			String suffix = fileType;
			// Only the temp file's suffix changes on Windows, for example MPG4 becomes MP4.
			// fileType still goes to the exporter unchanged.
			if (suffix.equalsIgnoreCase("MPG4") && OSTricks.usingWindows) { //$NON-NLS-1$
				suffix = "MP4"; //$NON-NLS-1$
			} else if (suffix.equalsIgnoreCase("DVC") && OSTricks.usingWindows) { //$NON-NLS-1$
				suffix = "DV"; //$NON-NLS-1$
			}
			File dest = FileManager.createTempFile(-1, null, "sample", //$NON-NLS-1$
					suffix, false);

			// sampleMovie is shared static state, so only one export of it runs at a time across
			// threads.
			synchronized (sampleMovie) {
				MovieExporter exporter = MiscQT.getMovieExporter(fileType,
						settings, false, disposables, prefs);

				MiscQT.convertMovie(MiscQT.getQTFile(dest, true), sampleMovie,
						null, exporter, ""); //$NON-NLS-1$
			}

			// read the metadata from this temporary file
			Movie tempMovie = MiscQT.readMovie(dest);
			Dimension d = new Dimension(tempMovie.getBounds().getWidth(),
					tempMovie.getBounds().getHeight());
			// only report a size that differs from the 81x57 sample
			if (d.width != 81 || d.height != 57) {
				description[2] = d;
			}

			getDescription(tempMovie, info);
			description[0] = info[0];
			description[1] = info[1];

			disposables.add(tempMovie);

			return description;

		}

		// if anything goes wrong lets do our best to cry about it
		catch (Exception e) {
			ErrorManager.println(e);

			return description;

		} finally {
			for (int i = 0; i < disposables.size(); i++) {
				try {
					disposables.get(i).disposeQTObject();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Fills info in place. Later tracks overwrite earlier values. When no sound or music track
	 * exists, info[1] ends as "None".
	 */
	private void getDescription(Movie movie, String[] info) throws QTException {
		boolean foundAnyAudio = false;
		for (int i = 1; i <= movie.getTrackCount(); i++) {
			Track track = movie.getTrack(i);
			Media media = track.getMedia();
			int subType = media.getHandlerDescription().subType;

			if (subType == 1986618469) { // 'vide'
				// this is video
				VideoMedia videoMedia = (VideoMedia) media;

				// we have a video, use the last sample description
				// that has a non-empty name
				int sampleCount = videoMedia.getSampleDescriptionCount();

				// Every sample description is visited, so the last one with a usable name decides
				// info[0].
				for (int j = 1; j <= sampleCount; j++) {
					String name = videoMedia.getImageDescription(j).getName();
					if (name == null || name.equals("")) { //$NON-NLS-1$
						// no name for the sample so get the codec name manually
						int cType = videoMedia.getImageDescription(j).getCType();
						// Looks up the codec by cType in the list. If several entries match, the
						// last one wins.
						CodecNameList list = new CodecNameList(1);
						int len = list.getCount();
						for (int i2 = 0; i2 < len; i2++) {
							CodecName entry = list.getNth(i2);

							if (entry.getCType() == cType) {
								name = entry.getTypeName();
							}
						}
					}
					if (name != null && !name.equals("")) { //$NON-NLS-1$
						info[0] = name;
					}
				}
			} else if (subType == 1297106247) { // 'MPEG'
				// this is mpeg
				info[0] = "MPEG Video Data"; //$NON-NLS-1$
			} else if (subType == 1836413801) { // 'musi'
				// this is music
				info[1] = "MIDI Music Data"; //$NON-NLS-1$
				foundAnyAudio = true;
			} else if (subType == 1936684398) { // 'soun'
				// this is sound
				foundAnyAudio = true;

				// we have audio
				SoundMedia soundMedia = (SoundMedia) media;

				// describe each sample, the last one wins
				int sampleCount = soundMedia.getSampleDescriptionCount();
				for (int j = 1; j <= sampleCount; j++) {
					SoundDescription sd = soundMedia
							.getSoundDescription(j);
					// Assignment, not append, so with several descriptions only the last one's
					// text survives.
					info[1] = QTSoundInfo.describe(sd) + ", ";
					if (sd.getNumberOfChannels() == 1) {
						info[1] += "Mono, ";
					} else if (sd.getNumberOfChannels() == 2) {
						info[1] += "Stereo, ";
					} else {
						info[1] += sd.getNumberOfChannels() + " Channels, ";
					}
					// The rate is divided by 1000 as a float, e.g. 44100 gives 44.1. The result
					// reads like "<codec>, Stereo, 44.1 kHz".
					float f = sd.getSampleRate() / 1000f;
					info[1] += f + " kHz";
				}
			}
			// This check is separate from the subType branches, so a generic MPEG media can
			// overwrite info[0] set above.
			if (media instanceof GenericMedia) {
				int mediaType = ((GenericMedia) media).getMediaType();

				if (mediaType == quicktime.util.QTUtils.toOSType("m1v")) { //$NON-NLS-1$
					info[0] = "MPEG-1 Video"; //$NON-NLS-1$
				} else if (mediaType == quicktime.util.QTUtils.toOSType("m2s")) { //$NON-NLS-1$
					info[0] = "MPEG-2 Video"; //$NON-NLS-1$
				} else {
					// something else
					System.err.println("Unrecognized Type: \""
							+ quicktime.util.QTUtils.fromOSType(mediaType) + "\"");
				}
			}
		}

		// set to None if we found none
		if (!foundAnyAudio) {
			info[1] = "None";
		}
	}

	/**
	 * Dialog answers: 2 switches to a unique .mov name beside destFile. 0 cancels, returning null
	 * after cancelling the monitor, or throwing when there is no monitor. Any other answer returns
	 * destFile unchanged. The owner frame is used only when the monitor is a FeedbackPanel placed
	 * directly in a Frame.
	 */
	public File chooseMusicCompatibleFile(FeedbackMonitor monitor, File destFile, String fileTypeString) {
		Frame owner = null;
		if (monitor != null && monitor instanceof FeedbackPanel && ((FeedbackPanel)monitor).getParent() instanceof Frame) {
			owner = (Frame)((FeedbackPanel)monitor).getParent();
		}
		int choice = MessageDialog.showQuestionDialog(owner, 
				Strings.Get("QTUtils.MIDIMessage",  //$NON-NLS-1$
						fileTypeString.toUpperCase()),
						MessageDialog.CANCEL_NO_YES_OPTIONS,
						Strings.Get("QTUtils.Warning")); //$NON-NLS-1$
		if (choice == 2) {
			// user chose to export as mov
			String newFilename = MiscIO
			.getFileNameWithoutSuffix(destFile)
			+ ".mov";//$NON-NLS-1$
			File newFile = new File(destFile.getParentFile(),
					newFilename);
			newFile = MiscIO.getUniqueFile(newFile);
			return newFile;
		} else if (choice == 0) {
			if (monitor != null) {
				monitor.cancel();
				return null;
			} else throw new UserCancelledException();
		}
		return destFile;
	}

	public File exportMovie(Animation animation, FeedbackMonitor monitor,
			String fileTypeString, String settings, boolean promptSettings,
			File destFile, PreferenceManager prefs) {

		// this vector keeps track of the quicktime objects we are using that
		// need to be disposed
		Vector<QTObject> disposables = new Vector<QTObject>();
		fileTypeString = fileTypeString.toLowerCase();

		Exception error = null;

		// do we have music data?
		boolean containsMusicData = containsMusicData(animation);

		// ask the user if we should switch modes if we are trying to convert
		// music data to something other than MOV
		if (containsMusicData && !fileTypeString.equalsIgnoreCase("mov")) { //$NON-NLS-1$
			File promptFile = (destFile != null) ? destFile : new File("movie." + fileTypeString); //$NON-NLS-1$
			File chooseFile = chooseMusicCompatibleFile(monitor, promptFile, fileTypeString);
			if (chooseFile == null) {
				return null;
			} else if (chooseFile != promptFile) {
				destFile = (destFile != null) ? chooseFile : null;
				fileTypeString = "mov"; //$NON-NLS-1$
			}
		}

		// A null destFile, given in or left after the music prompt, triggers a save dialog. A null
		// answer cancels.
		if (destFile == null) {
			destFile = MiscFileDialog.saveFileDialog(null, null,
					animation.getName(), fileTypeString);
		}

		// check to see if the user cancelled
		if (destFile == null) {
			if (monitor != null)
				monitor.cancel();
			throw new UserCancelledException();
		}

		// delete the preexisting file if it exists
		if (destFile.exists()) {
			destFile.delete();
		}

		try {
			// this needs to be in the try in case it throws an error
			QTSession.open();

			// create our final movie
			Movie theMovie = createFullQualityMovie(animation, monitor,
					disposables);
			// The movie is disposed only in finally, after the MIDI step and the move have run.
			disposables.add(theMovie);

			// create the final QTFile (ie where we store the converted file)
			if (monitor != null) {
				monitor
						.setNote(Strings.Get("MiscQT.StepMessageConverting")); //$NON-NLS-1$
			}

			theMovie.setActive(true);

			QTFile convertedQTFile = getConvertedQTFile(fileTypeString);

			// if the user picked the fastest file size, that is equivalent to
			// simply flattening the
			// movie
			if (settings != null && settings.equals(BEST_MOVIE)
					&& fileTypeString.toLowerCase().equals("mov")) { //$NON-NLS-1$

				// simply flatten the movie
				theMovie
						.flatten(0, convertedQTFile, StdQTConstants.kMoviePlayer,
								-1, StdQTConstants.createMovieFileDeleteCurFile,
								-1, convertedQTFile.getName());
			} else {
				// get the exporter
				MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString,
						settings, false, disposables, prefs);

				// keep track of the object so we can dispose it at the end
				disposables.add(exporter);

				MiscQT.convertMovie(convertedQTFile, theMovie, monitor, exporter,
						null);

				// in case the user hit cancel in the middle of something
				if (monitor != null && monitor.isCancelled()) {
					throw new UserCancelledException();
				}
			}

			/*
			 * see if we need to tweak things a little to get the file to work
			 * with the final destination
			 */

			// done with the movie now
			theMovie.setActive(false);

			// add a midi track as required
			if (containsMusicData && fileTypeString.equalsIgnoreCase("mov")) { //$NON-NLS-1$
				addMIDIData(animation, disposables, convertedQTFile);
			}

			// do a final conversion if we wanted an .m4v for the iPod
			File finalFile = convertedQTFile;
			// Applies only to m4v. On non-Mac systems, or when the conversion returns false, the
			// unconverted file is moved instead.
			if (isForIPod(fileTypeString, settings, animation)) {
				if (monitor != null)
					monitor.setIndeterminate(true);
				
				// create a place to store the result
				File iPodFile = FileManager.createTempFile(-1, null, "movie", //$NON-NLS-1$
						"m4v", true); //$NON-NLS-1$

				if (convertForIPod(convertedQTFile, iPodFile)) {
					finalFile = iPodFile;
				}
			}

			// tweaks are done, move file to the destination now
			destFile = moveToDestination(monitor, finalFile, destFile,
					animation, fileTypeString);

			return destFile;

			// uh-oh something when wrong, lets log it and cry about it
		} catch (Exception e) {
			// see if we were cancelled in the middle of the operation
			if (monitor != null && monitor.isDone()) {
				// if we were cancelled don't bother logging any errors
			} else {
				// if this was an explicit cancel, cancel the monitor
				if (e instanceof UserCancelledException) {
					if (monitor != null) {
						monitor.cancel();
					}
				} else {
					// not an explicit cancel so keep the error
					error = e;
				}
			}

			// clean up the file
			try {
				if (destFile != null)
					destFile.delete();
			} catch (Exception ex) {
			}
			destFile = null;

			// this always needs to happen
		} finally {

			// get rid of any QT objects that we used
			for (int i = 0; i < disposables.size(); i++) {
				try {
					disposables.get(i).disposeQTObject();
				} catch (QTException e1) {
					System.err
							.println("The following exception occurred while trying to dispose a \"" //$NON-NLS-1$
									+ disposables.get(i).getClass().getName()
									+ "\" object:"); //$NON-NLS-1$
					ErrorManager.println(e1);
				}
			}
			QTSession.close();
		}

		// greet the user with the error message if we ended up with one.
		if (error != null) {
			try {
				if (destFile != null) {
					if (destFile.exists()) {
						destFile.delete();
					}
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			} // can ignore this exeption because we're in clean up

			ErrorManager.println(error);
			String msg = error.getLocalizedMessage();
			if (error instanceof QTException) {
				QTException qte = (QTException) error;
				// -2009 has its own localized message. Other QT codes show their code name and
				// number.
				if (qte.errorCode() == -2009) {
					msg = Strings.Get("QTUtils.Error2009"); //$NON-NLS-1$
				} else {
					msg = Strings.Get("QTUtils.Error", QTException //$NON-NLS-1$
							.errorCodeToString(qte.errorCode()), qte.errorCode());
				}
			}
			if (monitor != null) {
				monitor.cancel();
			}
			// The monitor is cancelled first, then the failure reaches the caller as a
			// RuntimeException with the localized message.
			throw new RuntimeException(msg);
		}

		return destFile;
	}

	/**
	 * Static variant for an existing file. It returns the temp QTFile itself and leaves moving or
	 * deleting it to the caller. Errors follow the same path as exportMovie.
	 */
	public static File convertVideo(File sourceFile,
			String fileTypeString,
			String settingsKey,
			FeedbackMonitor monitor,
			PreferenceManager prefs) {
		

		QTFile convertedQTFile = null;
		
		// this vector keeps track of the quicktime objects we are using that
		// need to be disposed
		Vector<QTObject> disposables = new Vector<QTObject>();
		fileTypeString = fileTypeString.toLowerCase();

		Exception error = null;

		try {
			QTSession.open();

			// read the source movie
			Movie theMovie = MiscQT.readMovie(sourceFile);
			disposables.add(theMovie);

			// create the final QTFile (ie where we store the converted file)
			if (monitor != null) {
				monitor
						.setNote(Strings.Get("MiscQT.StepMessageConverting")); //$NON-NLS-1$
			}

			theMovie.setActive(true);

			convertedQTFile = getConvertedQTFile(fileTypeString);

			// get the exporter
			MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString,
					settingsKey, false, disposables, prefs);

			// keep track of the object so we can dispose it at the end
			disposables.add(exporter);

			MiscQT.convertMovie(convertedQTFile, theMovie, monitor, exporter,
					null);

			// in case the user hit cancel in the middle of something
			if (monitor != null && monitor.isCancelled()) {
				throw new UserCancelledException();
			}

			theMovie.setActive(false);

		}

		// uh-oh something when wrong, lets log it and cry about it
		catch (Exception e) {
			// see if we were cancelled in the middle of the operation
			if (monitor != null && monitor.isDone()) {
				// if we were cancelled don't bother logging any errors
			} else {
				// if this was an explicit cancel, cancel the monitor
				if (e instanceof UserCancelledException) {
					if (monitor != null) {
						monitor.cancel();
					}
				} else {
					// not an explicit cancel so keep the error
					error = e;
				}
			}
			if (convertedQTFile != null) {
				convertedQTFile.delete();
				convertedQTFile = null;
			}
		}

		finally {

			// get rid of any QT objects that we used
			for (int i = 0; i < disposables.size(); i++) {
				try {
					disposables.get(i).disposeQTObject();
				} catch (QTException e1) {
					System.err
							.println("The following exception occurred while trying to dispose a \"" //$NON-NLS-1$
									+ disposables.get(i).getClass().getName()
									+ "\" object:"); //$NON-NLS-1$
					ErrorManager.println(e1);
				}
			}
			QTSession.close();
		}

		// greet the user with the error message if we ended up with one.
		if (error != null) {
			ErrorManager.println(error);
			String msg = error.getLocalizedMessage();
			if (error instanceof QTException) {
				QTException qte = (QTException) error;
				if (qte.errorCode() == -2009) {
					msg = Strings.Get("QTUtils.Error2009"); //$NON-NLS-1$
				} else {
					msg = Strings.Get("QTUtils.Error", QTException //$NON-NLS-1$
							.errorCodeToString(qte.errorCode()), qte.errorCode());
				}
			}
			if (monitor != null) {
				monitor.cancel();
			}
			throw new RuntimeException(msg);
		}

		return convertedQTFile;
	}

	/**
	 * True only for m4v when the key is "podcast" or the animation is at most 640x480.
	 */
	private boolean isForIPod(String fileType, String exportSettingsKey, Animation animation) {
		return fileType.equals("m4v") && ("podcast".equals(exportSettingsKey)
				|| (animation.getWidth() <=640 && animation.getHeight() <=480));
	}

	private boolean convertForIPod(File originalFile, File iPodFile) throws IOException {
		boolean couldConvert = false;
		if (OSTricks.usingMac) {
			couldConvert = MacIO.convertForIPod(originalFile.getAbsolutePath(), iPodFile.getAbsolutePath());
		}
		return couldConvert;
	}

	/**
	 * Deletes destFile, then tries rename. Copy is tried only if the rename failed and nothing is
	 * at destFile, and the source is deleted after a successful copy. With no monitor a failed
	 * move returns null. Otherwise the user is asked for a new path and the method recurses until
	 * the move works or the user cancels, which throws UserCancelledException.
	 */
	private File moveToDestination(FeedbackMonitor monitor,
			File convertedQTFile, File destFile, 
			final Animation animation, final String fileTypeString) {
		
		// make sure the file is in the right final location now
		destFile.delete();
		boolean moved = convertedQTFile.renameTo(destFile);
		if (!moved && !destFile.exists()) {
			// system rename didn't work, we should try copy then
			moved = MiscIO.copyFile(convertedQTFile, destFile);
			if (moved) {
				convertedQTFile.delete();
			}
		}
		if (moved) {
			// it was moved just fine
			return destFile;
		} else {
			// we didn't successfully move the file, ask the user for another destination
			if (monitor == null) {
				return null;
			} else {
				final String message = Strings.Get("QTUtils.CopyToFinalDestinationError1") + destFile.getName() //$NON-NLS-1$
							+ Strings.Get("QTUtils.CopyToFinalDestinationError2"); //$NON-NLS-1$
				final File[] newDest = new File[]{null};
				destFile = null;
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						int choice = MessageDialog.showWarningDialog(null, message, MessageDialog.CANCEL_OK_OPTIONS);
						if (choice == 0) {
							return;
						}
						newDest[0] = MiscFileDialog.saveFileDialog(null, null,
								Strings.Get("SaveMovieAs"), animation.getName(), fileTypeString); //$NON-NLS-1$
					}
				});
				if (newDest[0] == null) {
					throw new UserCancelledException();
				}
				destFile = newDest[0];
				// keep trying
				return moveToDestination(monitor, convertedQTFile, destFile, animation, fileTypeString);
			}
		}
	}

	// reopen the converted movie, add the music tracks and flatten it back
	// into the converted file
	private void addMIDIData(Animation animation, Vector<QTObject> disposables,
			QTFile convertedQTFile) throws IOException, QTException,
			QTIOException {

		// place the file in another file that we can write to
		QTFile mutedMovie = new QTFile(convertedQTFile);
		// The temp path is deleted first so the rename can take it. The converted movie is read
		// from there and flattened back, with music tracks, into the original converted path.
		File muted = FileManager.createTempFile(-1, null, "muted", "mov", true); //$NON-NLS-1$ //$NON-NLS-2$
		muted.delete();
		mutedMovie.renameTo(muted);

		// open the file so we can read it
		QTFile qtFile = MiscQT.getQTFile(muted, true);
		OpenMovieFile openFile = OpenMovieFile.asRead(qtFile);
		Movie theMovie = Movie.fromFile(openFile);

		// add the MIDI track
		for (int j = 0; j < animation.getAudioTrackCount(); j++) {
			QTSoundData.addAudioTrackToMovie(
					animation.getAudioTrack(j), theMovie, true, "music"); //$NON-NLS-1$
		}

		// put the file back
		convertedQTFile.createNewFile();

		// Flattening copies the media into convertedQTFile, so the muted copy can be deleted
		// afterwards.
		theMovie.flatten(0, convertedQTFile,
				StdQTConstants.kMoviePlayer, -1, StdQTConstants.createMovieFileDeleteCurFile,
				-1, convertedQTFile.getName());

		// clean up as we go
		muted.delete();
		openFile.close();

		disposables.add(openFile);
		disposables.add(theMovie);

	}

	/**
	 * Builds the uncompressed reference movie in a temp file. Video goes in first, then the silent
	 * track on Windows, then the animation's audio tracks. The caller disposes objects through
	 * disposables.
	 */
	private Movie createFullQualityMovie(Animation animation,
			FeedbackMonitor monitor, Vector<QTObject> disposables)
			throws IOException, QTException, Exception {
		
		// create a file to hold the full quality movie
		File fullQualityFile = FileManager.createTempFile(-1, null, "movie", //$NON-NLS-1$
				null, true);
		
		System.out.println("creating full quality at: " + fullQualityFile);
		
		QTFile fullQualityQTFile = MiscQT.getQTFile(fullQualityFile, true);

		// creator 'TVOD', flags 0x90000000
		Movie theMovie = Movie.createMovieFile(fullQualityQTFile,
				StdQTConstants.kMoviePlayer,
				-1879048192);

		// add the video track
		QTVideoData.addVideoTrack(theMovie, animation,
				monitor, disposables);
		
		// inform the user if audio is being handled
		if (monitor != null) {
			if (animation.getAudioFiles().length != 0) {
				monitor
						.setNote(Strings.Get("QTUtils.StepMessageAudio")); //$NON-NLS-1$
			} else {
				monitor
						.setNote(Strings.Get("QTUtils.StepProcessing")); //$NON-NLS-1$
			}
			monitor.setIndeterminate(true);
		}

		
		// On Windows, add a silent audio track
		if (OSTricks.usingWindows && getSilentWavEntry() != null) {
			QTSoundData.addAudioEntryToMovie(getSilentWavEntry(), theMovie, true, null);
		}
		
		// add all the audio
		for (int j = 0; j < animation.getAudioTrackCount(); j++) {
			QTSoundData.addAudioTrackToMovie(
					animation.getAudioTrack(j), theMovie, true, null);
		}
		
		return theMovie;
	}

	/**
	 * True if any audio track contains "music" data. All tracks are scanned.
	 */
	private boolean containsMusicData(Animation animation) {
		boolean containsMusicData = false;
		for (int i = 0; i < animation.getAudioTrackCount(); i++) {
			if (animation.getAudioTrack(i).containsDataType("music")) { //$NON-NLS-1$
				containsMusicData = true;
			}
		}
		return containsMusicData;
	}

	static File sampleFile;

	static Movie sampleMovie;

}
