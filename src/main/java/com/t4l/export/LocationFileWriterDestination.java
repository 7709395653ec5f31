/*
 * Writes a single export file to an IOLocation, which may be local, FTP or a K12Share project. For
 * a K12Share project, open must run before writing to open or create the project and start a save
 * session, and close or cancel afterwards commits or discards that session and closes the project
 * in a finally block. Write failures are logged and rethrown as a localized no-write-access
 * IOException.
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
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LocationFileWriterDestination implements FileWriterDestination {

    public IOLocation loc;

    public LocationFileWriterDestination(IOLocation loc) {
        // A null location is refused at once, which is why isInitialized can simply return true.
        if (loc == null)
            throw new NullPointerException();
        this.loc = loc;
    }

    public boolean isInitialized() {
        return true;
    }

    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(loc.getName());
    }

    public OutputStream getOutputStream() throws IOException {
        try {
            return loc.createOutputStream();
        } catch (IOException e) {
            ErrorManager.println(e);
            // The message names the parent folder, falling back to the location itself when it has
            // no parent.
            IOLocation loc2 = loc.getParent();
            if (loc2 == null)
                loc2 = loc;
            throw new IOException(Strings.Get("IO.NoWriteAccess", loc2.getName()));
        }
    }

    public Reader getReader() throws IOException {
        return new InputStreamReader(loc.createInputStream());
    }

    public URL getIndexURL() {
        // FTP locations yield no index URL; K12Share locations get the authKey query from
        // getPublicKeyExtension appended to their URL.
        if (loc instanceof FTPLocation)
            return null;
        if (!isInitialized())
            return null;
        // If building the keyed URL fails, the trace is printed and the plain location URL is
        // returned.
        if (loc instanceof K12ShareLocation)
            try {
                return new URL(loc.getURL().toURI().toString() + LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation) loc));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return loc.getURL();
    }

    public void open() throws IOException {
        if (this.loc instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.loc;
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
        if (this.loc instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.loc;
            K12ShareConnection connection = onlineLocation.getConnection();
            Project project = onlineLocation.getProject();
            try {
                // Project info is updated only after the commit succeeds; the finally closes the
                // project even if either step throws.
                connection.commitSaveSession(project);
                Map newInfo = new HashMap();
                // The default flag is sent as the string 1 or 0.
                newInfo.put("setAsDefault", onlineLocation.isDefault() ? "1" : "0");
                newInfo.put("name", loc.getName());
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
        if (this.loc instanceof K12ShareProjectLocation) {
            K12ShareProjectLocation onlineLocation = (K12ShareProjectLocation) this.loc;
            K12ShareConnection connection = onlineLocation.getConnection();
            try {
                connection.cancelSaveSession(onlineLocation.getProject());
            } finally {
                connection.closeProject(onlineLocation.getProject());
            }
        }
    }
}
