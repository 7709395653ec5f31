/*
 * Cuts rounded corners out of a rendered image by clearing the corner areas to transparent. It
 * acts only when active, of type "mask-rounded-corners" and with a nonzero radius. The settings
 * come from, and are written to, a "mask" element with a "mask-rounded-corners" child. Setters
 * notify the parent Look. apply works on a pooled copy when the rendering does not own its image,
 * so the caller's image is left unmodified.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LookMask extends LookElement {
	private double cornerRadius = 0.0;
	/**
	 * The only type acted on; null or any other string makes isUsed false and apply do nothing.
	 */
	private String maskType = "mask-rounded-corners";
	final Look parent;
	/**
	 * Off by default, unlike LookImageFilter, which starts active.
	 */
	boolean active = false;

	/**
	 * For example, an active mask with radius 0.0 returns false, since clearing zero-sized corners
	 * would change nothing.
	 */
	public boolean isUsed(LookRenderingInfo info) {
		if (!active)
			return false;
		if (maskType == null)
			return false;
		if (maskType.equals("mask-rounded-corners"))
			return cornerRadius != 0.0;
		return false;
	}

	public boolean isDefault() {
		return !this.active && "mask-rounded-corners".equals(maskType)
				&& cornerRadius == 0.0;
	}

	protected LookMask(Look parent) {
		this.parent = parent;
	}

	protected LookMask(Look parent, Element el) {
		this(parent);
		// A missing attribute gives an empty string, so a parsed mask without "mask-active" is
		// active even though the field starts false.
		this.active = !"false".equals(el.getAttribute("mask-active"));
		// Searches all descendants and reads only the first match. These fields are set directly,
		// so no change events fire here, unlike the LookImageFilter constructor.
		NodeList nl = el.getElementsByTagName("mask-rounded-corners");
		if (nl != null && nl.getLength() > 0) {
			Element e = (Element) nl.item(0);
			maskType = "mask-rounded-corners";
			String attrib = e.getAttribute("mask-corner-radius");
			if (attrib != null && attrib.length() > 0)
				try {
					cornerRadius = Double.parseDouble(attrib);
				} catch (Exception e1) {
					ErrorManager.println(e1);
				}
		}
	}

	public void assign(LookMask e) {
		// setMaskType and setCornerRadius fire events even when the value is unchanged; only
		// setActive checks.
		setActive(e.isActive());
		setMaskType(e.getMaskType());
		setCornerRadius(e.getCornerRadius());
	}

	public Element createElement(Document dom) {
		Element mask = dom.createElement("mask");
		mask.setAttribute("mask-active", new Boolean(this.active).toString());
		// Any other type produces a mask with no child, which reads back as the default
		// "mask-rounded-corners" type.
		if (this.maskType != null && this.maskType.equals("mask-rounded-corners")) {
			Element b = dom.createElement("mask-rounded-corners");
			b.setAttribute("mask-corner-radius", this.cornerRadius + "");
			mask.appendChild(b);
		}
		return mask;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		if (this.active == b)
			return;
		this.active = b;
		parent.firePropertyChangeListeners("mask-active", new Boolean(
				!this.active), new Boolean(b));
	}

	public double getCornerRadius() {
		return cornerRadius;
	}

	public String getMaskType() {
		return maskType;
	}

	public void applyBounds(LookRenderingInfo info) {
		if (!active)
			return;
		// Inactive masks leave info untouched; the forward and inverse mappings do the same thing.
		info.setCorners(info.getCornerBounds2D());
	}

	public void applyInverseBounds(LookRenderingInfo info) {
		if (!active)
			return;
		info.setCorners(info.getCornerBounds2D());
	}

	static BufferedImage copy(BufferedImage src, BufferedImage dst) {
		int w = src.getWidth();
		int h = src.getHeight();
		// dst is reused only if it is translucent and exactly w by h; otherwise a TYPE_INT_ARGB
		// image of that size is checked out of the ImageUtilities pool.
		if (dst != null
				&& (dst.getTransparency() != Transparency.TRANSLUCENT
						|| dst.getWidth() != w || dst.getHeight() != h))
			dst = null;
		if (dst == null)
			dst = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	/**
	 * Builds four closed regions, one per corner, each bounded by two straight edges and a cubic
	 * curve. With radius 10 and k 0.74, the upper-left region runs (0,0) to (10,0), curves through
	 * control points (2.6,0) and (0,2.6) to (0,10), then closes back to (0,0).
	 */
	private static GeneralPath createWhiteSpace(Rectangle2D bounds, float radius) {

		// Rounds to the nearest pixel, so a width of 99.6 places the right corners at x = 100.
		int w = (int) (bounds.getWidth() + .5);
		int h = (int) (bounds.getHeight() + .5);

		GeneralPath path = new GeneralPath();

		float k = 0.74F;
		// UPPER LEFT
		path.moveTo(0, 0);
		path.lineTo(radius, 0);
		path.curveTo(radius - k * radius, 0, 0, radius - k * radius, 0, radius);
		path.closePath();

		// UPPER RIGHT
		path.moveTo(w, 0);
		path.lineTo(w - radius, 0);
		path
				.curveTo(w - (radius - k * radius), 0, w, radius - k * radius,
						w, radius);
		path.closePath();

		// LOWER LEFT
		path.moveTo(0, h);
		path.lineTo(radius, h);
		path
				.curveTo(radius - k * radius, h, 0, h - (radius - k * radius),
						0, h - radius);
		path.closePath();

		// LOWER RIGHT
		path.moveTo(w, h);
		path.lineTo(w - radius, h);
		path.curveTo(w - (radius - k * radius), h, w, h
				- (radius - k * radius), w, h - radius);
		path.closePath();

		return path;
	}

	public void apply(LookRendering rendering) {
		if (!active)
			return;
		if (maskType == null)
			return;
		if (maskType.equals("mask-rounded-corners")) {
			if (this.cornerRadius == 0.0)
				return;
			BufferedImage image = rendering.getImage(true);
			// An image the rendering does not own is copied into a pooled ARGB image. The copy is
			// handed to the rendering as owned, so the caller's pixels stay intact and the copy is
			// checked in later.
			if (!rendering.isImageThrowAway()) {
				image = copy(image, null);
				rendering.setImage(image, true);
			}
			GeneralPath whiteSpace = createWhiteSpace(new Rectangle(0, 0, image
					.getWidth(), image.getHeight()), (float) cornerRadius);
			Graphics2D g = image.createGraphics();
			// Clear makes every covered pixel fully transparent; antialiasing gives partial alpha
			// along the curves.
			g.setComposite(AlphaComposite.Clear);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.fill(whiteSpace);
			g.dispose();
		}

	}

	public void setCornerRadius(double cornerRadius) {
		double oldValue = this.cornerRadius;
		this.cornerRadius = cornerRadius;
		parent.firePropertyChangeListeners("mask-corner-radius", oldValue,
				cornerRadius);
	}

	public void setMaskType(String maskType) {
		String oldValue = this.maskType;
		this.maskType = maskType;
		parent.firePropertyChangeListeners("mask", oldValue, this.maskType);
	}

	/**
	 * Inactive masks match any inactive mask regardless of radius or type.
	 */
	public boolean isEquivalentTo(LookMask rhs) {
		if (!active)
			return !rhs.active;
		return active == rhs.active && cornerRadius == rhs.cornerRadius
				&& ObjectUtils.equals(maskType, rhs.maskType);
	}
}
