package com.t4l.io;

import com.t4l.online.URLVariables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;

/**
 * Posts form data (text fields and files, as multipart/form-data) to the online portal for
 * one application, and hands back the reply. All its requests go through one client, so the
 * session cookie of a login goes with the requests that follow.
 */
public class HTTPrequestPoster
{
	String userAgent;

	String host;

	final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * @param host the portal's host; each request names it in its Host header
	 */
	public HTTPrequestPoster(String appName, String appVersion, String host)
	{
		this.userAgent = appName + "/" + appVersion;
		this.host = host;
	}

	/**
	 * Posts the variables to url and copies the body of the reply into out. A reply other than
	 * 200 throws an IOException.
	 */
	public void postData(URLVariables vars, URL url, OutputStream out) throws IOException
	{
		PostMethod method = new PostMethod(url.toString());
		try
		{
			method.setRequestHeader("User-Agent", userAgent);
			method.setRequestHeader("Host", host);
			method.setRequestEntity(new MultipartRequestEntity(vars.getParts(), method.getParams()));
			int status = client.executeMethod(method);
			if (status != HttpStatus.SC_OK) throw new IOException("The server at \"" + url + "\" replied " + status + ".");
			InputStream in = method.getResponseBodyAsStream();
			if (in != null)
			{
				MiscIO.readInputStream(out, in, null, method.getResponseContentLength());
				in.close();
			}
		}
		finally
		{
			method.releaseConnection();
		}
	}

	/** Copies everything from in to out, and flushes out. Neither is closed. */
	public static void pipe(Reader in, Writer out) throws IOException
	{
		char[] c = new char[4096];
		int k = in.read(c);
		while (k != -1)
		{
			out.write(c, 0, k);
			k = in.read(c);
		}
		out.flush();
	}
}
