/*
 * Passes any non-null object as it is through JavaObjectTransferable's JVM-local flavor, and
 * decodes it back only when the java-object type is requested and that flavor is present. The
 * receiver gets the same instance, so this works only inside one JVM.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.HashSet;
import java.util.Set;

/**Passes any java object within this JVM as it is (the "java object" type). */
public class JavaClipboardToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable transferable, String[] types) throws Exception {
		if (!contains(types, ClipboardManager.TYPE_JAVA_OBJECT))
			return null;
		if (!transferable.isDataFlavorSupported(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR))
			return null;
		return transferable.getTransferData(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR);
	}

	public Transferable encodeTransferable(Object obj) {
		if (obj == null)
			return null;
		return new JavaObjectTransferable(obj);
	}

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set set = new HashSet();
		for (int index = 0; index < flavors.length; index++)
			if (JavaObjectTransferable.LOCAL_OBJECT_FLAVOR.equals(flavors[index]))
				set.add(Object.class.getName());
		return set;
	}
}
