package com.t4l.io;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Echoes every call to the wrapped stream, then mirrors it into SessionManager.logger. The writing
 * counter skips the mirror for any write that re-enters this stream while the logger call, or the
 * parent write of a whole byte array, is still running.
 */
class LogFilter extends PrintStream {
	int writing = 0;

	PrintStream root;

	public LogFilter(PrintStream s) {
		// When s is null, super and root each get their own NullPrintStream, so root is never
		// null.
		super(s != null ? s : new NullPrintStream());
		root = s != null ? s : new NullPrintStream();
	}

	public void print(Object s) {
		root.print(s);
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.print(s);
		} finally {
			writing--;
		}
	}

	public void print(String s) {
		root.print(s);
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.print(s);
		} finally {
			writing--;
		}
	}

	public void println(String s) {
		root.println(s);
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.println(s);
		} finally {
			writing--;
		}
	}

	public void println(Object s) {
		root.println(s);
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.println(s);
		} finally {
			writing--;
		}
	}

	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.println(new String(buf, off, len));
		} finally {
			writing--;
		}
	}

	public void write(byte[] b) throws IOException {
		writing++;
		try {
			super.write(b);
		} finally {
			writing--;
		}
		if (writing > 0) return;
		writing++;
		try {
			SessionManager.logger.println(new String(b));
		} finally {
			writing--;
		}
	}
}
