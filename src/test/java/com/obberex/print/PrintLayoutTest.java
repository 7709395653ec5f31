package com.obberex.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obberex.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.Test;

public class PrintLayoutTest {

	static class Tile implements Paintable {
		AffineTransform painted;

		public int getWidth() {
			return 100;
		}

		public int getHeight() {
			return 200;
		}

		public void paint(Graphics2D g) {
			painted = g.getTransform();
		}
	}

	@Test
	public void tilesFillTheCellsOfEachPage() throws Exception {
		PrintLayout layout = new PrintLayout();
		layout.setRows(2);
		layout.setColumns(2);
		layout.setInsets(new Insets(36, 36, 36, 36));
		layout.setInnerPadding(10);
		layout.setFlipPattern(new int[] {1, 0});
		Tile[] tiles = new Tile[5];
		for(int a = 0; a < tiles.length; a++)
			tiles[a] = new Tile();

		LayoutPaintable[] pages = layout.createPaintables(tiles, 0, 2);
		assertEquals(2, pages.length);
		assertSame(tiles[4], pages[1].getPaintables()[0]);
		assertNull(pages[1].getPaintables()[1]);
		// letter paper, portrait: 612 x 792 points
		assertEquals(new Rectangle(311, 401, 265, 355), pages[0].getCell(3));

		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		pages[0].paint(g);
		// cell 0 is turned upside down, cell 1 is not; both scale the tile to fit the cell
		assertTrue(tiles[0].painted.getScaleX() < 0);
		assertTrue(tiles[1].painted.getScaleX() > 0);
		assertEquals(355.0 / 200, tiles[1].painted.getScaleY(), 1e-6);

		layout.setOrientation(PageFormat.LANDSCAPE);
		assertEquals(792, pages[0].getWidth());
		Printable printable = layout.createPrintable(tiles, 0, 2);
		PageFormat pf = layout.createPageFormat();
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, pf, 1));
		assertEquals(Printable.NO_SUCH_PAGE, printable.print(g, pf, 2));
		g.dispose();
	}
}
