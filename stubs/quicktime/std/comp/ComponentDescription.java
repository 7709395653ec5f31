/*
 * Plain stand-in for QuickTime for Java's ComponentDescription: the type and subtype of a
 * component, such as a media handler.
 */
package quicktime.std.comp;

public class ComponentDescription {
	public int type, subType;

	public ComponentDescription(int type, int subType) {
		this.type = type;
		this.subType = subType;
	}
}
