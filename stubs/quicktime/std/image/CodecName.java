/*
 * Plain stand-in for QuickTime for Java's CodecName: the type and name of an installed codec.
 */
package quicktime.std.image;

public class CodecName {
	int cType;
	String typeName;

	CodecName(int cType, String typeName) {
		this.cType = cType;
		this.typeName = typeName;
	}

	public int getCType() {
		return cType;
	}

	public String getTypeName() {
		return typeName;
	}
}
