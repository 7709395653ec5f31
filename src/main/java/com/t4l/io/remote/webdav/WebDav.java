/*
 * Implements the Remote file interface over WebDAV with Commons HttpClient. Each operation
 * resolves a path against currentDirectory, builds an http URI from host and port, and sends a
 * single request: PROPFIND, MKCOL, MOVE, DELETE, GET, PUT or OPTIONS. Most of them then read the
 * whole reply body into lastReply through logReply, release the connection and decide success from
 * the status code. registerMethod stamps every request with the Basic credentials built in
 * setLogin, so setLogin must run before any request. Directory listings come from parsing href
 * elements out of the PROPFIND reply. chdir, cdup and isDirectory change currentDirectory
 * temporarily and put it back when the listing fails.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.webdav.methods.MkcolMethod;
import com.t4l.io.location.webdav.methods.MoveMethod;
import com.t4l.io.location.webdav.methods.PropfindMethod;
import com.t4l.io.location.webdav.methods.WebDAVPutMethod;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;

/**
 * This is a filesystem handler for webDAV based servers. It uses Commons HttpClient to 
 * handle the http transport.
 */
public class WebDav implements Remote {
	
	JFrame frame;
	int port = 80;
	int timeout;
	String host;
	String user;
	String password;
	String md5password;
	String basicAuthentication;
	/**
	 * Relative names are appended straight onto this path, so chdir and cdup keep it ending in
	 * "/".
	 */
	RemoteFile currentDirectory = new WebDavRemoteFile("/",true);
	String currentFilename;
	String scheme = "http";
	String lf = "\r\n";
	/**
	 * Holds the request most recently passed to registerMethod, so abort can cancel whichever
	 * request is in flight.
	 */
	HttpMethod currentMethod;
	
	public WebDav(JFrame frame) {
		this.frame = frame;
	}
	public WebDav(JFrame frame, RemoteAccount account) throws Exception {
		this(frame);
		loadAccount(account);
	}
	public void loadAccount(RemoteAccount account) throws Exception {
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		// chdir issues a listing request right away, so it uses the port and timeout already on
		// this object (80 and 0 on a fresh instance) rather than the account's values, which are
		// set afterwards.
		chdir(new WebDavRemoteFile(account.getDefaultDir(),true));
		setPort(account.getPort());
		setTimeout(account.getTimeout());
	}
	public void setRemoteHost(String host) {
		this.host = host;
	}
	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
		// Keeps the plain password if MD5 is unavailable; otherwise it is replaced by the digest
		// bytes decoded with the platform charset.
		md5password = password;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(password.getBytes());
			byte[] digest = md.digest();
			md5password = new String(digest);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		// The base64 form of "user:password" is what registerMethod sends in every Authorization
		// header.
		String credentials = user + ":" + password;
		try {
			basicAuthentication = Encrypt.base64Encode(credentials.getBytes());
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * A relative name is appended to the current path, so "/a/" plus "b" gives "/a/b/", while an
	 * absolute name replaces it. The new directory is then validated by listing it; on any failure
	 * the old directory is restored and the exception is rethrown.
	 */
	public void chdir(RemoteFile dir) throws Exception {
		if(dir == null) return;
		RemoteFile oldDir = currentDirectory;
		String d = dir.getPath();
		String path = currentDirectory.getPath();
		if(!d.startsWith("/")) {
			path += d;
		} else {
			path = d;
		}
		if(!path.endsWith("/")) {
			path += "/";
		}
		currentDirectory = new WebDavRemoteFile(path, true);
		Exception ex = null;
		try {dir(null);}
		catch (Exception e) {
			currentDirectory = oldDir; 
			ex = e;
		}
		if(ex != null) throw ex;
	}
	/**
	 * Removes the last path segment, so "/a/b/" becomes "/a/b", then "/a", then "/a/". "/a/"
	 * becomes "/". A failed listing restores the old directory and only prints the error.
	 */
	public void cdup() {
		String path = currentDirectory.getPath();
		if(path.equals("/")) return;
		RemoteFile oldDir = currentDirectory;
		path = path.substring(0,path.length()-1);
		path = path.substring(0,path.lastIndexOf("/"));
		if(!path.endsWith("/")) {
			path += "/";
		}
		currentDirectory = new WebDavRemoteFile(path, true);
		try {dir(null);}
		catch (Exception e) {
			currentDirectory = oldDir; 
			e.printStackTrace();
		}
	}
	public RemoteFile pwd() throws Exception { return currentDirectory; }
	public void rmdir(RemoteFile dir) {
		try {
			String path = dir.getPath();
			if(!path.endsWith("/")) {
				// The trailing slash is added only when a listing of the parent shows the entry as
				// a directory.
				if(isDirectory(path))
					dir = new WebDavRemoteFile(path+"/", true);
			}
			delete(dir);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as an IllegalArgumentException carrying the original
			// message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	/**
	 * Behaves exactly like rmdir(dir) whatever recurse is.
	 */
	public void rmdir(RemoteFile dir, boolean recurse) { rmdir(dir); }
	public void rename(RemoteFile file, String newname) throws Exception {
		try {
			String f = file.getPath();
			String t = newname;
			String path;
			if(f.startsWith("/"))
				path = f;
			else
				path = currentDirectory+""+f;
			// When the source is a directory, both source and target get a trailing slash.
			if(!path.endsWith("/")&&isDirectory(path)) {
				path+="/";
				if(!t.endsWith("/"))
					t+="/";
			}
			String dest;
			if(t.startsWith("/"))
				dest = t;
			else
				dest = currentDirectory+""+t;
			dest = host+":"+port+dest;
			if(!dest.startsWith("http://")) dest = "http://"+dest;
			// The multi-argument URI constructor quotes characters in the path that are not legal
			// in a URI.
			URI uri = new URI(scheme, null, host, port, path, null, "");
			HttpClient httpClient = getHttpClient();
			MoveMethod method = new MoveMethod(uri.toString(), dest);
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			// Only 201 Created counts as success.
			if (status==201) {
			} else {
				throw new IllegalArgumentException("Server Error: "+status+" Could not delete: \""+path+"\"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	public void delete(RemoteFile file) throws Exception {
		String path = currentDirectory.getPath();
		String filename = file.getPath();
		if(filename.startsWith("/")) {
			path = filename;
		} else {
			path += file;
		}
		URI uri = new URI(scheme, null, host, port, path, null, "");
		HttpClient httpClient = getHttpClient();
		DeleteMethod method = new DeleteMethod(uri.toString());
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		// Both 204 No Content and 200 OK count as a successful delete.
		if (status==204 || status ==200) {
		} else {
			throw new IllegalArgumentException("Server Error: "+status+" Could not delete: \""+path+"\"");
		}
	}
	public void get(OutputStream out, RemoteFile file) throws Exception {
		String path = file.getPath();
		if(!path.startsWith("/")) {
			path = currentDirectory+""+path;
		}
		URI uri = new URI(scheme, null, host, port, path, null, "");
		HttpClient httpClient = getHttpClient();
		GetMethod method = new GetMethod(uri.toString());
		registerMethod(method);
		try {
			int status = httpClient.executeMethod(method);
			// A non-2xx status throws before anything is written to out, and the finally still
			// releases the connection.
			if(status < 200 || status >= 300)
				throw new IllegalArgumentException("Server Error: "+status+" Could not get file: \""+path+"\"");
			DataInputStream in = new DataInputStream(method.getResponseBodyAsStream());
			try {
				byte buffer[] = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 (or 0).
				while((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
		} finally {
			method.releaseConnection();
		}
	}
	public byte[] get(RemoteFile file) throws Exception {
		// Buffers the whole remote file in memory.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos,file);
		bos.close();
		return bos.toByteArray();
	}
	public void get(String local, RemoteFile file) throws Exception {
		FileOutputStream fos = new FileOutputStream(local);
		try {
			get(fos,file);
		} finally {
			fos.close();
		}
	}
	public void mkdir(RemoteFile dir, String name) throws Exception {
		String path = dir!=null?dir.getPath():null;
		if(path==null) path = currentDirectory.getPath();
		// With dir "/a/" and name "new", the collection path is "/a/new/".
		path += name;
		if(!path.endsWith("/")) path+="/";
		if(exists(new WebDavRemoteFile(path,true)))
			throw new IllegalArgumentException("Directory \""+name+"\" already exists.");
		URI uri = new URI(scheme, null, host, port, path, null, "");
		HttpClient httpClient = getHttpClient();
		MkcolMethod method = new MkcolMethod(uri.toString());
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		// MKCOL succeeds only with 201 Created; any other status throws.
		if (status==201) {
		} else {
			throw new IllegalArgumentException("Server Error: "+status+" Could not create directory: \""+path+"\"");
		}
	}
	public RemoteFile[] dir(RemoteFile path) throws Exception {
		// chdir already lists the new directory once to validate it, so a non-null path sends two
		// PROPFIND requests.
		if(path != null)
			chdir(path);
		else
			path = currentDirectory;
		URI uri = new URI(scheme, null, host, port, path.getPath(), null, "");
		HttpClient httpClient = getHttpClient();
		PropfindMethod method = new PropfindMethod(uri.toString(), null);
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		
		String hostpath = host;
		if(!hostpath.startsWith("http")) hostpath = "http://"+hostpath;
		hostpath = hostpath + currentDirectory;
		
		String response = getLastReply();
		// A 207 Multi-Status reply with an empty body yields an empty array; any other status
		// throws.
		if (status==207) {
			if(response!=null && response.length()>0) {
				XMLParser p = new XMLParser(response);
				Vector dir = new Vector();
				parseFileReturn(p.getTags(), dir);
				RemoteFile[] ret = (RemoteFile[])dir.toArray(new RemoteFile[dir.size()]);
				Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
				return ret;
			}
		} else {
			throw new IllegalArgumentException("Server Error: \""+status+"\" Could not return directory listing: "+path);
		}
		return new RemoteFile[] {};
	}
	/**
	 * Walks the reply tree depth-first. Any tag whose name contains "href" in any case, such as
	 * "D:href", and that has a value becomes an entry. It is marked a directory when its cleaned
	 * path ends in "/".
	 */
	private void parseFileReturn(XMLTag tag, Vector vector) {
		for(int i = 0; i < tag.getChildCount(); i++) {
			Object child = tag.getChild(i);

			if(child instanceof XMLTag) {
				XMLTag childTag = (XMLTag)child;
				if(childTag.getName().toLowerCase().indexOf("href")!=-1&&childTag.getValue()!=null) {
					String clean = cleanDirectoryPath(childTag.getValue());
					// The listed directory's own entry cleans to "" and the root cleans to "/", so
					// the length check drops both.
					if(clean.length()>1) {
						boolean isDirectory = clean.endsWith("/");
						vector.add(new WebDavRemoteFile(clean,isDirectory));
					}
				}
				parseFileReturn(childTag, vector);
			}
		}
	}
	private String cleanDirectoryPath(String p)
	{
		if(p.indexOf("://")!=-1) {
			p = p.substring(p.indexOf("://")+3,p.length());
			if(p.indexOf("/")!= -1)
				p = p.substring(p.indexOf("/"),p.length());
		}
		if(p.startsWith(currentDirectory.getPath()))
			p = p.substring(currentDirectory.getPath().length());
		return p;
	}
	public boolean exists(RemoteFile path, String file) {
		String tpath;
		if(path==null) tpath = currentDirectory.getPath();
		else tpath = path.getPath();
		if(!tpath.endsWith("/"))
			tpath += "/";
		tpath += file;
		// Asking isDirectory here sends a listing of the parent directory before the existence
		// check itself.
		if(!file.endsWith("/"))
			if(isDirectory(tpath)) tpath+="/";
		return exists(new WebDavRemoteFile(tpath,false));
	}
	public boolean exists(RemoteFile file) {
		String path = file.getPath();
		// The trailing slash is removed before PROPFIND; a 207 or 200 reply means the resource
		// exists, and any exception yields false.
		if(path.endsWith("/")) path = path.substring(0,path.length()-1);
		boolean exists = false;
		try {
			URI uri = new URI(scheme, null, host, port, path, null, "");
			HttpClient httpClient = getHttpClient();
			PropfindMethod method = new PropfindMethod(uri.toString(), null);
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			exists = status == 207 || status == 200;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
	public boolean isConnected() {
		try {
			checkConnection(null, true);
			return true;
		} catch (Exception e) { }
		return false;
	}
	/**
	 * With authenticate set, an allprop PROPFIND is sent to the full URI; otherwise an OPTIONS
	 * request is sent with just the path. 207, 200 and 301 count as connected, while 401 and 405
	 * get their own messages.
	 */
	private void checkConnection(RemoteFile path, boolean authenticate) throws Exception {
		if(path==null) path = currentDirectory;
		URI uri = new URI(scheme, null, host, port, path.getPath(), null, "");
		HttpClient httpClient = getHttpClient();
		HttpMethod method = null;
		if(authenticate) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+lf);
			sb.append("<propfind xmlns=\"DAV:\"><allprop/></propfind>"+lf);
			sb.append(lf);
			method = new PropfindMethod(uri.toString(), sb.toString());
		} else {
			method = new OptionsMethod(path.getPath());
		}
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		if (status == 207 || status == 200 || status == 301) {
			
		} else {
			if(status == 401)
				throw new IllegalArgumentException("Server Error: \""+status+"\" Authorization Required.");
			else if(status == 405)
				throw new IllegalArgumentException("Server Error: \""+status+"\" Method Not Allowed.");
			else
				throw new IllegalArgumentException("Server Error: \""+status+"\" Could not connect.");
		}
	}
	public boolean canWrite(RemoteFile path) {
		int status=-1;
		boolean canWrite = true;
		if(path == null) path = currentDirectory;
		try {
			URI uri = new URI(scheme, null, host, port, path.getPath(), null, "");
			HttpClient httpClient = getHttpClient();
			OptionsMethod method = new OptionsMethod(uri.toString());
			registerMethod(method);
			status = httpClient.executeMethod(method);
			// True when the server's Allow header lists DELETE. If the request throws, the message
			// reports status -1 when no response arrived.
			canWrite = method.isAllowed("DELETE");
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
		} catch (Exception e) {
			throw new IllegalArgumentException("Server Error: \""+status+"\" Could not connect.");
		}
		return canWrite;
	}
	public void connect(RemoteFile path) throws Exception {
		checkConnection(path, true);
	}
	public void setFilename(String currentFilename) { this.currentFilename = currentFilename; }
	public void quit() throws Exception { }
	public boolean testConnection() {
		try {
			connect(null);
			quit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public void put(byte[] b, RemoteFile file) throws Exception { put(b,file,false); }
	public void put(byte[] b, RemoteFile file, boolean overwrite) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		put(is, b.length, file, overwrite);
		is.close();
	}
	public void put(String localPath, RemoteFile remote) throws Exception { put(localPath, remote, false); }
	public void put(String localPath, RemoteFile remote, boolean overwrite) throws Exception {
		File f = new File(localPath);
		if(!f.exists()&&!f.canWrite()) throw new NullPointerException();
		FileInputStream in = new FileInputStream(f);
		try {
			put(in, (int)f.length(), remote, overwrite);
		} finally {
			in.close();
		}
	}
	private void put(InputStream in, int byteLength, RemoteFile file, boolean overwrite) throws Exception {
		// The existence check, an extra PROPFIND, is skipped when overwrite is set or the
		// existing-file check is turned off.
		if(!overwrite&&!ignoreExistingFiles&&exists(file))
			throw new IllegalArgumentException("File \""+file.getName()+"\" already exists.");
		URI uri = new URI(scheme, null, host, port, file.getPath(), null, "");
		HttpClient httpClient = getHttpClient();
		WebDAVPutMethod method = new WebDAVPutMethod(uri.toString(), overwrite);
		method.setRequestEntity(new InputStreamRequestEntity(in));
		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();
		// Any 2xx status, or 100 Continue, counts as success.
		if(status < 200||status >= 300)
			if(status!=100)
				throw new IllegalArgumentException("Server Error: "+status+" Could not put file: \""+file.getName()+"\"");
	}
	public void abort() {
		// Errors from aborting are ignored, and the call does nothing before the first request.
		try { if(currentMethod!=null) currentMethod.abort(); }
		catch (Exception e) {}
	}
	
	private boolean isDirectory(String root, String name) {
		if(root == null) root = currentDirectory.getPath();
		if(!root.endsWith("/")) root+= "/";
		return isDirectory(root+name);
	}
	/**
	 * A trailing slash answers true without a request. Otherwise "/a/b" splits into parent "/a/"
	 * and name "b". currentDirectory is pointed at the parent so that dir(null) lists it and
	 * cleanDirectoryPath strips the parent prefix, and names are then compared with "b" and "b/".
	 */
	private boolean isDirectory(String path) {
		if(path.endsWith("/")) return true;
		RemoteFile oldDir = currentDirectory;
		try {
			// list the parent directory and look for a directory entry with this name
			String p = path.substring(0,path.lastIndexOf("/")+1);
			String d = path.substring(path.lastIndexOf("/")+1,path.length());
			String d2 = d + "/";
			currentDirectory = new WebDavRemoteFile(p,true);
			RemoteFile[] s = dir(null);
			// The directory is restored before scanning, so the early return below does not leave
			// it pointing at the parent.
			currentDirectory = oldDir;
			for(int i=0;i<s.length;i++)
				if(s[i].isDirectory() &&
				   (s[i].getName().equals(d)||s[i].getName().equals(d2)))
					return true;
			return false;
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Holds a single listener; adding another replaces it.
	 */
	RemoteListener remoteListener = null;
	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}
	public void removeRemoteListener(RemoteListener remoteListener) {
		if(remoteListener == this.remoteListener)
			this.remoteListener = null;
	}
	public void bytesTransferred(long count, long total) {
		if(remoteListener!=null)
			remoteListener.bytesTransferred(count, total);
	}
	public void bytesTransferred(long count) {
		if(remoteListener!=null)
			remoteListener.bytesTransferred(count);
	}
	public void logCommand(String cmd) {
		if(remoteListener!=null)
			remoteListener.logCommand(cmd);
	}
	String lastReply = "";
	public void logReply(InputStream reply) {
		// Cleared first so a null body or a read failure never leaves the previous reply behind.
		lastReply = "";
		if(reply==null) return;
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(reply));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while((line = in.readLine()) != null) {
				// Lines are joined without separators and read with the platform charset.
				buffer.append(line);
			}
			lastReply = buffer.toString();
			_logReply(lastReply);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	public void _logReply(String reply) {
		if(remoteListener!=null)
			remoteListener.logReply(reply);
	}
	private String getLastReply() {
		return lastReply;
	}
	private void registerMethod(HttpMethod method) {
        // Every request, including GET and PUT, is sent with a text/xml content type and the Basic
        // credentials, and is recorded as currentMethod.
        method.setRequestHeader("Content-Type", "text/xml");
		method.setRequestHeader("Authorization","Basic "+basicAuthentication);
        method.setRequestHeader("Host", host);
        method.setFollowRedirects(true);
        method.setDoAuthentication(true);
        currentMethod = method;
	}
	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
	
	private HttpClient getHttpClient()
	{
		HttpClient client = HttpClientFactory.getClient();
		// The timeout is applied as the socket read timeout in milliseconds on every call; 0 means
		// no timeout.
		client.getParams().setSoTimeout(timeout);
		return client;
	}
	
}
