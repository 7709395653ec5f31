/*
 * Plain stand-in for QuickTime for Java's ImageDescription: the codec, name and size of the
 * images of a video media.
 */
package quicktime.std.image;

import quicktime.std.StdQTException;
import quicktime.std.movies.media.SampleDescription;

public class ImageDescription extends SampleDescription {
	String name;
	int width, height;

	public ImageDescription(int cType, String name, int width, int height) {
		super(cType);
		this.name = name;
		this.width = width;
		this.height = height;
	}

	/** The description of the samples of an effect of the given type. */
	public static ImageDescription forEffect(int effectType) throws StdQTException {
		return new ImageDescription(effectType, "", 0, 0);
	}

	public int getCType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
