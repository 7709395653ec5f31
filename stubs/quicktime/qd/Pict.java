/*
 * Plain stand-in for QuickTime for Java's Pict. No QuickDraw picture is decoded here: a
 * stand-in picture holds an image in PNG bytes, which is what it hands on and draws. A PICT
 * file's 512-byte header before the picture is skipped.
 */
package quicktime.qd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.util.QTHandleRef;

public class Pict extends QTHandleRef {
	static final int FILE_HEADER = 512;

	BufferedImage image;

	/** A blank picture of the given size. */
	public Pict(int width, int height) throws QDException {
		super(new byte[0]);
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		bytes = encode(image);
	}

	/** A picture of image. */
	public Pict(BufferedImage image) throws QDException {
		super(new byte[0]);
		this.image = image;
		bytes = encode(image);
	}

	public Pict(byte[] data) throws QDException {
		super(data);
		image = decode(data, 0);
		if (image == null && data.length > FILE_HEADER)
			image = decode(data, FILE_HEADER);
		if (image == null)
			throw new QDException(-8961, "Not a picture");
		bytes = encode(image);
	}

	static BufferedImage decode(byte[] data, int offset) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data, offset, data.length - offset));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] encode(BufferedImage image) throws QDException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new QDException(-108, e.toString());
		}
		return out.toByteArray();
	}

	public QDRect getPictFrame() {
		return new QDRect(image.getWidth(), image.getHeight());
	}

	/** Draws the picture scaled into r of graphics. */
	public void draw(QDGraphics graphics, QDRect r) throws QDException {
		graphics.draw(image, r);
	}
}
