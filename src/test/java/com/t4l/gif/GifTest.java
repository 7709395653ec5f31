/*
 * Writes a two-frame animated GIF with Gif and reads it back with ImageIO to check the frame
 * count, the colours and the second frame's delay. It also checks that isAnimatedGif tells this
 * file apart from a still GIF written by ImageIO. Every frame is a 4x4 image filled with one
 * colour by filled.
 */
package com.t4l.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class GifTest {

	@Test
	public void framesAreWrittenWithTheirDelaysAndColours() throws Exception {
		// A three-entry palette of black, red and green, with index 0 as the transparent entry.
		IndexColorModel palette = new IndexColorModel(8, 3, new byte[] {0, (byte) 255, 0}, new byte[] {0, 0, (byte) 255},
				new byte[] {0, 0, 0}, 0);
		Gif gif = new Gif(palette, 2);
		gif.setLogicalDisplay(new Dimension(4, 4), -1);
		// The near-red and near-green fills are expected to come back as the palette's pure red
		// and green, 0xffff0000 and 0xff00ff00.
		gif.addFrame(filled(new Color(250, 10, 10)), false);
		gif.addFrame(filled(new Color(10, 240, 0)), true);
		// Delays are set after the frames are added; GIF counts them in hundredths of a second,
		// and the 25 is read back below.
		gif.getFrameAt(0).setDelay(10);
		gif.getFrameAt(1).setDelay(25);
		File f = File.createTempFile("gif", ".gif");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		gif.encode(out);
		out.close();

		assertTrue(Gif.isAnimatedGif(f));
		ImageInputStream in = ImageIO.createImageInputStream(f);
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		assertEquals(2, reader.getNumImages(true));
		assertEquals(0xffff0000, reader.read(0).getRGB(1, 1));
		assertEquals(0xff00ff00, reader.read(1).getRGB(2, 2));
		// In the standard GIF image metadata tree, each frame's delay sits on its
		// GraphicControlExtension node.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
		assertEquals("25", control.getAttribute("delayTime"));
		in.close();
	}

	@Test
	public void aStillGifIsNotAnimated() throws Exception {
		File f = File.createTempFile("still", ".gif");
		f.deleteOnExit();
		// ImageIO's own GIF writer makes a single-image file to compare against.
		ImageIO.write(filled(Color.red), "gif", f);
		assertFalse(Gif.isAnimatedGif(f));
	}

	private static BufferedImage filled(Color c) {
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		return bi;
	}
}
