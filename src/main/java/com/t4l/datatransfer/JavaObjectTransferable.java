package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**A Transferable that hands a java object, as it is, to a receiver in the same JVM. */
public class JavaObjectTransferable implements Transferable {
	/**The flavor of any java object passed within this JVM. */
	public static final DataFlavor LOCAL_OBJECT_FLAVOR = createFlavor();

	Object obj;

	public JavaObjectTransferable(Object obj) {
		this.obj = obj;
	}

	private static DataFlavor createFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object");
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return obj;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {LOCAL_OBJECT_FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return LOCAL_OBJECT_FLAVOR.equals(flavor);
	}
}
