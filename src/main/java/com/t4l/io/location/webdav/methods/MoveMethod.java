/*
 * Builds a WebDAV MOVE request that names its target in the Destination header and sends Overwrite
 * F, so an existing target is not replaced.
 */
package com.t4l.io.location.webdav.methods;

import org.apache.commons.httpclient.HttpMethodBase;

public class MoveMethod extends HttpMethodBase {
	public MoveMethod(final String uri, String dst) {
		super(uri);
		removeRequestHeader("Content-Type");
		setRequestHeader("Destination", dst);
		setRequestHeader("Overwrite", "F");
	}

	@Override
	public String getName() {
		return "MOVE";
	}
}
