/*
 * Carries an Image through the standard image flavor and decodes it to a BufferedImage or null,
 * converting other Image kinds by drawing them into a new ARGB buffer. getMacFileType is a
 * separate helper that reads a four-character file type out of a mime type beginning with the
 * ClipboardManager.mac_os_crap prefix.
 */
package com.t4l.datatransfer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

/**Images (the "image" type), as the JVM's image flavor.  Decoded images are BufferedImages. */
public class ImageTransferableToolkit extends AbstractTransferableToolkit {
	/**Returns the four-letter Macintosh file type named by a mime type made by
	 * ClipboardManager.getMacMimeType(), or "????" for any other mime type.
	 */
	public static String getMacFileType(String mimeType) {
		if (mimeType == null || !mimeType.startsWith(ClipboardManager.mac_os_crap))
			return "????";
		String hex = mimeType.substring(ClipboardManager.mac_os_crap.length());
		// Takes the run of hex digits right after the prefix; text after the first non-hex
		// character is ignored, and no digits at all gives ????.
		int end = 0;
		while (end < hex.length() && Character.digit(hex.charAt(end), 16) != -1)
			end++;
		if (end == 0)
			return "????";
		try {
			long i = Long.parseLong(hex.substring(0, end), 16);
			char[] c = new char[4];
			// Uses the low 32 bits, high byte first: hex 41424344 yields the chars 0x41 0x42 0x43
			// 0x44, that is ABCD. Higher digits are dropped, and a run too long for a long makes
			// parseLong throw, which gives ????.
			for (int index = 0; index < 4; index++)
				c[index] = (char) ((i >> (24 - 8 * index)) & 0xFF);
			return new String(c);
		}
		catch (NumberFormatException e) {
			return "????";
		}
	}

	static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits for the image to finish loading, so the width and height read next are
		// known; they come back -1 when loading failed, which leads to null.
		image = new ImageIcon(image).getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_IMAGE))
			return null;
		if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor))
			return null;
		return toBufferedImage((Image) transferable.getTransferData(DataFlavor.imageFlavor));
	}

	public Transferable encodeTransferable(Object obj) {
		if (!(obj instanceof Image))
			return null;
		final Image image = (Image) obj;
		return new Transferable() {
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return image;
			}

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}
		};
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (DataFlavor.imageFlavor.equals(flavors[index]))
				set.add(BufferedImage.class.getName());
		return set;
	}
}
