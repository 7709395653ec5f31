/*
 * Plain stand-in for QuickTime for Java's GraphicsImporterDrawer: hands on the image of a
 * GraphicsImporter.
 */
package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer {
	GraphicsImporter importer;

	public GraphicsImporterDrawer(GraphicsImporter importer) {
		this.importer = importer;
	}

	BufferedImage getImage() throws StdQTException {
		return importer.getImage();
	}
}
