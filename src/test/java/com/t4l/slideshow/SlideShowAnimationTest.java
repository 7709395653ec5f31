package com.t4l.slideshow;

import static org.junit.Assert.assertEquals;

import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlideShowAnimationTest {

	@BeforeClass
	public static void preferencesInMemory() {
		if (PreferenceManager.roaming == null)
			PreferenceManager.roaming = new PreferenceManager("SlideShowAnimationTest", new Properties());
	}

	private static Slide imageSlide(Color color, int w, int h) throws Exception {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		File f = File.createTempFile("slide", ".png");
		f.deleteOnExit();
		ImageIO.write(bi, "png", f);
		return new ImageFileSlide(f);
	}

	private static int paintFrame(SlideShowAnimation a, int index, int x, int y) {
		BufferedImage frame = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		a.paint(g, index);
		g.dispose();
		return frame.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void slidesAreStillFramesJoinedByTransitionsAndFittedToTheMovie() throws Exception {
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("SlideShowAnimationTest");
		settings.setDefaultSlideDurationInSecs(3);
		settings.setTransitionDurationInSecs(1);
		Slide red = imageSlide(Color.red, 40, 40);
		Slide blue = imageSlide(Color.blue, 80, 60);
		SlideShowAnimation a = new SlideShowAnimation(new Dimension(80, 60), new Slide[] {red, blue}, settings, null, false);

		int transitionFrames = SlideShowAnimation.FRAMES_PER_SECOND;
		assertEquals(2 + transitionFrames, a.getFrameCount());
		assertEquals(3 + 1 + 3, a.getLength(), 1e-6);
		assertEquals(3 * 600, a.getFrameLength(0, 600));
		assertEquals(600 / transitionFrames, a.getFrameLength(1, 600));
		// the square red slide is centered on black in the wider movie
		assertEquals(0xff0000, paintFrame(a, 0, 40, 30));
		assertEquals(0x000000, paintFrame(a, 0, 5, 30));
		assertEquals(0x0000ff, paintFrame(a, a.getFrameCount() - 1, 5, 30));
	}

	@Test
	public void anInitialColorOpensTheMovieWithATransitionIntoTheFirstSlide() throws Exception {
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings("SlideShowAnimationTest");
		settings.setDefaultSlideDurationInSecs(2);
		settings.setTransitionDurationInSecs(1);
		SlideShowAnimation a = new SlideShowAnimation(new Dimension(20, 20), new Slide[] {imageSlide(Color.white, 20, 20)}, settings, Color.black, false);

		assertEquals(SlideShowAnimation.FRAMES_PER_SECOND + 1, a.getFrameCount());
		assertEquals(0xffffff, paintFrame(a, a.getFrameCount() - 1, 10, 10));
		assertEquals(0, a.getAudioTrackCount());
	}
}
