/*
 * Small working replacement for the Jimi image library's entry point: it hands out writers for
 * the one format the project writes with it, JPEG, encoded by javax.imageio.
 */
package com.sun.jimi.core;

import java.io.IOException;
import java.io.OutputStream;

public class Jimi {
	/**
	 * Returns a writer for the given MIME type that writes to out.
	 *
	 * @throws IOException if the type is not JPEG
	 */
	public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws IOException {
		String t = mimeType == null ? "" : mimeType.toLowerCase();
		if (!t.equals("image/jpeg") && !t.equals("image/jpg"))
			throw new IOException("No writer for " + mimeType);
		return new JimiWriter(out);
	}
}
