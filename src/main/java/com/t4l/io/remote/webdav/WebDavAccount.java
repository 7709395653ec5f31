/*
 * Keeps a WebDAV account's settings in the shared preference store under keys of the form
 * "webdavaccount.<id>.<field>", so the object holds only its numeric ID and an in-memory password.
 * The public constructor creates a new account by picking an unused random ID and writing its id
 * and name keys, while getAccount rebuilds an object for an ID whose id key exists. Getters read
 * prefs with fixed defaults on every call and setters write straight through, while clone and
 * delete copy or remove the whole key set.
 */
package com.t4l.io.remote.webdav;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

public class WebDavAccount implements RemoteAccount {

  /**
   * Each getAccount call returns a new instance, so a password set without remembering it lives
   * only in that one object.
   */
  String pass;

  /**
   * A missing id key reads as -1, in which case the error is logged and null is returned instead
   * of an account.
   */
  public static WebDavAccount getAccount(long id) {
    if (PreferenceManager.shared.getLong("webdavaccount." + id + ".id", -1L)
        == -1L) {
      ErrorManager.println(new IllegalArgumentException(
          "Can't find WebDAV account id: " + id));
      return null;
    }
    return new WebDavAccount(id);
  }

  /**
   * -1 marks that no ID is assigned yet, and the public constructor loops while it still holds
   * this value.
   */
  long ID = -1;

  /**
   * Draws random longs until one has no keys under its prefix, then records the id and name keys
   * so getAccount can find the account later.
   */
  public WebDavAccount(String name) {
    Random r = new Random(System.currentTimeMillis());
    while (ID == -1L) {
      long t = r.nextLong();
      // Use the first random id that has no stored prefs yet
      if (PreferenceManager.shared.getFamily("webdavaccount." + t).isEmpty()) {
        ID = t;
        break;
      }
    }
    PreferenceManager.shared.setLong("webdavaccount." + ID + ".id", ID);
    PreferenceManager.shared.setString("webdavaccount." + ID + ".name", name);
  }

  private WebDavAccount(long id) {
    ID = id;
  }

  public String toString() {
    return "webdavaccount: name=" + getName() + " host=" + getHost() +
            " user=" + getUser() + " port=" +
            getPort() + " timeout=" + getTimeout();
  }

  public String getName() {
    return PreferenceManager.shared.getString("webdavaccount." + ID +
                                              ".name",
                                              "");
  }

  public void setName(String newName) {
    if (!newName.equals(getName())) {
      // If the name changed, update the pref
      PreferenceManager.shared.setString("webdavaccount." + ID + ".name",
                                         newName);
    }
  }

  public String getHost() {
    return (PreferenceManager.shared.getString("webdavaccount." + ID + ".host",
        null));
  }

  public void setHost(String host) {
    PreferenceManager.shared.setString("webdavaccount." + ID + ".host", host);
  }

  public String getUser() {
    return (PreferenceManager.shared.getString("webdavaccount." + ID + ".user",
        null));
  }

  public void setUser(String user) {
    PreferenceManager.shared.setString("webdavaccount." + ID + ".user", user);
  }

  /**
   * A stored value overwrites the in-memory one, so a remembered password takes precedence.
   */
  public String getPassword() {
    // The password is only stored in the prefs when rememberpass was set;
    // otherwise the in-memory password is returned.
    String t = PreferenceManager.shared.getEncryptedString("webdavaccount." +
        ID + ".password", null);
    if (t != null) {
      pass = t;
    }
    return pass;
  }

  /**
   * The remember flag is read at call time, so it must be set first; when it is false the stored
   * copy is cleared with null.
   */
  public void setPassword(String pass) {
    this.pass = pass;
    if (getRememberPass()) {
      PreferenceManager.shared.setEncryptedString("webdavaccount." + ID +
                                                  ".password",
                                                  pass);
    }
    else {
      PreferenceManager.shared.setEncryptedString("webdavaccount." + ID +
                                                  ".password",
                                                  null);
    }
  }

  public int getPort() {
    return PreferenceManager.shared.getInt("webdavaccount." + ID + ".port", 80);
  }

  public void setPort(int port) {
    PreferenceManager.shared.setInt("webdavaccount." + ID + ".port", port);
  }

  public String getDefaultDir() {
    return PreferenceManager.shared.getString("webdavaccount." + ID +
                                              ".defaultdir",
                                              "/");
  }

  public void setDefaultDir(String dir) {
    PreferenceManager.shared.setString("webdavaccount." + ID + ".defaultdir",
                                       dir);
  }

  public boolean getRememberPass() {
    return PreferenceManager.shared.getBoolean("webdavaccount." + ID +
                                               ".rememberpass",
                                               false);
  }

  public void setRememberPass(boolean b) {
    PreferenceManager.shared.setBoolean("webdavaccount." + ID +
                                        ".rememberpass",
                                        b);
  }

  public void setTimeout(int millis) {
    PreferenceManager.shared.setInt("webdavaccount." + ID + ".timeout", millis);
  }

  /**
   * The timeout is in milliseconds and defaults to 30000.
   */
  public int getTimeout() {
    return PreferenceManager.shared.getInt("webdavaccount." + ID +
                                           ".timeout",
                                           30000);
  }

  /**
   * Accounts are ordered by name, with a null name treated as empty, and any other type throws
   * ClassCastException.
   */
  public int compareTo(Object obj) {
    if (!(obj instanceof WebDavAccount)) {
      throw new ClassCastException("A webdavaccount object expected.");
    }

    String n = this.getName();

    if (n == null) {
      n = "";
    }
    String n2 = ( (WebDavAccount) obj).getName();
    if (n2 == null) {
      n2 = "";
    }
    return n.compareTo(n2);
  }

  /**
   * The copy is named with this name plus a localized suffix. The loop tries the plain name and
   * then " 1" to " 9"; if the lookup finds a name for all ten, ctr reaches 10 and " 10" is used
   * without a check.
   */
  public Object clone() {
    String defaultName = getName() + " " +
        Strings.Get("WebDav.CopiedSiteDefaultSuffix");
    int ctr = 0;
    String curName = defaultName;
    while (ctr < 10) {
      if (PreferenceManager.shared.getString("webdavaccount." + curName +
                                             ".name",
                                             null) == null) {
        ctr = 10;
        break;
      }
      ctr++;
      curName = defaultName + " " + ctr;
    }
    RemoteAccount n = new WebDavAccount(curName);
    n.setDefaultDir(getDefaultDir());
    n.setHost(getHost());
    // The flag is copied before the password so that setPassword decides storage using the copied
    // flag.
    n.setRememberPass(getRememberPass());
    n.setPassword(getPassword());
    n.setPort(getPort());
    n.setTimeout(getTimeout());
    n.setUser(getUser());
    return n;
  }

  // Removes every pref stored for this account.
  public void delete() {
    PreferenceManager.shared.deleteFamily("webdavaccount." + ID + ".");
  }

  /**
   * Only the timeout and port are pushed to the remote here.
   */
  public void putSettings(Remote remote) {
    remote.setTimeout(getTimeout());
    remote.setPort(getPort());
  }

}
