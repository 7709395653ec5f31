/*
 * Wraps an OutputStream whose two write methods ignore their arguments, so printed output goes
 * nowhere.
 */
package com.t4l.io;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that discards everything.
 */
public class NullPrintStream extends PrintStream
{
	public NullPrintStream()
	{
		super(new OutputStream()
		{
			public void write(int b) {}

			public void write(byte[] b, int off, int len) {}
		});
	}
}
