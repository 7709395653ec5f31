/*
 * Supplies the cloud-specific parts that the generic remote file dialog asks for: a fresh Cloud
 * remote, accounts looked up by id, a site manager, strings, and the stored account keys. Account
 * data comes from the shared preference manager under the "cloudaccount." key family.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * A fileOpen/Save dialog for a cloud hosted find/saving.
 */
public class CloudFileDialog extends RemoteFileDialog {
    CloudSiteManager manager;

    public CloudFileDialog(JFrame frame) throws HeadlessException {
        super(frame);
    }

    public Remote getNewRemote(JFrame frame) {
        return new Cloud(frame);
    }

    public RemoteAccount getRemoteAccount(long id) {
        // Returns null, after logging an error, when no id key is stored for this id.
        return CloudAccount.getAccount(id);
    }

    public RemoteSiteManager getRemoteSiteManager(JFrame frame) {
        // Keeps one cached manager and reuses it only for the same frame; a different frame
        // replaces it.
        if(manager==null || manager.getFrame()!=frame) {
            // time to create a new one
            manager = new CloudSiteManager(frame);
        }
        return manager;
    }

    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    public String getStringsPrefix() {
        return "cloud.";
    }

    public Properties getStoredAccounts() {
        // Returns every key of every account, for example both the name and the host keys of each,
        // not one entry per account.
        return PreferenceManager.shared.getFamily("cloudaccount.");
    }

    /**
     * Returns the local part of the dialog's preference node names.
     * @return
     */
    public String getSimpleName() {
        return "cloud";
    }

}
