/*
 * Small working replacement for Flagstone Transform 2's FSDefineBinaryData, handing on to the
 * DefineData tag of com.flagstone:transform 3 that it stands for in its movie.
 */
package com.flagstone.transform;

public class FSDefineBinaryData extends FSMovieObject {
	DefineData tag;

	FSDefineBinaryData(DefineData tag) {
		this.tag = tag;
	}

	public int getType() {
		return 87;
	}

	public byte[] getData() {
		return tag.getData();
	}

	public void setData(byte[] data) {
		tag.setData(data);
	}
}
