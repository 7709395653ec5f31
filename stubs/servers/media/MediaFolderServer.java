package servers.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import servers.Exchanges;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the media server that com.t4l.swing.library.MediaServer queries (the
 * "mediaserver.url" setting). A small working replacement, written from the client's calls: it
 * serves a folder whose sub-folders are the library's roots ("library", "templates",
 * "coolshapes", "backgrounds", "photos" ...). A query (?root=R[&amp;path=P][&amp;query=words])
 * answers an XML list of &lt;item&gt; elements: a sub-folder is an item whose url is another query,
 * a file an item whose url is /files/R/P/name, which this server hands out. With "query" the
 * files under the folder whose names hold every word are listed; weight 0 marks an exact name.
 * <p>Start: java -cp target/classes servers.media.MediaFolderServer [host:]port folder
 */
public class MediaFolderServer implements HttpHandler {
	final File folder;

	public MediaFolderServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args[0], new File(args[1]));
		System.out.println("Media server on " + server.getAddress() + ", serving " + args[1]);
	}

	/** Starts the media server on "[host:]port", serving the folder. */
	public static HttpServer start(String address, File folder) throws IOException {
		HttpServer server = Exchanges.listen(address);
		server.createContext("/", new MediaFolderServer(folder));
		server.start();
		return server;
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map f = Exchanges.fields(x.getRequestURI().getRawQuery());
		String root = (String) f.get("root");
		String sub = f.get("path") == null ? "" : (String) f.get("path");
		File file = new File(folder, root != null ? root + "/" + sub : path.startsWith("/files/") ? path.substring(7) : "");
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			Exchanges.reply(x, 404, "text/plain", "Not found".getBytes());
		} else if (root != null) {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<library>\n");
			String query = (String) f.get("query");
			list(sb, root, sub, file, query == null ? null : query.toLowerCase().split("\\s+"));
			Exchanges.reply(x, 200, "text/xml; charset=UTF-8", sb.append("</library>\n").toString().getBytes("UTF-8"));
		} else if (file.isFile()) {
			Exchanges.reply(x, 200, URLConnection.guessContentTypeFromName(file.getName()), Exchanges.read(new FileInputStream(file)));
		} else {
			Exchanges.reply(x, 404, "text/plain", "Not found".getBytes());
		}
	}

	/** Lists the folder's items, or with words the files found under it. */
	void list(StringBuffer sb, String root, String path, File dir, String[] words) throws IOException {
		File[] children = dir.listFiles();
		if (children == null)
			return; // a part of the library that the folder doesn't hold is empty
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			String name = children[i].getName();
			String childPath = path.length() == 0 ? name : path + "/" + name;
			if (name.startsWith("."))
				continue;
			if (children[i].isDirectory() && words != null) {
				list(sb, root, childPath, children[i], words);
			} else if (children[i].isDirectory()) {
				String url = "?root=" + encode(root) + "&path=" + encode(childPath);
				sb.append("<item url=\"" + Exchanges.escape(url) + "\" name=\"" + Exchanges.escape(name) + "\" category_name=\""
						+ Exchanges.escape(name) + "\"/>\n");
			} else {
				String title = name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
				boolean found = true;
				for (int w = 0; words != null && w < words.length; w++)
					found &= title.toLowerCase().indexOf(words[w]) != -1;
				if (!found)
					continue;
				String url = "/files/" + encode(root) + "/" + encode(childPath).replace("%2F", "/");
				String weight = words == null ? "" : " weight=\"" + (title.equalsIgnoreCase(join(words)) ? 0 : 1) + "\"";
				sb.append("<item url=\"" + Exchanges.escape(url) + "\" name=\"" + Exchanges.escape(title) + "\"" + weight + "/>\n");
			}
		}
	}

	static String join(String[] words) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < words.length; i++)
			sb.append(i > 0 ? " " : "").append(words[i]);
		return sb.toString();
	}

	static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}
}
