package com.obberex.plaf;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that fills a ButtonShape with a SimpleButtonFill. Buttons that touch each other in
 * a row (see ButtonCluster) are painted as segments of one bar, following their
 * "JButton.segmentHorizontalPosition" client property: "first", "middle", "last" or "only".
 */
public class FilledButtonUI extends BasicButtonUI {

	public static final String SEGMENT_POSITION = "JButton.segmentHorizontalPosition";

	/** The focus ring is painted just outside the outline. */
	public static final int FOCUS_OUTSIDE = 0;
	/** The focus ring is painted just inside the outline. */
	public static final int FOCUS_INSIDE = 1;
	/** No focus ring is painted. */
	public static final int FOCUS_NONE = 2;

	protected SimpleButtonFill fill;
	protected ButtonShape shape;

	public FilledButtonUI(SimpleButtonFill fill, ButtonShape shape) {
		this.fill = fill;
		this.shape = shape;
	}

	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setRolloverEnabled(true);
		if(b.getBorder()==null || b.getBorder() instanceof UIResource)
			b.setBorder(new BorderUIResource.EmptyBorderUIResource(3, 8, 3, 8));
	}

	/** The smallest preferred height of a button, or 0 to use the height of its contents. */
	protected int getPreferredHeight() {
		return 22;
	}

	public Dimension getPreferredSize(JComponent c) {
		Dimension d = super.getPreferredSize(c);
		d.height = Math.max(d.height, getPreferredHeight());
		return d;
	}

	/** One of FOCUS_OUTSIDE, FOCUS_INSIDE or FOCUS_NONE. */
	public int getFocusPainting(AbstractButton b) {
		if(!b.isFocusPainted()) return FOCUS_NONE;
		String pos = (String)b.getClientProperty(SEGMENT_POSITION);
		if(pos==null || pos.equals("only")) return FOCUS_OUTSIDE;
		return FOCUS_INSIDE;
	}

	/** The composite the button is painted with: disabled buttons are painted half transparent. */
	protected Composite getComposite(AbstractButton b) {
		if(b.isEnabled())
			return AlphaComposite.SrcOver;
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f);
	}

	/**
	 * The outline of a button w by h pixels. A segment's outline runs past the sides it shares
	 * with its neighbors, so that the rounded corners only show at the ends of the bar.
	 */
	protected GeneralPath getOutline(AbstractButton b, int w, int h) {
		String pos = (String)b.getClientProperty(SEGMENT_POSITION);
		int extra = h;
		int x = 1;
		int width = w - 3;
		if("first".equals(pos)) {
			width = w - 1 + extra;
		} else if("middle".equals(pos)) {
			x = -extra;
			width = w + 2 * extra;
		} else if("last".equals(pos)) {
			x = -extra;
			width = w - 2 + extra;
		}
		GeneralPath path = shape.getShape(new GeneralPath(), width, h - 3);
		path.transform(AffineTransform.getTranslateInstance(x, 1));
		return path;
	}

	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton)c;
		ButtonModel model = b.getModel();
		Graphics2D g = (Graphics2D)g0.create();
		g.setComposite(getComposite(b));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth();
		int h = c.getHeight();
		Rectangle r = new Rectangle(0, 0, w, h);
		GeneralPath outline = getOutline(b, w, h);
		if(b.isContentAreaFilled()) {
			Graphics2D g2 = (Graphics2D)g.create();
			g2.clipRect(0, 0, w, h);
			boolean down = (model.isArmed() && model.isPressed()) || model.isSelected();
			g2.setPaint(down ? fill.getDarkerFill(r) : fill.getNormalFill(r));
			g2.fill(outline);
			if(b.isBorderPainted()) {
				g2.setPaint(fill.getBorder(model, r));
				g2.draw(outline);
				String pos = (String)b.getClientProperty(SEGMENT_POSITION);
				if("first".equals(pos) || "middle".equals(pos)) {
					// the divider between this segment and the next
					g2.drawLine(w - 1, 1, w - 1, h - 2);
				}
			}
			g2.dispose();
		}
		if(b.hasFocus()) {
			int focus = getFocusPainting(b);
			if(focus!=FOCUS_NONE) {
				Graphics2D g2 = (Graphics2D)g.create();
				g2.clipRect(0, 0, w, h);
				g2.setColor(new Color(80, 140, 230, 150));
				if(focus==FOCUS_OUTSIDE) {
					g2.setStroke(new BasicStroke(2));
					g2.draw(outline);
				} else {
					g2.clip(outline);
					g2.setStroke(new BasicStroke(3));
					g2.draw(outline);
				}
				g2.dispose();
			}
		}
		super.paint(g, c);
		g.dispose();
	}
}
