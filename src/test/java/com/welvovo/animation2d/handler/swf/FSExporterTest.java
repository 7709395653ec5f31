package com.welvovo.animation2d.handler.swf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.flagstone.transform.DefineTag;
import com.flagstone.transform.Movie;
import com.flagstone.transform.ShowFrame;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.Test;

public class FSExporterTest {

	static BufferedImage image(Color c) {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		return bi;
	}

	@Test
	public void writesOneFramePerTickAndAPictureOnlyWhenItChanges() throws Exception {
		File f = File.createTempFile("fsexporter", ".swf");
		f.deleteOnExit();
		FSExporter exporter = new FSExporter(f, 10, 40, 30);
		exporter.setImages(new BufferedImage[] { image(Color.red) });
		exporter.addAnimation(new StaticImageAnimation2D(), 0.5f);
		exporter.setImages(new BufferedImage[] { image(Color.blue) });
		exporter.addAnimation(new StaticImageAnimation2D(), 0.3f);
		exporter.finish();

		Movie movie = new Movie();
		movie.decodeFromFile(f);
		List tags = movie.getObjects();
		int frames = 0;
		int definitions = 0;
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i) instanceof ShowFrame)
				frames++;
			if (tags.get(i) instanceof DefineTag)
				definitions++;
		}
		assertEquals(8, frames);
		// an image and its shape for the red and for the blue picture
		assertEquals(4, definitions);
	}

	@Test
	public void refusesMoreFramesThanAPlayerShows() {
		FSExporter exporter = new FSExporter(new File("unused.swf"), 24, 10, 10);
		exporter.setImages(new BufferedImage[] { image(Color.red) });
		try {
			exporter.addAnimation(new StaticImageAnimation2D(), 16001 / 24f + 1);
			fail();
		} catch (FSSizeLimitException e) {
		}
	}
}
