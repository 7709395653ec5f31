/*
 * Loads an SVG document from a URL with Batik's SAX document factory, builds its graphics tree,
 * and paints that tree into a VisualGraphics2D fitted with a BatikFilter, returning the resulting
 * VisualCanvas. The document, bridge context and tree root are instance state shared by the steps:
 * parse runs loadDocument first, because buildGVTTree reads the document it sets, and painting
 * then reads the root the build stores.
 */
package com.t4l.svg;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.graphics.VisualGraphics2D;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.CanvasGraphicsNode;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class SVGParser {

	URL url;

	public SVGParser(URL svg) {
		url = svg;
	}

	private GraphicsNode gvtRoot;
	private SVGDocument doc;
	private BridgeContext bridgeContext;

	public VisualCanvas parse() {
		// Load or build errors are rethrown with their cause; the painting below needs gvtRoot from a
		// successful build.
		try {
			loadDocument(url.toString());
			buildGVTTree();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		VisualGraphics2D vg = new VisualGraphics2D(true);
		vg.addFilter(new BatikFilter(true));
		boolean painted = false;
		// Only CompositeGraphicsNode children found directly inside a CanvasGraphicsNode at the
		// top level are painted, and each inspected child is printed to standard error with its
		// index.
		List l = gvtRoot.getRoot().getChildren();
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i) instanceof CanvasGraphicsNode) {
				CanvasGraphicsNode cgn = (CanvasGraphicsNode) l.get(i);
				List l2 = cgn.getChildren();
				for (int a = 0; a < l2.size(); a++) {
					System.err.println(a + ": " + l2.get(a));
					if (l2.get(a) instanceof CompositeGraphicsNode) {
						CompositeGraphicsNode gn = (CompositeGraphicsNode) l2.get(a);
						gn.paint(vg);
						painted = true;
					}
				}
			}
		}
		// When no such composite child was found, the whole tree is painted instead, so the canvas
		// is filled whenever the build succeeded.
		if (!painted) {
			gvtRoot.paint(vg);
		}
		return vg.getCanvas();
	}

	protected void loadDocument(String url) throws IOException {
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory fact = new SAXSVGDocumentFactory(parser);
		doc = fact.createSVGDocument(url);
	}

	protected void buildGVTTree() {
		UserAgent agent = new UserAgentAdapter();
		DocumentLoader loader = new DocumentLoader(agent);
		bridgeContext = new BridgeContext(agent, loader);
		// The dynamic state is set before the build so the builder runs with that context setting.
		bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
		gvtRoot = (new GVTBuilder()).build(bridgeContext, doc);
	}
}
