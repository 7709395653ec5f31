package com.t4l.io.location.ftp;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOLocationGroup;
import com.obberex.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.tree.TreePath;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

/**
 * A location on an FTP server reached through a shared FTPConnection. Type, size, permissions and
 * timestamp come from a cached FTPFile, so they describe the server as it was when this object was
 * built.
 */
public class FTPLocation extends AbstractLocation {

    private FTPConnection connection;
    private FTPFile file;
    private String path;
    private FTPLocation parent;
    private String nickname = null;
    private final String initialPath;

    public FTPLocation(FTPConnection connection, String path) throws IOException {
        this(connection, path, true);
    }

    /**
     * @param connection connection to use
     * @param path path to change into
     * @param correctNonexistentPath if true and the path doesn't exist, this
     * object will point to the server's current working directory instead.
     * After calling this method, call getPath() to determine if this was
     * necessary. If false and the path does not exist, this object will be
     * created anyway but it will have a local FTPFile object of unknown type,
     * not one queried from the server.
     * @throws IOException
     */
    private FTPLocation(FTPConnection connection, String path, boolean correctNonexistentPath) throws IOException {
        // Waits for the configured debugging delay before any server traffic.
        delay();
        this.connection = connection;

        //try to change the working directory to the specified path:
        synchronized (connection) {
            try {
                connection.connect();
                boolean queryFTPFile;
                if (connection.exists(path)) {
                    connection.chdir(path);
                    this.path = path;
                    queryFTPFile = true;
                } else {
                    if (correctNonexistentPath) {
                        this.path = connection.pwd();
                        if (!path.equals("")) {
                            System.err.println("FTPLocation: warning the user requested \"" + path + "\", but we connected to \"" + this.path + "\"");
                        }
                        queryFTPFile = true;
                    } else {
                        this.path = path;
                        queryFTPFile = false;
                    }
                }
                // The working directory is listed twice, once with "-ld" and once plainly.
                // Identical results mean the server listed the directory's contents rather than
                // one entry describing it, so a directory FTPFile is built locally instead.
                if (queryFTPFile) {
                    FTPFile list1[] = getFiles("-ld");
                    FTPFile list2[] = getFiles(null);
                    if (equals(list1, list2)) {
                        //looks like we asked to list a directory's contents, not a link to a directory
                        file = new FTPFile();
                        file.setType(FTPFile.DIRECTORY_TYPE);
                    } else {
                        // When the two listings differ, the "-ld" listing must describe exactly
                        // one entry; any other count ends construction with an exception.
                        if (list1.length != 1) {
                            throw new RuntimeException();
                        }
                        file = list1[0];
                    }
                    file.setName(path); //this prevents name resolution when the object is displayed in a tree
                } else {
                    // The path is not on the server and was not corrected. UNKNOWN_TYPE makes
                    // exists() return false until mkdir() or an upload sets a real type.
                    file = new FTPFile();
                    file.setName(path); //this prevents name resolution when the object is displayed in a tree
                    file.setType(FTPFile.UNKNOWN_TYPE);
                }
            } catch (IOException e) {
                throw e;
            }
        }

        // Keeps the requested path even when this.path was replaced with the server's working
        // directory.
        initialPath = path;
    }

    /**
     * Compares entry by entry through toString(), so the same entries in a different order count
     * as different.
     */
    private boolean equals(FTPFile[] file1, FTPFile[] file2) {
        if (file1.length != file2.length) {
            return false;
        }
        for (int a = 0; a < file1.length; a++) {
            if (file1[a].toString().equals(file2[a].toString()) == false) {
                return false;
            }
        }
        return true;
    }

    private FTPFile[] getFiles(String lsArgument) throws IOException {
        //lists the working directory through a parse engine, optionally passing an ls argument
        FTPClient client = connection.getClient();
        FTPListParseEngine engine;
        if (lsArgument == null) {
            engine = client.initiateListParsing();
        } else {
            engine = client.initiateListParsing(lsArgument);
        }
        Vector v = new Vector();
        FTPFile[] next;
        while (engine.hasNext()) {
            // Entries arrive in pages of up to 20; a null page, or the null entry of a line the
            // parser cannot read, adds nothing.
            next = engine.getNext(20);
            if (next != null) {
                for (int a = 0; a < next.length; a++) {
                    if (next[a] != null) {
                        v.add(next[a]);
                    }
                }
            }
        }
        return (FTPFile[]) v.toArray(new FTPFile[v.size()]);
    }

    private FTPLocation(FTPConnection connection, String path, FTPLocation parent, boolean correctNonexistentPath) throws IOException {
        this(connection, path, correctNonexistentPath);
        this.parent = parent;
    }

    /**
     * Builds a child from an entry the parent already listed, without contacting the server.
     * Parent and name are joined with exactly one slash: "/pub" with "a.txt" gives "/pub/a.txt",
     * and "/" gives "/a.txt".
     */
    private FTPLocation(FTPConnection connection, FTPFile file, FTPLocation parent) {
        this.connection = connection;
        this.file = file;
        this.parent = parent;
        initialPath = parent.initialPath;
        if (parent.path.endsWith("/") == false) {
            path = parent.path + "/" + file.getName();
        } else {
            path = parent.path + file.getName();
        }
    }

    /**
     * Reads "ftp.debugging.delay" in milliseconds; with no roaming preferences or a value of 0 it
     * returns at once. An interrupt is printed and does not end the wait.
     */
    private void delay() {
        if (PreferenceManager.roaming == null) {
            return;
        }
        long delay = PreferenceManager.roaming.getInt("ftp.debugging.delay", 0);
        long start = System.currentTimeMillis();
        while (delay > 0) {
            try {
                Thread.sleep(delay);
                long now = System.currentTimeMillis();
                long passed = now - start;
                delay -= passed;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public IOLocationGroup getGroup() {
        return connection;
    }

    /**
     * Return the path that was requested when this object (or, for a listed
     * child, its parent) was constructed. This is the requested path even if
     * the constructor redirected to another directory.
     */
    public String getInitialPath() {
        return initialPath;
    }

    public FTPConnection getConnection() {
        return connection;
    }

    public InetAddress getServer() {
        FTPClient client = connection.getClient();
        return client.getRemoteAddress();
    }

    /**
     * Returns null for a location with no parent or a path without a slash. The trailing slash is
     * kept: "/pub/a.txt" gives "/pub/".
     */
    public String getParentPath() {
        if (parent == null) {
            return null;
        }

        int slash = path.lastIndexOf('/');
        if (slash == -1) {
            return null;
        }

        return path.substring(0, slash + 1);
    }

    /**
     * Returns a TreePath by splitting up this location's <code>path</code>
     * field.
     *
     * @param stringsOnly the argument to getTreePath(boolean)
     * @return a TreePath representing this location
     */
    @Override
    public TreePath getTreePath(boolean stringsOnly) {
        if (stringsOnly) {
            // A leading slash yields an empty first component: "/pub/a" becomes ["", "pub", "a"].
            String split[] = path.split("/");
            return new TreePath(split);
        } else {
            return super.getTreePath(stringsOnly);
        }
    }

    protected boolean isDirectoryThumbnailSupported() {
        return false;
    }

    public boolean canRead() {
        // Uses the cached user read bit. Listed children whose raw permissions could not be read
        // were granted full user access in listChildren2.
        return file.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
    }

    public boolean canWrite() {
        return true;
    }

    public void mkdir() throws IOException {
        synchronized (connection) {
            connection.mkdir(getParentPath(), getName(false));//TODO: could we be more efficient and connect to the parent, and mkdir the child from there?
            // Updates the cached type so isDirectory() and exists() reflect the new directory
            // without listing it again.
            file.setType(FTPFile.DIRECTORY_TYPE);
        }
    }

    /**
     * Matches the first segment of name against this location's listed children, either exactly or
     * with a trailing "/", then recurses with the rest: "a/b/c" finds "a", then calls
     * a.getChild("b/c").
     */
    public IOLocation getChild(String name) throws IOException {
        int slash = name.indexOf('/');
        String currentSearchTerm;
        String futureSearchTerm;
        if (slash == -1) {
            currentSearchTerm = name;
            futureSearchTerm = null;
        } else {
            currentSearchTerm = name.substring(0, slash);
            futureSearchTerm = name.substring(slash + 1);
        }

        WatchableVector children = new WatchableVector();
        // Lists the server directory again on every call, once for each path segment.
        this.listChildren(children, new BasicCancellable());
        for (int a = 0; a < children.size(); a++) {
            IOLocation c = (IOLocation) children.get(a);
            String s = c.getName();
            boolean match = false;
            if (s.equals(currentSearchTerm)) {
                match = true;
            }
            if (!currentSearchTerm.endsWith("/") && s.equals(currentSearchTerm + "/")) {
                match = true;
            }

            if (match) {
                if (futureSearchTerm == null) {
                    return c;
                } else {
                    return c.getChild(futureSearchTerm);
                }
            }
        }
        //if we got here, then the name wasn't found, so create a filler object:
        String pathname = path + "/" + name;
        return new FTPLocation(connection, pathname, this, false);
    }

    public InputStream createInputStream() throws IOException {
        // Downloads the whole file into a temp file before returning; closing the returned stream
        // deletes the temp file.
        File f = FileManager.createTempFile();
        FileOutputStream out = new FileOutputStream(f);
        try {
            synchronized (connection) {
                connection.get(out, getPath(false));
            }
        } catch (IOException e) {
            out.close();
            f.delete();
            throw e;
        } finally {
            out.close();
        }
        FileInputStream in = new FileInputStream(f) {
            public void close() throws IOException {
                super.close();
                f.delete();
            }
        };
        return in;
    }

    @Override
    public String toString() {
        return "FTPLocation[ path = \"" + path + "\", connection = " + connection.toString(false) + " ]";
    }

    /**
     * Writes go to a local temp file, and the upload happens only in close(). The flag prevents a
     * second upload if close() is called again, and the temp file is deleted whether or not the
     * upload succeeded.
     */
    public OutputStream createOutputStream() throws IOException {
        File f = FileManager.createTempFile();
        f.createNewFile();
        FileOutputStream out = new FileOutputStream(f) {
            boolean closed = false;

            public void close() throws IOException {
                super.close();
                if (closed) {
                    return;
                }
                try {
                    FTPLocation.this.connection.put(f.getAbsolutePath(), FTPLocation.this.getPath(false), true);
                    // After a successful upload, exists() reports true through the cached type.
                    FTPLocation.this.file.setType(FTPFile.FILE_TYPE);
                } finally {
                    closed = true;
                    f.delete();
                }
            }
        };
        return out;
    }

    public void delete() throws IOException {
        if (getPath(false).equals("/")) {
            throw new IOException("Can't delete \"/\"");
        }
        synchronized (connection) {
            // Directories are removed by full path. Files require a chdir into the parent first
            // because delete() takes only the name.
            if (isDirectory()) {
                connection.rmdir(getPath(false), true);
            } else {
                connection.chdir(getParentPath());
                connection.delete(getName(false));
            }
        }
    }

    /**
     * Reflects only the cached type; only placeholders carry UNKNOWN_TYPE.
     */
    public boolean exists() {
        int type = file.getType();
        return type != FTPFile.UNKNOWN_TYPE;
    }

    public long getModificationDate() {
        if (file.getTimestamp() == null) {
            return 0;
        }
        return file.getTimestamp().getTimeInMillis();
    }

    public String getName() {
        return getName(true);
    }

    /**
     * The nickname wins only when requested; otherwise the last path segment is used, so
     * "/pub/docs/" gives "docs".
     */
    public String getName(boolean useNicknameIfPossible) {
        if (useNicknameIfPossible && nickname != null) {
            return nickname;
        }
        return cleanNameFromPath(path);
    }

    /**
     * If this object has a null nickname, then its getName() method will
     * return the actual name of the file as on the server. If, however, a
     * nickname is set for this object, then its getName() method will return
     * the value of its nickname.
     */
    public void setNickname(String s) {
        nickname = s;
    }

    public String getNickname() {
        return nickname;
    }

    public IOLocation getParent() {
        return parent;
    }

    public boolean isAlias() {
        return file.isSymbolicLink();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * ".", "..", and names ending in "/." or "/.." are never hidden; any other name starting with
     * a dot is.
     */
    public boolean isHidden() {
        String n = file.getName();
        if (n.endsWith("/.") || n.equals(".") || n.endsWith("/..") || n.equals("..")) {
            return false;
        } else {
            return n.startsWith(".");
        }
    }

    public boolean isSearchable() {
        return false;
    }

    public long length() {
        return file.getSize();
    }

    /**
     * Changes into this path and lists it, checking for cancellation before each page of up to 20
     * entries. Entries already added stay in destination after a cancel or an error.
     */
    protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
        synchronized (connection) {
            String path = getPath(false);
            delay();
            try {
                FTPClient client = connection.getClient();
                if (!client.changeWorkingDirectory(path)) {
                    throw new FTPException(client.getReplyString() + " " + path);
                }
                FTPListParseEngine engine = client.initiateListParsing(null, null);
                while (engine.hasNext()) {
                    if (cancellable != null) {
                        if (cancellable.isCancelled() || cancellable.isFinished()) {
                            break;
                        }
                    }
                    FTPFile files[] = engine.getNext(20);
                    Vector v = new Vector();
                    for (int a = 0; a < files.length; a++) {
                        // A line the parser cannot read comes as a null entry and is skipped.
                        if (files[a] == null) {
                            continue;
                        }
                        // Lines without a standard type and rwx prefix get full user permissions,
                        // so canRead() does not reject entries whose permissions could not be
                        // parsed.
                        if (hasValidPermissions(files[a].getRawListing()) == false) {
                            files[a].setPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION, true);
                            files[a].setPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION, true);
                            files[a].setPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION, true);
                        }
                        v.add(new FTPLocation(connection, files[a], this));
                    }
                    destination.addAll(v);
                }
            } catch (IOException e) {
                // The error is always logged and then rethrown unchecked with its cause.
                System.err.println("intercepted this error while retrieving children for \"" + path + "\"");
                ErrorManager.printOnce(e);
                throw new RuntimeException(e);
            }
        }
    }

    //checks whether the raw ls line starts with a well-formed type and permission string
    private static boolean hasValidPermissions(String rawLSLine) {
        if (rawLSLine.length() >= 1) {
            char c = rawLSLine.charAt(0);
            if (c != '-' && c != 'd') {
                return false;
            }
        }
        for (int a = 0; a < 3; a++) {
            if (rawLSLine.length() >= 2 + 3 * a) {
                char c = rawLSLine.charAt(1 + 3 * a);
                if (c != '-' && c != 'r') {
                    return false;
                }
            }
            if (rawLSLine.length() >= 3 + 3 * a) {
                char c = rawLSLine.charAt(2 + 3 * a);
                if (c != '-' && c != 'w') {
                    return false;
                }
            }
            if (rawLSLine.length() >= 4 + 3 * a) {
                char c = rawLSLine.charAt(3 + 3 * a);
                if (c != '-' && c != 'x') {
                    return false;
                }
            }
        }
        return true;
    }

    public IOLocation setName(String s) throws IOException {
        synchronized (connection) {
            String path = getPath(false);
            int slash = path.lastIndexOf('/');
            String parentPath;
            if (slash == -1) {
                parentPath = s;
            } else {
                parentPath = path.substring(0, slash + 1) + s;
                connection.chdir(path.substring(0, slash + 1));
            }
            connection.rename(getName(false), s);
            return new FTPLocation(connection, parentPath, parent, true);
        }
    }

    public String getPath(boolean asURL) {
        if (asURL == false) {
            return path;
        }

        String p = path;
        if (p.startsWith("/") == false) {
            p = "/" + p;
        }
        String port = connection.getPort() + "/";
        return "ftp://" + getServer().getHostName() + ":" + port + p;
    }

    public String getPath() {
        return getPath(true);
    }

    /**
     * Drops one trailing slash, then keeps the text after the last slash: "/pub/docs/" gives
     * "docs", "/" gives "", and "a" gives "a".
     */
    private static String cleanNameFromPath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        if (slash != -1) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Returns the path of this resource as a URL object. Each execution of this
     * method will pass the result of getPath() into the constructor of a new
     * URL object, so that may have some inefficiency if this is used in time
     * critical code.
     */
    public URL getURL() {
        // A malformed URL is printed and rethrown as an unchecked exception.
        String path = getPath();
        try {
            return new URL(path);
        } catch (MalformedURLException e) {
            System.err.println("path: \"" + path + "\"");
            throw new RuntimeException(e);
        }
    }
}
