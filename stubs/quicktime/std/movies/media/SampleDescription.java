/*
 * Plain stand-in for QuickTime for Java's SampleDescription: what the samples of a media are.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;

public class SampleDescription extends QTObject {
	protected int type;

	protected SampleDescription(int type) {
		this.type = type;
	}
}
