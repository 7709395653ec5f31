package com.obberex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obberex.awt.Paintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.wb.WBPrintDialog;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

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

	/**
	 * The web-site program's print dialog; the tiles of a sheet are those its print prints, and its
	 * preview shows numbered tiles put in the same order.
	 */
	static class SheetDialog extends WBPrintDialog {
		PrintLayout layout;

		SheetDialog(WebBlenderFrame frame, PrintLayout layout) {
			super(frame, frame.getDocumentEditor(), layout);
			this.layout = layout;
		}

		/** Picks the layout of that tip and gives each cell of the first sheet as "page" or "page upside down". */
		String[] sheet(String layoutTip) {
			click(getContentPane(), layoutTip);
			Paintable[] tiles = createPaintables(layout.getRows() * layout.getColumns());
			reorderForLayout(tiles);
			Paintable[] cells = layout.createPaintables(tiles, 0, 1)[0].getPaintables();
			String[] sheet = new String[cells.length];
			for(int a = 0; a < cells.length; a++)
				sheet[a] = cells[a] + (layout.isFlipped(a) ? " upside down" : "");
			return sheet;
		}

		static void click(Component c, String tip) {
			if(c instanceof AbstractButton && tip.equals(((AbstractButton)c).getToolTipText()))
				((AbstractButton)c).doClick();
			if(c instanceof Container) {
				Component[] k = ((Container)c).getComponents();
				for(int a = 0; a < k.length; a++)
					click(k[a], tip);
			}
		}
	}

	@Test
	public void tentAndBookletSheetsHoldThePagesInTheirFoldingOrder() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		final String[][] sheets = new String[2][];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				for(int a = 1; a <= 4; a++) {
					VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
					page.setName("page " + a);
					pages.add(page);
				}
				WebBlenderFrame frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				SheetDialog dialog = new SheetDialog(frame, new PrintLayout());
				sheets[0] = dialog.sheet("Tent");
				sheets[1] = dialog.sheet("Booklet");
				// neither is disposed: closing the program's last window quits it
			}
		});
		// a tent: page 1 upside down on top, page 2 below
		assertArrayEquals(new String[] {"\"page 1\" upside down", "\"page 2\""}, sheets[0]);
		// a booklet: pages 1 and 4 upside down on top, 2 and 3 below, as Print's booklet mode lays them out
		assertArrayEquals(new String[] {"\"page 1\" upside down", "\"page 4\" upside down", "\"page 2\"", "\"page 3\""}, sheets[1]);
	}
}
