/*
 * Moves plain text through the standard string flavor: decode returns the String only when the
 * plain-text type is requested and the flavor is present, and encode wraps any String in a
 * StringSelection.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashSet;
import java.util.Set;

/**Plain text, as the JVM's own string flavor. */
public class DefaultJavaClipboardToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_PLAIN_TEXT))
			return null;
		if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		return transferable.getTransferData(DataFlavor.stringFlavor);
	}

	public Transferable encodeTransferable(Object obj) {
		// Non-String input, null included, gives null because instanceof is false for null.
		if (!(obj instanceof String))
			return null;
		return new StringSelection((String) obj);
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (DataFlavor.stringFlavor.equals(flavors[index]))
				set.add(String.class.getName());
		return set;
	}
}
