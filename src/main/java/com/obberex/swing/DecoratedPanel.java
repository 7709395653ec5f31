package com.obberex.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * A panel with rounded corners that looks set into its surroundings: a soft inner shadow on the
 * side the light comes from, a soft highlight on the other side, and a thin border.
 */
public class DecoratedPanel extends JPanel {

	float shadowAngle = (float)(Math.PI / 2);
	float shadowMaxBlend = .1f;
	float highlightMaxBlend = .1f;
	int shadowStrokeCount = 2;
	int highlightStrokeCount = 2;
	int cornerSize = 0;
	Paint borderPaint = null;

	public DecoratedPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

	/** Returns a blended with b: f=0 gives a, f=1 gives b. */
	public static Color blendColors(Color a, Color b, float f) {
		float g = 1 - f;
		return new Color((int)(a.getRed() * g + b.getRed() * f + .5f),
				(int)(a.getGreen() * g + b.getGreen() * f + .5f),
				(int)(a.getBlue() * g + b.getBlue() * f + .5f),
				(int)(a.getAlpha() * g + b.getAlpha() * f + .5f));
	}

	/** The direction the light travels in, in radians: PI/2 is from the top down. */
	public void setShadowAngle(float angle) {
		shadowAngle = angle;
		repaint();
	}

	/** How far the outermost shadow stroke is blended toward black. */
	public void setShadowMaxBlend(float f) {
		shadowMaxBlend = f;
		repaint();
	}

	/** How far the outermost highlight stroke is blended toward white. */
	public void setHighlightMaxBlend(float f) {
		highlightMaxBlend = f;
		repaint();
	}

	/** The width of the shadow in pixels. */
	public void setShadowStrokeCount(int i) {
		shadowStrokeCount = i;
		repaint();
	}

	/** The width of the highlight in pixels. */
	public void setHighlightStrokeCount(int i) {
		highlightStrokeCount = i;
		repaint();
	}

	public void setCornerSize(int i) {
		cornerSize = i;
		repaint();
	}

	/** The paint of the border, or null for no border. */
	public void setBorderPaint(Paint p) {
		borderPaint = p;
		repaint();
	}

	/** The half of the panel that faces the light (side 1) or faces away from it (side -1). */
	private GeneralPath getHalf(int side) {
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		double big = getWidth() + getHeight();
		double lx = Math.cos(shadowAngle) * side;
		double ly = Math.sin(shadowAngle) * side;
		// perpendicular to the light
		double px = -ly;
		double py = lx;
		GeneralPath p = new GeneralPath();
		p.moveTo((float)(cx + px * big), (float)(cy + py * big));
		p.lineTo((float)(cx - px * big), (float)(cy - py * big));
		p.lineTo((float)(cx - px * big - lx * big), (float)(cy - py * big - ly * big));
		p.lineTo((float)(cx + px * big - lx * big), (float)(cy + py * big - ly * big));
		p.closePath();
		return p;
	}

	private void paintStrokes(Graphics2D g, int side, Color target, float maxBlend, int count) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.clip(getHalf(side));
		g2.setStroke(new BasicStroke(1));
		for(int i = 0; i < count; i++) {
			float f = maxBlend * (count - i) / count;
			g2.setColor(blendColors(getBackground(), target, f));
			g2.draw(new RoundRectangle2D.Float(i + .5f, i + .5f, getWidth() - 2 * i - 1, getHeight() - 2 * i - 1, cornerSize, cornerSize));
		}
		g2.dispose();
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RoundRectangle2D outline = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, cornerSize, cornerSize);
		g.setColor(getBackground());
		g.fill(outline);
		paintStrokes(g, 1, Color.black, shadowMaxBlend, shadowStrokeCount);
		paintStrokes(g, -1, Color.white, highlightMaxBlend, highlightStrokeCount);
		if(borderPaint!=null) {
			g.setPaint(borderPaint);
			g.draw(outline);
		}
		g.dispose();
	}
}
