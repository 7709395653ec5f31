/*
 * Holds the settings for one sidebar entry (a local folder, an FTP server, an online share root, a
 * media server, a recent-documents list or an empty placeholder), with a type string choosing
 * which fields matter. The settings round-trip through one sidebar-location XML element: load
 * reads its attributes with defaults, getXML writes only non-default attributes, and toString
 * flattens that XML into a one-line attribute list that load(String) accepts back.
 * createIOLocation turns the settings into a live IOLocation, connecting for the FTP type, while
 * matches tests whether an existing IOLocation corresponds to this entry.
 */
package com.t4l.io.location;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.FileLocation;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.io.location.ftp.FTPConnection;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SidebarLocation {
	protected static final Icon FTP_ICON = new ImageIcon(
			Application.class.getResource("resources/ftpIcon.png"));
	protected static final Icon ONLINE_ICON = new ImageIcon(
			Application.class
					.getResource("io/location/cloud/resources/iconK12Share16.png"));

	public static final boolean DEFAULT_PASSIVE_MODE = true;
	/**
	 * These defaults are read from roaming preferences once, at class initialisation, so later
	 * preference changes do not affect them while the program runs.
	 */
	public static final int DEFAULT_FTP_PORT = PreferenceManager.roaming
			.getInt("ftp.defaultPort", 21);
	public static final int DEFAULT_TIMEOUT = PreferenceManager.roaming.getInt(
			"sidebar.timeout", 30);
	public static final boolean DEFAULT_SAVE_PASSWORD = PreferenceManager.roaming
			.getBoolean("sidebar.savePassword", false);

	/**
	 * setType accepts only these six strings, and the chosen one is always written as the "type"
	 * attribute.
	 */
	public static final String TYPE_FILE = "file";
	public static final String TYPE_FTP = "ftp";
	public static final String TYPE_ONLINE = "online";
	public static final String TYPE_MEDIA = "media";
	public static final String TYPE_RECENT = "recent";
	public static final String TYPE_EMPTY = "empty";

	/**
	 * Text fields start as empty strings rather than null, because getXML and equals call length()
	 * and equals() on them directly.
	 */
	boolean editable = true;
	boolean deletable = true;
	String nickname = "";
	String type = TYPE_FILE;
	String server = "";
	String name = "";
	String password = "";
	String domain = "";
	String filePath = "";
	int ftpPort = DEFAULT_FTP_PORT;
	int timeout = DEFAULT_TIMEOUT;
	String initialPath = "";
	boolean passiveMode = DEFAULT_PASSIVE_MODE;
	boolean savePassword = DEFAULT_SAVE_PASSWORD;
	String mediaURL = "";
	String recentListID = "";

	/**
	 * Accepts either a whole sidebar-location element or just its attribute list; see
	 * load(String).
	 */
	public SidebarLocation(String xml) throws UnsupportedEncodingException,
			ParserConfigurationException, SAXException, IOException {
		load(xml);
	}

	/**
	 * Recent-list entries are fixed: neither editable nor deletable, labelled with the list's own
	 * name.
	 */
	public SidebarLocation(RecentDocumentListLocation loc) {
		setRecentListID(loc.getRecentListKey());
		setType(TYPE_RECENT);
		setEditable(false);
		setDeletable(false);
		setNickname(loc.getName());
	}

	public SidebarLocation(MediaServerLocation loc) {
		mediaURL = loc.getURL().toString();
		setType(TYPE_MEDIA);
		setEditable(false);
		setDeletable(false);
		setNickname(loc.getName());
	}

	/**
	 * Leaves every field at its default: type file with an empty path.
	 */
	public SidebarLocation() {

	}

	/**
	 * Copies every field, including the editable and deletable flags, through assign.
	 */
	public SidebarLocation cloneLocation() {
		SidebarLocation newLoc = new SidebarLocation();
		newLoc.assign(this);
		return newLoc;
	}

	/**
	 * A match needs both the right type string and the matching IOLocation class; any other
	 * pairing falls through to false.
	 */
	public boolean matches(IOLocation loc) {
		if (getType().equals(TYPE_FILE) && loc instanceof FileLocation) {
			try {
				// we need to be careful with file comparisons, especially when
				// we might be using shortcuts (e.g. 'c:\docume~1/folder'
				FileLocation fl = (FileLocation) loc;
				// Canonical paths resolve short names and relative parts, and the trailing
				// separator is stripped, so "C:\docs\" and "C:\docs" compare equal. If
				// canonicalisation throws, the error is logged and the entry does not match.
				String s1 = fl.getFile().getCanonicalPath();
				String s2 = new File(filePath).getCanonicalPath();
				if (s1.endsWith(File.separator)) {
					s1 = s1.substring(0, s1.length() - File.separator.length());
				}
				if (s2.endsWith(File.separator)) {
					s2 = s2.substring(0, s2.length() - File.separator.length());
				}
				return s1.equals(s2);
			} catch (Exception e) {
				ErrorManager.println(e);
				return false;
			}
		}
		else if (getType().equals(TYPE_ONLINE) && loc instanceof K12ShareRootLocation) {
			// Any online share root matches an online entry; the account fields are not compared.
			return true;
		}
		else if (getType().equals(TYPE_FTP) && loc instanceof FTPLocation) {
			FTPLocation fl = (FTPLocation) loc;
			String locUsername = fl.getConnection().getUser();
			String myUsername = name;
			// Null usernames and paths are treated as empty, so an entry with no user matches a
			// connection with no user.
			if (locUsername == null) {
				locUsername = "";
			}
			if (myUsername == null) {
				myUsername = "";
			}
			String locInitialPath = fl.getInitialPath();
			String myInitialPath = getInitialPath();
			if (locInitialPath == null) {
				locInitialPath = "";
			}
			if (myInitialPath == null) {
				myInitialPath = "";
			}
			// The stored server may be either an address or a host name, so both forms of the
			// location's server are tried.
			boolean serverEquals = fl.getServer().getHostAddress().equals(server)
					|| fl.getServer().getHostName().equals(server);
			boolean nameEquals = myUsername.equals(locUsername);
			boolean pathEquals = myInitialPath.equals(locInitialPath);

			return serverEquals && nameEquals && pathEquals;
		}
		else if (getType().equals(TYPE_MEDIA) && loc instanceof MediaServerLocation) {
			MediaServerLocation l = (MediaServerLocation) loc;
			return l.getURL().toString().equals(this.mediaURL);
		}
		else if (getType().equals(TYPE_RECENT) && loc instanceof RecentDocumentListLocation) {
			RecentDocumentListLocation l = (RecentDocumentListLocation) loc;
			String id = l.getRecentListKey();
			// A missing key counts as empty, matching an entry whose recentListID is "".
			if (id == null) {
				id = "";
			}
			return id.equals(recentListID);
		}
		else if (getType().equals(TYPE_EMPTY) && loc instanceof EmptyLocation) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Uses the nickname when set; otherwise a file entry shows its last path segment, an online
	 * entry a localized name, and every other type the server field. Example: "/home/u/docs/"
	 * loses its trailing separator, then "docs" is taken after the last separator; a path with no
	 * separator is returned whole.
	 */
	public String getText() {
		if (nickname != null && nickname.length() > 0) {
			return nickname;

		}
		else {
			if (type.equals(TYPE_FILE)) {
				String name = filePath;
				if (name.endsWith(File.separator)) {
					name = name.substring(0, name.length() - File.separator.length());
				}
				int i = name.lastIndexOf(File.separator);
				if (i != -1) {
					name = name.substring(i + 1);
				}
				return name;
			}
			else if (type.equals(TYPE_ONLINE)) {
				return Strings.Get("NovelSidebar.K12Share.Name");
			}
			else {
				return server;
			}
		}
	}

	/**
	 * File entries ask a FileLocation built from the path for its icon; any failure there falls
	 * back to the folder icon.
	 */
	public Icon getIcon() {
		if (getType().equals(TYPE_RECENT)) {
			return FileLocation.FOLDER_ICON;
		}
		else if (getType().equals(TYPE_FILE)) {
			try {
				return createIOLocation(null).getIcon(null);
			} catch (Exception e) {
				return FileLocation.FOLDER_ICON;
			}
		}
		else if (getType().equals(TYPE_ONLINE)) {
			return ONLINE_ICON;
		}
		else {
			// Every remaining type, including media and empty, gets the FTP icon.
			return FTP_ICON;
		}
	}

	/**
	 * Copies through the setters, so a null nickname or list ID becomes "" and setType validates
	 * the type before any other field is copied.
	 */
	public void assign(SidebarLocation l) {
		setType(l.getType());
		setNickname(l.getNickname());
		setServer(l.getServer());
		setName(l.getName());
		setPassword(l.getPassword());
		setDomain(l.getDomain());
		setFilePath(l.getFilePath());
		setFTPPort(l.getFTPPort());
		setTimeout(l.getTimeout());
		setInitialPath(l.getInitialPath());
		setPassiveMode(l.isPassiveMode());
		setSavePassword(l.isSavePassword());
		setMediaURL(l.getMediaURL());
		setRecentListID(l.getRecentListID());
		setEditable(l.isEditable());
		setDeletable(l.isDeletable());
	}

	/**
	 * DOM getAttribute yields "" for a missing attribute, so absent text fields load as empty and
	 * absent numbers and flags take the defaults below. A missing or unknown type makes setType
	 * throw after the earlier fields are already set.
	 */
	public void load(Element element) {
		setFilePath(element.getAttribute("filePath"));
		setInitialPath(element.getAttribute("initialPath"));

		setName(element.getAttribute("name"));
		setPassiveMode(getBoolean(element, "passiveMode", true));
		setFTPPort(getInteger(element, "ftpPort", DEFAULT_FTP_PORT));
		setSavePassword(getBoolean(element, "savePassword", DEFAULT_SAVE_PASSWORD));
		String pw = element.getAttribute("password");
		setPassword((pw != null) ? pw : "");
		setServer(element.getAttribute("server"));
		setTimeout(getInteger(element, "timeout", DEFAULT_TIMEOUT));
		setType(element.getAttribute("type"));
		setMediaURL(element.getAttribute("media-url"));
		setEditable(getBoolean(element, "editable", true));
		setDeletable(getBoolean(element, "deletable", true));
		setNickname(element.getAttribute("nickname"));
		setRecentListID(element.getAttribute("recentID"));
		setDomain(element.getAttribute("domain"));
	}

	/**
	 * Compares field by field, plus the derived getText label, returning false at the first
	 * difference.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SidebarLocation)) {
			return false;
		}
		SidebarLocation sl = ((SidebarLocation) obj);
		if (!getNickname().equals(sl.getNickname())) {
			return false;
		}
		if (!getFilePath().equals(sl.getFilePath())) {
			return false;
		}
		if (getFTPPort() != sl.getFTPPort()) {
			return false;
		}
		if (!getInitialPath().equals(sl.getInitialPath())) {
			return false;
		}
		if (!getName().equals(sl.getName())) {
			return false;
		}
		if (!getRecentListID().equals(sl.getRecentListID())) {
			return false;
		}
		if (!getPassword().equals(sl.getPassword())) {
			return false;
		}
		if (!getServer().equals(sl.getServer())) {
			return false;
		}
		if (!getText().equals(sl.getText())) {
			return false;
		}
		if (getTimeout() != sl.getTimeout()) {
			return false;
		}
		if (!getType().equals(sl.getType())) {
			return false;
		}
		if (isDeletable() != sl.isDeletable()) {
			return false;
		}
		if (isEditable() != sl.isEditable()) {
			return false;
		}
		if (isPassiveMode() != sl.isPassiveMode()) {
			return false;
		}
		if (isSavePassword() != sl.isSavePassword()) {
			return false;
		}
		if (!getDomain().equals(sl.getDomain())) {
			return false;
		}
		return true;
	}

	/**
	 * Loads the specified XML into this object. The specified XML must either
	 * be:
	 * <ul>
	 * <li>A <code>sidebar-location</code> XML element.</li>
	 * <li>The <b>contents</b> of the <code>sidebar-location</code> XML
	 * element, without the less than or greater than signs. For example,
	 * without the <code>&lt;sidebar-location &gt; ... &lt;/sidebar-location &gt</code>
	 * tags.</li>
	 * </ul>
	 */
	public void load(String xml) throws UnsupportedEncodingException,
			ParserConfigurationException, SAXException, IOException {
		// Input without the element tag is taken as a bare attribute list: for example, type="ftp"
		// server="h" becomes an XML declaration followed by <sidebar-location type="ftp"
		// server="h"/>.
		if (xml.indexOf("<sidebar-location ")==-1) {
			xml = "<sidebar-location "+xml+"/>";
			if (!xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+xml;
			}
		}
		// Encoded as UTF-8 to match the declared encoding; the parsed root element is then loaded.
		load(SidebarLocation.parseElement(new ByteArrayInputStream(xml
				.getBytes("UTF-8")), true));
	}

	/**
	 * When asked, closes the stream even if parsing throws, and ignores any error from close.
	 */
	private static Element parseElement(InputStream is,
			boolean closeStreamWhenComplete)
			throws ParserConfigurationException, SAXException, IOException {
		try {
			Document dom = DomFactory.parse(is);
			return dom.getDocumentElement();
		} finally {
			if (closeStreamWhenComplete) {
				try {
					is.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}

	}

	public String toString() {
		return toString(false);
	}

	/**
	 * Turns the getXML output into the bare attribute list load(String) accepts: drops everything
	 * through the element name, cuts before the final "/>", then joins any lines with single
	 * spaces. Example: a declaration, then <sidebar-location filePath="/a" type="file"/> yields
	 * filePath="/a" type="file". Without the password flag, a saved password appears as dots.
	 */
	public String toString(boolean includePassword) {
		String s = getXML(includePassword);
		int i = s.indexOf("sidebar-location");
		s = s.substring(i + "sidebar-location".length());
		// getXML adds only attributes, never children, so the element always ends with "/>". If
		// getXML returned "" after an error, the substring above throws
		// StringIndexOutOfBoundsException.
		i = s.lastIndexOf("/>");
		s = s.substring(0, i);
		s = s.trim();
		StringBuffer sb = new StringBuffer();
		i = s.indexOf('\n');
		while (i != -1) {
			sb.append(s.substring(0, i) + " ");
			s = s.substring(i + 1).trim();
			i = s.indexOf('\n');
		}
		sb.append(s + " ");
		s = sb.toString().trim();
		sb = new StringBuffer();
		// A second pass removes carriage returns, so CRLF line ends also collapse to spaces.
		i = s.indexOf('\r');
		while (i != -1) {
			sb.append(s.substring(0, i) + " ");
			s = s.substring(i + 1).trim();
			i = s.indexOf('\r');
		}
		sb.append(s);
		return sb.toString().trim();
	}

	public String getXML() {
		return getXML(true);
	}

	/**
	 * Returns the XML from this object.
	 * @param includePassword if <code>true</code>, the password will be
	 * written. If <code>false</code>, the password should be excluded
	 * from the XML.
	 */
	public String getXML(boolean includePassword) {
		// Only values that differ from the defaults, or are non-empty, are written; load fills the
		// rest back in with the same defaults.
		try {
			Document dom2 = DomFactory.newDocument();
			Element rootEle = dom2.createElement("sidebar-location");
			dom2.appendChild(rootEle);
			if (getFilePath().length() > 0) {
				rootEle.setAttribute("filePath", getFilePath());
			}
			if (getInitialPath().length() > 0) {
				rootEle.setAttribute("initialPath", getInitialPath());
			}
			if (getName().length() > 0) {
				rootEle.setAttribute("name", getName());
			}
			// Passive mode is the default, so only a false value is written.
			if (!isPassiveMode()) {
				rootEle.setAttribute("passiveMode", Boolean
						.toString(isPassiveMode()));
			}
			// An omitted port is read back as whatever the preference default is at load time.
			if (getFTPPort() != DEFAULT_FTP_PORT) {
				rootEle.setAttribute("ftpPort", Integer.toString(getFTPPort()));
			}
			// The password is written only when saving is enabled and it is non-empty; with
			// includePassword false a fixed run of dots stands in for it.
			if (isSavePassword()) {
				if (getPassword().length() > 0) {
					if (includePassword) {
						rootEle.setAttribute("password", getPassword());
					} else {
						rootEle.setAttribute("password", "..........");
					}
				}
			}
			// The flag is written only when it differs from the default, so a false flag is
			// kept when the default is true.
			if (isSavePassword() != DEFAULT_SAVE_PASSWORD) {
				rootEle.setAttribute("savePassword", Boolean
						.toString(isSavePassword()));
			}
			if (getDomain().length() > 0) {
				rootEle.setAttribute("domain", getDomain());
			}
			if (getNickname().length() > 0) {
				rootEle.setAttribute("nickname", getNickname());
			}
			if (getRecentListID().length() > 0) {
				rootEle.setAttribute("recentID", getRecentListID());
			}
			if (getMediaURL().length() > 0) {
				rootEle.setAttribute("media-url", getMediaURL());
			}
			if (getServer().length() > 0) {
				rootEle.setAttribute("server", getServer());
			}
			if (getTimeout() != DEFAULT_TIMEOUT) {
				rootEle.setAttribute("timeout", Integer.toString(getTimeout()));
			}
			// Always written, because load passes it straight to setType, which rejects an empty
			// value.
			rootEle.setAttribute("type", getType());
			if (!isEditable()) {
				rootEle.setAttribute("editable", "false");
			}
			if (!isDeletable()) {
				rootEle.setAttribute("deletable", "false");
			}
			OutputFormat format = new OutputFormat(dom2);

			format.setIndenting(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom2);
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Any failure is logged and yields an empty string.
			ErrorManager.println(e);
			return "";
		}
	}

	/**
	 * A missing or empty attribute gives the default. Boolean.parseBoolean returns true only for
	 * "true" in any letter case, so a value such as "yes" reads as false.
	 */
	private static boolean getBoolean(Element el, String propertyName,
			boolean defaultValue) {
		String value = el.getAttribute(propertyName);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Boolean.parseBoolean(value);
		} catch (RuntimeException e) {
			if (Debugger.isDebugging()) {
				throw e;
			} else {
				ErrorManager.println(e);
				return defaultValue;
			}
		}
	}

	/**
	 * A missing or empty attribute gives the default; "2121" gives 2121, while "abc" throws
	 * NumberFormatException, which is rethrown while debugging and otherwise logged with the
	 * default returned.
	 */
	private static int getInteger(Element el, String propertyName,
			int defaultValue) {
		String value = el.getAttribute(propertyName);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (RuntimeException e) {
			if (Debugger.isDebugging()) {
				throw e;
			} else {
				ErrorManager.println(e);
				return defaultValue;
			}
		}
	}

	public Object clone() {
		return cloneLocation();
	}

	// ///////////////////////////
	// getters & setters
	// ///////////////////////////

	public String getServer() {
		return server;
	}

	public String getNickname() {
		return nickname;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Null is stored as "" so getXML and equals can call methods on the nickname.
	 */
	public void setNickname(String nickname) {
		if (nickname == null) {
			nickname = "";
		}
		this.nickname = nickname;
	}

	public String getName() {
		return name;
	}

	public void setRecentListID(String s) {
		if (s==null) {
			recentListID = "";
		} else {
			recentListID = s;
		}
	}
	
	public String getRecentListID() {
		return recentListID;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setMediaURL(String url) {
		this.mediaURL = url;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFTPPort() {
		return ftpPort;
	}

	public void setFTPPort(int port) {
		ftpPort = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getInitialPath() {
		return initialPath;
	}

	public void setInitialPath(String initialPath) {
		this.initialPath = initialPath;
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	/**
	 * Any string other than the six type constants is rejected; a null argument throws
	 * NullPointerException from the first equals call.
	 */
	public void setType(String t) {
		if (!t.equals(TYPE_FILE) && !t.equals(TYPE_FTP) && !t.equals(TYPE_MEDIA) && !t.equals(TYPE_RECENT) && !t.equals(TYPE_ONLINE) && !t.equals(TYPE_EMPTY)) {
			throw new IllegalArgumentException(
					"type must be TYPE_FILE or TYPE_FTP or TYPE_MEDIA  or TYPE_RECENT(" + t + ")");
		}
		this.type = t;
	}

	public String getType() {
		return type;
	}

	/**
	 * Builds the IOLocation for the current type; only the FTP type connects before returning.
	 */
	public IOLocation createIOLocation(Cancellable cancellable)
			throws IOException {
		if (type.equals(TYPE_FILE)) {
			return new FileLocation(new File(filePath));
		}
		else if (type.equals(TYPE_ONLINE)) {
			return createK12ShareLocation(cancellable);
		}
		else if (type.equals(TYPE_FTP)) {
			return createFTPLocation(cancellable);
		}
		else if (type.equals(TYPE_MEDIA)) {
			// A malformed media URL throws MalformedURLException, an IOException; the entry's
			// label becomes the location name.
			URL url = new URL(mediaURL);
			ExtendedURL e = new ExtendedURL(url);
			e.setName(getText());
			return new MediaServerLocation(e);
		}
		else if (type.equals(TYPE_RECENT)) {
			return new RecentDocumentListLocation(recentListID);
		}
		else if (type.equals(TYPE_EMPTY)) {
			return new EmptyLocation();
		}
		else {
			throw new RuntimeException("unrecognized type: " + type);
		}
	}

	private IOLocation createK12ShareLocation(Cancellable cancellable) throws IOException {
		K12ShareConnection connection = new K12ShareConnection(name, password, domain);
		return new K12ShareRootLocation(connection);
	}

	/**
	 * A cancel listener aborts the connection while connecting and is removed in the finally
	 * block, so a later cancel cannot abort the returned connection. A null cancellable means the
	 * attempt cannot be cancelled.
	 */
	private IOLocation createFTPLocation(Cancellable cancellable)
			throws SocketException, IOException {
		final FTPConnection connection = new FTPConnection();
		ChangeListener cancelListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				connection.abort();
			}
		};
		if (cancellable != null) {
			cancellable.addCancelListener(cancelListener);
		}
		try {
			// For example, the default 30 seconds becomes 30000 ms.
			connection.setTimeout(timeout * 1000); // it's stored in seconds,
			// but needs to be in
			// milliseconds
			connection.setPort(ftpPort);
			connection.setRemoteHost(server);
			connection.setLogin(name, password);
			// 0 selects passive mode, 1 active mode
			connection
					.setConnectMode(passiveMode ? 0 : 1);
			// Blocks until connected or failed; a cancel during this call aborts the connection.
			connection.connect();
			FTPLocation loc = new FTPLocation(connection, initialPath);
			// Gives the FTP location the same label the sidebar shows.
			loc.setNickname(getText());
			return loc;
		} finally {
			if (cancellable != null) {
				cancellable.removeCancelListener(cancelListener);
			}
		}
	}

}
