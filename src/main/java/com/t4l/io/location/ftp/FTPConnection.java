/*
 * Wraps an Apache Commons Net FTP client as a remote file location. Host, login, port, timeout,
 * connection mode and file type are kept in fields, and connect() applies them around the login,
 * then returns to the last directory. Callers register through addConsumer(). While any consumer
 * is registered, each operation first checks the link and reconnects if it is dead. After the last
 * release, a Swing timer quits the idle session. Failed replies and IOExceptions surface as
 * FTPException.
 */
package com.t4l.io.location.ftp;

import com.obberex.swing.io.IOLocationGroup;
import com.t4l.error.ErrorManager;
import com.t4l.io.remote.RemoteListener;
import com.t4l.io.remote.ftp.DebugFTPClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.HashSet;

import javax.swing.Timer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConnection implements IOLocationGroup {

	/**
	 * Replaced by a fresh plain client when ensureConnection finds a dead session, so a reference
	 * taken earlier from getClient() then points to the old client.
	 */
	FTPClient ftp;

	/**
	 * -1 detect, 0 passive, 1 active; replayed by connect() after each login.
	 */
	int connectMode;
	/**
	 * setType maps 2 to ASCII and 3 to binary; starts as binary.
	 */
	int type = 3;

	int port;

	int timeout;

	String host;
	String user;
	String password;

	/**
	 * Last directory entered by chdir or listed by dir(); connect() changes into it after login,
	 * so a reconnect lands back there.
	 */
	String dir;
	String currentFilename;

	public FTPConnection() {
		super();
		ftp = new DebugFTPClient(new org.apache.commons.net.ftp.FTPClient());
		// Quits the session when the JVM exits; errors are only printed.
		Runtime.getRuntime().addShutdownHook(new Thread("closing FTP connection") {
			public void run() {
				try {
					quit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Checks only when at least one consumer is registered; otherwise it returns without touching
	 * the link. A closed client is reconnected. An open one is probed with NOOP, and if that fails
	 * the session is quit and a new client is connected, which connect() gives the stored port,
	 * timeout, mode, type and directory. Reconnect failures surface as RuntimeException with the
	 * IOException as cause.
	 */
	private void ensureConnection() {
		if (activeConsumers.size() == 0)
			return;
		try {
			if (!ftp.isConnected()) {
				Thread.dumpStack();
				System.err.println("FTP isConnected() was false.");
				connect();
				System.err.println("FTP: reconnected successfully.");
			} else {
				try {
					ftp.sendNoOp();
				} catch (IOException ioe) {
					Thread.dumpStack();
					System.err.println("FTP sendNoOp() failed.");
					try {
						ftp.quit();
					} catch (IOException ioe2) {
						ErrorManager.println(ioe2);
					}
					// get a fresh client before reconnecting
					ftp = new org.apache.commons.net.ftp.FTPClient();
					connect();
					System.err.println("FTP: reconnected successfully. " + ftp.sendNoOp());
				}
			}
		} catch (IOException ioe) {
			RuntimeException e = new RuntimeException("FTP: an error occurred while reconnecting.");
			e.initCause(ioe);
			throw e;
		}
	}

	public String toString() {
		return toString(false);
	}

	/**
	 * The password appears only when asked for, so toString() leaves it out.
	 */
	public String toString(boolean includePassword) {
		if (includePassword)
			return "FTPConnect[ host=" + host + " user=" + user + " password=" + password + " port=" + port
					+ " timeout=" + timeout + " mode=" + connectMode + " ]";
		return "FTPConnect[ host=" + host + " user=" + user + " port=" + port + " timeout=" + timeout + " mode="
				+ connectMode + " ]";
	}

	public void setRemoteHost(String host) {
		String t = host.toLowerCase();
		if (t.startsWith("ftp:"))
			host = host.substring(4);
		t = host.toLowerCase();
		if (t.startsWith(":"))
			host = host.substring(1);
		t = host.toLowerCase();
		if (t.startsWith("/"))
			host = host.substring(1);
		t = host.toLowerCase();
		if (t.startsWith("/"))
			host = host.substring(1);
		this.host = host;
	}

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public String getUser() {
		return user;
	}

	public void setPort(int port) {
		this.port = port;
		ftp.setDefaultPort(port);
	}

	/**
	 * Reads the value back from the client rather than the field; both match after setPort.
	 */
	public int getPort() {
		return ftp.getDefaultPort();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
		ftp.setDefaultTimeout(timeout);
	}

	public int getTimeout() {
		return ftp.getDefaultTimeout();
	}

	/**
	 * A null dir is a no-op. A refused change throws with the server reply plus the path, and only
	 * a successful change is remembered for reconnects.
	 */
	public void chdir(String dir) throws FTPException {
		ensureConnection();
		if (dir == null)
			return;
		boolean changed;
		try {
			changed = ftp.changeWorkingDirectory(dir);
		} catch (IOException e) {
			throw new FTPException(e);
		}
		if (!changed)
			throw new FTPException(ftp.getReplyString() + " " + dir);
		this.dir = dir;
	}

	public String pwd() throws FTPException {
		ensureConnection();
		try {
			return ftp.printWorkingDirectory();
		} catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Deletes bottom-up: subdirectories first when recurse is set, then plain files, then the
	 * directory itself with RMD. Listing through dir() also updates the remembered directory.
	 */
	public void rmdir(String dir, boolean recurse) throws FTPException {
		// "." and ".." entries are skipped silently
		if (dir.endsWith("/.") || dir.equals(".") || dir.endsWith("/..") || dir.equals(".."))
			return;
		FTPFile files[] = dir(dir);
		if (recurse) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					String dirName = files[i].getName();
					String dpath = dir + "/" + dirName;
					if (dpath.equals(dir))
						continue;
					rmdir(dpath, true);
				}
			}
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String filepath = dir + "/" + files[i].getName();
				delete(filepath);
			}
		}
		try {
			int reply = ftp.rmd(dir);
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new FTPException(reply);
			}
		} catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void rename(String f, String t) throws FTPException {
		ensureConnection();
		boolean renamed;
		try {
			renamed = ftp.rename(f, t);
		} catch (IOException e) {
			throw new FTPException(e);
		}
		if (!renamed)
			throw new FTPException(ftp.getReplyString() + " " + f);
	}

	public void delete(String file) throws FTPException {
		ensureConnection();
		// Relative names resolve against the server's working directory: "a.txt" in "/pub" becomes
		// "/pub/a.txt".
		if (!file.startsWith("/"))
			file = pwd() + "/" + file;
		try {
			boolean d = ftp.deleteFile(file);
			if (!d) {
				throw new FTPException(ftp.getReplyString() + " " + file);
			}
		} catch (IOException e) {
			throw new FTPException(e);
		}
	}

	public void get(OutputStream os, String file) throws FTPException {
		ensureConnection();
		boolean retrieved;
		try {
			retrieved = ftp.retrieveFile(file, os);
		} catch (IOException e) {
			throw new FTPException(e);
		}
		if (!retrieved)
			throw new FTPException(ftp.getReplyString() + " " + file);
	}

	/**
	 * Buffers the whole remote file in memory.
	 */
	public byte[] get(String file) throws FTPException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		return bos.toByteArray();
	}

	/**
	 * The local file is created or truncated before the download starts. It is closed even when
	 * the download fails.
	 */
	public void get(String local, String file) throws FTPException, IOException {
		FileOutputStream fos = new FileOutputStream(local);
		try {
			get(fos, file);
		} finally {
			fos.close();
		}
	}

	/**
	 * A null dir means the current directory. The method changes into dir and creates name only if
	 * it is not already listed there. It then changes back to the prior directory.
	 */
	public void mkdir(String dir, String name) throws FTPException {
		ensureConnection();
		if (dir == null)
			dir = pwd();
		String cdir = pwd();
		chdir(dir);
		if (!exists(dir, name))
			try {
				ftp.makeDirectory(name);
			} catch (IOException e) {
				throw new FTPException(e);
			}
		chdir(cdir);
	}

	/**
	 * A null path falls back to pwd(). If that fails, the result is null rather than an exception.
	 * A successful listing records path as the remembered directory.
	 */
	public FTPFile[] dir(String path) throws FTPException {
		ensureConnection();
		if (path == null)
			try {
				path = pwd();
			} catch (Exception e) {
			}
		if (path == null)
			return null;
		FTPFile files[];
		try {
			files = ftp.listFiles(path);
			dir = path;
			return files;
		} catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Matches the bare name, or an entry ending in "/name" or "\name", so listings that give full
	 * paths also match. "/" with an empty name always counts. Any failure, including a null
	 * listing, yields false.
	 */
	public boolean exists(String path, String file) {
		if (path == null)
			try {
				path = pwd();
			} catch (Exception e) {
			}
		if (path == null)
			return false;
		try {
			FTPFile listing[] = dir(path);
			if (path.equals("/") && file.equals(""))
				return true;
			for (int i = 0; i < listing.length; i++) {
				String name = listing[i].getName();
				if (name.equals(file))
					return true;
				if (name.endsWith("/" + file))
					return true;
				if (name.endsWith("\\" + file))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Splits at the last "/": "/x/y.txt" checks "y.txt" in "/x", and "/www" checks "www" in "/".
	 * With no "/", the whole path is looked up in the working directory.
	 */
	public boolean exists(String path) {
		int i = path.lastIndexOf("/");
		if (i >= 0) {
			String root = path.substring(0, Math.max(i, 1));
			String file = path.substring(i + 1, path.length());
			return exists(root, file);
		} else
			return exists(null, path);
	}

	/** -1 = detect, 0 = passive, 1 = active. */
	public void setConnectMode(int m) {
		// Applies only to a live session; connect() calls it again with the stored mode. After
		// detection, connectMode holds 0 or 1, so later connects skip the probe.
		connectMode = m;
		if (!isConnected())
			return;
		if (connectMode == -1) {
			// see if we can handle passive connection mode:
			ftp.enterLocalPassiveMode();
			try {
				ftp.listFiles();
				int reply = ftp.getReplyCode();
				if (reply == 500)
					// passive connection mode isn't an option:
					connectMode = 1;
				else
					connectMode = 0;
			} catch (Exception e) {
				ErrorManager.println(e);
				connectMode = 1;
			}
		}
		if (connectMode == 0)
			ftp.enterLocalPassiveMode();
		else if (connectMode == 1)
			ftp.enterLocalActiveMode();
	}

	/**
	 * Values other than 2 and 3 send no TYPE command, and the reply check then reads the previous
	 * command's reply. Failures, including the FTPException thrown after quitting, are only
	 * printed.
	 */
	public void setType(int type) {
		this.type = type;
		if (isConnected()) {
			try {
				// send the type to the server
				if (type == 2)
					ftp.setFileType(org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE);
				else if (type == 3)
					ftp.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				int reply = ftp.getReplyCode();
				if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
					quit();
					throw new FTPException(reply);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	/**
	 * Result of the last login; abort() clears it.
	 */
	boolean connectB = true;

	/**
	 * Port and timeout must be on the client before connecting, and mode, type and directory are
	 * replayed only after login. Does nothing if already connected. A negative greeting or login
	 * reply quits and throws FTPException with that code.
	 */
	public void connect() throws SocketException, IOException {
		ftp.setDefaultPort(port);
		ftp.setDefaultTimeout(timeout);
		if (!ftp.isConnected()) {
			connectB = true;
			int reply;
			ftp.connect(host);
			reply = ftp.getReplyCode();
			if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			connectB = ftp.login(user, password);
			reply = ftp.getReplyCode();
			if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
				quit();
				throw new FTPException(reply);
			}
			setConnectMode(connectMode);
			setType(type);
			chdir(dir);
		}
	}

	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	/**
	 * Logout runs first, then disconnect. Disconnect runs even if logout throws, and its own
	 * failure then replaces the logout error.
	 */
	public void quit() throws FTPException {
		if (isConnected()) {
			try {
				ftp.logout();
			} catch (IOException e) {
				throw new FTPException(e);
			} finally {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					throw new FTPException(e);
				}
			}
		}
	}

	/**
	 * Time in milliseconds of the last releaseConsumer; -1 until then.
	 */
	long lastRelease = -1;

	/**
	 * Fires every 2 s on the Swing event thread. Once no consumers remain and more than 2 s have
	 * passed since the last release, it quits and stops itself. Locking the instance orders it
	 * with addConsumer and releaseConsumer.
	 */
	Timer consumerWatcher = new javax.swing.Timer(2000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			synchronized (FTPConnection.this) {
				long elapsed = System.currentTimeMillis() - lastRelease;
				if (activeConsumers.size() == 0 && elapsed > 2000) {
					try {
						quit();
						consumerWatcher.stop();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	});

	/**
	 * Keys of callers currently using the connection; ensureConnection and the idle timer both
	 * read its size.
	 */
	HashSet activeConsumers = new HashSet();

	/**
	 * Hands out a random Double key, redrawn until unused; the caller passes it back to
	 * releaseConsumer.
	 */
	public synchronized Object addConsumer() {
		Double key;
		do {
			key = new Double(Math.random());
		} while (activeConsumers.contains(key));
		activeConsumers.add(key);
		return key;
	}

	public synchronized void releaseConsumer(Object key) {
		activeConsumers.remove(key);
		lastRelease = System.currentTimeMillis();
		if (activeConsumers.size() == 0)
			consumerWatcher.start();
	}

	/**
	 * Opens and closes a session with the current settings; any failure gives false.
	 */
	public boolean testConnection() {
		try {
			connect();
			quit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void put(byte b[], String name) throws FTPException, IOException {
		put(b, name, false);
	}

	public org.apache.commons.net.ftp.FTPClient getClient() {
		return ftp;
	}

	/**
	 * With overwrite, the old file is deleted first and any delete error is ignored.
	 */
	public void put(byte b[], String name, boolean overwrite) throws FTPException, IOException {
		if (overwrite) {
			try {
				delete(name);
			} catch (Exception e) {
			}
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		try {
			put(name, (InputStream) bis);
		} finally {
			bis.close();
		}
	}

	public void put(String localPath, String name) throws FTPException, IOException {
		put(localPath, name, false);
	}

	/**
	 * With overwrite, a 550 reply from delete (no such file) is silent and other delete errors are
	 * printed; the upload goes on either way. Upload IOExceptions are logged with both paths and
	 * rethrown as FTPException.
	 */
	public void put(String localPath, String name, boolean overwrite) throws FTPException, IOException {
		if (overwrite) {
			try {
				delete(name);
			} catch (FTPException fe) {
				int replyCode = fe.getReplyCode();
				if (replyCode == 550) {
					// file already doesn't exist
				} else {
					fe.printStackTrace();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		FileInputStream fis = new FileInputStream(localPath);
		try {
			put(name, (InputStream) fis);
		} catch (IOException ioe) {
			System.err.println("name = \"" + name + "\"");
			System.err.println("localPath = \"" + localPath + "\" (exists = " + new File(localPath).exists() + ")");
			throw new FTPException(ioe);
		} finally {
			fis.close();
		}
	}

	/**
	 * Creates only the immediate parent and ignores MKD's result, so an existing parent does not
	 * stop the upload: "/a/b/c.txt" sends MKD "/a/b/". Success is judged by the reply code after
	 * STOR. The stream is not closed here. FTPException is an IOException, so it is rethrown first
	 * to avoid wrapping it again.
	 */
	public void put(String remote, InputStream input) throws FTPException {
		try {
			// make sure the path to parent exists:
			int i = remote.lastIndexOf("/");
			if (i != -1) {
				String parentPath = remote.substring(0, i + 1);
				ftp.makeDirectory(parentPath);
			}
			ftp.setFileTransferMode(org.apache.commons.net.ftp.FTP.STREAM_TRANSFER_MODE);
			ftp.storeFile(remote, input);

			int reply = ftp.getReplyCode();
			if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
				throw new FTPException(reply);
			}
		} catch (FTPException e) {
			throw e;
		} catch (IOException e) {
			throw new FTPException(e);
		}
	}

	/**
	 * Sends ABOR and ignores any error.
	 */
	public void abort() {
		connectB = false;
		try {
			ftp.abort();
		} catch (Exception e) {
		}
	}

	/**
	 * Holds one listener. Adding replaces any previous one, and removal clears it only when the
	 * same object is passed.
	 */
	RemoteListener remoteListener = null;

	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener)
			this.remoteListener = null;
	}

	/**
	 * Only stored and reported here.
	 */
	boolean ignoreExistingFiles = false;
	
	/** sets the flag returned by isIgnoringExistingFileCheck(). */
	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	
	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
}
