/*
 * Offers Serializable objects under a serialized-object flavor named after the object's class.
 * When the java-object type is requested, decode returns the data of the first flavor whose mime
 * type is the serialized-object type.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**Serializable java objects (the "java object" type), so that they can be pasted into another JVM. */
public class SerializedTransferableToolkit extends AbstractTransferableToolkit {
	static boolean isSerializedFlavor(DataFlavor flavor) {
		// isMimeTypeEqual compares only the primary and sub type, so the class parameter does not
		// matter and a flavor for any serialized class matches.
		return flavor != null && flavor.isMimeTypeEqual(DataFlavor.javaSerializedObjectMimeType);
	}

	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_JAVA_OBJECT))
			return null;
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int index = 0; index < flavors.length; index++)
			if (isSerializedFlavor(flavors[index]))
				return transferable.getTransferData(flavors[index]);
		return null;
	}

	public Transferable encodeTransferable(Object obj) {
		// Strings and images have their own flavors.
		if (!(obj instanceof Serializable) || obj instanceof String)
			return null;
		final Object object = obj;
		final DataFlavor flavor;
		// The class must be loadable by name for the flavor to be built; if it is not, the object
		// is not offered and null is returned.
		try {
			flavor = new DataFlavor(DataFlavor.javaSerializedObjectMimeType + ";class=" + obj.getClass().getName());
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		return new Transferable() {
			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(f))
					throw new UnsupportedFlavorException(f);
				return object;
			}

			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {flavor};
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return flavor.equals(f);
			}
		};
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (isSerializedFlavor(flavors[index]))
				set.add(flavors[index].getRepresentationClass().getName());
		return set;
	}
}
