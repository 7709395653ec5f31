package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.gif.Gif;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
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

		new GifAnimationExporter().exportMovie(animation.new ExportableAnimation(), "test", null, f,
				new PreferenceManager("test", new Properties()));

		assertTrue(Gif.isAnimatedGif(f));
		ImageInputStream in = ImageIO.createImageInputStream(f);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		assertEquals(2, reader.getNumImages(true));
		assertEquals(40, reader.read(0).getWidth());
		int first = reader.read(0).getRGB(20, 15), second = reader.read(1).getRGB(20, 15);
		assertTrue(((first >> 16) & 0xff) > 200 && (first & 0xff) < 60);
		assertTrue((second & 0xff) > 200 && ((second >> 16) & 0xff) < 60);
		in.close();
	}
}
