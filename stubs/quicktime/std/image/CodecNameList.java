/*
 * Plain stand-in for QuickTime for Java's CodecNameList: the installed codecs. No QuickTime
 * codec is installed here, so the list is empty.
 */
package quicktime.std.image;

import java.util.Vector;

import quicktime.std.StdQTException;

public class CodecNameList {
	Vector names = new Vector();
	int show;

	public CodecNameList(int show) throws StdQTException {
		this.show = show;
	}

	public int getCount() {
		return names.size();
	}

	public CodecName getNth(int index) {
		return (CodecName) names.elementAt(index);
	}
}
