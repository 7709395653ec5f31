/*
 * Captures a VisualMember for the clipboard by painting it, in the given mode, into a pooled ARGB
 * image sized to its bounds, and by keeping a multi-filter taken from that mode's look. Paintable
 * callers read the image size and draw it. Serialization writes only the filter and the mode, not
 * the pixels, and finalize returns the image to the pool it came from.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class ClipboardSnippet implements Paintable, Serializable
{
	private static final long serialVersionUID = 1L;
	int mode;
	MultiFilter filter;
	transient BufferedImage bi;

	/**
	 * Returns a clone, so callers cannot change the stored filter through the result.
	 */
	public MultiFilter getFilter() {
		return (MultiFilter)filter.clone();
	}
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(filter);
		out.writeInt(mode);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		filter = (MultiFilter)in.readObject();
		mode = in.readInt();
	}

	public ClipboardSnippet(int mode, VisualMember member) {
		this.mode = mode;
		filter = member.getLook(mode).getImageFilter().createMultiFilter();

		Rectangle r = member.getBounds().getBounds();
		bi = ImageUtilities.checkoutImage(r.width, r.height,
			BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		// Shifts drawing so the member's top-left corner lands at the image origin; bounds at (40,
		// 25) put that point at pixel (0, 0).
		g.translate(-r.x, -r.y);
		g.setRenderingHints(VisualMember.qualityHints);
		g.setRenderingHint(VisualMember.KEY_MOUSE_MODE, new Integer(mode));
		member.paint(g, false);
		g.dispose();
	}

	/*implements Paintable*/
	public int getHeight() {
		return bi.getHeight();
	}

	/*implements Paintable*/
	public int getWidth() {
		return bi.getWidth();
	}

	protected void finalize() {
		ImageUtilities.checkinImage(bi);
	}

	/*implements Paintable*/
	public void paint(Graphics g, boolean topleft) {
		g.drawImage(bi, 0, 0, null);
	}

	public String toString() {
		return "ClipboardSnippet[ mode="+mode+
			", filter="+filter+" ]";
	}
}
