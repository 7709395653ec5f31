/*
 * Ties a pending PUT from createOutputStream back to its WebDavLocation. reply logs the response
 * body through the location, which also keeps it as lastReply, and finishedStatus applies the
 * location's checkStatus, so a failing status raises IllegalArgumentException.
 */
package com.t4l.io.location.webdav;

import com.t4l.io.location.WrappedOutputStream;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PutMethod;

class WebDavWrappedOutputStream extends WrappedOutputStream {

	WebDavLocation loc;

	public WebDavWrappedOutputStream(WebDavLocation loc, HttpClient httpClient, PutMethod method) {
		super(httpClient, method);
		this.loc = loc;
	}
	
	public void reply(PutMethod method) throws IOException {
		loc.logReply( method.getResponseBodyAsStream() );		
	}
	
	public void finishedStatus(int status) throws IOException {

		if (loc.checkStatus(status) == false) {
	     	throw new IOException("Server Error: " + status + " could not output " + loc.path);
	    }

	}

}
