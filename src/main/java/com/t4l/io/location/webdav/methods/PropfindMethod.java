/*
 * Builds a WebDAV PROPFIND request with an XML body. The body is either the caller's or a default
 * that asks for modification time, length, resource type, content type and lock state.
 */
package com.t4l.io.location.webdav.methods;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class PropfindMethod extends EntityEnclosingMethod {
	public PropfindMethod(final String uri, String propertyRequest) throws UnsupportedEncodingException {
		super(uri);

		// With no request text given, the default propfind body is built here, with UTF-8 declared
		// in its XML prolog.
		if (propertyRequest == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			buf.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
			buf.append("\r\n");
			propertyRequest = buf.toString();
		}
		// Depth 1 asks for the resource itself and its immediate children, not the whole subtree.
		setRequestHeader("Depth", "1");
		StringRequestEntity request = new StringRequestEntity(propertyRequest, "text/xml", null);
		setRequestEntity(request);
	}

	@Override
	public String getName() {
		return "PROPFIND";
	}
	
	boolean followRedirects = false;
	public boolean getFollowRedirects() {
		return this.followRedirects;
	}
	public void setFollowRedirects(boolean follow) {
		this.followRedirects = follow;
	}
}
