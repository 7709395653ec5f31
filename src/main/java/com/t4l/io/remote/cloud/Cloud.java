/*
 * Implements Remote over an HTTP form protocol, and every operation goes through post. post builds
 * the request, runs it on the shared client, parses the XML reply and turns Error elements into
 * IOExceptions. connect must come first: it signs in and keeps the session token that post adds to
 * each later request, and quit clears that token. The current directory is held only locally, as a
 * path ending in "/". absolute resolves relative paths against it, and chdir moves only after the
 * server has listed the target. The request that is running is kept so that abort can cancel it.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The files of a cloud account. Each request is a form posted to
 * "http://host:port/xml.php?q=action"; "login" (username, password) answers with a
 * &lt;Session&gt; token that every later request sends as "session". "list" (path), "mkdir"
 * (path), "delete" (path), "rename" (path, name) and "logout" follow; "put" (path, overwrite)
 * has its fields in the query and the file's bytes as the body. Replies are &lt;Wixie&gt; documents listing &lt;File&gt; elements (id, path, type "folder" or
 * "file", size), or &lt;Errors&gt; with the &lt;Error&gt; messages. Folder paths end with "/".
 */
public class Cloud implements Remote {
    JFrame frame;
    String host;
    /**
     * The default port, used until setPort or the account's settings change it.
     */
    int port = 80;
    int timeout;
    String user;
    String password;
    String session;
    /**
     * Folder paths always end with "/", so a name can be appended directly to build a child path.
     */
    RemoteFile currentDirectory = new CloudRemoteFile("/", true);
    PostMethod currentMethod;
    RemoteListener remoteListener;
    boolean ignoreExistingFiles = false;

    public Cloud(JFrame frame) {
        this.frame = frame;
    }

    public Cloud(JFrame frame, RemoteAccount account) throws Exception {
        this(frame);
        setRemoteHost(account.getHost());
        setLogin(account.getUser(), account.getPassword());
        // Runs after host and login are set, so the account may still override them along with
        // port and timeout.
        account.putSettings(this);
        // currentDirectory is still "/" here, so a default directory such as "sites" becomes
        // "/sites/".
        currentDirectory = new CloudRemoteFile(absolute(account.getDefaultDir(), true), true);
    }

    public void setRemoteHost(String host) {
        this.host = host;
    }

    public void setLogin(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The absolute form of a path, taken from the current directory when relative. */
    String absolute(String path, boolean directory) {
        // For example, with current directory "/sites/", "blog" and directory true give
        // "/sites/blog/"; an absolute path is only given its trailing "/".
        if (!path.startsWith("/"))
            path = currentDirectory.getPath() + path;
        if (directory && !path.endsWith("/"))
            path += "/";
        return path;
    }

    /**
     * Posts a request and returns the root of its reply; a reply with errors throws them. With a
     * file, the fields go in the query and the file is the body.
     */
    Element post(String action, String[] fields, File file) throws IOException {
        // fields alternates names and values, so its length halved gives the pair count, with one
        // more slot at the end for the session; {"path", "/a/"} with a session gives 2 pairs.
        NameValuePair[] pairs = new NameValuePair[fields.length / 2 + (session != null ? 1 : 0)];
        for (int i = 0; i < fields.length / 2; i++)
            pairs[i] = new NameValuePair(fields[2 * i], fields[2 * i + 1]);
        if (session != null)
            pairs[pairs.length - 1] = new NameValuePair("session", session);
        String url = "http://" + host + ":" + port + "/xml.php?q=" + action;
        // For uploads the body is the file, so the form fields travel URL-encoded in the query
        // string instead.
        if (file != null)
            url += "&" + EncodingUtil.formUrlEncode(pairs, "UTF-8");
        PostMethod method = new PostMethod(url);
        if (file != null)
            method.setRequestEntity(new FileRequestEntity(file, "application/octet-stream"));
        else
            method.setRequestBody(pairs);
        // Kept so that abort, called from elsewhere, can cancel this request.
        currentMethod = method;
        logCommand(action);
        try {
            HttpClient client = HttpClientFactory.getClient();
            // The timeout is set on the shared client as the socket read timeout before each
            // request.
            client.getParams().setSoTimeout(timeout);
            int status = client.executeMethod(method);
            byte[] reply = method.getResponseBody();
            if (status != 200)
                throw new IOException("Server Error: " + status + " for \"" + action + "\"");
            if (remoteListener != null)
                remoteListener.logReply(new String(reply, "UTF-8"));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Replies carrying a DOCTYPE declaration are rejected, so parsing them fails and the
            // failure is rethrown as an IOException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
            NodeList errors = doc.getElementsByTagName("Error");
            // Only the first Error message is thrown, even when the reply lists several.
            if (errors.getLength() > 0)
                throw new IOException(errors.item(0).getTextContent());
            return doc.getDocumentElement();
        } catch (IOException e) {
            // IOExceptions pass through unchanged, while parser and other failures are wrapped
            // with their cause kept.
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            // Runs on success and failure alike, so abort never touches a finished request.
            method.releaseConnection();
            currentMethod = null;
        }
    }

    public void connect(RemoteFile path) throws Exception {
        // Cleared first so that the login request carries no earlier session.
        session = null;
        // A null user or password is sent as an empty string.
        Element reply = post("login", new String[] { "username", user == null ? "" : user, "password", password == null ? "" : password }, null);
        NodeList s = reply.getElementsByTagName("Session");
        if (s.getLength() == 0)
            throw new IOException("The server gave no session.");
        // Only the first Session element is used.
        session = s.item(0).getTextContent();
        if (path != null)
            chdir(path);
    }

    public boolean isConnected() {
        return session != null;
    }

    public void quit() throws Exception {
        if (session == null)
            return;
        try {
            post("logout", new String[0], null);
        } finally {
            // The session is dropped even when the logout request fails.
            session = null;
        }
    }

    public void abort() {
        PostMethod m = currentMethod;
        if (m != null)
            m.abort();
    }

    public void chdir(RemoteFile dir) throws Exception {
        if (dir == null)
            return;
        RemoteFile d = new CloudRemoteFile(absolute(dir.getPath(), true), true);
        // Listing first means that a missing folder throws and leaves the current directory
        // unchanged.
        list(d);
        currentDirectory = d;
    }

    public void cdup() {
        String path = currentDirectory.getPath();
        if (path.equals("/"))
            return;
        // No request is made here: "/sites/blog/" loses its last "/" to give "/sites/blog", and is
        // then cut after its last "/", giving "/sites/".
        path = path.substring(0, path.length() - 1);
        currentDirectory = new CloudRemoteFile(path.substring(0, path.lastIndexOf('/') + 1), true);
    }

    public RemoteFile pwd() throws Exception {
        return currentDirectory;
    }

    public RemoteFile[] dir(RemoteFile path) throws Exception {
        if (path != null)
            chdir(path);
        RemoteFile[] files = list(currentDirectory);
        Arrays.sort(files, new RemoteFile.RemoteFileComparator(false));
        return files;
    }

    private RemoteFile[] list(RemoteFile dir) throws IOException {
        NodeList nodes = post("list", new String[] { "path", dir.getPath() }, null).getElementsByTagName("File");
        RemoteFile[] files = new RemoteFile[nodes.getLength()];
        for (int i = 0; i < files.length; i++) {
            Element e = (Element) nodes.item(i);
            // The size stays -1 when the element is missing, because text then returns "", or when
            // it is not a number.
            long size = -1;
            try {
                size = Long.parseLong(text(e, "size"));
            } catch (NumberFormatException ex) {
            }
            files[i] = new CloudRemoteFile(text(e, "id"), text(e, "path"), "folder".equals(text(e, "type")), size);
        }
        return files;
    }

    private static String text(Element e, String name) {
        NodeList n = e.getElementsByTagName(name);
        // A missing child element reads as "".
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }

    public boolean exists(RemoteFile path, String file) {
        try {
            RemoteFile dir = path == null ? currentDirectory : new CloudRemoteFile(absolute(path.getPath(), true), true);
            RemoteFile[] files = list(dir);
            for (int i = 0; i < files.length; i++) {
                String n = files[i].getName();
                // Names are compared both bare and with a trailing "/", so that folders match too.
                if (n.equals(file) || n.equals(file + "/"))
                    return true;
            }
        } catch (IOException e) {
            // A failed listing is printed and counted as not existing.
            e.printStackTrace();
        }
        return false;
    }

    /** An account may write anywhere in its own files once signed in. */
    public boolean canWrite(RemoteFile path) {
        return isConnected();
    }

    public void mkdir(RemoteFile dir, String name) throws Exception {
        // A null dir means the current directory; for example, "/sites/" with "img" gives
        // "/sites/img/".
        String path = (dir == null ? currentDirectory.getPath() : absolute(dir.getPath(), true)) + name;
        if (!path.endsWith("/"))
            path += "/";
        post("mkdir", new String[] { "path", path }, null);
    }

    public void rmdir(RemoteFile dir, boolean recurse) {
        try {
            post("delete", new String[] { "path", absolute(dir.getPath(), true) }, null);
        } catch (IOException e) {
            // rmdir declares no checked exceptions in Remote, so failures come out unchecked with
            // the IOException as their cause.
            throw new RuntimeException(e);
        }
    }

    public void rename(RemoteFile file, String newname) throws Exception {
        // Searching back from length minus 2 skips a trailing "/", so "a/b/" yields "b/", and
        // "x.html", which has no "/", stays whole.
        String name = newname.substring(newname.lastIndexOf('/', newname.length() - 2) + 1);
        post("rename", new String[] { "path", absolute(file.getPath(), file.isDirectory()), "name", name }, null);
    }

    public void put(String localPath, RemoteFile remote, boolean overwrite) throws Exception {
        File f = new File(localPath);
        String target = absolute(remote.getPath(), false);
        // The folder that holds the target; "/sites/index.html" gives "/sites/".
        RemoteFile parent = new CloudRemoteFile(target.substring(0, target.lastIndexOf('/') + 1), true);
        // This check costs an extra list request, and it is skipped when overwriting or when
        // existing-file checks are ignored.
        if (!overwrite && !ignoreExistingFiles && exists(parent, remote.getName()))
            throw new IllegalArgumentException("File \"" + remote.getName() + "\" already exists.");
        post("put", new String[] { "path", absolute(remote.getPath(), false), "overwrite", overwrite ? "1" : "0" }, f);
        // Progress is reported only once, after the upload, as the whole file length.
        if (remoteListener != null)
            remoteListener.bytesTransferred(f.length(), f.length());
    }

    public void addRemoteListener(RemoteListener listener) {
        // Only one listener is kept, so adding a listener replaces the previous one.
        this.remoteListener = listener;
    }

    public void removeRemoteListener(RemoteListener listener) {
        // Clears the listener only when it is the one that is registered.
        if (listener == this.remoteListener)
            this.remoteListener = null;
    }

    private void logCommand(String command) {
        if (remoteListener != null)
            remoteListener.logCommand(command);
    }

    public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
        this.ignoreExistingFiles = ignoreExistingFiles;
    }

    public boolean isIgnoringExistingFileCheck() {
        return ignoreExistingFiles;
    }
}
