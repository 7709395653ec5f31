/*
 * Plain stand-in for QuickTime for Java's GraphicsImporter: reads an image from the bytes a
 * DataRef refers to, here with javax.imageio.
 */
package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.DataRef;

public class GraphicsImporter extends Component {
	BufferedImage image;

	/** An importer for files of the given type, such as 'PICT'. */
	public GraphicsImporter(int fileType) throws StdQTException {
		super(0x67726970, fileType);
	}

	public GraphicsImporter(DataRef ref) throws StdQTException {
		super(0x67726970, 0);
		setDataReference(ref);
	}

	public void setDataReference(DataRef ref) throws StdQTException {
		try {
			image = ImageIO.read(new ByteArrayInputStream(ref.getBytes()));
		} catch (IOException e) {
			image = null;
		}
		if (image == null)
			throw new StdQTException(-8960, "Cannot read the image");
	}

	public QDRect getSourceRect() throws StdQTException {
		return new QDRect(getImage().getWidth(), getImage().getHeight());
	}

	/** The image read. */
	public BufferedImage getImage() throws StdQTException {
		if (image == null)
			throw new StdQTException(-2014, "No data reference set");
		return image;
	}
}
