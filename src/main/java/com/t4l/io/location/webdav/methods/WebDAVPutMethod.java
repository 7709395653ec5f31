/*
 * Builds an HTTP PUT for WebDAV that adds Overwrite T only when overwrite is requested, and keeps
 * its own redirect flag, which is false until set.
 */
package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.methods.PutMethod;

public class WebDAVPutMethod extends PutMethod {
	public WebDAVPutMethod( String uri, boolean overwrite) {
		super(uri);
		if(overwrite) {
			this.setRequestHeader("Overwrite", "T");
		}
	}
	
	boolean followRedirects = false;
	public boolean getFollowRedirects() {
		return this.followRedirects;
	}
	public void setFollowRedirects(boolean follow) {
		this.followRedirects = follow;
	}

}
