/*
 * Moves pixels between a QuickTime QDGraphics offscreen buffer and Java INT_ARGB BufferedImages.
 * Each constructor creates or adopts a QDGraphics, and some first draw a Pict into it. Then
 * initialize() caches the PixMap's format, bytes per pixel and row stride, which updateImage needs
 * to read the raw bytes back and repack them as ARGB ints. copyImageToPixMap goes the other way.
 * paintImageInGWorld draws an image by encoding it as JPEG and passing it through a
 * GraphicsImporter and GraphicsExporter. Scratch int and byte arrays and the JPEG stream are taken
 * from and handed back to Closet, so repeated conversions can reuse buffers.
 */
package com.t4l.qt;

import com.t4l.Closet;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.reflect.Reflection;

import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDConstants;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

public class QTImage {

	/**
	 * Key under which paintImageInGWorld keeps its ByteArrayOutputStream in Closet between calls.
	 */
	private static String BOS_CACHE_KEY = "qtimage.bos.cache";

	QDGraphics graphics;
	Dimension dimension;
	QDRect rect;
	/**
	 * Floor applied to each alpha byte read in updateImage; setting it to 255 makes every
	 * converted pixel opaque.
	 */
	private int minAlpha = 0;
	/**
	 * Created lazily by getImage and reused on later calls; set back to null when an update
	 * throws, so the next call allocates a fresh image.
	 */
	BufferedImage internalImage;
	Random random = new Random();
	/**
	 * When true, updateImage mirrors each row, writing source column x to column width-1-x.
	 */
	boolean flipHorizontal = false;

	/**
	 * Draws the image into the given QDGraphics by encoding it as a JPEG and
	 * importing that data through QuickTime.
	 */
	public static QDGraphics paintImageInGWorld(BufferedImage image, QDGraphics gw) throws Exception {
		ByteArrayOutputStream os = null;
		// The stream is reused when cached; reset() discards the previous JPEG bytes but keeps the
		// grown buffer.
		Object closeted = Closet.get(BOS_CACHE_KEY);
		if (closeted != null) {
			os = (ByteArrayOutputStream)closeted;
			os.reset();
		}
		if (os == null) {
			// Starts at 1 MB so a typical JPEG fits without repeated regrowth.
			int initialCapacity = 1024 * 1024;
			os = new ByteArrayOutputStream(initialCapacity);
		}

		ImageUtilities.writeJPEG(image, os);
		// Closing a ByteArrayOutputStream has no effect, so toByteArray and the later reuse still
		// work.
		os.close();

		GraphicsExporter grex = new GraphicsExporter(1246774599); // 'JPEG'
		QTHandle handle = new QTHandle(os.toByteArray());
		DataRef dataRef = new DataRef(handle);
		GraphicsImporter importer = new GraphicsImporter(dataRef);
		grex.setInputGraphicsImporter(importer);      // the input of the exporter is the GraphicsImporter

		// Source and destination rects are the same origin-based rect at the image size, so the
		// image is drawn unscaled at the top-left of gw.
		QDRect rect = new QDRect(image.getWidth(), image.getHeight());
		grex.drawInputImage(gw, rect, rect);
		// The native QuickTime objects are released once drawing is done; the encoded bytes stay
		// in os for reuse.
		handle.disposeQTObject();
		dataRef.disposeQTObject();
		importer.disposeQTObject();
		grex.disposeQTObject();

		os.flush();
		Closet.put(BOS_CACHE_KEY, os);

		return gw;
	}

	/**
	 * Builds a new INT_ARGB image from a Pict; a null dimension uses the Pict's frame size,
	 * otherwise the Pict is drawn scaled into an origin rect of the requested size.
	 */
	public static BufferedImage getImageFromPict(Pict pict, Dimension dimension) throws Exception {
		QTImage i = new QTImage(pict, null, dimension);
		if (dimension == null) {
			dimension = i.dimension;
		}

		// The limit is four million pixels, e.g. 2000x2000 passes and 2001x2000 throws;
		// i.dimension equals the requested size here because the constructor copies it.
		long area = dimension.width * dimension.height;
		if (area > 4000000L) {
			throw new RuntimeException("This image is too large (" + i.dimension.width + "x" + i.dimension.height + ").  Please use a smaller image.");
		}

		try {
			BufferedImage bi = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_ARGB);
			i.updateImage(bi);
			return bi;
		} catch (OutOfMemoryError e) {
			System.err.println("dimensions: " + dimension);
			throw e;
		}
	}

	/**
	 * pixelFormat, bytesPerPixel and rowLength are cached by initialize from the PixMap; rowLength
	 * counts bytes per row including any padding, so it can exceed width*bytesPerPixel.
	 */
	private int pixelFormat;
	/**
	 * Raw PixMap bytes; allocated on the first updateImage and then refilled in place.
	 */
	private byte[] qtData;
	private int bytesPerPixel;
	private int rowLength;
	/**
	 * Records whether the in-place copy into qtData succeeded during the current update, otherwise
	 * a fresh byte array is fetched.
	 */
	private boolean copiedQTPixMap;
	private PixMap pixMap;

	int bit8, bit7, bit6, bit5;

	/**
	 * MediaTracker needs a Component to attach to; the JPanel fills that role so updateImage can
	 * wait on dest.
	 */
	MediaTracker tracker = new MediaTracker(new JPanel());

	/**
	 * Releases the native graphics and pixmap on collection; each disposal is caught separately so
	 * a failure in the first still lets the second run.
	 */
	protected void finalize() {
		try {
			graphics.disposeQTObject();
		} catch (QTException e) {
			e.printStackTrace();
		}
		try {
			pixMap.disposeQTObject();
		} catch (QTException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the Pict at its own frame size into a new 32-bit ARGB QDGraphics.
	 */
	public QTImage(Pict pict) throws QTException {
		this(pict, null, null);
		initialize();
	}

	/**
	 * rect and dimension must be set before the QDGraphics is built and the Pict drawn, and
	 * initialize must run afterwards so it reads the finished PixMap.
	 */
	private QTImage(Pict pict, QDGraphics graphics, Dimension correctedDimension) throws QTException {
		if (correctedDimension == null) {
			this.rect = pict.getPictFrame();
			this.dimension = new Dimension(rect.getWidth(), rect.getHeight());
		} else {
			this.dimension = new Dimension(correctedDimension.width, correctedDimension.height);
			this.rect = new QDRect(0, 0, dimension.width, dimension.height);
		}

		if (graphics == null) {
			try {
				this.graphics = new QDGraphics(QDConstants.k32ARGBPixelFormat, rect);
			} catch (QTException e) {
				System.err.println(
					"QTImage: Could not create a QDGraphics with the dimensions " + rect);
				throw e;
			}
		} else {
			this.graphics = graphics;
		}

		drawPict(pict);
		initialize();
	}

	/**
	 * Takes effect on the next updateImage; see minAlpha.
	 */
	public void setMinimumAlpha(int a) {
		this.minAlpha = a;
	}

	/**
	 * Draws into this image's rect, scaling the Pict to fit it.
	 */
	public void drawPict(Pict pict) throws QTException {
		pict.draw(graphics, rect);
	}

	/**
	 * Zero or negative sizes are rejected before any native graphics are allocated.
	 */
	public QTImage(Dimension size) throws QTException {
		if (size.width <= 0 || size.height <= 0) {
			throw new RuntimeException("The dimensions of a QTImage must be positive integers.");
		}
		this.dimension = new Dimension(size);
		this.rect = new QDRect(0, 0, size.width, size.height);
		this.graphics = new QDGraphics(QDConstants.k32ARGBPixelFormat, this.rect);
		initialize();
	}

	public QTImage(Dimension size, QDGraphics graphics) throws QTException {
		this.dimension = new Dimension(size);
		this.rect = new QDRect(0, 0, size.width, size.height);
		if (graphics == null) {
			// With no graphics supplied, one is made with pixel format 0 over the origin rect.
			this.graphics = new QDGraphics(0, rect);
		} else {
			this.graphics = graphics;
		}
		initialize();
	}

	/**
	 * bytesPerPixel comes from the bit depth, e.g. 32 bits gives 4 and 24 bits gives 3.
	 */
	private void initialize() {
		pixMap = graphics.getPixMap();
		pixelFormat = pixMap.getPixelFormat();
		bytesPerPixel = pixMap.getPixelSize() / 8;
		rowLength = pixMap.getRowBytes();
	}

	public QDGraphics getQDGraphics() {
		return this.graphics;
	}

	/**
	 * Returns the internal BufferedImage, updated with the current contents of this QTImage,
	 * or null if the update failed.
	 */
	public BufferedImage getImage() {
		// The image is allocated once at this QTImage's size and refreshed on each call.
		if (internalImage == null) {
			internalImage = new BufferedImage(
				dimension.width,
				dimension.height,
				BufferedImage.TYPE_INT_ARGB);
		}
		try {
			updateImage(internalImage);
		} catch (Exception e) {
			ErrorManager.printOnce(e);
			internalImage = null;
		}
		return internalImage;
	}

	public void setFlipHorizontal(boolean b) {
		flipHorizontal = b;
	}

	public boolean isFlipHorizontal() {
		return flipHorizontal;
	}

	/** Useful for working out how to copy BufferedImages to a Quicktime image */
	public static void testImage(BufferedImage image) {
		try {
			Dimension dimension = new Dimension(image.getWidth(), image.getHeight());
			QDGraphics graphics = new QDGraphics(new QDRect(dimension));
			Debugger.showImage(image, "tocopy");
			QTImage.copyImageToPixMap(image, graphics.getPixMap());
			QTImage newI = new QTImage(dimension, graphics);
			BufferedImage copied = newI.getImage();
			Debugger.showImage(copied, "copied");
			graphics.disposeQTObject();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void updateImage(BufferedImage dest) {
		// Skips change detection, so the returned flag is discarded.
		updateImage(dest, false);
	}

	/**
	 * This method updates a BufferedImage with the contents of this current QDGraphic.  This method does
	 * NOT create a BufferedImage with a different pixel format.
	 * @return <b>only when identifyChanges=true</b> if the BufferedImage had contents different than what was downloaded from the QDGraphics
	 */
	public boolean updateImage(BufferedImage dest, boolean identifyChanges) {
		if (dest == null)
			throw new NullPointerException();

		if (dest.getType() != BufferedImage.TYPE_INT_ARGB)
			throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class, new Integer(dest.getType())));

		boolean changed = false;

		// A single loop walks the pixels row by row, advancing y whenever x reaches the width.
		int x = 0;		int y = 0;

		int javaOffset = 0;
		int qtOffset = 0;

		synchronized (dest) {
			copiedQTPixMap = false;
			try {
				// On the first call qtData is null, so getBytes allocates it; later calls copy
				// into the existing array and fall back to getBytes if that copy fails.
				if (qtData != null) {
					pixMap.getPixelData().copyToArray(0, qtData, 0, qtData.length);
					copiedQTPixMap = true;
				}
			} catch (Exception e) {
				System.err.println("QTImage: The following error occurred while trying to gather the QT image...");
				e.printStackTrace();
			}
			if (!copiedQTPixMap) {
				qtData = pixMap.getPixelData().getBytes();
			}

			int red = 0;
			int green = 0;
			int blue = 0;
			int alpha = 0;

			x = 0;
			y = 0;

			int[] newArray = null;
			boolean reportedOpaquePixel = false;

			// Borrowed buffer of width*height ints, handed back to Closet after the raster is
			// written.
			newArray = Closet.getIntArray(dimension.width * dimension.height);

			boolean debug = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
			if (debug) {
				System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat)));
			}

			// Loads the current dest pixels so each new value can be compared before it overwrites
			// the old one.
			if (identifyChanges)
				dest.getRaster().getDataElements(0, 0, dimension.width, dimension.height, newArray);

			while (y < dimension.height) {
				if (flipHorizontal) {
					// E.g. width 4, y 1, x 0 gives 4+4-0-1 = 7, the last pixel of row 1.
					javaOffset = dimension.width * y + dimension.width - x - 1;
				} else {
					javaOffset = dimension.width * y + x;
				}
				// Using rowLength skips any row padding; e.g. rowLength 16 and 4 bytes per pixel
				// put (x=2, y=1) at 16+8 = 24.
				qtOffset = y * rowLength + x * bytesPerPixel;

				// Each branch reads the bytes in the order its format names; the 24-bit formats
				// carry no alpha byte and yield 255.
				if (pixelFormat == QDConstants.k32ARGBPixelFormat) {
					alpha = Math.max(minAlpha, qtData[qtOffset + 0] & 0xFF);
					red = qtData[qtOffset + 1] & 0xFF;
					green = qtData[qtOffset + 2] & 0xFF;
					blue = qtData[qtOffset + 3] & 0xFF;
				} else if (pixelFormat == 1094862674) { // 'ABGR'
					alpha = Math.max(minAlpha, qtData[qtOffset + 0] & 0xFF);
					blue = qtData[qtOffset + 1] & 0xFF;
					green = qtData[qtOffset + 2] & 0xFF;
					red = qtData[qtOffset + 3] & 0xFF;
				} else if (pixelFormat == 1111970369) { // 'BGRA'
					blue = qtData[qtOffset + 0] & 0xFF;
					green = qtData[qtOffset + 1] & 0xFF;
					red = qtData[qtOffset + 2] & 0xFF;
					alpha = Math.max(minAlpha, qtData[qtOffset + 3] & 0xFF);
				} else if (pixelFormat == 1380401729) { // 'RGBA'
					red = qtData[qtOffset + 0] & 0xFF;
					green = qtData[qtOffset + 1] & 0xFF;
					blue = qtData[qtOffset + 2] & 0xFF;
					alpha = Math.max(minAlpha, qtData[qtOffset + 3] & 0xFF);
				} else if (pixelFormat == 842285639) { // '24BG'
					blue = qtData[qtOffset + 0] & 0xFF;
					green = qtData[qtOffset + 1] & 0xFF;
					red = qtData[qtOffset + 2] & 0xFF;
					alpha = 255;
				} else if (pixelFormat == QDConstants.k24RGBPixelFormat) {
					red = qtData[qtOffset + 0] & 0xFF;
					green = qtData[qtOffset + 1] & 0xFF;
					blue = qtData[qtOffset + 2] & 0xFF;
					alpha = 255;
				} else {
					String s = Reflection.nameStaticField(QDConstants.class, new Integer(pixelFormat));
					ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + pixelFormat + ")");
				}
				// E.g. alpha 255, red 0x10, green 0x20, blue 0x30 packs to 0xFF102030.
				int argb = (alpha << 24) + (red << 16) + (green << 8) + (blue);
				if (identifyChanges && !changed && (argb != newArray[javaOffset])) {
					changed = true;
				}
				newArray[javaOffset] = argb;

				x++;

				// Alpha is tested after the minAlpha floor, so any positive floor counts every
				// pixel as opaque.
				if (alpha > 0)
					reportedOpaquePixel = true;
				if (x == dimension.width) {
					x = 0;
					y++;
				}
			}
			// If every pixel had alpha 0, all pixels are made opaque: masking keeps RGB and
			// subtracting 0x01000000 wraps the top byte to 0xFF, e.g. 0x00102030 becomes
			// 0xFF102030.
			if (!reportedOpaquePixel) {
				if (debug)
					System.out.println("QTImage: no opaque pixels found, so I'm making them all opaque");
				for (int index = 0; index < newArray.length; index++) {
					int opaque = (newArray[index] & 0x00FFFFFF) - 0x01000000;
					newArray[index] = opaque;
				}
			}

			dest.getRaster().setDataElements(
				0,
				0,
				dimension.width,
				dimension.height,
				newArray);

			Closet.putIntArray(newArray);

			// Waits for dest before returning and then removes it, so the shared tracker does not
			// collect images across calls.
			tracker.addImage(dest, 0);
			try {
				tracker.waitForAll();
			} catch (Exception e) {
				System.err.println("An exception occurred while waiting for an image to load.");
				e.printStackTrace();
			}
			tracker.removeImage(dest);
		}
		// Always false when identifyChanges is false.
		return changed;
	}

	/**
	  * Copies the pixels of an INT_ARGB image into the given PixMap.
	  * @throws Exception 
	  */ 
	private static void copyImageToPixMap(BufferedImage source, PixMap destination) throws Exception {
		if (source == null || destination == null)
			throw new NullPointerException();

		if (source.getType() != BufferedImage.TYPE_INT_ARGB)
			throw new IllegalArgumentException("This method is only designed to work with BufferedImages of type INT_ARGB.  Illegal type " + Reflection.nameStaticField(BufferedImage.class, new Integer(source.getType())));

		// Waits until the source image is loaded before its pixels are read.
		MediaTracker tracker = new MediaTracker(new JPanel());
		tracker.addImage(source, 0);
		try {
			tracker.waitForAll();
		} catch (Exception e) {
			System.err.println("An exception occurred while waiting for an image to load.");
			e.printStackTrace();
		}

		tracker.removeImage(source);

		// Locks the source just as updateImage locks its dest, so an image being read here is not
		// refilled at the same time by updateImage.
		synchronized (source) {
			int red = 0;
			int green = 0;
			int blue = 0;
			int alpha = 0;

			int destinationPixelFormat = destination.getPixelFormat();

			int destinationBytesPerRow = destination.getRowBytes();
			int destinationBytesPerPixel = (destination.getPixelSize() / 8);
			// Size of the whole pixel buffer, used both for the bounds check and for the scratch
			// byte array.
			int destinationSize = destination.getPixelData().getSize();

			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();

			// Each row must hold width*bytesPerPixel bytes, and the pixel data must reach the end
			// of the last row; rows may be padded beyond the width.
			if (destinationBytesPerRow < sourceWidth * destinationBytesPerPixel
				|| destinationSize < (sourceHeight - 1) * destinationBytesPerRow + sourceWidth * destinationBytesPerPixel)
			{
				throw new RuntimeException("Sizes do not match to copy to QDGraphics: " + sourceWidth + "x" + sourceHeight + " " + destinationSize + " " + destinationBytesPerPixel + " " + destinationBytesPerRow + " " + destinationPixelFormat);
			}

			// Both scratch arrays are borrowed from Closet and handed back after the copy.
			int[] sourceArray = Closet.getIntArray(source.getWidth() * source.getHeight());
			byte[] destinationArray = Closet.getByteArray(destinationSize);

			source.getRaster().getDataElements(0, 0, sourceWidth, sourceHeight, sourceArray);

			boolean debug = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
			if (debug) {
				System.out.println("Pixel format: " + Reflection.nameStaticField(QDConstants.class, new Integer(destination.getPixelFormat())));
			}

			for (int y = 0; y < sourceHeight; y++) {
				for (int x = 0; x < sourceWidth; x++) {
					int sourceOffset = sourceWidth * y + x;
					int destinationOffset = y * destinationBytesPerRow + x * destinationBytesPerPixel;

					int sourceData = sourceArray[sourceOffset];

					// Unpacks the ARGB int, e.g. 0x80FF0010 gives alpha 0x80, red 0xFF, green
					// 0x00, blue 0x10.
					blue = sourceData & 0xFF;
					green = (sourceData >> 8) & 0xFF;
					red = (sourceData >> 16) & 0xFF;
					alpha = (sourceData >> 24) & 0xFF;

					if (destinationPixelFormat == QDConstants.k32ARGBPixelFormat) {
						destinationArray[destinationOffset + 0] = (byte)alpha;
						destinationArray[destinationOffset + 1] = (byte)red;
						destinationArray[destinationOffset + 2] = (byte)green;
						destinationArray[destinationOffset + 3] = (byte)blue;
					} else if (destinationPixelFormat == 1094862674) { // 'ABGR'
						destinationArray[destinationOffset + 0] = (byte)alpha;
						destinationArray[destinationOffset + 1] = (byte)blue;
						destinationArray[destinationOffset + 2] = (byte)green;
						destinationArray[destinationOffset + 3] = (byte)red;
					} else if (destinationPixelFormat == 1111970369) { // 'BGRA'
						destinationArray[destinationOffset + 0] = (byte)blue;
						destinationArray[destinationOffset + 1] = (byte)green;
						destinationArray[destinationOffset + 2] = (byte)red;
						destinationArray[destinationOffset + 3] = (byte)alpha;
					} else if (destinationPixelFormat == 1380401729) { // 'RGBA'
						destinationArray[destinationOffset + 0] = (byte)red;
						destinationArray[destinationOffset + 1] = (byte)green;
						destinationArray[destinationOffset + 2] = (byte)blue;
						destinationArray[destinationOffset + 3] = (byte)alpha;
					} else if (destinationPixelFormat == 842285639) { // '24BG'
						destinationArray[destinationOffset + 0] = (byte)blue;
						destinationArray[destinationOffset + 1] = (byte)green;
						destinationArray[destinationOffset + 2] = (byte)red;
					} else if (destinationPixelFormat == QDConstants.k24RGBPixelFormat) {
						destinationArray[destinationOffset + 0] = (byte)red;
						destinationArray[destinationOffset + 1] = (byte)green;
						destinationArray[destinationOffset + 2] = (byte)blue;
					} else {
						String s = Reflection.nameStaticField(QDConstants.class, new Integer(destinationPixelFormat));
						ErrorManager.printOnce("Unrecognized pixel format: " + s + " (" + destinationPixelFormat + ")");
					}
				}
			}
			// The whole converted buffer is written back to the PixMap in one call.
			destination.getPixelData().copyFromArray(0, destinationArray, 0, destinationSize);
			Closet.putIntArray(sourceArray);
			Closet.putByteArray(destinationArray);
		}
	}
}
