/*
 * Plain stand-in for QuickTime for Java's QDDimension: a width and a height.
 */
package quicktime.qd;

public class QDDimension {
	float width, height;

	public QDDimension(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidthF() {
		return width;
	}

	public float getHeightF() {
		return height;
	}
}
