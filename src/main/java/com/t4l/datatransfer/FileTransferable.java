package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

/**A Transferable object that wraps a file in a specific mime type.  If you specify that it should be deleted when finished,
 * the file is deleted when this object loses clipboard ownership.<p>
 *   
 */
public class FileTransferable implements Transferable, ClipboardOwner {
	File file;
	String mimeType;
	HashSet set;
	DataFlavor inputStreamFlavor;
	/**
	 * For this flavor, getTransferData returns a one-element list holding the file.
	 */
	DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
	boolean deleteWhenFinished;
	
	public FileTransferable (File file, String mimeType, boolean deleteFileWhenFinished) {
		deleteWhenFinished = deleteFileWhenFinished;
		this.file = file;
		this.mimeType = mimeType;
		set = new HashSet();
		
		// If the class named by the mime type can't be loaded, inputStreamFlavor stays null. Then only
		// listFlavor is put into set, so the flavor list and isDataFlavorSupported report only the
		// file list.
		try {
			inputStreamFlavor = new DataFlavor(mimeType);
			set.add(inputStreamFlavor);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		set.add(listFlavor);
	}
	
	/**
	 * Runs when another owner replaces the clipboard contents. The file is deleted only if
	 * deleteWhenFinished was set.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		if (deleteWhenFinished)
			file.delete();
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(inputStreamFlavor)) {
			try {
				// Each request opens a new stream, which the receiver must close.
				return new FileInputStream(file);
			}
			catch (IOException e) {
				// Read failures surface unchecked, because this method declares only
				// UnsupportedFlavorException.
				throw new RuntimeException("The file \"" + file.getAbsolutePath() + "\" could not be read.");
			}
		}
		
		else if (flavor.equals(listFlavor)) {
			Vector v = new Vector();
			v.add(file);
			return v;
		}
		
		else
			throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[]) set.toArray(new DataFlavor[set.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return set.contains(dataFlavor);
	}
}
