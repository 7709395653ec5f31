/*
 * Plain stand-in for QuickTime for Java's CompressedFrameInfo: the size of a compressed frame
 * and how like the previous frame it is (0 for a key frame).
 */
package quicktime.std.image;

public class CompressedFrameInfo {
	int dataSize, similarity;

	CompressedFrameInfo(int dataSize, int similarity) {
		this.dataSize = dataSize;
		this.similarity = similarity;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getSimilarity() {
		return similarity;
	}
}
