package servers.portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import servers.Exchanges;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the online portal ("ShareOnline") that the portal client (com.t4l.online.OnlineApp
 * and K12Share) posts to at http://&lt;subdomain&gt;.&lt;domain&gt;/xml.php?q=&lt;action&gt;. A small
 * working replacement, written from the client's calls: it keeps the accounts, their folders
 * (categories), projects and the projects' files in a folder, holds each login's session in a
 * cookie, and serves the files at the projects' public addresses (/u/&lt;user&gt;/&lt;project&gt;/).
 * The organization is the first label of the host name the client asked for.
 * <p>Start: java -cp target/classes servers.portal.PortalServer [host:]port folder [name:password[:type] ...]
 */
public class PortalServer implements HttpHandler {
	static final long QUOTA = 100L * 1024 * 1024;

	static final String[][] LANGUAGES = { { "1", "en", "English" }, { "2", "es", "Spanish" }, { "3", "fr", "French" } };

	static final String[][] GRADE_LEVELS = { { "1", "K", "Kindergarten", "1" }, { "2", "1-2", "Grades 1-2", "2" },
			{ "3", "3-5", "Grades 3-5", "4" }, { "4", "6-8", "Grades 6-8", "7" }, { "5", "9-12", "Grades 9-12", "10" } };

	static final String[][] SUBJECTS = { { "1", "art", "Art" }, { "2", "lang", "Language Arts" }, { "3", "math", "Mathematics" },
			{ "4", "sci", "Science" }, { "5", "soc", "Social Studies" } };

	final File folder;
	final File stateFile;
	final Properties state = new Properties();
	/** Session token to account name. */
	final Map sessions = new HashMap();
	final SecureRandom random = new SecureRandom();
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PortalServer(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		stateFile = new File(folder, "portal.properties");
		if (stateFile.exists()) {
			FileInputStream in = new FileInputStream(stateFile);
			state.load(in);
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args[0], new File(args[1]), Arrays.asList(args).subList(2, args.length).toArray(new String[0]));
		System.out.println("Portal on " + server.getAddress() + ", keeping its accounts in " + args[1]);
	}

	/** Starts the portal on "[host:]port"; each account is "name:password[:type]", a student by default. */
	public static HttpServer start(String address, File folder, String[] accounts) throws IOException {
		PortalServer portal = new PortalServer(folder);
		for (int i = 0; i < accounts.length; i++) {
			String[] account = accounts[i].split(":");
			portal.addAccount(account[0], account[1], account.length > 2 ? account[2] : "student");
		}
		HttpServer server = Exchanges.listen(address);
		server.createContext("/", portal);
		server.start();
		return server;
	}

	/** Adds the account, or sets the password and type of an account of that name. */
	public synchronized void addAccount(String name, String password, String type) throws IOException {
		if (get("account." + name + ".id") == null) {
			String id = nextId();
			state.setProperty("account." + name + ".id", id);
			state.setProperty("user." + id, name);
			state.setProperty("account." + name + ".key", token().substring(0, 12));
		}
		state.setProperty("account." + name + ".password", password);
		state.setProperty("account." + name + ".type", type);
		save();
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		try {
			if (x.getRequestURI().getPath().equals("/xml.php")) {
				String reply = answer(x, Exchanges.fields(x));
				Exchanges.reply(x, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ShareOnline>" + reply
						+ "</ShareOnline>").getBytes("UTF-8"));
			} else {
				servePublicFile(x);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Exchanges.reply(x, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	String answer(HttpExchange x, Map f) throws IOException {
		String q = (String) f.get("q");
		if ("login".equals(q)) {
			String name = (String) f.get("username");
			String password = get("account." + name + ".password");
			String orgId = (String) f.get("orgId");
			if (password == null || !password.equals(f.get("password")) || (orgId != null && orgId.length() > 0 && !orgId.equals("1")))
				return "";
			String session = token();
			sessions.put(session, name);
			x.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			return user(x, name);
		}
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		String session = cookie == null || cookie.indexOf("session=") == -1 ? null : cookie.substring(cookie.indexOf("session=") + 8).split(";")[0];
		String name = (String) sessions.get(session);
		if (name == null)
			return error("Unauthorized action.");
		String id = (String) f.get("fileId");
		if (id != null && !name.equals(get("project." + id + ".owner")))
			return error("No project " + id + " of this account.");
		if (q.equals("whoami"))
			return user(x, name);
		if (q.equals("logout")) {
			sessions.remove(session);
			return user(x, name);
		}
		if (q.equals("getlanguages"))
			return table("Languages", "Language", new String[] { "id", "code", "name" }, LANGUAGES);
		if (q.equals("getgradelevels"))
			return table("GradeLevels", "GradeLevel", new String[] { "id", "code", "name", "readingLevel" }, GRADE_LEVELS);
		if (q.equals("getsubjects"))
			return table("Subjects", "Subject", new String[] { "id", "code", "name" }, SUBJECTS);
		if (q.equals("getaccountstorage"))
			return "<Storage><used>" + used(name) + "</used><quota>" + QUOTA + "</quota></Storage>";
		if (q.equals("create")) {
			id = nextId();
			state.setProperty("project." + id + ".owner", name);
			state.setProperty("project." + id + ".lang", String.valueOf(f.get("langId")));
			update(id, f);
			return "<Files>" + project(x, id, "File") + "</Files>";
		}
		if (q.equals("updateprojectinfo")) {
			update(id, f);
			return status(id, "updated");
		}
		if (q.equals("open") || q.equals("close"))
			return project(x, id, "File");
		if (q.equals("savesession")) {
			String action = (String) f.get("action");
			File staging = new File(folder, "staging/" + id);
			delete(action.equals("commit") ? null : staging);
			if (action.equals("start"))
				staging.mkdirs();
			else if (action.equals("commit")) {
				if (!staging.isDirectory())
					return error("No save session of project " + id + ".");
				merge(staging, files(id));
				delete(staging);
				touch(id);
			}
			return status(id, action.equals("start") ? "started" : action.equals("commit") ? "committed" : "cancelled");
		}
		if (q.equals("savefile") || q.equals("savefileimmediately")) {
			File dir = q.equals("savefile") ? new File(folder, "staging/" + id) : files(id);
			if (!dir.isDirectory() && q.equals("savefile"))
				return error("No save session of project " + id + ".");
			Object[] file = (Object[]) f.get("file");
			byte[] bytes = (byte[]) file[1];
			if (used(name) + bytes.length > QUOTA)
				return error("Account storage exceeded.");
			String dirPath = f.get("parentDirPath") == null ? "" : (String) f.get("parentDirPath");
			if (dirPath.length() > 0 && !dirPath.endsWith("/"))
				dirPath += "/";
			File target = new File(dir, dirPath + file[0]);
			if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath()))
				return error("No such folder.");
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			out.write(bytes);
			out.close();
			touch(id);
			return "<File><id>" + id + "</id><type>" + type(name) + "</type><key>" + Exchanges.escape(dirPath + file[0]) + "</key><name>"
					+ Exchanges.escape((String) file[0]) + "</name><parentDirPath>" + Exchanges.escape(dirPath) + "</parentDirPath><size>"
					+ bytes.length + "</size></File>";
		}
		if (q.equals("deleteproject")) {
			String record = "<Files><File><id>" + id + "</id><type>" + type(name) + "</type><title>" + html(get("project." + id + ".title"))
					+ "</title><desc>" + html(get("project." + id + ".desc")) + "</desc><dateDeleted>" + dateFormat.format(new Date())
					+ "</dateDeleted></File></Files>";
			removeFamily("project." + id + ".");
			delete(files(id));
			save();
			return record;
		}
		String catId = (String) f.get("catId");
		if (catId != null && !name.equals(get("category." + catId + ".owner")))
			return error("No folder " + catId + " of this account.");
		if (q.equals("createcategory")) {
			String parent = (String) f.get("parentId");
			if (parent != null && !name.equals(get("category." + parent + ".owner")))
				return error("No folder " + parent + " of this account.");
			catId = nextId();
			state.setProperty("category." + catId + ".owner", name);
			state.setProperty("category." + catId + ".name", String.valueOf(f.get("name")));
			state.setProperty("category." + catId + ".parent", parent == null ? "" : parent);
			state.setProperty("category." + catId + ".desc", f.get("desc") == null ? "" : (String) f.get("desc"));
			save();
			return category(catId, name, false, false);
		}
		if (q.equals("deletecategory")) {
			String deleted = category(catId, name, false, false);
			deleteCategory(catId);
			save();
			return deleted;
		}
		if (q.equals("listprojects")) {
			boolean excludeFiles = "true".equals(f.get("excludeFiles"));
			if (catId != null)
				return category(catId, name, true, !excludeFiles);
			StringBuffer sb = new StringBuffer("<Category><id>0</id><name>").append(Exchanges.escape(name)).append("</name><Categories>");
			for (Iterator i = ids("category", name).iterator(); i.hasNext();) {
				String c = (String) i.next();
				if (get("category." + c + ".parent").length() == 0)
					sb.append(category(c, name, excludeFiles, false));
			}
			sb.append("</Categories>");
			if (!excludeFiles)
				sb.append(projects(x, ids("project", name), "File", Integer.MAX_VALUE));
			return sb.append("</Category>").toString();
		}
		if (q.equals("listrecentprojects")) {
			List recent = new ArrayList();
			long since = System.currentTimeMillis() - Long.parseLong((String) f.get("days")) * 24 * 3600 * 1000;
			for (Iterator i = ids("project", name).iterator(); i.hasNext();) {
				String p = (String) i.next();
				if (Long.parseLong(get("project." + p + ".modified")) >= since)
					recent.add(p);
			}
			return projects(x, recent, "File", Integer.parseInt((String) f.get("limit")));
		}
		if (q.equals("listactivities")) {
			// the activities are the projects that the teachers of the organization publish
			List activities = new ArrayList();
			String date = (String) f.get("date");
			for (Iterator i = ids("project", null).iterator(); i.hasNext();) {
				String p = (String) i.next();
				if (type(get("project." + p + ".owner")).equals("teacher")
						&& dateFormat.format(new Date(Long.parseLong(get("project." + p + ".modified")))).compareTo(date == null ? "" : date) >= 0)
					activities.add(p);
			}
			return projects(x, activities, "Activity", Integer.parseInt((String) f.get("limit")));
		}
		return error("Unknown action \"" + q + "\".");
	}

	static String error(String message) {
		return "<Errors><Error>Error: " + Exchanges.escape(message) + "</Error></Errors>";
	}

	/** Titles and descriptions are kept HTML-escaped on the portal, as the client reads them. */
	static String html(String s) {
		return Exchanges.escape(Exchanges.escape(s));
	}

	String get(String key) {
		return state.getProperty(key);
	}

	String type(String name) {
		return get("account." + name + ".type");
	}

	String nextId() {
		String id = String.valueOf(Long.parseLong(state.getProperty("next.id", "1")));
		state.setProperty("next.id", String.valueOf(Long.parseLong(id) + 1));
		return id;
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	void save() throws IOException {
		FileOutputStream out = new FileOutputStream(stateFile);
		state.store(out, "The online portal's accounts, folders and projects");
		out.close();
	}

	File files(String project) {
		return new File(folder, "projects/" + project);
	}

	void touch(String id) throws IOException {
		state.setProperty("project." + id + ".modified", String.valueOf(System.currentTimeMillis()));
		save();
	}

	/** Sets the fields the client sends: title, extension, the index page's name and the home page. */
	void update(String id, Map f) throws IOException {
		String[] keys = { "title", "desc", "extension", "name" };
		for (int i = 0; i < keys.length; i++)
			if (f.get(keys[i]) != null)
				state.setProperty("project." + id + "." + keys[i], (String) f.get(keys[i]));
		if ("1".equals(f.get("setAsDefault"))) {
			for (Iterator i = ids("project", get("project." + id + ".owner")).iterator(); i.hasNext();)
				state.setProperty("project." + i.next() + ".default", "false");
		}
		if (f.get("setAsDefault") != null)
			state.setProperty("project." + id + ".default", String.valueOf("1".equals(f.get("setAsDefault"))));
		touch(id);
	}

	/** The ids of the projects or categories of an account (of all accounts for null), in order. */
	List ids(String kind, String owner) {
		List ids = new ArrayList();
		for (Iterator i = state.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith(kind + ".") && key.endsWith(".owner") && (owner == null || owner.equals(state.getProperty(key))))
				ids.add(key.substring(kind.length() + 1, key.length() - 6));
		}
		Collections.sort(ids, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.valueOf((String) a).compareTo(Long.valueOf((String) b));
			}
		});
		return ids;
	}

	void removeFamily(String prefix) {
		for (Iterator i = new ArrayList(state.keySet()).iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith(prefix))
				state.remove(key);
		}
	}

	void deleteCategory(String catId) {
		String owner = get("category." + catId + ".owner");
		for (Iterator i = ids("category", owner).iterator(); i.hasNext();) {
			String c = (String) i.next();
			if (catId.equals(get("category." + c + ".parent")))
				deleteCategory(c);
		}
		removeFamily("category." + catId + ".");
	}

	static void delete(File f) {
		File[] children = f == null ? null : f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		if (f != null)
			f.delete();
	}

	/** Moves the files sent in a save session over the project's files; files not sent again stay. */
	static void merge(File from, File to) {
		to.mkdirs();
		File[] children = from.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			File target = new File(to, children[i].getName());
			if (children[i].isDirectory()) {
				merge(children[i], target);
			} else {
				target.delete();
				children[i].renameTo(target);
			}
		}
	}

	static long size(File f) {
		long size = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			size += size(children[i]);
		return size;
	}

	long used(String name) {
		long used = 0;
		for (Iterator i = ids("project", name).iterator(); i.hasNext();) {
			String p = (String) i.next();
			used += size(files(p)) + size(new File(folder, "staging/" + p));
		}
		return used;
	}

	static String table(String list, String element, String[] fields, String[][] rows) {
		StringBuffer sb = new StringBuffer("<" + list + ">");
		for (int r = 0; r < rows.length; r++) {
			sb.append("<" + element + ">");
			for (int i = 0; i < fields.length; i++)
				sb.append("<" + fields[i] + ">" + Exchanges.escape(rows[r][i]) + "</" + fields[i] + ">");
			sb.append("</" + element + ">");
		}
		return sb.append("</" + list + ">").toString();
	}

	String base(HttpExchange x) {
		return "http://" + x.getRequestHeaders().getFirst("Host") + "/u/";
	}

	String user(HttpExchange x, String name) {
		String host = x.getRequestHeaders().getFirst("Host");
		String domain = host.split("[.:]")[0];
		return "<User><id>" + get("account." + name + ".id") + "</id><type>" + type(name) + "</type><displayName>" + Exchanges.escape(name)
				+ "</displayName><publicUrl>" + base(x) + get("account." + name + ".id") + "/</publicUrl><publicKey>"
				+ get("account." + name + ".key") + "</publicKey><Organization><id>1</id><name>" + Exchanges.escape(domain) + "</name><domain>"
				+ Exchanges.escape(domain) + "</domain></Organization></User>";
	}

	String status(String id, String status) {
		return "<File><id>" + id + "</id><type>" + type(get("project." + id + ".owner")) + "</type><status>" + status + "</status></File>";
	}

	String project(HttpExchange x, String id, String element) {
		String p = "project." + id + ".";
		String owner = get(p + "owner");
		String[] language = LANGUAGES[0];
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i][0].equals(get(p + "lang")))
				language = LANGUAGES[i];
		return "<" + element + "><id>" + id + "</id><type>" + type(owner) + "</type><title>" + html(get(p + "title")) + "</title><desc>"
				+ html(get(p + "desc")) + "</desc><previewUrl></previewUrl><dateLastModified>"
				+ dateFormat.format(new Date(Long.parseLong(get(p + "modified")))) + "</dateLastModified><publicUrl>" + base(x)
				+ get("account." + owner + ".id") + "/" + id + "/</publicUrl><size>" + size(files(id)) + "</size><isDefault>"
				+ "true".equals(get(p + "default")) + "</isDefault><extension>" + Exchanges.escape(get(p + "extension"))
				+ "</extension><Language><id>" + language[0] + "</id><code>" + language[1] + "</code><name>" + language[2]
				+ "</name></Language></" + element + ">";
	}

	String projects(HttpExchange x, List ids, String element, int limit) {
		if (element.equals("Activity") || limit < ids.size()) {
			Collections.sort(ids, new Comparator() {
				public int compare(Object a, Object b) {
					return get("project." + b + ".modified").compareTo(get("project." + a + ".modified"));
				}
			});
		}
		StringBuffer sb = new StringBuffer(element.equals("File") ? "<Files>" : "<Activities>");
		for (int i = 0; i < ids.size() && i < limit; i++)
			sb.append(project(x, (String) ids.get(i), element));
		return sb.append(element.equals("File") ? "</Files>" : "</Activities>").toString();
	}

	/** A category, with its sub-categories (all levels when deep) and, with files, its projects. */
	String category(String catId, String owner, boolean deep, boolean withFiles) {
		StringBuffer sb = new StringBuffer("<Category><id>" + catId + "</id><type>" + type(owner) + "</type><name>"
				+ Exchanges.escape(get("category." + catId + ".name")) + "</name><desc>" + Exchanges.escape(get("category." + catId + ".desc"))
				+ "</desc><parentId>" + get("category." + catId + ".parent") + "</parentId>");
		if (deep || withFiles) {
			sb.append("<Categories>");
			for (Iterator i = ids("category", owner).iterator(); i.hasNext();) {
				String c = (String) i.next();
				if (catId.equals(get("category." + c + ".parent")))
					sb.append(category(c, owner, deep && !withFiles, false));
			}
			sb.append("</Categories>");
		}
		if (withFiles)
			sb.append("<Files></Files>"); // projects are never filed into categories by the client
		return sb.append("</Category>").toString();
	}

	/** /u/user/ is the user's home page (the default project), /u/user/project/path a published file. */
	void servePublicFile(HttpExchange x) throws IOException {
		String[] parts = x.getRequestURI().getPath().split("/", 5);
		String name = parts.length > 2 && parts[1].equals("u") ? get("user." + parts[2]) : null;
		String project = parts.length > 3 ? parts[3] : null;
		if (name != null && (project == null || project.length() == 0)) {
			for (Iterator i = ids("project", name).iterator(); i.hasNext();) {
				String p = (String) i.next();
				if ("true".equals(get("project." + p + ".default"))) {
					x.getResponseHeaders().set("Location", base(x) + parts[2] + "/" + p + "/");
					Exchanges.reply(x, 302, null, new byte[0]);
					return;
				}
			}
		}
		File f = null;
		if (name != null && project != null && name.equals(get("project." + project + ".owner"))) {
			f = new File(files(project), parts.length > 4 && parts[4].length() > 0 ? parts[4] : String.valueOf(get("project." + project + ".name")));
			if (!f.getCanonicalPath().startsWith(files(project).getCanonicalPath()))
				f = null;
		}
		if (f == null || !f.isFile()) {
			Exchanges.reply(x, 404, "text/plain", "Not found".getBytes());
			return;
		}
		String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
		Exchanges.reply(x, 200, type, Exchanges.read(new FileInputStream(f)));
	}
}
