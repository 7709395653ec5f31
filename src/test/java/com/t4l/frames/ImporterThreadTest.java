/*
 * Checks that ImporterThread turns the frames of a FrameImporter into a named VisualCanvasGroup
 * with one canvas per frame. It also checks that an import whose monitor is already cancelled
 * makes no group. The stub importer serves three blank 8x6 images; their lengths, counted on a
 * time scale of 600 per second, give durations of 0.5, 1 and 0.25 s.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.FeedbackPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImporterThreadTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	/** Three 8x6 frames of 300, 600 and 150 units of 1/600 s. */
	static FrameImporter movie() {
		return new FrameImporter() {
			// With getTimeScale at 600: 300 / 600 = 0.5 s, 600 / 600 = 1 s and 150 / 600 = 0.25 s.
			int[] lengths = { 300, 600, 150 };
			int next = 0;

			public Dimension getSize() {
				return new Dimension(8, 6);
			}

			public int getImageType() {
				return BufferedImage.TYPE_INT_RGB;
			}

			public boolean hasNext() {
				return next < lengths.length;
			}

			public BufferedImage nextFrame(BufferedImage dest) {
				// Returns null once all three frames are served; dest is ignored and a new image
				// is made each time.
				if (!hasNext()) return null;
				next++;
				return new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
			}

			public int getFrameLength(int n) {
				return lengths[n];
			}

			public int getTimeScale() {
				return 600;
			}

			public AudioTrack[] getAudioTracks() {
				return new AudioTrack[0];
			}

			public void dispose() {
			}
		};
	}

	@Test
	public void eachMovieFrameBecomesAFrameOfItsLength() {
		// createGroup runs directly on the test thread, with null as the first argument and as the
		// monitor.
		VisualCanvasGroup g = new ImporterThread(null, movie(), "Clip", null).createGroup();
		assertEquals("Clip", g.getName());
		assertEquals(3, g.getChildCount());
		assertEquals(0.5f, ((VisualCanvas) g.getChildAt(0)).getDuration(), 1e-6);
		assertEquals(1f, ((VisualCanvas) g.getChildAt(1)).getDuration(), 1e-6);
		assertEquals(0.25f, ((VisualCanvas) g.getChildAt(2)).getDuration(), 1e-6);
		assertEquals(8, ((VisualCanvas) g.getChildAt(0)).getWidth());
	}

	@Test
	public void aCancelledImportMakesNoGroup() {
		FeedbackPanel monitor = new FeedbackPanel("", 0, 3);
		// The monitor is cancelled before createGroup runs, so the import meets a cancelled
		// monitor from the start.
		monitor.cancel();
		assertNull(new ImporterThread(null, movie(), "Clip", monitor).createGroup());
	}
}
