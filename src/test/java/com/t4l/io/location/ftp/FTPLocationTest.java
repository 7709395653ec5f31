package com.t4l.io.location.ftp;

import static org.junit.Assert.fail;

import com.obberex.swing.io.IOLocation;
import com.t4l.io.location.SidebarLocation;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A folder of an FTP server on this machine, reached as the save dialogs' sidebar reaches it. */
public class FTPLocationTest {
	FtpServer server;
	int port;

	@Before
	public void startServer() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File home = Files.createTempDirectory("ftp").toFile();
		new File(home, "www").mkdir();
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server = startServer(home, port);
	}

	/** Starts an FTP server on this machine at the port, with the user teacher (secret) at home. */
	public static FtpServer startServer(File home, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("teacher");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The folder www of the server at the port, as a sidebar location of the save dialogs reaches it. */
	public static IOLocation www(int port) throws Exception {
		SidebarLocation site = new SidebarLocation();
		site.setType(SidebarLocation.TYPE_FTP);
		site.setServer("127.0.0.1");
		site.setFTPPort(port);
		site.setName("teacher");
		site.setPassword("secret");
		site.setPassiveMode(true);
		site.setInitialPath("/www");
		IOLocation www = site.createIOLocation(null);
		return www;
	}

	@Test
	public void readingAFileTheServerDoesNotHaveFails() throws Exception {
		IOLocation www = www(port);
		try {
			www.getChild("missing.html").createInputStream().close();
			fail();
		} catch (IOException e) {
		}
	}
}
