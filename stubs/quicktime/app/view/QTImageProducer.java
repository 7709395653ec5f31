/*
 * Plain stand-in for QuickTime for Java's QTImageProducer: produces, for java.awt, the image
 * that a GraphicsImporterDrawer draws, at the given size.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.std.StdQTException;

/**
 * Draws the importer's image once, with java.awt, when constructed, so every consumer gets that
 * fixed snapshot, unlike QuickTime's producer, which can redraw.
 */
public class QTImageProducer implements ImageProducer {
	ImageProducer source;

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws StdQTException {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(drawer.getImage(), 0, 0, size.width, size.height, null);
		g.dispose();
		source = image.getSource();
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
