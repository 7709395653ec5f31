/*
 * Connects the generic site manager to cloud accounts, building and looking them up through
 * CloudAccount and reading the shared "cloudaccount." preference keys.
 */
package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class CloudSiteManager extends RemoteSiteManager {
    public CloudSiteManager(JFrame frame) throws HeadlessException {
        super(frame);
    }

    /**
     * The name constructor picks an unused random id and writes the id and name keys at once, so
     * the new account is already stored.
     */
    public RemoteAccount createAccount(String name) {
        return new CloudAccount(name);
    }

    public Strings getStrings() {
        return Strings.getDefaultStrings();
    }

    /**
     * Returns the local part of the dialog's preference node names.
     * @return
     */
    public String getSimpleName() {
        return "cloud";
    }

    public String getStringsPrefix() {
        // Capitalised, unlike the prefix the file dialog returns.
        return "Cloud.";
    }

    public Properties getStoredAccounts() {
        return PreferenceManager.shared.getFamily("cloudaccount.");
    }

    /**
     * Returns null, after logging an error, for an id with no stored id key.
     */
    public RemoteAccount getAccount(long id) {
        return CloudAccount.getAccount(id);
    }
}
