/*
 * Writes a multi-file export into a root IOLocation folder: children are created, written and read
 * by name under that root, and one child is marked as the index page whose URL is reported after
 * export. For a K12Share project root, open must be called before writing to open or create the
 * project and start a save session, and close or cancel ends it. Close also needs
 * setIndexResourceName to have been called, because it publishes the index file's name. K12Share
 * URLs get a public key query appended.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.online.Project;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * used to get an output stream, an URL and an URL extension
 */
public class LocationFolderWriterDestination implements FolderWriterDestination {

    /**
     * Both strings are looked up once, when the class is initialized.
     */
    public static String DIALOG_TITLE = Strings.Get("HTMLWriter.DialogTitle");
    public static String DEFAULT_NAME = Strings.Get("HTMLWriter.DefaultPublishName");
    private IOLocation rootPath;
    private IOLocation indexFile;

    public LocationFolderWriterDestination(IOLocation directory) {
        if (directory == null)
            throw new NullPointerException();
        this.rootPath = directory;
    }

    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(this.rootPath.getName());
    }

    public boolean isInitialized() {
        // Always true after construction, since the constructor rejects a null root.
        return this.rootPath != null;
    }

    public void setIndexResourceName(String resourceName) throws IOException {
        // Records which child is the index page; getIndexURL returns null until this has been
        // called.
        this.indexFile = this.rootPath.getChild(resourceName);
    }

    public URL getIndexURL() {
        if (this.indexFile == null)
            return null;
        if (this.indexFile instanceof FTPLocation)
            return null;
        URL url = this.indexFile.getURL();
        // The index file is tested here, but the key query is built from rootPath through
        // getURLExtension, which returns null for a non-K12Share root and so leaves the URL plain.
        if (this.indexFile instanceof K12ShareLocation) {
            try {
                String extension = this.getURLExtension();
                if (extension == null)
                    return url;
                return new URL(url.toURI().toString() + extension);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    public URL getBaseURL() {
        // Only K12Share roots have a base URL; every other root returns null.
        if (this.rootPath instanceof K12ShareLocation) {
            return this.rootPath.getURL();
        }
        return null;
    }

    public void mkdir() throws IOException {
        // An existing folder is left as is, so repeated calls do nothing further.
        if (this.rootPath.exists())
            return;
        try {
            this.rootPath.mkdir();
        } catch (IOException e) {
            ErrorManager.println(e);
            IOLocation loc = this.rootPath.getParent();
            if (loc == null)
                loc = this.rootPath;
            throw new IOException(Strings.Get("IO.NoWriteAccess", loc.getName()));
        }
    }

    public void mkdir(String childDir) throws IOException {
        // The root is ensured first so a child folder can be made in a fresh destination; for
        // example mkdir("images") creates the root and then root/images.
        this.mkdir();

        IOLocation childLocation = this.rootPath.getChild(childDir);
        if (childLocation.exists())
            return;
        try {
            childLocation.mkdir();
        } catch (IOException e) {
            ErrorManager.println(e);
            // Unlike the root case, this message names the root folder that could not take the
            // child.
            throw new IOException(Strings.Get("IO.NoWriteAccess", this.rootPath.getName()));
        }
    }

    public OutputStream getOutputStream(String childName) throws IOException {
        // Unlike mkdir, no folders are created here and errors are not reworded.
        IOLocation outputFile = this.rootPath.getChild(childName);
        return outputFile.createOutputStream();
    }

    public Reader getReader(String childName) throws IOException {
        IOLocation inputFile = this.rootPath.getChild(childName);
        return new InputStreamReader(inputFile.createInputStream());
    }

    public IOLocation getChildLocation(String name) throws IOException {
        if (this.rootPath != null)
            return this.rootPath.getChild(name);
        else
            return null;
    }

    public void open() throws IOException {
        if (this.rootPath instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.rootPath;
            // An existing project is reopened; otherwise it is created online, and only then does
            // the save session start.
            if (onlineLocation.exists())
                onlineLocation.getConnection().openProject(onlineLocation.getProject());
            else
                onlineLocation.createOnline();
            onlineLocation.getConnection().startSaveSession(onlineLocation.getProject());
        }
    }

    public void close() throws IOException {
        if (this.rootPath instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.rootPath;
            K12ShareConnection connection = onlineLocation.getConnection();
            Project project = onlineLocation.getProject();
            try {
                // Info is updated only after a successful commit, and the project is closed even
                // if either step throws; the published name comes from the index file, not the
                // folder.
                connection.commitSaveSession(project);
                Map newInfo = new HashMap();
                newInfo.put("setAsDefault", onlineLocation.isDefault() ? "1" : "0");
                newInfo.put("name", this.indexFile.getName());
                newInfo.put("extension", onlineLocation.getExtension());
                connection.updateProjectInfo(project, newInfo);
            } finally {
                connection.closeProject(project);
            }
        }
    }

    /**
     * The online save session is cancelled, so nothing written is published, and the project is
     * closed.
     */
    public void cancel() throws IOException {
        if (this.rootPath instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.rootPath;
            K12ShareConnection connection = onlineLocation.getConnection();
            try {
                connection.cancelSaveSession(onlineLocation.getProject());
            } finally {
                connection.closeProject(onlineLocation.getProject());
            }
        }
    }

    /**
     * Returns the public key query string for online locations, or null otherwise.
     */
    public String getURLExtension() {
        if (this.rootPath instanceof K12ShareLocation) {
            try {
                // A failure reading the user's key is printed and null returned, so getIndexURL
                // falls back to the plain URL.
                return getPublicKeyExtension((K12ShareLocation) this.rootPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the authKey query from the connection user's public key; it is static so the
     * single-file destination reuses it.
     */
    public static String getPublicKeyExtension(K12ShareLocation onlineLocation) throws IOException {
        return "?authKey=" + onlineLocation.getConnection().getUser().getPublicKey();
    }
}
