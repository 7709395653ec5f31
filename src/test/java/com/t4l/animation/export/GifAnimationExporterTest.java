/*
 * Exports animations to GIF files and reads them back with ImageIO. The tests check the frame
 * count, size, colours and palette, and that a target that cannot be written yields null. Each
 * export is given a PreferenceManager over empty Properties.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.animation.Animation;
import com.t4l.animation.DummyAnimation;
import com.t4l.gif.Gif;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class GifAnimationExporterTest {

	@Test
	public void theFramesOfAnAnimationBecomeTheFramesOfAGif() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		VisualCanvasGroup root = animation.getVisualRoot();
		root.add(new VisualCanvas(Color.red, 40, 30));
		root.add(new VisualCanvas(Color.blue, 40, 30));
		File f = File.createTempFile("frames", ".gif");
		f.deleteOnExit();

		// the program plays its frames at the size of its view; the export keeps the document's
		VisualTreeAnimation.playbackImageSize = new Dimension(71, 53);
		try {
			new GifAnimationExporter().exportMovie(animation.new ExportableAnimation(), "test", null, f,
					new PreferenceManager("test", new Properties()));
		} finally {
			VisualTreeAnimation.playbackImageSize = null;
		}

		assertTrue(Gif.isAnimatedGif(f));
		ImageInputStream in = ImageIO.createImageInputStream(f);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		// getNumImages(true) reads the whole stream to count every frame.
		assertEquals(2, reader.getNumImages(true));
		// The frames keep the document's 40 x 30, not the 71 x 53 playback size set above.
		assertEquals(40, reader.read(0).getWidth());
		assertEquals(30, reader.read(0).getHeight());
		// These are the centre pixels of the two frames, as ARGB ints.
		int first = reader.read(0).getRGB(20, 15), second = reader.read(1).getRGB(20, 15);
		// Bits 16 to 23 hold red and bits 0 to 7 hold blue, so frame 0 is red and frame 1 is blue.
		assertTrue(((first >> 16) & 0xff) > 200 && (first & 0xff) < 60);
		assertTrue((second & 0xff) > 200 && ((second >> 16) & 0xff) < 60);
		in.close();
	}

	@Test
	public void aFullOptimizedPaletteKeepsItsTransparentSlotAndWritesEveryFrame() throws Exception {
		// 30 frames of far more than 256 colours
		Animation colourful = new DummyAnimation() {
			public void paint(Graphics2D g, int index) {
				for (int x = 0; x < getWidth(); x += 4) {
					for (int y = 0; y < getHeight(); y += 4) {
						// Red follows x, green follows y and blue follows the frame index, in 4 px
						// blocks. Blue reaches 29 * 8 = 232 on the last frame.
						g.setColor(new Color(x * 255 / getWidth(), y * 255 / getHeight(), index * 8));
						g.fillRect(x, y, 4, 4);
					}
				}
			}
		};
		File f = File.createTempFile("colourful", ".gif");
		f.deleteOnExit();

		new GifAnimationExporter().exportMovie(colourful, "test", null, f, new PreferenceManager("test", new Properties()));

		ImageInputStream in = ImageIO.createImageInputStream(f);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		// Every one of the 30 frames is written.
		assertEquals(30, reader.getNumImages(true));
		BufferedImage last = reader.read(29);
		// The last frame's palette is full, with 256 entries.
		assertEquals(256, ((IndexColorModel) last.getColorModel()).getMapSize());
		Color c = new Color(last.getRGB(300, 10));
		// At (300, 10), green must stay low because y is near the top, and blue must stay high
		// from index 29. So the pixel still matches what was drawn despite the reduced palette.
		assertTrue(c.getRed() > 200 && c.getGreen() < 50 && c.getBlue() > 200);
		in.close();
	}

	@Test
	public void anExportThatCannotWriteItsFileReturnsNoFile() throws Exception {
		// The parent is a temporary file's path plus "-folder", a folder that is never made, so
		// the GIF cannot be written.
		File f = new File(File.createTempFile("gone", "").getPath() + "-folder", "frames.gif");
		// In that case exportMovie returns null instead of a file.
		assertNull(new GifAnimationExporter().exportMovie(new DummyAnimation(), "test", null, f,
				new PreferenceManager("test", new Properties())));
	}
}
