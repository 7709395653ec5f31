/*
 * Builds pages holding a two-colour picture and paints them into images to check where the picture
 * lands. Another test checks that a cloned picture keeps its pixels after the source is cached and
 * a new image of the same size and type is checked out from ImageUtilities. A third checks that a
 * page thumbnail is made again after clearThumbnails. The pageWithPicture, paint and startFrames
 * helpers also serve the action tests.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.t4l.image.ImageUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class VisualImageTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	/** A 100 x 50 white page holding a 20 x 10 picture, red on the left and blue on the right, fitted into 10,10 80 x 40. */
	public static VisualCanvas pageWithPicture(int left, int right) {
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 10; y++) {
				// Columns 0 to 9 take the left colour and columns 10 to 19 the right.
				bi.setRGB(x, y, x < 10 ? left : right);
			}
		}
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 50);
		VisualImage picture = new VisualImage(bi);
		canvas.add(picture, false);
		// Fitting 20 x 10 into 80 x 40 scales by 4, so the left half covers 10 to 50 on the page
		// and the right half 50 to 90.
		picture.setBounds(new Rectangle2D.Double(10, 10, 80, 40));
		return canvas;
	}

	public static BufferedImage paint(VisualCanvas canvas) {
		BufferedImage bi = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		// The image matches the 100 x 50 page, so page points map one to one onto pixels.
		canvas.paint(bi);
		return bi;
	}

	@Test
	public void aPictureFittedOnItsPagePaintsThere() {
		BufferedImage bi = paint(pageWithPicture(0xff0000, 0x0000ff));
		// x 5 is left of the picture, x 25 falls in the red half and x 75 in the blue half, all at
		// y 30 within 10 to 50.
		assertEquals(0xffffff, bi.getRGB(5, 25) & 0xffffff);
		assertEquals(0xff0000, bi.getRGB(25, 30) & 0xffffff);
		assertEquals(0x0000ff, bi.getRGB(75, 30) & 0xffffff);
	}

	@Test
	public void aCopyKeepsItsPixelsWhenTheSourceIsCachedAndANewImageIsMade() throws Exception {
		BufferedImage red = new BufferedImage(23, 11, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 23; x++) {
			for (int y = 0; y < 11; y++) {
				red.setRGB(x, y, 0xff0000);
			}
		}
		File file = File.createTempFile("red", ".png");
		file.deleteOnExit();
		ImageIO.write(red, "png", file);
		VisualImage picture = new VisualImage(file, null);
		VisualImage copy = picture.clone(true);
		int type = copy.getBufferedImage().getType();
		picture.cacheOriginal();
		// This image has the copy's size and type and is then painted blue. The copy must still
		// read red afterward, so its pixels must not be this image's.
		BufferedImage other = ImageUtilities.checkoutImage(23, 11, type, true);
		for (int x = 0; x < 23; x++) {
			for (int y = 0; y < 11; y++) {
				other.setRGB(x, y, 0x0000ff);
			}
		}
		assertEquals(0xff0000, copy.getBufferedImage().getRGB(5, 5) & 0xffffff);
	}

	@Test
	public void aPageThumbnailClearedByAChangeIsMadeAgainWhenAsked() {
		VisualCanvas page = pageWithPicture(0xff0000, 0x0000ff);
		page.clearThumbnails();
		// The thumbnail is the page's own 100 x 50 size, so 25,30 falls in the red half as in a
		// full paint.
		BufferedImage bi = page.getLastThumbnail(null, new Dimension(100, 50), true, null);
		assertEquals(0xff0000, bi.getRGB(25, 30) & 0xffffff);
	}
}
