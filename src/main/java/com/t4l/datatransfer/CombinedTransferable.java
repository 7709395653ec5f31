/*
 * Merges several Transferables into one. Its flavors are each part's flavors joined in insertion
 * order, and a data request goes to the first part that supports the flavor. Loss of clipboard
 * ownership is passed on to every part that is a ClipboardOwner. Parts are added with
 * addTransferable, which ignores null.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**A Transferable that contains multiple Transferable sub-objects.
 */

public class CombinedTransferable implements Transferable, ClipboardOwner {
	Vector list;

	public CombinedTransferable() {
		super();
		list = new Vector();
	}

	public void addTransferable(Transferable t) {
		if (t == null)
			return;

		list.add(t);
	}

	/**
	 * Lists the parts numbered from 1, one per line.
	 */
	public String toString() {
		String s = "";

		for (int index = 0; index < list.size(); index++) {
			if (index > 0)
				s += "\n";

			s += "*" + (index + 1) + " : " + list.get(index);
		}

		if (s.length() == 0)
			s = "No objects in this CombinedTransferable";

		return s;
	}
	
	/**If multiple transferables support the flavor, the one that was added first is used.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		for (int index = 0; index < list.size(); index++) {
			Transferable t = (Transferable) list.get(index);
			
			if (t.isDataFlavorSupported(flavor)) {
				return t.getTransferData(flavor);
			}
		}
		
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		// Duplicates are kept, so a flavor offered by two parts appears twice and
		// getDataFlavorCount counts it twice.
		Vector sortedSet = new Vector();

		for (int index = 0; index < list.size(); index++) {
			Transferable t = (Transferable) list.get(index);
			DataFlavor[] d = t.getTransferDataFlavors();

			for (int i = 0; i < d.length; i++) {
				sortedSet.add(d[i]);
			}
		}

		return (DataFlavor[]) sortedSet.toArray(new DataFlavor[sortedSet.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor d) {
		for (int index = 0; index < list.size(); index++)
			if (((Transferable) list.get(index)).isDataFlavorSupported(d))
				return true;

		return false;
	}

	/**
	 * Rebuilds the whole flavor array on each call; zero means no part offers any flavor.
	 */
	public int getDataFlavorCount() {
		return getTransferDataFlavors().length;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Each owner part receives itself as the contents, not this combined object.
		for (int index = 0; index < list.size(); index++)
			if (list.get(index) instanceof ClipboardOwner)
				((ClipboardOwner) list.get(index)).lostOwnership(clipboard, (Transferable) list.get(index));
	}
}
