package com.t4l.io.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import com.t4l.prefs.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Test;

/** A sidebar entry, saved and read back as the save dialogs' sidebar keeps it in the preferences. */
public class SidebarLocationTest {

	/** The roaming setting that ticks Remember password by default, read when SidebarLocation loads. */
	static {
		try {
			Class.forName("com.t4l.wb.WebBlender");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		PreferenceManager.roaming.setBoolean("sidebar.savePassword", true);
	}

	@AfterClass
	public static void clearSetting() {
		PreferenceManager.roaming.setString("sidebar.savePassword", null);
	}

	@Test
	public void anUntickedRememberPasswordStaysUntickedWhenTickedIsTheDefault() throws Exception {
		assumeTrue(SidebarLocation.DEFAULT_SAVE_PASSWORD);
		SidebarLocation site = new SidebarLocation();
		site.setType(SidebarLocation.TYPE_FTP);
		site.setServer("127.0.0.1");
		site.setName("teacher");
		site.setPassword("secret");
		site.setSavePassword(false);
		assertFalse(new SidebarLocation(site.toString(true)).isSavePassword());
	}
}
