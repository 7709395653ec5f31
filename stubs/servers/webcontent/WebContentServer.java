package servers.webcontent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import servers.Exchanges;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the maker's web-content service at /external_content_interface/index.php, that
 * WBExternalWebContentDialog and VisualWebBrowserMember.ExternalWebContentMember ask under their
 * fixed host names. A small working replacement, written from the client's calls: with type and
 * url it answers the id read from that URL (a YouTube video's v parameter or path, else an id
 * parameter or the last part of the path) and keeps the URL; with method=getEmbed, getPreview,
 * getSWF or getFLV and an id it answers the embed HTML, the address of a preview picture that it
 * draws, or the address of the player or the video.
 * <p>Start: java -cp target/classes servers.webcontent.WebContentServer [host:]port
 */
public class WebContentServer implements HttpHandler {
	/** type + ":" + id to the URL it was read from. */
	final Map urls = new HashMap();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		System.out.println("Web content service on " + start(args[0]).getAddress());
	}

	/** Starts the service on "[host:]port". */
	public static HttpServer start(String address) throws IOException {
		HttpServer server = Exchanges.listen(address);
		server.createContext("/external_content_interface/", new WebContentServer());
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		Map f = Exchanges.fields(x.getRequestURI().getRawQuery());
		String type = (String) f.get("type");
		String id = (String) f.get("id");
		String method = (String) f.get("method");
		String reply = null;
		if (x.getRequestURI().getPath().endsWith("/preview.png") && id != null) {
			Exchanges.reply(x, 200, "image/png", preview(type, id));
			return;
		} else if (method == null && f.get("url") != null) {
			reply = id((String) f.get("url"), type);
			if (reply != null)
				urls.put(type + ":" + reply, f.get("url"));
		} else if ("getPreview".equals(method) && id != null) {
			reply = "http://" + x.getRequestHeaders().getFirst("Host") + "/external_content_interface/preview.png?type=" + URLEncoder.encode(type, "UTF-8")
					+ "&id=" + URLEncoder.encode(id, "UTF-8");
		} else if ("getEmbed".equals(method) && address(type, id, "embed") != null) {
			reply = "<iframe width=\"" + Exchanges.escape((String) f.get("width")) + "\" height=\"" + Exchanges.escape((String) f.get("height"))
					+ "\" src=\"" + Exchanges.escape(address(type, id, "embed")) + "\" frameborder=\"0\""
					+ ("true".equals(f.get("allowFullscreen")) ? " allowfullscreen" : "") + "></iframe>";
		} else if ("getSWF".equals(method) || "getFLV".equals(method)) {
			reply = address(type, id, method.substring(3).toLowerCase());
		}
		if (reply == null)
			Exchanges.reply(x, 404, "text/plain", new byte[0]);
		else
			Exchanges.reply(x, 200, "text/plain; charset=UTF-8", reply.getBytes("UTF-8"));
	}

	/** The id of the content at the URL, or null when the URL names none. */
	static String id(String url, String type) {
		URI uri;
		try {
			uri = new URI(url.trim());
		} catch (Exception e) {
			return null;
		}
		if (uri.getHost() == null)
			return null;
		String[] path = uri.getPath() == null ? new String[0] : uri.getPath().split("/");
		Map query;
		try {
			query = Exchanges.fields(uri.getRawQuery());
		} catch (IOException e) {
			return null;
		}
		if ("YouTube".equals(type)) {
			if (query.get("v") != null)
				return (String) query.get("v");
			for (int i = 0; i < path.length - 1; i++)
				if (path[i].equals("embed") || path[i].equals("v") || path[i].equals("shorts"))
					return path[i + 1];
			return uri.getHost().endsWith("youtu.be") && path.length > 1 ? path[1] : null;
		}
		for (java.util.Iterator i = query.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.toLowerCase().endsWith("id") && ((String) query.get(key)).length() > 0)
				return (String) query.get(key);
		}
		for (int i = path.length - 1; i >= 0; i--)
			if (path[i].length() > 0 && !path[i].endsWith(".html") && !path[i].endsWith(".php"))
				return path[i];
		return null;
	}

	/** The address of the content's player ("embed" or "swf") or video ("flv"). */
	String address(String type, String id, String kind) {
		if ("YouTube".equals(type))
			return kind.equals("flv") ? "https://www.youtube.com/watch?v=" + id : "https://www.youtube.com/" + (kind.equals("swf") ? "v/" : "embed/") + id;
		if ("TeacherTube".equals(type))
			return "https://www.teachertube.com/" + (kind.equals("flv") ? "video/" : "embed/video/") + id;
		return (String) urls.get(type + ":" + id);
	}

	/** A picture that names the content, for the page until it plays. */
	static byte[] preview(String type, String id) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x202830));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.white);
		g.fillPolygon(new int[] { 140, 140, 185 }, new int[] { 95, 145, 120 }, 3);
		g.setFont(new Font("SansSerif", Font.BOLD, 16));
		g.drawString(String.valueOf(type), 12, 24);
		g.setFont(new Font("SansSerif", Font.PLAIN, 14));
		g.drawString(id, 12, 224);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
