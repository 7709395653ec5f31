package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

/**A toolkit turns java objects into Transferables and back for some of the clipboard types
 * (see the TYPE_ constants of ClipboardManager).  A toolkit returns null, or throws an
 * UnsupportedOperationException, for what it does not handle.
 */
public interface TransferableToolkit {
	/**Decodes the transferable into an object of one of the types given. */
	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception;

	/**Encodes the object, or returns null. */
	public Transferable encodeTransferable(Object obj);

	/**Returns the names of the classes this toolkit can decode the flavors into. */
	public Set getSupportingClassNames(DataFlavor[] flavors);
}
