/*
 * IOException carrying an FTP reply code, given directly or parsed from the message's leading
 * number.
 */
package com.t4l.io.location.ftp;

import java.io.IOException;

public class FTPException extends IOException {
	private static final long serialVersionUID = 1L;
	
	int replyCode;
	
	public FTPException(int reply) {
		super(reply + "");
		this.replyCode = reply;
	}

	/**
	 * Parses the first word as the code: "550 No such file" gives 550, and a null or non-numeric
	 * start gives -1.
	 */
	public FTPException(String s) {
		super(s);
		int i = s==null ? -1 : s.indexOf(' ');
		String firstWord = s == null ? "" : s;
		if (i != -1)
			firstWord = s.substring(0, i);
		try {
			replyCode = Integer.parseInt(firstWord);
		} catch (Exception e) {
			replyCode = -1;
		}
	}
	
	public int getReplyCode() {
		return replyCode;
	}

	public FTPException(IOException e) {
		this(e.getMessage());
		initCause(e);
	}
}
