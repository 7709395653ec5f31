/*
 * Writes its one string to the given stream as UTF-8 bytes and flushes the stream without closing
 * it.
 */
package com.t4l.doc.writer;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a string as a resource, encoded in UTF-8.
 */
public class StringResourceWriter implements ResourceWriter {
	String text;

	public StringResourceWriter(String text) {
		this.text = text;
	}

	public boolean isComparable() {
		return true;
	}

	public void outputResource(OutputStream out) throws IOException {
		// Naming the charset keeps the bytes the same whatever the platform's default encoding.
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}
}
