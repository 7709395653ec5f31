package com.obberex.print;

import com.obberex.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

/**
 * Arranges tiles on printed pages: a grid of rows and columns inside the page's margins, with
 * padding between the cells. A flip pattern turns some cells upside down, as folded cards need.
 * Sizes are in points (1/72 inch).
 */
public class PrintLayout {

	int orientation = PageFormat.PORTRAIT;
	int rows = 1;
	int columns = 1;
	int[] flipPattern = new int[] {0};
	Insets insets = new Insets(36, 36, 36, 36);
	int innerPadding = 0;
	Paper paper = new Paper();

	/** PageFormat.PORTRAIT or PageFormat.LANDSCAPE. */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getRows() {
		return rows;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getColumns() {
		return columns;
	}

	/**
	 * Which cells are turned upside down: cell i (counted row by row) is turned when
	 * pattern[i % pattern.length] is 1.
	 */
	public void setFlipPattern(int[] pattern) {
		flipPattern = pattern.clone();
	}

	/** Whether cell i is turned upside down. */
	public boolean isFlipped(int i) {
		return flipPattern.length>0 && flipPattern[i % flipPattern.length]==1;
	}

	/** The margins of the page. */
	public void setInsets(Insets i) {
		insets = (Insets)i.clone();
	}

	public Insets getInsets() {
		return (Insets)insets.clone();
	}

	/** The space between two cells. */
	public void setInnerPadding(int padding) {
		innerPadding = padding;
	}

	public int getInnerPadding() {
		return innerPadding;
	}

	/** The width of a page in its orientation. */
	public int getPageWidth() {
		return (int)(orientation==PageFormat.PORTRAIT ? paper.getWidth() : paper.getHeight());
	}

	/** The height of a page in its orientation. */
	public int getPageHeight() {
		return (int)(orientation==PageFormat.PORTRAIT ? paper.getHeight() : paper.getWidth());
	}

	/**
	 * A page format of this layout's orientation whose imageable area is the whole paper: the
	 * margins are applied by the layout itself.
	 */
	public PageFormat createPageFormat() {
		PageFormat pf = new PageFormat();
		Paper p = (Paper)paper.clone();
		p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
		pf.setPaper(p);
		pf.setOrientation(orientation);
		return pf;
	}

	/**
	 * Creates one LayoutPaintable for each page, starting at the page startPage: page n holds the
	 * tiles from n * rows * columns on.
	 */
	public LayoutPaintable[] createPaintables(Paintable[] tiles, int startPage, int pageCount) {
		int perPage = rows * columns;
		LayoutPaintable[] pages = new LayoutPaintable[pageCount];
		for(int a = 0; a < pageCount; a++) {
			Paintable[] pageTiles = new Paintable[perPage];
			for(int b = 0; b < perPage; b++) {
				int i = (startPage + a) * perPage + b;
				if(i < tiles.length)
					pageTiles[b] = tiles[i];
			}
			pages[a] = new LayoutPaintable(this, pageTiles);
		}
		return pages;
	}

	/** A Printable of the pages createPaintables() makes, for a PageFormat from createPageFormat(). */
	public Printable createPrintable(Paintable[] tiles, int startPage, int pageCount) {
		final LayoutPaintable[] pages = createPaintables(tiles, startPage, pageCount);
		return new Printable() {
			public int print(Graphics g, PageFormat pf, int pageIndex) {
				if(pageIndex < 0 || pageIndex >= pages.length)
					return NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D)g.create();
				g2.translate(pf.getImageableX(), pf.getImageableY());
				pages[pageIndex].paint(g2);
				g2.dispose();
				return PAGE_EXISTS;
			}
		};
	}
}
