/*
 * Implements IOLocationListener by printing each logged command or reply unchanged to the wrapped
 * PrintWriter and flushing it at once, adding no separators.
 */
package com.t4l.io.location.webdav;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;

class PrintCommandListener implements IOLocationListener {

	private PrintWriter __writer;
	
	public PrintCommandListener(PrintWriter writer) {
		__writer = writer;
	}
	
	public void logCommand(String cmd) {
		__writer.print(cmd);
		__writer.flush();
	}

	public void logReply(String reply) {
		__writer.print(reply);
		__writer.flush();
	}

}
