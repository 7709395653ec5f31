package com.t4l.io.remote;

/**
 * The stored settings of one remote site; accounts are ordered by name.
 */
public interface RemoteAccount extends Comparable {

    public String getName();

    public void setName(String name);

    public String getHost();

    public void setHost(String host);

    public String getUser();

    public void setUser(String user);

    public String getPassword();

    public void setPassword(String password);

    public int getPort();

    public void setPort(int port);

    /** The directory to open after connecting. */
    public String getDefaultDir();

    public void setDefaultDir(String dir);

    /** Whether the password is stored with the account. */
    public boolean getRememberPass();

    public void setRememberPass(boolean remember);

    public int getTimeout();

    public void setTimeout(int millis);

    /** A copy of this account, stored under a new name. */
    public Object clone();

    /** Removes the stored account. */
    public void delete();

    /** Hands the account's connection settings to the remote. */
    public void putSettings(Remote remote);
}
