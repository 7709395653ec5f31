/*
 * Parses an SVG stream into a document, runs a transcoder subclass only to get the graphics-tree
 * root it builds, and keeps that root for rasterizing. The parser widens a one-character version
 * attribute on any element before passing it on. Each getImage call replaces the tree's transform
 * and then paints it into a newly checked-out ARGB image, so repeated calls do not stack
 * transforms.
 */
package com.t4l.svg;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SVGRasterizer {

	GraphicsNode mpGvtTree;

	/**
	 * Exposes the protected root field, which the transcoder fills while transcoding.
	 */
	public class SvgConcreteTranscoder extends SVGAbstractTranscoder {

		public GraphicsNode getGraphicsNode() {
			return root;
		}
	}

	/**
	 * The stream opened here is closed after parsing, while the InputStream constructor leaves
	 * closing to its caller.
	 */
	public SVGRasterizer(URL url) throws Exception {
		InputStream is = url.openStream();
		try {
			initializeGvtTree(is);
		} finally {
			is.close();
		}
	}

	public SVGRasterizer(File file) throws Exception {
		this(file.toURL());
	}

	public SVGRasterizer(InputStream is) throws Exception {
		initializeGvtTree(is);
	}

	private void initializeGvtTree(InputStream stream) throws Exception {
		String vsParser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory vpFactory = new SAXSVGDocumentFactory(vsParser) {

			public void startElement(String uri, String localName, String rawName, Attributes attributes) throws SAXException {

				// a single-digit version attribute is widened to "N.0"
				AttributesImpl attr = new AttributesImpl(attributes);
				int len = attr.getLength();
				for (int i = 0; i < len; i++) {
					String aname = attr.getQName(i);
					int slen = aname.length();
					if (slen >= 5 && aname.equals("version")) {
						String ver = attr.getValue(i);
						if (ver == null)
							continue;
						// For example, version "1" becomes "1.0", while "1.1" is passed on
						// unchanged.
						if (ver.length() == 1) {
							ver += ".0";
							attr.setValue(i, ver);
						}
					}
				}
				super.startElement(uri, localName, rawName, attr);
			}
		};
		SVGDocument vpDocument = vpFactory.createSVGDocument(null, stream);
		SvgConcreteTranscoder vpTranscoder = new SvgConcreteTranscoder();
		TranscoderInput vpInput = new TranscoderInput(vpDocument);
		// Output is null because only the tree built during transcoding is kept, not any encoded
		// result.
		vpTranscoder.transcode(vpInput, null);
		mpGvtTree = vpTranscoder.getGraphicsNode();
	}

	public BufferedImage getImage() {
		return getImage(800, 800);
	}

	public BufferedImage getImage(int prefWidth, int prefHeight) {
		Rectangle2D bounds = mpGvtTree.getBounds();
		int w = (int) bounds.getWidth();
		int h = (int) bounds.getHeight();
		// A drawing smaller than the preferred size on both sides is scaled so its longer side
		// becomes 800: bounds of 200 by 100 give scale 4 and a target of 800 by 400.
		if (prefWidth > 0 && prefHeight > 0 && w < prefWidth && h < prefHeight) {
			double sv = Math.max(w, h);			
			double scale = 800.0 / sv;
			Rectangle2D target = new Rectangle2D.Double(0, 0, w * scale, h * scale);
			AffineTransform at = AffineTransformUtils.createTransform(bounds, target);
			mpGvtTree.setTransform(at);
			bounds = target;
		} else {
			AffineTransform at = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
			mpGvtTree.setTransform(at);
		}
		BufferedImage bi = ImageUtilities.checkoutImage((int) bounds.getWidth(), (int) bounds.getHeight(),
				BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		// Rendering hints are set before painting, since they only affect drawing done after they
		// are applied.
		g.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING, RenderingHintsKeyExt.VALUE_TRANSCODING_PRINTING);
		g.addRenderingHints(ImageUtilities.qualityHints);
		mpGvtTree.paint(g);
		g.dispose();
		return bi;
	}
}
