package com.t4l.io.remote.cloud;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

/**
 * A CloudAccount object contains information needed to connect to a cloud server account.
 *
 * It encapsulates access to the preference manager.
 */
public class CloudAccount implements RemoteAccount {
    /**
     * Read once per instance from the "cloud.server" preference, so a later change to that
     * preference only reaches accounts created afterwards.
     */
    private String DEFAULT_HOST = PreferenceManager.shared.getString("cloud.server", "dev.cloud.example");
    String pass;

    /**
     * Return the Account object with the given id
     * @param id
     * @return
     */
    public static CloudAccount getAccount(long id) {
        // An account counts as existing only if its ".id" key is stored; -1 is the default that
        // signals the key is missing.
        if(PreferenceManager.shared.getLong(("cloudaccount."+id+".id"), -1) == -1) {
            ErrorManager.println(new IllegalArgumentException("Can't find Cloud account id: "+id));
            return null;
        }
        return new CloudAccount(id);
    }

    /**
     * -1 means no id has been assigned yet, and it is the condition the constructor's loop tests.
     */
    long ID = -1;

    /**
     * Intializes an empty cloudaccount instance
     */
    public CloudAccount(String name) {
        // get a random id
        Random random = new Random(System.currentTimeMillis());
        // Retries with time-seeded random ids until one has no stored keys under
        // "cloudaccount.<id>".
        while(ID == -1) {
            long candidate = random.nextLong();
            if(PreferenceManager.shared.getFamily("cloudaccount."+candidate).isEmpty()) {
                // that id not taken, so we'll use it
                ID = candidate;
                break;
            }
        }
        // Writing the id key is what lets getAccount find this account later.
        PreferenceManager.shared.setLong(("cloudaccount."+ID+".id"), ID);
        PreferenceManager.shared.setString(("cloudaccount."+ID+".name"), name);
    }

    /**
     * Initialize an instance using the given ID
     * @param id The site's ID
     */
    private CloudAccount(long id) {
        // There is no preference check here; only getAccount verifies that the id is stored.
        this.ID = id;
    }

    /**
     * Returns a string representation of the Cloud account stored in preferences
     * @return
     */
    public String toString() {
        return "cloudaccount: name="+getName()+" host="+getHost()
                +" user="+getUser()+" password=****"
                +" port="+getPort()+" timeout="+getTimeout();
    }

    /**
     * Return the site's name.
     * @return
     */
    public String getName() {
        return PreferenceManager.shared.getString(("cloudaccount."+ID+".name"), "");
    }

    /**
     * Set the site's name.
     * @param newName
     */
    public void setName(String newName) {
        // The write is skipped when the name is unchanged. A null newName throws
        // NullPointerException.
        if(!newName.equals(getName())) {
            PreferenceManager.shared.setString(("cloudaccount."+ID+".name"), newName);
        }
    }

    /**
     * Gets the current host.
     * @return
     */
    public String getHost() {
        return PreferenceManager.shared.getString(("cloudaccount."+ID+".host"), DEFAULT_HOST);
    }

    /**
     * Sets the host. There is no need to "move"/"copy" anything currently in the store.
     * @param host
     */
    public void setHost(String host) {
        PreferenceManager.shared.setString(("cloudaccount."+ID+".host"), host);
    }

    /**
     * Gets the username used to access the account
     * @return
     */
    public String getUser() {
        // Returns null when no user has been stored.
        return PreferenceManager.shared.getString(("cloudaccount."+ID+".user"), null);
    }

    /**
     * Sets the username used to access the account
     * @param user
     */
    public void setUser(String user) {
        PreferenceManager.shared.setString(("cloudaccount."+ID+".user"), user);
    }

    /**
     * Gets the password used to access the account
     * @return
     */
    public String getPassword() {
        // A stored password takes precedence over the field. When nothing is stored, the value
        // from the last setPassword on this instance is returned, so an unremembered password
        // lasts only as long as the object.
        String encrypted = PreferenceManager.shared.getEncryptedString(("cloudaccount."+ID+".password"), null);
        if(encrypted!=null) {
            pass = encrypted;
        }
        return pass;
    }

    /**
     * Sets the password used to access the account
     * @param pass
     */
    public void setPassword(String pass) {
        this.pass = pass;
        // The flag decides whether the password is persisted or any stored copy is cleared, so it
        // must be set before calling this.
        if(getRememberPass()) {
            PreferenceManager.shared.setEncryptedString(("cloudaccount."+ID+".password"), pass);
        } else {
            // remove it
            PreferenceManager.shared.setEncryptedString(("cloudaccount."+ID+".password"), null);
        }
    }

    /**
     * Gets the port to be used when connecting to the server
     * @return
     */
    public int getPort() {
        // Defaults to 80 when no port is stored.
        return PreferenceManager.shared.getInt(("cloudaccount."+ID+".port"), 80);
    }

    /**
     * Sets the port to be used when connecting to the server
     * @param port
     */
    public void setPort(int port) {
        PreferenceManager.shared.setInt(("cloudaccount."+ID+".port"), port);
    }

    /**
     * Gets the dir to be used when connecting to the server
     * @return
     */
    public String getDefaultDir() {
        return PreferenceManager.shared.getString(("cloudaccount."+ID+".defaultdir"), "/");
    }

    /**
     * Sets the dir to be used when connecting to the server
     * @param dir
     */
    public void setDefaultDir(String dir) {
        PreferenceManager.shared.setString(("cloudaccount."+ID+".defaultdir"), dir);
    }

    /**
     * Gets the flag indicating if this password should be remembered
     * @return
     */
    public boolean getRememberPass() {
        return PreferenceManager.shared.getBoolean(("cloudaccount."+ID+".rememberpass"), false);
    }

    /**
     * Sets the flag indicating if this password should be remembered
     * @param remember
     */
    public void setRememberPass(boolean remember) {
        PreferenceManager.shared.setBoolean(("cloudaccount."+ID+".rememberpass"), remember);
    }

    public void setTimeout(int millis) {	    PreferenceManager.shared.setInt(("cloudaccount."+ID+".timeout"), millis);	}
    /**
     * Defaults to 30000 ms when no timeout is stored.
     */
    public int getTimeout() {	    return PreferenceManager.shared.getInt(("cloudaccount."+ID+".timeout"), 30000);	}

    /**
     * Compares an object with this object for order.
     * @param obj CloudAccount
     * @return
     */
    public int compareTo(Object obj) {
        // Ordering uses names only, so two accounts with equal names compare as 0. Any other type
        // throws ClassCastException.
        if (obj instanceof CloudAccount) {
            // get the names of both objects
            String thisName = this.getName();
            if(thisName == null) {
                thisName = "";
            }
            String otherName = ((CloudAccount)obj).getName();
            if(otherName== null) {
                otherName = "";
            }
            // return the comparison of the names
            return thisName.compareTo(otherName);
        } else {
            throw new ClassCastException("A cloudaccount object expected.");
        }
    }

    /**
     * Returns a copy of the object, but one that is detached from this object
     * @return
     */
    public Object clone() {
        // first we need a unique name
        String defaultName = getName() + " " + Strings.Get("Cloud.CopiedSiteDefaultSuffix");
        // At most ten lookups are made; the name reached after the tenth, with suffix 10, is used
        // without being looked up. Accounts are stored by id, so each stored name is compared.
        Properties accounts = PreferenceManager.shared.getFamily("cloudaccount.");
        String curName = defaultName;
        for(int i=0; i<10; i++) {
            boolean taken = false;
            for(Enumeration e = accounts.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if(key.endsWith(".name") && curName.equals(accounts.getProperty(key))) {
                    taken = true;
                }
            }
            if(!taken) {
                // no account by this name exists, so we'll use it
                break;
            } else {
                // need to try another name
                curName = defaultName + " " + (i+1);
            }
        }
        // The copy gets its own random id, so it shares no preference keys with this account.
        CloudAccount newAccount = new CloudAccount(curName);
        // now copy our settings over
        newAccount.setDefaultDir(this.getDefaultDir());
        newAccount.setHost(this.getHost());
        // Must come before setPassword, which reads this flag to decide whether to store the
        // password.
        newAccount.setRememberPass(this.getRememberPass());
        newAccount.setPassword(this.getPassword());
        newAccount.setPort(this.getPort());
        newAccount.setTimeout(this.getTimeout());
        newAccount.setUser(this.getUser());

        // return the new account
        return newAccount;
    }

    /**
     * Removes the database entry for this object.
     */
    public void delete() {
        // Removes the keys under this account's prefix, including the id key that getAccount
        // checks.
        PreferenceManager.shared.deleteFamily(("cloudaccount."+ID+"."));
    }

    /**
     * Only timeout and port are pushed to the remote; host, user and password are not.
     */
    public void putSettings(Remote remote) {
        remote.setTimeout(getTimeout());
        remote.setPort(getPort());
    }
}
