/*
 * Plain stand-in for QuickTime for Java's GraphicsExporter: draws the image of its input
 * importer.
 */
package quicktime.std.image;

import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

public class GraphicsExporter extends Component {
	GraphicsImporter input;

	/** An exporter to files of the given type, such as 'JPEG'. */
	public GraphicsExporter(int fileType) throws StdQTException {
		super(0x67726578, fileType);
	}

	public void setInputGraphicsImporter(GraphicsImporter importer) throws StdQTException {
		input = importer;
	}

	/** Draws the part src of the input image into dest of graphics. */
	public void drawInputImage(QDGraphics graphics, QDRect src, QDRect dest) throws StdQTException, QDException {
		if (input == null)
			throw new StdQTException(-2014, "No input image");
		graphics.draw(input.getImage().getSubimage(src.getX(), src.getY(), src.getWidth(), src.getHeight()), dest);
	}
}
