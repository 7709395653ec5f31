/*
 * Exports a one-page site through HTMLWriter into a new temporary folder and checks that a picture
 * lying partly off the page is written as an image cropped to the part inside the page.
 */
package com.t4l.export;

import static org.junit.Assert.assertEquals;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.html.HTMLWriter;
import com.t4l.html.HTMLUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbstractExporterTest {

	@BeforeClass
	public static void start() throws Exception {
		// Class.forName runs WebBlender's static set-up before anything is exported.
		Class.forName("com.t4l.wb.WebBlender");
	}

	@Test
	public void aPictureHangingOffThePageIsExportedAsItsVisiblePart() throws Exception {
		// a picture, red on its left half and blue on its right, whose right half lies off the page
		BufferedImage picture = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 50, 40);
		g.setColor(Color.blue);
		g.fillRect(50, 0, 50, 40);
		g.dispose();
		VisualImage image = new VisualImage(picture);
		// The picture spans x 150 to 250 on a page 200 wide, so only its left 50 pixels, the red
		// half, lie on the page.
		image.setBounds(new Rectangle2D.Double(150, 30, 100, 40));
		VisualCanvas page = new VisualCanvas(Color.white, 200, 100, false);
		page.setValue(HTMLUtils.KEY_PUBLISHNAME, "index.html");
		page.add(image, false);
		new VisualCanvasGroup(true).add(page);
		File dir = Files.createTempDirectory("site").toFile();
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(
				new VisualCanvas(Color.white, 200, 100, false), new VisualCanvas(Color.white, 200, 100, false),
				new Exportable[] { page }, null);

		// The export must write exactly one image file, into the images folder.
		File[] images = new File(dir, "images").listFiles();
		assertEquals(1, images.length);
		BufferedImage written = ImageIO.read(images[0]);
		// 50 by 40 is the visible part alone; the full picture would be 100 wide.
		assertEquals(50, written.getWidth());
		assertEquals(40, written.getHeight());
		// Pixel (45, 20) lies near the right edge of the cropped image; being red shows that the
		// left half was kept and the blue right half was dropped.
		Color right = new Color(written.getRGB(45, 20));
		assertEquals(true, right.getRed() > 200 && right.getBlue() < 60);
	}
}
