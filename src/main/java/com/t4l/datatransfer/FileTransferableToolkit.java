/*
 * Converts between file lists and the standard file-list flavor. Decoding depends on which of two
 * types the caller requests: with the files type, a URL list is taken first and any file list is
 * accepted; with only the image-files type, the list is accepted only if every file has a suffix
 * ImageIO can read. Encoding accepts a single File, a File array or a List of Files.
 */
package com.t4l.datatransfer;

import com.t4l.io.MiscIO;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

/**Lists of files (the "files" type), and lists of image files alone (the "image files" type).
 * The URLs of a URLTransferable (a media server's items) count as files. */
public class FileTransferableToolkit extends AbstractTransferableToolkit {
	static boolean isImageFile(File file) {
		// An empty suffix never matches, and the lookup among the reader suffixes is
		// case-sensitive because List.contains uses equals.
		String suffix = MiscIO.getSuffix(file.getName(), true);
		return suffix.length() > 0 && Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(suffix);
	}

	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		boolean files = contains(types, ClipboardManager.TYPE_FILES);
		boolean imageFiles = contains(types, ClipboardManager.TYPE_IMAGE_FILES);
		if (!files && !imageFiles)
			return null;
		if (files && transferable.isDataFlavorSupported(URLTransferable.javaURLListFlavor))
			return new Vector((List) transferable.getTransferData(URLTransferable.javaURLListFlavor));
		if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return null;
		List list = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
		if (list == null || list.size() == 0)
			return null;
		// When only image files are requested, one non-image entry rejects the whole list; for
		// example a.png plus notes.txt gives null.
		if (!files) {
			for (int index = 0; index < list.size(); index++)
				if (!isImageFile((File) list.get(index)))
					return null;
		}
		return new Vector(list);
	}

	public Transferable encodeTransferable(Object obj) {
		final Vector files = new Vector();
		if (obj instanceof File)
			files.add(obj);
		else if (obj instanceof File[])
			files.addAll(Arrays.asList((File[]) obj));
		else if (obj instanceof List) {
			List list = (List) obj;
			for (int index = 0; index < list.size(); index++)
				if (!(list.get(index) instanceof File))
					return null;
			files.addAll(list);
		}
		// Null, any other type, and an empty array or list all end here with null; a list holding
		// any non-File was already refused above.
		if (files.size() == 0)
			return null;
		return new Transferable() {
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				// Each call hands out a fresh Vector, so a receiver that changes it does not alter
				// the files this transferable holds.
				return new Vector(files);
			}

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
		};
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (DataFlavor.javaFileListFlavor.equals(flavors[index]))
				set.add(List.class.getName());
		return set;
	}
}
