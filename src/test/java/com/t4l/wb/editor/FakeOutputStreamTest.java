package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.image.PngImageToolkit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FakeOutputStreamTest {
	@Test
	public void measuresThePngSizeTheOptimizeDialogShows() throws Exception {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillOval(5, 5, 20, 15);
		g.dispose();

		FakeOutputStream out = new FakeOutputStream();
		PngImageToolkit.exportPNG(bi, out, true);
		out.close();
		assertEquals(PngImageToolkit.exportPNG(bi).length, out.getLength());
	}
}
