package com.t4l.translate;

import java.io.OutputStream;

/**
 * Collects written bytes as ISO-8859-1 text after the text it starts with.
 */
public class StringOutputStream extends OutputStream {
	private final StringBuffer buffer;

	public StringOutputStream(String s) {
		buffer = new StringBuffer(s);
	}

	public void write(int b) {
		buffer.append((char)(b & 0xff));
	}

	public String toString() {
		return buffer.toString();
	}
}
