package com.t4l.datatransfer;

/**The common helpers of the toolkits. */
abstract class AbstractTransferableToolkit implements TransferableToolkit {
	/**Whether type is among types, ignoring case. */
	static boolean contains(String[] types, String type) {
		for (int index = 0; index < types.length; index++)
			if (types[index].equalsIgnoreCase(type))
				return true;
		return false;
	}

	public String toString() {
		return getClass().getName();
	}
}
