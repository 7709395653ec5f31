/*
 * Offers an AttributedString under a JVM-local flavor and reads it back only when the caller asks
 * for the styled-text type and the transferable carries that flavor. The same instance travels
 * both ways, so sender and receiver share one object.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Set;

/**Styled text (the "styled text" type), as an AttributedString passed within this JVM. */
public class AttributedStringTransferableToolkit extends AbstractTransferableToolkit {
	/**
	 * Built once when the class loads; a failure here surfaces as a RuntimeException during class
	 * initialisation.
	 */
	static final DataFlavor ATTRIBUTED_STRING_FLAVOR = createFlavor();

	private static DataFlavor createFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.text.AttributedString");
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_STYLED_TEXT))
			return null;
		if (!transferable.isDataFlavorSupported(ATTRIBUTED_STRING_FLAVOR))
			return null;
		return transferable.getTransferData(ATTRIBUTED_STRING_FLAVOR);
	}

	public Transferable encodeTransferable(Object obj) {
		if (!(obj instanceof AttributedString))
			return null;
		final AttributedString as = (AttributedString) obj;
		// Answers only the one flavor, throwing UnsupportedFlavorException for any other, and
		// returns the wrapped object itself.
		return new Transferable() {
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return as;
			}

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {ATTRIBUTED_STRING_FLAVOR};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return ATTRIBUTED_STRING_FLAVOR.equals(flavor);
			}
		};
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (ATTRIBUTED_STRING_FLAVOR.equals(flavors[index]))
				set.add(AttributedString.class.getName());
		return set;
	}
}
