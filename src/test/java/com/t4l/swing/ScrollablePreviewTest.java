package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class ScrollablePreviewTest {

	static class Page extends ScrollablePreview {
		public int getContentsWidth() {
			return 400;
		}

		public int getContentsHeight() {
			return 300;
		}

		protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
				Rectangle2D bounds) {
			g.setTransform(abstractTransform);
			g.fill(new Rectangle2D.Double(0, 0, getContentsWidth(), getContentsHeight()));
		}
	}

	@Test
	public void zoomModesFitTheContentsAndPointsMapBothWays() {
		Page page = new Page();
		page.getContentPanel().setSize(200, 300);
		page.setZoom("ZOOM TO FIT");
		assertEquals(0.5, page.getZoom(), 1e-9);
		Point2D screen = page.transformToScreen(new Point2D.Double(400, 300));
		assertEquals(200, screen.getX(), 1e-9);
		assertEquals(225, screen.getY(), 1e-9);
		Point2D back = page.transformToAbstract(screen);
		assertEquals(400, back.getX(), 1e-9);
		assertEquals(300, back.getY(), 1e-9);

		page.setZoom("ZOOM TO 200");
		assertEquals(2, page.getZoom(), 1e-9);
		page.zoomIn();
		assertEquals(3, page.getZoom(), 1e-9);
		page.zoomOut();
		page.zoomOut();
		assertEquals(1.5, page.getZoom(), 1e-9);
		assertFalse(page.setZoom(1.5));
	}
}
