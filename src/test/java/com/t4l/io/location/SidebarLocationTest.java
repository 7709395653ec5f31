package com.t4l.io.location;

import static org.junit.Assert.assertFalse;

import com.t4l.prefs.PreferenceManager;

import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.Test;

/** A sidebar entry, saved and read back as the save dialogs' sidebar keeps it in the preferences. */
public class SidebarLocationTest {

	@AfterClass
	public static void clearSetting() {
		PreferenceManager.roaming.setString("sidebar.savePassword", null);
	}

	/**
	 * SidebarLocation reads its defaults when it loads, so it is loaded afresh after the roaming
	 * setting that ticks Remember password by default is made.
	 */
	@Test
	public void anUntickedRememberPasswordStaysUntickedWhenTickedIsTheDefault() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		PreferenceManager.roaming.setBoolean("sidebar.savePassword", true);
		Class c = new ClassLoader(SidebarLocation.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith(SidebarLocation.class.getName()))
					return super.loadClass(name, resolve);
				try {
					InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
					byte[] b = new byte[in.available()];
					new java.io.DataInputStream(in).readFully(b);
					return defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}.loadClass(SidebarLocation.class.getName());
		Object site = c.newInstance();
		c.getMethod("setType", String.class).invoke(site, SidebarLocation.TYPE_FTP);
		c.getMethod("setServer", String.class).invoke(site, "127.0.0.1");
		c.getMethod("setName", String.class).invoke(site, "teacher");
		c.getMethod("setPassword", String.class).invoke(site, "secret");
		c.getMethod("setSavePassword", boolean.class).invoke(site, Boolean.FALSE);
		Object back = c.getConstructor(String.class).newInstance(c.getMethod("toString", boolean.class).invoke(site, Boolean.TRUE));
		assertFalse(((Boolean) c.getMethod("isSavePassword").invoke(back)).booleanValue());
	}
}
