/*
 * Builds a WebDAV PROPFIND request for /uploads by hand, with a Basic Authorization header, and
 * writes it over a blocking socket channel to host and port. It then reads until the server closes
 * the stream, printing the request to standard output and the decoded reply to standard error.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Sends a raw PROPFIND request over a socket channel and prints the reply.
 */
public class Test {
	
	String host = "localhost";
	String user = "admin";
	String password = "password";
	/**
	 * Integer.getInteger reads the system property webdav.port and falls back to 80 when the
	 * property is unset or not a valid integer.
	 */
	int port = Integer.getInteger("webdav.port", 80).intValue();
	int timeout = 2000;
	
	public Test() {
		String basicAuthentication = user + ":" + password;
		try {
			// If encoding fails, the header carries the unencoded "user:password" text.
			basicAuthentication = Encrypt.base64Encode(basicAuthentication.getBytes());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		String headerResult = null;
		SocketChannel sc = null;
		try {
			InetSocketAddress addr = new java.net.InetSocketAddress(host, port);
			sc = SocketChannel.open();
			sc.socket();
			sc.connect(new InetSocketAddress(host, port));
			Charset charset = Charset.forName( "ISO-8859-1" );
			StringBuffer sb = new StringBuffer();
			ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
			sb.delete(0, sb.length());
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
					+ "<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n"
					+ "\r\n";
			sb.append("PROPFIND /uploads HTTP/1.1\r\n");
			sb.append("Content-Type: text/xml\r\n");
			sb.append("Authorization: Basic "+basicAuthentication+"\r\n");
			sb.append("Host: "+host+"\r\n");
			sb.append("Depth: 1\r\n");
			// Asking the server to close after replying is what lets the read loop below end,
			// because read returns -1 only once the peer closes.
			sb.append("Connection: close\r\n");
			// The length counts characters, which matches the byte count here because the body is
			// plain ASCII and is sent as ISO-8859-1.
			sb.append("Content-Length: "+body.length()+"\r\n");
			sb.append("\r\n");
			sb.append(body);
			String out = sb.toString();
			sc.write(charset.encode(CharBuffer.wrap(out)));
			System.out.println( out );
			sb.delete(0, sb.length());

			int read = sc.read(buffer);
			System.err.println(read);
			
			// Each pass flips the buffer to read mode, decodes its bytes, then compacts it back to
			// write mode so the next read appends after any leftover bytes.
			while (read != -1) {
				System.err.println(buffer);
				buffer.flip();
				sb.append(charset.decode(buffer));
				buffer.compact();
				read = sc.read(buffer);
			}

			System.err.println(sb.toString());
			sc.finishConnect();
			sc.close();
			new Vector();
		} catch (Exception e) {e.printStackTrace();
		} finally {
			if (sc != null) {
				try {
					sc.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
			}
			
	public static void main(String[] args) {
		System.getProperties().put("http.keepAlive", "true");
		new Test();
		// Ends the JVM as soon as the constructor returns.
		System.exit(0);
	}

	private String headerResult(String header) {
		header = header.substring(header.indexOf(" ")).trim();
		header = header.substring(0, header.indexOf(" "));
		return header;
	}
}
