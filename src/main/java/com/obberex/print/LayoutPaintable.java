package com.obberex.print;

import com.obberex.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * One page of a PrintLayout: its tiles, each scaled to fit its cell and centered in it.
 */
public class LayoutPaintable implements Paintable {

	PrintLayout layout;
	Paintable[] tiles;

	/**
	 * @param tiles the tiles of the cells, row by row; a null tile leaves its cell empty.
	 */
	public LayoutPaintable(PrintLayout layout, Paintable[] tiles) {
		this.layout = layout;
		this.tiles = tiles;
	}

	public Paintable[] getPaintables() {
		return tiles;
	}

	public int getWidth() {
		return layout.getPageWidth();
	}

	public int getHeight() {
		return layout.getPageHeight();
	}

	/** The bounds of cell i (counted row by row) on the page. */
	public Rectangle getCell(int i) {
		Insets insets = layout.getInsets();
		int pad = layout.getInnerPadding();
		int columns = layout.getColumns();
		int rows = layout.getRows();
		float w = (float)(getWidth() - insets.left - insets.right - pad * (columns - 1)) / columns;
		float h = (float)(getHeight() - insets.top - insets.bottom - pad * (rows - 1)) / rows;
		int column = i % columns;
		int row = i / columns;
		int x = insets.left + (int)(column * (w + pad));
		int y = insets.top + (int)(row * (h + pad));
		return new Rectangle(x, y, (int)w, (int)h);
	}

	public void paint(Graphics2D g) {
		for(int a = 0; a < tiles.length; a++) {
			Paintable tile = tiles[a];
			if(tile==null || tile.getWidth()<=0 || tile.getHeight()<=0) continue;
			Rectangle cell = getCell(a);
			double scale = Math.min((double)cell.width / tile.getWidth(), (double)cell.height / tile.getHeight());
			Graphics2D g2 = (Graphics2D)g.create();
			g2.clipRect(cell.x, cell.y, cell.width, cell.height);
			g2.translate(cell.getCenterX(), cell.getCenterY());
			if(layout.isFlipped(a))
				g2.rotate(Math.PI);
			g2.scale(scale, scale);
			g2.translate(-tile.getWidth() / 2.0, -tile.getHeight() / 2.0);
			tile.paint(g2);
			g2.dispose();
		}
	}
}
