/*
 * Exports a BricAwareAnimation to a SWF file through FSExporter, then writes an HTML page next to
 * it that embeds the SWF. exportMovie builds the exporter from preferences, adds every supported
 * audio entry of every track, then adds every bric animation in index order, and calls finish. The
 * frame rate is lowered when needed so the frame count stays within 16000. The optional
 * FeedbackMonitor is shared by these steps: it is indeterminate during audio and counts segments
 * during frames, and either step throws UserCancelledException once the user cancels. The
 * swf.export.usePNG key drives both the description and the exporter.
 */
package com.t4l.animation.export;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.util.Strings;
import com.welvovo.animation2d.handler.swf.FSExporter;
import com.welvovo.animation2d.handler.swf.FSSizeLimitException;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;

public class NewSWFAnimationExporter implements AnimationExporter {

	/**
	 * The single suffix this exporter offers; getMovieTypes returns this shared array itself.
	 */
	public static final String[] TYPES = { "swf" };

	/*
	 * If use PNG compression is true, we use it. Otherwise, we use jpeg.
	 */
	public static final boolean DEFAULT_USE_PNG = false;

	/**
	 * The quality of jpeg compression (0.0 to 1.0).
	 */
	public static final float DEFAULT_JPEG_QUALITY = 0.80f;

	/**
	 * Shows the SWF preference dialog and reports true whatever the user chose; type and animation
	 * are not consulted.
	 */
	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		final SWFPrefDialog dialog = new SWFPrefDialog(host, prefs);
		dialog.setVisible(true);
		return true;
	}

	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {

		String imageDescription;

		// Reads the same key and default as createExporter, so the description matches the
		// encoding the export will use; the third array entry is left null.
		if (prefs.getBoolean("swf.export.usePNG", DEFAULT_USE_PNG)) {
			imageDescription = Strings.Get("PNGImageEncoding");
		} else {
			imageDescription = Strings.Get("JPEGImageCompression");
		}

		final String musicDescription = Strings.Get("WAVMP3Audio");

		return new Object[] { imageDescription, musicDescription, null };

	}

	public String[] getMovieTypes() {
		return TYPES;
	}

	public boolean isMovieTypeEditable(String type) {
		return true;
	}

	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest,
			PreferenceManager prefs) {
		// Only BricAwareAnimation supplies the per-segment bric animations that addAnimations
		// needs, so anything else is rejected before any file is touched.
		if (!(animation instanceof BricAwareAnimation)) throw new IllegalArgumentException();

		if (dest == null) { // Means that the user closed the file dialog, so we
			throw new UserCancelledException(); // will tell the caller of this
		} // method that the user cancelled.

		// Audio is added before frames. Only a size limit is caught here; UserCancelledException
		// and other runtime exceptions pass to the caller.
		try {
			// Create the exporter:
			FSExporter exporter = createExporter(animation, dest, prefs);

			// Export the audio:
			addAudio(animation, exporter, monitor);

			// Export the frames:
			addAnimations((BricAwareAnimation) animation, exporter, monitor);

			// Finalize:
			exporter.finish();
		} catch (FSSizeLimitException fse) {
			ErrorManager.println(fse);
			// The monitor is finished first so progress stops, and the error dialog is owned by
			// the frame holding the feedback panel if there is one, else it has no owner.
			Frame owner = null;
			if (monitor != null) {
				monitor.finish();
				if (monitor instanceof FeedbackPanel) {
					if (((FeedbackPanel) monitor).getParent() instanceof Frame) {
						owner = (Frame) ((FeedbackPanel) monitor).getParent();
					}
				}
			}
			MessageDialog.showErrorDialog(owner, "flash.export.sizeLimitError");
			// Null tells the caller no usable file was made, and no HTML page is written in this
			// case.
			return null;
		}
		// If we reached here, we created a swf, so we create a html file
		return createHTMLFile(animation, dest);
	}

	/**
	 * Writes name.html beside dest, deleting any existing file first. I/O errors are only printed,
	 * and the File built for the page is still returned.
	 */
	private File createHTMLFile(Animation animation, File dest) {
		File html = null;

		try {
			html = new File(dest.getParentFile(), MiscIO.getFileNameWithoutSuffix(dest) + ".html");
			if (html.exists()) {
				html.delete();
			}
			html.createNewFile();
			FileWriter fw = new FileWriter(html);
			BufferedWriter bw = new BufferedWriter(fw);
			// The finally closes the FileWriter even when writing throws.
			try {
				writeSWFHTML(bw, animation, dest.getName());
				bw.flush();
				bw.close();
			} finally {
				fw.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * For each segment the exporter's image source is set just before addAnimation, so the images
	 * or files match the animation added next; the instance is disposed once it has been added.
	 */
	private void addAnimations(BricAwareAnimation animation, FSExporter exporter, FeedbackMonitor monitor) {
		final int animationCount = animation.getBricAnimationCount();

		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(animationCount);
		}

		for (int i = 0; i < animationCount; i++) {
			if (monitor != null) {
				// Cancellation is checked before each segment, so a cancel takes effect between
				// segments, not inside one.
				if (monitor.isCancelled()) {
					throw new UserCancelledException();
				}
				monitor.setNote(Strings.Get("WritingFrame", i + 1));
				// Progress counts the segments already written, out of a maximum of
				// animationCount, while the note shows the 1-based segment number.
				monitor.setProgress(i);
			}

			final BricAnimationGenerator.BricAnimation2DInstance instance = animation.getBricAnimation(i);
			if (instance.useFiles()) {
				exporter.setImageFiles(instance.getFiles());
			} else {
				exporter.setImages(instance.getImages());
			}
			exporter.addAnimation(instance.getAnimation2D(), instance.getDuration());
			instance.dispose();
		}
	}

	/**
	 * Frame rate comes from getFrameRate, frame size from the animation, and the encoding settings
	 * from the swf.export preferences.
	 */
	private FSExporter createExporter(Animation animation, File dest, PreferenceManager prefs) {
		final int framesPerSecond = getFrameRate(animation, prefs);
		final FSExporter exporter = new FSExporter(dest, framesPerSecond, animation.getWidth(), animation.getHeight());

		final boolean usingPNG = prefs.getBoolean("swf.export.usePNG", DEFAULT_USE_PNG);
		exporter.setUsingPNG(usingPNG);

		final float jpegQuality = prefs.getFloat("swf.export.jpegQuality", DEFAULT_JPEG_QUALITY);
		exporter.setJPEGQuality(jpegQuality);

		return exporter;
	}

	protected void addAudio(Animation animation, FSExporter exporter, FeedbackMonitor monitor) {
		// Audio has no count to report, so the monitor is switched to indeterminate until
		// addAnimations resets it.
		if (monitor != null) monitor.setIndeterminate(true);

		for (int i = 0; i < animation.getAudioTrackCount(); i++) {
			final AudioTrack track = animation.getAudioTrack(i);
			addAudioTrack(track, exporter, monitor);
		}
	}

	protected void addAudioTrack(AudioTrack track, FSExporter exporter, FeedbackMonitor monitor) {
		for (int i = 0; i < track.getAudioEntryCount(); i++) {
			final AudioEntry entry = track.getAudioEntry(i);
			addAudioEntry(entry, exporter, monitor);
		}
	}

	/**
	 * Cancellation is checked per entry. Entries whose file is unsupported, or that
	 * SWFAudioUtils.resampleAudio rejects, are skipped without notice. Otherwise the exporter gets
	 * the volume, the start time, the end time as start plus duration, and the natural duration,
	 * all as floats.
	 */
	protected void addAudioEntry(AudioEntry entry, FSExporter exporter, FeedbackMonitor monitor) {

		if (monitor != null) {
			if (monitor.isCancelled()) {
				throw new UserCancelledException();
			}
			monitor.setNote(Strings.Get("WritingAudio", entry.getName()));
		}

		if (!isAudioFileSupported(entry.getFile())) {
			return; // Unsupported audio is skipped.
		}

		if (!SWFAudioUtils.resampleAudio(entry)) {
			return;
		}

		exporter.addAudio(entry.getFile(), entry.getVolume(), (float) entry.getStartTime(), (float) (entry
				.getStartTime() + entry.getDuration()), (float) entry.getNaturalDuration());
	}

	public static boolean isAnimationLengthSupported(Animation animation) {
		// Whole seconds rounded up are compared, e.g. a length of 16000.2 gives 16001 and is
		// refused.
		if (Math.ceil(animation.getLength()) > 16000) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false if we won't be able to deal with this frame rate.
	 */
	public static boolean isFrameRateSupported(Animation animation, PreferenceManager prefs) {

		// Frames are counted as length times fps, truncated, plus one; 10.5 s at the default 24
		// fps gives 253. More than 16000 frames returns false.
		final int framesPerSecond = prefs.getInt("Frames.transitionRate", 24);
		final int totalFrames = (int) (animation.getLength() * framesPerSecond) + 1;
		if (totalFrames > 16000) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps the preferred rate when its frame count fits in 16000, otherwise lowers it. For
	 * example, 1000 s at 24 fps gives 24001 frames, so the rate becomes floor(16000 / 1001) = 15.
	 * A length of 20000 s gives 0, which is raised to 1.
	 */
	private static int getFrameRate(Animation animation, PreferenceManager prefs) {

		final int prefsFPS = prefs.getInt("Frames.transitionRate", 24);
		final int totalFrames = (int) (animation.getLength() * prefsFPS) + 1;
		if (totalFrames <= 16000) {
			return prefsFPS;
		}
		int maxFPS = (int) Math.floor(16000 / (animation.getLength() + 1));
		if (maxFPS < 1) {
			maxFPS = 1;
		}
		return maxFPS;

	}

	/**
	 * Decided by the lower-cased suffix alone: a missing suffix or MIDI is refused. Any other
	 * suffix is accepted when QTMiddleMan.isQTJavaWorking() is true; otherwise only AIFF and WAVE
	 * forms are accepted, plus MP3 if SWFAudioUtils.testAudioFile accepts the file.
	 */
	public static boolean isAudioFileSupported(File file) {

		String suffix = MiscIO.getSuffix(file);
		if (suffix == null || suffix.length() == 0) {
			return false;
		} // We don't support files with no suffix

		suffix = suffix.toLowerCase();

		if (suffix.equals("midi") || suffix.equals("mid")) {
			return false;
		}

		if (QTMiddleMan.isQTJavaWorking()) {
			return true; // If there is QuickTime, we should be able to convert
		} // stuff to wave or AIFF, no problem.

		if (suffix.equals("aif") || suffix.equals("aiff") || suffix.equals("wav") || suffix.equals("wave")) {
			return true;
		}

		if (suffix.equals("mp3")) {
			return SWFAudioUtils.testAudioFile(file);
		} // MP3 is OK if the file passes the test.

		return false;
	}

	/**
	 * Writes a page that centres the SWF at the animation's width and height in a full-window
	 * white table cell, with looping off. The title and object names come from the HTML-encoded
	 * file name without its suffix, while swfname is written as given.
	 */
	private void writeSWFHTML(BufferedWriter writer, Animation animation, String swfname) throws IOException {

		final String title = HTMLUtils.encode(MiscIO.getFileNameWithoutSuffix(swfname));
		final int width = animation.getWidth();
		final int height = animation.getHeight();
		final String lf = SystemConfiguration.getLineSeparator();

		writer.write( // no i18n
				"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf + "");
		writer.write( // no i18n
				"<html>" + lf + "");
		writer.write( // no i18n
				"<head>" + lf + "");
		writer.write( // no i18n
				"<title>" + title + "</title>" + lf + "");
		writer.write( // no i18n
				"</head>" + lf + "");
		writer.write( // no i18n
				"<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">"
						+ lf + ""); // no i18n
		writer.write( // no i18n
				"<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">" + lf + "");
		writer.write( // no i18n
				"<tr>" + lf + "");
		writer.write( // no i18n
				"<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">" + lf + ""); // no i18n
		writer.write( // no i18n
				lf + "");
		writer
				.write( // no i18n
						"<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\""
								+ title + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\">" + lf + ""); // no i18n
		writer.write( // no i18n
				"<param name=\"movie\" value=\"" + swfname + "\">" + lf + ""); // no i18n
		writer.write( // no i18n
				"<param name=\"loop\" value=\"false\">" + lf + ""); // no i18n
		writer.write( // no i18n
				"<param name=\"quality\" value=\"high\">" + lf + ""); // no i18n
		writer.write( // no i18n
				"<embed NAME=\"" + title + "\" SRC=\"" + swfname + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height
						+ "\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\">" + lf + ""); // no i18n
		writer.write( // no i18n
				"</object>" + lf + "");
		writer.write( // no i18n
				lf + "");
		writer.write( // no i18n
				"</td>" + lf + "");
		writer.write( // no i18n
				"</tr>" + lf + "");
		writer.write( // no i18n
				"</table>" + lf + ""); // no i18n
		writer.write( // no i18n
				lf + "");
		writer.write( // no i18n
				"</body>" + lf + "");
		writer.write( // no i18n
				"</html>" + lf + "");

	}
}
