/*
 * Builds VisualTreeAnimations from short white frames, exports them as animated GIFs and reads
 * every frame back with ImageIO. The tests cover a canvas zoom toward a rectangle, a wipe from a
 * red frame to a white one, and a picture flying in from the left. The fly-in is also exported to
 * Flash, where its JPEG image tags are counted. The expected frame counts are 24 GIF frames for
 * each second of an animated frame, and one for a still half-second frame. Frames is loaded first
 * for its static setup.
 */
package com.t4l.visual.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.animation.export.NewSWFAnimationExporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.Transition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.effects.ManagedObjectAnimation;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exports play a canvas's pan and zoom, a transition and a member's effect over their durations. */
public class ExportableAnimationTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	/** A 40 x 30 white frame of the given seconds, holding a red 20 x 15 picture at its top left. */
	static VisualCanvas frame(double seconds, boolean picture) {
		VisualCanvas c = new VisualCanvas(Color.white, 40, 30);
		// Cadence is the frame's length in the canvas's time units: seconds times its time scale,
		// so 0.5 gives half the time scale.
		c.setCadence((int) (seconds * c.getTimeScale()));
		if (picture) {
			BufferedImage bi = new BufferedImage(20, 15, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 20; x++) {
				for (int y = 0; y < 15; y++) {
					bi.setRGB(x, y, 0xff0000);
				}
			}
			c.add(new VisualImage(bi), false);
		}
		return c;
	}

	static BufferedImage[] exportGif(VisualTreeAnimation animation) throws Exception {
		File f = File.createTempFile("export", ".gif");
		f.deleteOnExit();
		// ExportableAnimation is an inner class, built on this animation. The exporter gets a
		// PreferenceManager made from empty Properties.
		new GifAnimationExporter().exportMovie(animation.new ExportableAnimation(), "test", null, f,
				new PreferenceManager("test", new Properties()));
		ImageInputStream in = ImageIO.createImageInputStream(f);
		// The first reader for the file is used, and getNumImages(true) scans the whole file to
		// count its frames.
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		BufferedImage[] b = new BufferedImage[reader.getNumImages(true)];
		for (int i = 0; i < b.length; i++) {
			b[i] = reader.read(i);
		}
		in.close();
		return b;
	}

	static boolean red(BufferedImage bi, int x, int y) {
		Color c = new Color(bi.getRGB(x, y));
		// The thresholds are loose rather than exact 0xff0000, because GIF frames store colours in
		// a palette.
		return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
	}

	@Test
	public void panAndZoomMovesFromTheWholeFrameToItsTarget() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		VisualCanvas c = frame(1, true);
		c.setCanvasAnimation(new ManagedCanvasAnimation(c, BasicCanvasEffects.ZOOM, BasicCanvasEffects.IN,
				new Rectangle2D.Double(20, 15, 20, 15)));
		c.setCanvasAnimationActive(true);
		animation.getVisualRoot().add(c);

		BufferedImage[] b = exportGif(animation);
		// At the start the whole frame shows, so red is at 5,5. Halfway, red still reaches 5,5 but
		// no longer 15,10. In the last frame only the target shows, and it holds no red.
		assertEquals(24, b.length);
		assertTrue(red(b[0], 5, 5));
		assertTrue(red(b[12], 5, 5) && !red(b[12], 15, 10));
		assertTrue(!red(b[23], 5, 5));
	}

	@Test
	public void aTransitionRunsFromTheFrameBeforeItToTheFrameAfterIt() throws Exception {
		TransitionManager.initialize();
		Transition wipe = null;
		Transition[] all = TransitionManager.getTransitions(false);
		for (int i = 0; i < all.length; i++) {
			// The wipe is found by its localized name, so this expects the name Wipe.
			if (all[i].getLocalizedName().equals("Wipe")) wipe = all[i];
		}
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		VisualCanvas before = frame(0.5, false);
		before.setBackgroundFill(Color.red);
		TransitionCanvas t = new TransitionCanvas(wipe, wipe.getDefaultOption(), 40, 30);
		// A cadence of one time scale makes the transition last one second.
		t.setCadence(t.getTimeScale());
		animation.getVisualRoot().add(before);
		animation.getVisualRoot().add(t);
		animation.getVisualRoot().add(frame(0.5, false));

		BufferedImage[] b = exportGif(animation);
		// The red and white still frames give one GIF frame each, with 24 for the one-second wipe
		// between them.
		assertEquals(1 + 24 + 1, b.length);
		int[] reds = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			// One index runs over all 40 x 30 pixels: column x % 40 and row x / 40, so 45 is
			// column 5 of row 1.
			for (int x = 0; x < 40 * 30; x++) {
				if (red(b[i], x % 40, x / 40)) reds[i]++;
			}
		}
		// The first wipe frame is still all red, a middle one is mixed, and the last frame, the
		// white one, has no red.
		assertEquals(40 * 30, reds[1]);
		assertTrue(reds[12] > 0 && reds[12] < 40 * 30);
		assertEquals(0, reds[25]);
	}

	@Test
	public void aPictureFlyingInMovesAcrossTheGifAndFlashFrames() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		VisualCanvas c = frame(1, true);
		VisualImage picture = (VisualImage) c.getChildAt(0);
		// The effect and its option are named by string keys.
		picture.setObjectAnimation(new ManagedObjectAnimation(picture, "TextEffectFlyIn", "TextEffectOptionLeft"));
		picture.setObjectAnimationActive(true);
		animation.getVisualRoot().add(frame(0.5, false));
		animation.getVisualRoot().add(c);

		BufferedImage[] b = exportGif(animation);
		// One GIF frame for the half-second blank frame, then 24 for the one-second frame holding
		// the fly-in.
		assertEquals(1 + 24, b.length);
		assertTrue(!red(b[1], 2, 5));
		// In the first fly-in frame the picture has not reached x 2. By frame 7 its right edge has
		// passed x 2 but not x 10, and by the last frame it is in place, covering x 10.
		assertTrue(red(b[7], 2, 5) && !red(b[7], 10, 5));
		assertTrue(red(b[24], 10, 5));

		File f = File.createTempFile("export", ".SWF");
		f.deleteOnExit();
		new NewSWFAnimationExporter().exportMovie(animation.new ExportableAnimation(), null, null, f,
				new PreferenceManager("test", new Properties()));
		Movie movie = new Movie();
		movie.decodeFromFile(f);
		int pictures = 0;
		for (Iterator i = movie.getObjects().iterator(); i.hasNext();) {
			if (((MovieTag) i.next()) instanceof DefineJPEGImage2) pictures++;
		}
		// The decoded movie must hold more than ten JPEG image definitions for the one-second
		// fly-in.
		assertTrue(pictures > 10);
	}
}
