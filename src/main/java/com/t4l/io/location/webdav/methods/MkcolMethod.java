/*
 * Defines the WebDAV MKCOL request, which creates a collection at the given URI, on top of Commons
 * HttpClient's method base.
 */
package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.HttpMethodBase;

public class MkcolMethod extends HttpMethodBase {
	public MkcolMethod() {
		super();
	}

	public MkcolMethod(String uri) {
		super(uri);
	}

	@Override
	public String getName() {
		return "MKCOL";
	}
}
