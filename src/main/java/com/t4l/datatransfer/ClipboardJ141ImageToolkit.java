/*
 * Reads images from clipboard flavors whose primary mime type is image and whose data arrives as
 * an InputStream, decoding them with ImageIO, and writes a BufferedImage out as PNG bytes. Decode
 * and getSupportingClassNames use the same flavor test, so every flavor reported is one that
 * decode will try.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**Images (the "image" type) that come and go as encoded image data ("image/png" and the other
 * image mime types ImageIO reads), as other programs put them on the clipboard.
 */
public class ClipboardJ141ImageToolkit extends AbstractTransferableToolkit {
	static boolean isImageStreamFlavor(DataFlavor flavor) {
		return flavor != null && "image".equals(flavor.getPrimaryType())
				&& InputStream.class.isAssignableFrom(flavor.getRepresentationClass());
	}

	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_IMAGE))
			return null;
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int index = 0; index < flavors.length; index++) {
			if (!isImageStreamFlavor(flavors[index]))
				continue;
			// Flavors are tried in the order the transferable lists them; when ImageIO finds no
			// reader it returns null and the loop moves on, and the stream is closed in either
			// case.
			InputStream in = (InputStream) transferable.getTransferData(flavors[index]);
			try {
				BufferedImage bi = ImageIO.read(in);
				if (bi != null)
					return bi;
			}
			finally {
				in.close();
			}
		}
		return null;
	}

	public Transferable encodeTransferable(Object obj) {
		if (!(obj instanceof BufferedImage))
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// write returns false when no PNG writer accepts the image; that case gives null, just
			// like an IOException.
			if (!ImageIO.write((BufferedImage) obj, "png", out))
				return null;
			return new ByteArrayTransferable(out.toByteArray(), "image/png; class=java.io.InputStream");
		}
		catch (IOException e) {
			return null;
		}
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (isImageStreamFlavor(flavors[index]))
				set.add(BufferedImage.class.getName());
		return set;
	}
}
