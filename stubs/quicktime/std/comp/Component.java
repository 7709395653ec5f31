/*
 * Plain stand-in for QuickTime for Java's Component: a QuickTime component of a type and
 * subtype, such as an exporter.
 */
package quicktime.std.comp;

import quicktime.QTObject;
import quicktime.std.StdQTException;

public class Component extends QTObject {
	protected ComponentDescription description;

	public Component(int type, int subType) throws StdQTException {
		description = new ComponentDescription(type, subType);
	}

	public ComponentDescription getDescription() {
		return description;
	}
}
