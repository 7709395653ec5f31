package com.t4l.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages laid out as the print job lays them out at a chosen scale (the print dialog with "Fit to
 * page" unticked), on a portrait letter page.
 */
public class PrintTest {

	/** A 100 x 100 card in one colour; keeps the transform it was painted with. */
	static class Card implements Paintable, HasBounds {
		final Color color;
		AffineTransform painted;

		Card(Color color) {
			this.color = color;
		}

		public int getWidth() {
			return 100;
		}

		public int getHeight() {
			return 100;
		}

		public Rectangle2D getBounds() {
			return new Rectangle2D.Double(0, 0, 100, 100);
		}

		public Point2D getCenter() {
			return new Point2D.Double(50, 50);
		}

		public void paint(Graphics g, boolean topleft) {
			painted = ((Graphics2D) g).getTransform();
			g.setColor(color);
			g.fillRect(0, 0, 100, 100);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	/** Prints the first page of the cards in the layout at 100 %, and returns it. */
	static BufferedImage printFirstPage(Card[] cards, int mode) throws Exception {
		Print p = new Print(cards);
		p.setScale(1);
		p.setPrintMode(mode, PageFormat.PORTRAIT);
		p.setTrustingMargins(true);
		PageFormat format = new PageFormat();
		format.setOrientation(PageFormat.PORTRAIT);
		BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		assertEquals(Printable.PAGE_EXISTS, p.print(g, format, 0));
		g.dispose();
		return page;
	}

	@Test
	public void aTableTentTurnsItsUpperCardUpsideDown() throws Exception {
		Card front = new Card(Color.red), back = new Card(Color.blue);
		printFirstPage(new Card[] { front, back }, Print.PRINT_TABLETENT);
		// the tent's second card is printed in the upper half, turned half a circle
		assertTrue(back.painted.getScaleX() < 0 && back.painted.getScaleY() < 0);
		assertTrue(front.painted.getScaleX() > 0 && front.painted.getScaleY() > 0);
	}

	@Test
	public void everyCardOfAComicBookPageIsPrinted() throws Exception {
		Card first = new Card(Color.red), second = new Card(Color.blue);
		BufferedImage page = printFirstPage(new Card[] { first, second }, Print.PRINT_COMICBOOK4);
		Point2D a = first.painted.transform(new Point2D.Double(50, 50), null);
		Point2D b = second.painted.transform(new Point2D.Double(50, 50), null);
		assertEquals(0xff0000, page.getRGB((int) a.getX(), (int) a.getY()) & 0xffffff);
		assertEquals(0x0000ff, page.getRGB((int) b.getX(), (int) b.getY()) & 0xffffff);
	}
}
