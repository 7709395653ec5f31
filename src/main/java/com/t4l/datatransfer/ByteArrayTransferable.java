/*
 * Wraps a byte array for the clipboard in up to two flavors: one parsed from the given mime type,
 * served as a new stream over the array, and one with byte[] as its class, served as the array
 * itself. The constructor builds the flavor set that the query methods read.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.HashSet;

/**A Transferable object that contains a byte array in a specific mime type. */
public class ByteArrayTransferable implements Transferable {
	byte[] array;
	String mimeType;
	HashSet set;
	DataFlavor inputStreamFlavor;
	DataFlavor customFlavor;
	
	public ByteArrayTransferable (byte[] array, String mimeType) {
		this.array = array;
		this.mimeType = mimeType;
		set = new HashSet();
		
		try {
			// If the class named by the mime type can't be loaded, this flavor stays null and only
			// the byte[] flavor is offered.
			inputStreamFlavor = new DataFlavor(mimeType);
			set.add(inputStreamFlavor);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		customFlavor = new DataFlavor(array.getClass(), "Byte Array") {
			public String getPrimaryType() {
				return mimeType;
			}
		};
		set.add(customFlavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (flavor.equals(inputStreamFlavor))
			return new ByteArrayInputStream(array);
		if (flavor.equals(customFlavor))
			return array;
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[]) set.toArray(new DataFlavor[set.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return set.contains(dataFlavor);
	}
}
