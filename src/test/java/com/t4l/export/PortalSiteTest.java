/*
 * Starts a portal server on this machine before each test and builds a sidebar entry that signs in
 * as its only user, then exports small sites into it through HTMLWriter. export builds one blank
 * page per text and names the page by that text. It writes the pages into the project folder that
 * is named by the title, under the account's root location. The first test checks that a second
 * export under the same title replaces the page and that a wrong password is refused. The second
 * test checks that a cancelled export leaves the page written before it.
 */
package com.t4l.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obberex.util.WatchableVector;
import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.export.html.HTMLWriter;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.io.location.SidebarLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.online.MockWebBlender;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.SimpleFeedbackMonitor;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.portal.PortalServer;

public class PortalSiteTest {
	HttpServer portal;
	SidebarLocation account;

	@BeforeClass
	public static void preferences() {
		// Preferences are set up once for the class, before any location is built.
		PreferenceManager.initialize("PortalSiteTest.pref", "sysclock.cfg");
	}

	/** The portal on this machine, and the sidebar entry a user fills in to reach it. */
	@Before
	public void startPortal() throws Exception {
		// The user list holds the same name and password that the sidebar entry is given below.
		portal = PortalServer.start("0", Files.createTempDirectory("portal").toFile(), new String[] { "student1:secret" });
		// Set only when no runtime instance exists yet; an instance left by another test is kept.
		if (Application.runtimeInstance == null)
			Application.runtimeInstance = new MockWebBlender();
		account = new SidebarLocation();
		account.setType(SidebarLocation.TYPE_ONLINE);
		account.setName("student1");
		account.setPassword("secret");
		// The domain pairs the loopback address with the port the server reports, in the form
		// address:port.
		account.setDomain(InetAddress.getLoopbackAddress().getHostAddress() + ":" + portal.getAddress().getPort());
	}

	@After
	public void stopPortal() {
		// Each test gets a fresh server with a new temporary folder, so sites don't carry over
		// from one test to the next.
		portal.stop(0);
	}

	void export(String title, String text) throws Exception {
		// A one-page export with no monitor must report success.
		assertTrue(export(title, null, new String[] { text }));
	}

	/** Exports one page a text, the first as index.html, the others as page1.html and on. */
	boolean export(String title, FeedbackMonitor monitor, String[] texts) throws Exception {
		// createIOLocation signs in with the entry's name and password; a wrong password makes it
		// throw IOException, as the first test shows.
		K12ShareRootLocation root = (K12ShareRootLocation) account.createIOLocation(null);
		Exportable[] pages = new Exportable[texts.length];
		for (int i = 0; i < texts.length; i++) {
			VisualCanvas page = new VisualCanvas(Color.white, 200, 100, false);
			// The first page is index.html and later ones are page1.html, page2.html and so on.
			page.setValue(HTMLUtils.KEY_PUBLISHNAME, i == 0 ? "index.html" : "page" + i + ".html");
			// The page's name becomes its HTML title, which the tests search for.
			page.setName(texts[i]);
			pages[i] = page;
		}
		HTMLWriter writer = new HTMLWriter(new LocationFolderWriterDestination(root.getChild(title)));
		return writer.write(new VisualCanvas(Color.white, 200, 100, false), new VisualCanvas(Color.white, 200, 100, false),
				pages, monitor);
	}

	@Test
	public void anExportedSiteIsListedAndOpensAgain() throws Exception {
		export("Class trip", "Our trip");
		export("Class trip", "Our second trip");
		WatchableVector projects = new WatchableVector();
		account.createIOLocation(null).listChildren(projects, null);
		// Two exports under one title give a single project, not two.
		assertEquals(1, projects.size());
		K12ShareProjectLocation site = (K12ShareProjectLocation) projects.get(0);
		assertEquals("Class trip", site.getName());
		String html = MiscIO.readFile(new URL(site.getURL(), "index.html")).toString();
		// The second export's title shows that index.html was replaced.
		assertTrue(html.indexOf("<title>Our second trip</title>") != -1);
		// The shared script file is uploaded along with the pages.
		assertTrue(MiscIO.readFile(new URL(site.getURL(), "scripts/javascript.js")).length() > 0);

		// With the password changed, signing in again must throw IOException; fail() runs only if
		// it doesn't.
		account.setPassword("wrong");
		try {
			account.createIOLocation(null);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void aCancelledExportLeavesThePublishedSite() throws Exception {
		export("Class trip", "Our trip");
		// the user cancels once the first page is written
		SimpleFeedbackMonitor monitor = new SimpleFeedbackMonitor() {
			public void setProgress(int progress) {
				super.setProgress(progress);
				cancel();
			}
		};
		try {
			// write must end in UserCancelledException rather than return.
			export("Class trip", monitor, new String[] { "Our second trip", "More" });
			fail();
		} catch (UserCancelledException e) {
		}
		WatchableVector projects = new WatchableVector();
		account.createIOLocation(null).listChildren(projects, null);
		URL site = ((K12ShareProjectLocation) projects.get(0)).getURL();
		// The page still carries the first export's title, so the cancelled run replaced nothing.
		assertTrue(MiscIO.readFile(new URL(site, "index.html")).toString().indexOf("<title>Our trip</title>") != -1);
	}
}
