/*
 * Previews, one page at a time, the pages a PrintLayout builds from an array of tiles: a center
 * view draws the current page scaled to fit, and a row of controls below steps between pages. The
 * page index and the tile array are shared by the paint code, the button listener and
 * updateControls. Each of these asks getPages for a fresh set of pages and pulls the index back
 * when the page count has shrunk.
 */
package com.obberex.print.swing;

import com.obberex.awt.Paintable;
import com.obberex.print.LayoutPaintable;
import com.obberex.print.PrintLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the pages a PrintLayout makes of some tiles, one page at a time, with buttons to step
 * through the pages. The pages are laid out again on every paint, so the preview follows the
 * layout as it changes.
 */
public class PrintLayoutPreviewPanel extends JPanel {

	PrintLayout layout;
	Paintable[] tiles = new Paintable[0];
	/**
	 * Zero-based index of the page shown.
	 */
	int page = 0;
	JButton prev = new JButton("<");
	JButton next = new JButton(">");
	JLabel pageLabel = new JLabel();
	JPanel controls = new JPanel();

	JComponent pageView = new JComponent() {
		protected void paintComponent(Graphics g0) {
			LayoutPaintable[] pages = getPages();
			if(pages.length==0) return;
			// The layout or the tiles may have changed since the index was last set, so it is
			// pulled back to the last page.
			if(page >= pages.length) page = pages.length - 1;
			LayoutPaintable p = pages[page];
			Graphics2D g = (Graphics2D)g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Fits the page inside a 4-pixel margin on each side and keeps its aspect ratio; for a
			// 308x208 view and a 600x400 page, min(300/600, 200/400) gives 0.5, so the page is
			// drawn at 300x200 at (4, 4).
			double scale = Math.min((double)(getWidth() - 8) / p.getWidth(), (double)(getHeight() - 8) / p.getHeight());
			int w = (int)(p.getWidth() * scale);
			int h = (int)(p.getHeight() * scale);
			int x = (getWidth() - w) / 2;
			int y = (getHeight() - h) / 2;
			g.setColor(new Color(0, 0, 0, 60));
			// The shadow is filled first, 3 pixels down and right, so the white page covers all of
			// it but that offset edge.
			g.fillRect(x + 3, y + 3, w, h);
			g.setColor(Color.white);
			g.fillRect(x, y, w, h);
			g.setColor(Color.gray);
			g.drawRect(x, y, w, h);
			g.translate(x, y);
			// The translate comes before the scale so that the page's own coordinates land at (x,
			// y) at the new size.
			g.scale(scale, scale);
			g.clipRect(0, 0, p.getWidth(), p.getHeight());
			p.paint(g);
			g.dispose();
		}
	};

	public PrintLayoutPreviewPanel(PrintLayout layout) {
		super(new BorderLayout());
		this.layout = layout;
		pageView.setPreferredSize(new Dimension(300, 300));
		add(pageView, BorderLayout.CENTER);
		controls.add(prev);
		controls.add(pageLabel);
		controls.add(next);
		add(controls, BorderLayout.SOUTH);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int n = getPages().length;
				// The same listener serves both buttons, so any source that is not prev counts as
				// next.
				if(e.getSource()==prev) {
					page = Math.max(0, page - 1);
				} else {
					page = Math.min(n - 1, page + 1);
				}
				updateControls();
				pageView.repaint();
			}
		};
		prev.addActionListener(listener);
		next.addActionListener(listener);
		updateControls();
	}

	LayoutPaintable[] getPages() {
		int perPage = layout.getRows() * layout.getColumns();
		// Rounds up: 7 tiles in a 2x2 layout give (7 + 3) / 4 = 2 pages, and no tiles give 0
		// pages.
		int pageCount = (tiles.length + perPage - 1) / perPage;
		return layout.createPaintables(tiles, 0, pageCount);
	}

	private void updateControls() {
		int n = getPages().length;
		// With no pages the index goes to 0, and the label reads "0 / 0".
		if(page >= n) page = Math.max(0, n - 1);
		prev.setEnabled(page > 0);
		next.setEnabled(page < n - 1);
		pageLabel.setText((n==0 ? 0 : page + 1) + " / " + n);
	}

	/** Shows the pages these tiles make, from the first. */
	public void setPaintables(Paintable[] tiles) {
		// The preview keeps its own array, so later changes to the caller's array don't alter it.
		this.tiles = tiles.clone();
		page = 0;
		updateControls();
		pageView.repaint();
	}

	public void setNavigationControlsVisible(boolean b) {
		controls.setVisible(b);
	}
}
