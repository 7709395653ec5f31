package com.t4l.io.remote.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.io.remote.RemoteFile;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.cloud.CloudServer;

public class CloudTest {
	HttpServer server;
	File folder;

	/** The cloud on this machine, named by the "cloud.server" setting that new accounts take. */
	@Before
	public void startServer() throws Exception {
		folder = Files.createTempDirectory("cloud").toFile();
		server = CloudServer.start("0", folder, new String[] { "tester@mail.example:secret" });
		PreferenceManager.shared.setString("cloud.server", "localhost");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	Cloud cloud(String password) throws Exception {
		CloudAccount account = new CloudAccount("test");
		account.setUser("tester@mail.example");
		account.setPassword(password);
		account.setPort(server.getAddress().getPort());
		account.setTimeout(5000);
		return new Cloud(null, account);
	}

	@Test
	public void anAccountSendsFilesIntoItsFoldersAndListsThem() throws Exception {
		Cloud cloud = cloud("secret");
		cloud.connect(null);
		assertTrue(cloud.isConnected());
		cloud.mkdir(null, "site");
		cloud.chdir(new CloudRemoteFile("site", true));
		assertEquals("/site/", cloud.pwd().getPath());
		File local = File.createTempFile("page", ".html");
		local.deleteOnExit();
		FileOutputStream out = new FileOutputStream(local);
		out.write("<p>hi</p>".getBytes());
		out.close();
		cloud.put(local.getPath(), new CloudRemoteFile("index.html", false), false);
		assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(folder, "tester@mail.example/site/index.html").toPath())));
		try {
			cloud.put(local.getPath(), new CloudRemoteFile("index.html", false), false);
			fail();
		} catch (IllegalArgumentException e) {
		}
		cloud.rename(new CloudRemoteFile("/site/index.html", false), "/site//home.html");
		RemoteFile[] listing = cloud.dir(null);
		assertEquals(1, listing.length);
		assertEquals("home.html", listing[0].getName());
		assertEquals(9, listing[0].getSize());
		cloud.cdup();
		assertEquals("site/", cloud.dir(null)[0].getName());
		cloud.quit();
		assertFalse(cloud.isConnected());
	}

	@Test
	public void theServersErrorIsTheFailure() throws Exception {
		try {
			cloud("wrong").connect(null);
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Incorrect login, please try again.", e.getMessage());
		}
	}

	@Test
	public void eachCopyOfASiteGetsANameOfItsOwn() throws Exception {
		CloudAccount site = new CloudAccount("site " + System.currentTimeMillis());
		CloudSiteManager manager = new CloudSiteManager(null);
		JTable table = (JTable) find(manager, JTable.class, null);
		for (int copy = 0; copy < 2; copy++) {
			for (int row = 0; row < table.getRowCount(); row++)
				if (site.getName().equals(table.getValueAt(row, 1)))
					table.setRowSelectionInterval(row, row);
			((AbstractButton) find(manager, AbstractButton.class, "Copy site")).doClick();
		}
		java.util.Set names = new java.util.HashSet();
		for (int row = 0; row < table.getRowCount(); row++)
			names.add(table.getValueAt(row, 1));
		assertTrue(names.contains(site.getName() + " copy"));
		assertTrue(names.contains(site.getName() + " copy 1"));
	}

	/** The first component of the type in the container, with the text if one is given. */
	static Component find(Container c, Class type, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return k;
			Component inner = k instanceof Container ? find((Container) k, type, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}
}
