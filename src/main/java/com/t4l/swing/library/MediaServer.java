package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The media server: an online library of media that answers queries with lists of items.
 * <p>The server's address is the "mediaserver.url" setting; without it the server counts as
 * unavailable. A query is that address with "root" (the part of the library, such as "library",
 * "templates" or "coolshapes") and optionally "query" (search words) as parameters. The reply is an
 * XML document whose elements with a "url" attribute are the items found; an item's URL is
 * relative to the query, a URL with a query lists more items, and the item's other attributes
 * (such as "name", "category_name", "draggable" or "weight") come with it.
 */
public class MediaServer {
	public static final String URL_KEY = "mediaserver.url";

	static boolean tested = false;
	static boolean available = false;

	/** The query for the given root of the library, or null when no server is set. */
	public static String getQueryBase(String root) {
		String base = PreferenceManager.roaming.getString(URL_KEY, null);
		if (base == null || base.length() == 0)
			return null;
		StringBuffer sb = new StringBuffer(base);
		sb.append(base.indexOf('?') == -1 ? '?' : '&');
		sb.append("root=").append(encode(root));
		if (LibraryUtils.regCode != null)
			sb.append("&regcode=").append(encode(LibraryUtils.regCode));
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isTested() {
		return tested;
	}

	/** Asks the server for its library the first time, and answers from then on. */
	public static synchronized boolean isAvailable() {
		if (!tested) {
			available = false;
			String q = getQueryBase("library");
			if (q != null) {
				try {
					read(new URL(q));
					available = true;
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			tested = true;
		}
		return available;
	}

	/** Forgets the last test, so the server is asked again (after the proxy changed). */
	public static synchronized void reset() {
		tested = false;
		available = false;
	}

	/**
	 * Lists the items of a query into destination (a new Vector if null). A failure is logged and
	 * leaves the items read so far.
	 */
	public static Vector parseURL(URL url, Cancellable cancellable, Vector destination) {
		if (destination == null)
			destination = new Vector();
		try {
			Document doc = read(url);
			NodeList nodes = doc.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				if (cancellable != null && cancellable.isCancelled())
					break;
				Element e = (Element) nodes.item(i);
				if (!e.hasAttribute("url"))
					continue;
				ExtendedURL item = new ExtendedURL(new URL(url, e.getAttribute("url")));
				NamedNodeMap attributes = e.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					String key = attributes.item(j).getNodeName();
					if (!key.equals("url"))
						item.put(key, attributes.item(j).getNodeValue());
				}
				if (e.hasAttribute("name"))
					item.setName(e.getAttribute("name"));
				destination.add(item);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return destination;
	}

	private static Document read(URL url) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// the lists change on the server, so they are asked for each time rather than kept
		AuthenticatingURLConnection connection = AuthenticatingURL.create(url).openConnection();
		connection.setUsingCache(false);
		InputStream in = connection.getInputStream();
		try {
			return dbf.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The path of a file inside the shared media folder, its names URL-encoded and joined by "/",
	 * or null when the file lies elsewhere.
	 */
	public static String getEncodedMediaPath(LibraryPanel panel, File file, ResourceObject lo) {
		if (file == null)
			return null;
		File root = MiscIO.getMediaDirectory("").getAbsoluteFile();
		String path = "";
		File f = file.getAbsoluteFile();
		while (f != null && !f.equals(root)) {
			path = MiscIO.replaceText(encode(f.getName()), "+", "%20") + (path.length() > 0 ? "/" + path : "");
			f = f.getParentFile();
		}
		if (f == null)
			return null;
		return path;
	}
}
