/*
 * Serves cloud requests on a single HTTP context. handle merges the query fields with the form
 * fields of the body, except for put, whose body is the file's bytes, and answer then acts on the
 * q field. Login checks the account map and stores a random hex token in sessions. Any other
 * action needs a known token, then resolves path inside the account's folder and rejects a missing
 * path or one whose canonical form does not start with that folder's. Errors come back as an
 * Errors element inside the same 200 reply, and handle is synchronized, so requests touching the
 * shared maps run one at a time.
 */
package servers.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import servers.Exchanges;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the cloud file service that com.t4l.io.remote.cloud.Cloud posts to at
 * http://host:port/xml.php?q=login|list|mkdir|delete|rename|put|logout. A small working
 * replacement, written from the client's calls: each account's files are kept in its own folder
 * (folder/&lt;name&gt;), a login answers with a session token that the later requests send back, and
 * the replies are &lt;Wixie&gt; documents listing &lt;File&gt; elements or &lt;Errors&gt;.
 * <p>Start: java -cp target/classes servers.cloud.CloudServer [host:]port folder name:password ...
 */
public class CloudServer implements HttpHandler {
	final File folder;
	/** Account name to password. */
	final Map accounts = new HashMap();
	/** Session token to account name. */
	final Map sessions = new HashMap();
	final SecureRandom random = new SecureRandom();

	public CloudServer(File folder, String[] accounts) {
		this.folder = folder;
		for (int i = 0; i < accounts.length; i++) {
			int c = accounts[i].indexOf(':');
			this.accounts.put(accounts[i].substring(0, c), accounts[i].substring(c + 1));
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args[0], new File(args[1]), Arrays.asList(args).subList(2, args.length).toArray(new String[0]));
		System.out.println("Cloud on " + server.getAddress() + ", keeping its files in " + args[1]);
	}

	/** Starts the cloud on "[host:]port" for the accounts, each "name:password". */
	public static HttpServer start(String address, File folder, String[] accounts) throws IOException {
		HttpServer server = Exchanges.listen(address);
		server.createContext("/xml.php", new CloudServer(folder, accounts));
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		Map f = Exchanges.fields(x.getRequestURI().getRawQuery());
		String q = (String) f.get("q");
		byte[] body = Exchanges.read(x.getRequestBody());
		if (!"put".equals(q))
			f.putAll(Exchanges.fields(new String(body, "UTF-8")));
		StringBuffer reply = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Wixie>");
		try {
			reply.append(answer(q, f, body));
		} catch (IOException e) {
			reply.append("<Errors><Error>" + Exchanges.escape(e.getMessage()) + "</Error></Errors>");
		}
		Exchanges.reply(x, 200, "text/xml; charset=UTF-8", reply.append("</Wixie>").toString().getBytes("UTF-8"));
	}

	String answer(String q, Map f, byte[] body) throws IOException {
		if ("login".equals(q)) {
			String name = (String) f.get("username");
			if (name == null || !accounts.containsKey(name) || !accounts.get(name).equals(f.get("password")))
				throw new IOException("Incorrect login, please try again.");
			String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			sessions.put(session, name);
			new File(folder, name).mkdirs();
			return "<Session>" + session + "</Session>";
		}
		String name = (String) sessions.get(f.get("session"));
		if (name == null)
			throw new IOException("Error: Unauthorized action.");
		if ("logout".equals(q)) {
			sessions.remove(f.get("session"));
			return "";
		}
		File home = new File(folder, name);
		String path = (String) f.get("path");
		File file = new File(home, path == null ? "" : path);
		if (path == null || !file.getCanonicalPath().startsWith(home.getCanonicalPath()))
			throw new IOException("No such path: " + path);
		if ("list".equals(q)) {
			File[] children = file.listFiles();
			if (children == null)
				throw new IOException("No such folder: " + path);
			Arrays.sort(children);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < children.length; i++)
				sb.append(entry(path + children[i].getName() + (children[i].isDirectory() ? "/" : ""), children[i]));
			return sb.toString();
		}
		if ("mkdir".equals(q)) {
			if (!file.mkdirs() && !file.isDirectory())
				throw new IOException("The folder " + path + " can't be made.");
			return entry(path, file);
		}
		if ("put".equals(q)) {
			if (file.exists() && !"1".equals(f.get("overwrite")))
				throw new IOException("File \"" + file.getName() + "\" already exists.");
			if (!file.getParentFile().isDirectory())
				throw new IOException("No such folder: " + path.substring(0, path.lastIndexOf('/') + 1));
			OutputStream out = new FileOutputStream(file);
			out.write(body);
			out.close();
			return entry(path, file);
		}
		if (!file.exists() || file.equals(home))
			throw new IOException("No such file: " + path);
		if ("delete".equals(q)) {
			delete(file);
			return "";
		}
		if ("rename".equals(q)) {
			String newName = (String) f.get("name");
			File renamed = new File(file.getParentFile(), newName.replace("/", ""));
			if (renamed.exists() || !file.renameTo(renamed))
				throw new IOException("\"" + path + "\" can't be renamed to \"" + newName + "\".");
			return entry(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1) + newName, renamed);
		}
		throw new IOException("Unknown action \"" + q + "\".");
	}

	static String entry(String path, File file) {
		return "<File><id>" + Integer.toHexString(path.hashCode()) + "</id><path>" + Exchanges.escape(path) + "</path><type>"
				+ (file.isDirectory() ? "folder" : "file") + "</type><size>" + (file.isDirectory() ? 0 : file.length()) + "</size></File>";
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}
}
