/*
 * Buffers written bytes in memory and, on close, sends them as the body of an HTTP PUT through the
 * given client; reply and finishedStatus are hooks for subclasses.
 */
package com.t4l.io.location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;

public class WrappedOutputStream extends ByteArrayOutputStream {
	HttpClient httpClient;
	PutMethod method;

	public WrappedOutputStream(HttpClient httpClient, PutMethod method) {
		super(4096);
		this.httpClient = httpClient;
		this.method = method;
	}

	public void close() throws IOException {
		byte[] b = toByteArray();
		method.setRequestEntity(new ByteArrayRequestEntity(b));
		int status;
		try {
			// If executing throws, the connection is still released, but the buffer is not closed
			// and finishedStatus does not run.
			status = httpClient.executeMethod(method);
			reply(method);
		} finally {
			method.releaseConnection();
		}
		super.close();
		finishedStatus(status);
	}

	public void reply(PutMethod method) throws IOException {
		// subclasses override this
	}

	public void finishedStatus(int status) throws IOException {
		// subclasses override this
	}
}
