/*
 * Checks that the JMF exporter copies every frame of a chosen movie into the AVI it returns. The
 * exporter asks for its source movie in a file chooser and blocks there, so it runs on the event
 * thread. The test thread finds the showing chooser through AnimationExportDialogTest and approves
 * the movie on the event thread. It then polls for the export's result and reads the AVI back
 * frame by frame.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.jmf.JMFFrameIterator;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class JMFAnimationExporterTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		// Loading the class runs its static initializer once, before any test in this class.
		Class.forName("com.t4l.frames.Frames");
	}

	@Test
	public void theFramesOfThePickedMovieAreWrittenToTheAvi() throws Exception {
		final File mov = new File(getClass().getResource("ten-rgb-frames-5fps.mov").toURI());
		final File avi = File.createTempFile("export", ".avi");
		avi.deleteOnExit();
		// Holds either the exporter's return value or the Throwable it threw, so the polling loop
		// sees both outcomes; null means the export is still running.
		final Object[] result = new Object[1];
		// the exporter asks for its source movie in a file dialog, on the event thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					result[0] = new JMFAnimationExporter().exportMovie(null, null, null, avi, null);
				} catch (Throwable t) {
					result[0] = t;
				}
			}
		});
		final JFileChooser chooser = AnimationExportDialogTest.showingChooser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(mov);
				chooser.approveSelection();
			}
		});
		// Polls at most 600 times, 100 ms apart, which is about 60 seconds; if the export never
		// ends, result stays null and the assertEquals below fails instead of hanging.
		for (int tries = 0; tries < 600 && result[0] == null; tries++) {
			Thread.sleep(100);
		}
		assertEquals(avi, result[0]);

		JMFFrameIterator frames = new JMFFrameIterator(avi);
		BufferedImage bi = null;
		int count = 0;
		while (frames.hasNext()) {
			// nextFrame is handed the previous image each time, so bi ends up holding the last
			// frame read.
			bi = frames.nextFrame(bi);
			count++;
		}
		assertEquals(10, count);
		// the last frame's red, 225, kept to the five bits a 16-bit frame holds
		assertEquals(0xe0, bi.getRGB(0, 0) >> 16 & 0xff);
	}
}
