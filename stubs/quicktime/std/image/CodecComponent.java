/*
 * Plain stand-in for QuickTime for Java's CodecComponent: the choice of codec for a
 * compression.
 */
package quicktime.std.image;

public class CodecComponent {
	/** Any codec of the requested type. */
	public static final CodecComponent anyCodec = new CodecComponent("any");
	/** The codec of the requested type that keeps the image best. */
	public static final CodecComponent bestFidelityCodec = new CodecComponent("best fidelity");

	String name;

	CodecComponent(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
