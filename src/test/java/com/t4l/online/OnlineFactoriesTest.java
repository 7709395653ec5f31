package com.t4l.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class OnlineFactoriesTest {

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void loginReplyWithAUserOpensASession() throws Exception {
		Document reply = parse("<ShareOnline><User><id>7</id><type>teacher</type><displayName>Ann Lee</displayName>"
			+ "<publicUrl>http://north.portal.test/ann</publicUrl><publicKey>k1</publicKey>"
			+ "<Organization><id>3</id><name>North</name><domain>north</domain></Organization></User></ShareOnline>");
		assertNotNull(new OnlineAppSessionFactory().createSession(reply));
		User user = new UserFactory().createUser(reply);
		assertEquals("Ann Lee", user.getDisplayName());
		assertEquals("teacher", user.getType());
		assertEquals("k1", user.getPublicKey());
		assertEquals("North", user.getOrganization().getName());
	}

	@Test
	public void loginReplyWithoutAUserNamesTheOrganizationsOrFails() throws Exception {
		Document orgs = parse("<ShareOnline><Organizations><Organization><id>1</id><name>North</name><domain>north</domain></Organization>"
			+ "<Organization><id>2</id><name>South</name><domain>south</domain></Organization></Organizations></ShareOnline>");
		try {
			new OnlineAppSessionFactory().createSession(orgs);
			fail();
		} catch (IncompleteK12ShareDomainException e) {
			assertTrue(e.getMessage().indexOf("North") != -1 && e.getMessage().indexOf("South") != -1);
		}
		try {
			new OnlineAppSessionFactory().createSession(parse("<ShareOnline><Errors><Error>Incorrect login</Error></Errors></ShareOnline>"));
			fail();
		} catch (IncompleteK12ShareDomainException e) {
			fail();
		} catch (IOException e) {
			assertEquals("Invalid login", e.getMessage());
		}
	}

	@Test
	public void listingsReadEachEntryOnItsOwn() throws Exception {
		Document reply = parse("<ShareOnline><Files>"
			+ "<File><id>11</id><type>site</type><title>Fish &amp;amp; Chips</title><isDefault>true</isDefault><extension>.swf</extension>"
			+ "<Language><id>1</id><code>en</code><name>English</name></Language></File>"
			+ "<File><id>12</id><type>site</type><title>Poissons</title><isDefault>false</isDefault><extension>.pdf</extension>"
			+ "<Language><id>2</id><code>fr</code><name>French</name></Language></File></Files></ShareOnline>");
		Project[] projects = new ProjectFactory().createProjectList(reply);
		assertEquals(2, projects.length);
		assertEquals("Fish & Chips", projects[0].getTitle());
		assertTrue(projects[0].isDefault());
		assertTrue(projects[0].toString().indexOf("code=en") != -1);
		assertTrue(projects[1].toString().indexOf("code=fr") != -1);
		assertEquals(".pdf", projects[1].getExtension());

		ProjectFile[] files = new ProjectFileFactory().createProjectFileList(parse("<ShareOnline><File><id>12</id><type>site</type>"
			+ "<key>a</key><name>index.html</name><parentDirPath>pages/</parentDirPath></File></ShareOnline>"));
		assertEquals("12", files[0].getProjectId());
		assertEquals("pages/", files[0].getDirPath());
	}
}
