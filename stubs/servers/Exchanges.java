package servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Shared by the small replacement servers in stubs/servers (the online portal, the cloud, the media
 * server and the web-content service), which stand in for the maker's online services: the address
 * a server listens on, the fields of a request and the reply.
 */
public class Exchanges {

	/** A server on "[host:]port"; without a host it listens on this machine's loopback. */
	public static HttpServer listen(String address) throws IOException {
		int i = address.lastIndexOf(':');
		int port = Integer.parseInt(address.substring(i + 1));
		InetSocketAddress socket = i == -1 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), port)
				: new InetSocketAddress(address.substring(0, i), port);
		return HttpServer.create(socket, 0);
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int k = in.read(b); k != -1; k = in.read(b))
			out.write(b, 0, k);
		in.close();
		return out.toByteArray();
	}

	/** The fields of a query or of a form-encoded body. */
	public static Map fields(String s) throws UnsupportedEncodingException {
		Map m = new HashMap();
		String[] pairs = s == null ? new String[0] : s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int e = pairs[i].indexOf('=');
			if (e > 0)
				m.put(URLDecoder.decode(pairs[i].substring(0, e), "UTF-8"), URLDecoder.decode(pairs[i].substring(e + 1), "UTF-8"));
		}
		return m;
	}

	/**
	 * The fields of the request's query and body: a form-encoded body, or a multipart one whose text
	 * parts are Strings and whose file parts are {file name, bytes} arrays.
	 */
	public static Map fields(HttpExchange x) throws IOException {
		Map m = fields(x.getRequestURI().getRawQuery());
		String type = x.getRequestHeaders().getFirst("Content-Type");
		byte[] body = read(x.getRequestBody());
		if (type == null || type.indexOf("multipart/form-data") == -1) {
			m.putAll(fields(new String(body, "UTF-8")));
			return m;
		}
		String all = new String(body, "ISO-8859-1");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (int start = all.indexOf(boundary); start != -1;) {
			int head = start + boundary.length() + 2;
			int next = all.indexOf("\r\n" + boundary, head);
			int split = all.indexOf("\r\n\r\n", head);
			if (next == -1 || split == -1 || split > next)
				break;
			String headers = all.substring(head, split);
			byte[] value = all.substring(split + 4, next).getBytes("ISO-8859-1");
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (name != null)
				m.put(name, filename == null ? (Object) new String(value, "UTF-8") : new Object[] { filename, value });
			start = next + 2;
		}
		return m;
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i == -1)
			i = headers.indexOf(";" + key + "=\"");
		if (i == -1)
			return null;
		i += key.length() + 3;
		return headers.substring(i, headers.indexOf('"', i));
	}

	public static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Text escaped for XML and HTML. */
	public static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
