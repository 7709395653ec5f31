/*
 * Reads a saved document from a stream and paints it into an image. The constructor reads the
 * package, takes the document type from the first start element's type attribute, and builds the
 * root node that matches it. getFirstCanvas picks what to paint, getPreferredSize gives its
 * natural size, and createImage scales that size into the one asked for.
 */
package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads a saved document (an animation, a site, a page or a member) from a stream and paints its
 * first page, or the member, as a picture.
 */
public class VisualDocumentRenderer {

	final DocumentNode root;

	public VisualDocumentRenderer(InputStream in, FeedbackMonitor monitor) throws IOException {
		XMLZipSaxReader reader = new XMLZipSaxReader(in, -1, monitor, new String[] { "large_preview.png", "preview.png" }, null);
		reader.read();
		StaxDocumentReader docReader = reader.getDocumentReader();
		if (docReader == null) throw new IOException("The stream holds no document.");
		Hashtable resources = reader.resourceMap;
		// The reader's own document type is the fallback. A type attribute on the first start
		// element replaces it, and the loop stops there, so the node constructors below read on
		// from that element.
		String type = docReader.getDocumentType();
		try {
			while (docReader.hasNextEvent()) {
				XMLEvent e = docReader.nextEvent();
				if (e.isStartElement()) {
					type = XMLUtils.getAttribute(e, "type", type);
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage());
		}
		// Type names are compared ignoring case. A type not matched here or by
		// VisualMember.supportsXMLType ends in an IOException, so root is set whenever the
		// constructor returns.
		if ("movie".equalsIgnoreCase(type)) {
			root = new VisualTreeAnimation(docReader, resources, monitor);
		} else if ("chapter".equalsIgnoreCase(type)) {
			root = new VisualCanvasGroup(docReader, resources, null, false, monitor, null);
		} else if ("canvas".equalsIgnoreCase(type)) {
			root = new VisualCanvas(docReader, null, resources, false, monitor, null);
		} else if (VisualMember.supportsXMLType(type)) {
			root = VisualMember.createVisualMember(docReader, resources, monitor);
		} else {
			throw new IOException("Unsupported document type \"" + type + "\".");
		}
	}

	/** What was read. */
	public DocumentNode getDocumentRoot() {
		return root;
	}

	/** The first page of the document, or null for a member. */
	private VisualCanvas getFirstCanvas() {
		if (root instanceof VisualCanvas) return (VisualCanvas) root;
		if (root instanceof VisualCanvasGroup) return ((VisualCanvasGroup) root).getFirstCanvas();
		if (root instanceof VisualTreeAnimation) return ((VisualTreeAnimation) root).getVisualRoot().getFirstCanvas();
		return null;
	}

	/** The size of the first page, or of the member. */
	public Dimension getPreferredSize() {
		VisualCanvas c = getFirstCanvas();
		if (c != null) return new Dimension(c.getWidth(), c.getHeight());
		// No canvas means the root is a member, since the constructor builds nothing else. Its
		// bounds are rounded up, so a width of 10.2 gives 11.
		Rectangle2D r = ((VisualMember) root).getBounds();
		return new Dimension((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
	}

	/** The first page, or the member, painted to fill the size. */
	public Image createImage(int width, int height) {
		Dimension d = getPreferredSize();
		// Null when either the document or the requested size has no area, which also keeps the
		// divisions below from dividing by zero.
		if (d.width <= 0 || d.height <= 0 || width <= 0 || height <= 0) return null;
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.getRenderingHints(true));
		// Each axis scales on its own, so the aspect ratio is not kept: an 800 by 600 page drawn
		// at 200 by 100 is scaled by 0.25 across and about 0.167 down.
		g.scale(((double) width) / d.width, ((double) height) / d.height);
		VisualCanvas c = getFirstCanvas();
		if (c != null) {
			c.paint(VisualComponent.DEFAULT_TICK, g, true);
		} else {
			((VisualMember) root).paint(VisualComponent.DEFAULT_TICK, g, true);
		}
		g.dispose();
		return bi;
	}
}
