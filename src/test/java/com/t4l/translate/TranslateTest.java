/*
 * Drives the Translate window like a user. It opens a folder holding one bundle, then clicks the
 * Add Language menu item on the event thread. Meanwhile a second thread waits for the dialog,
 * picks Germany in its combo box and presses OK. The test passes when the project's language list
 * ends with de_DE.
 */
package com.t4l.translate;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TranslateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The language chosen in the Add Language dialog's panel becomes a language of the project. */
	@Test(timeout = 30000)
	public void addLanguageAddsTheLocaleChosenInTheDialog() throws Exception {
		FileOutputStream out = new FileOutputStream(folder.newFile("messages.properties"));
		out.write("ok=OK\n".getBytes("ISO-8859-1"));
		out.close();
		new Translate.StubApp();
		final Translate t = new Translate();
		t.openDocument(folder.getRoot());
		// The menu is used only after the opened document shows up in the model, so the test polls
		// every 50 ms until it has an item.
		while (t.model.getSize() == 0)
			Thread.sleep(50);

		// invokeAndWait below returns only after the click's handler does, so the dialog is
		// answered from this separate thread. It scans the showing windows every 100 ms for a
		// combo box whose parent is the new-language panel.
		Thread user = new Thread() {
			public void run() {
				try {
					while (true) {
						for (Window w : Window.getWindows()) {
							JComboBox box = w.isShowing() ? (JComboBox) find(w, JComboBox.class) : null;
							if (box != null && box.getParent() == t.newLanguagePanel) {
								box.setSelectedItem(Locale.GERMANY);
								JButton ok = (JButton) find(w, JButton.class, "OK");
								ok.doClick();
								return;
							}
						}
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive if the dialog never appears, and the
		// 30-second timeout ends the test.
		user.setDaemon(true);
		user.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				t.addLanguageMenuItem.doClick();
			}
		});
		assertEquals("de_DE", t.currentProperties.getAvailableLanguages().lastElement());
		t.dispose();
	}

	/**
	 * Searches c's descendants depth first and returns the first component of the given type, or
	 * null. When a text is given, the match must also have exactly that text, and the component is
	 * cast to JButton to read it.
	 */
	static Component find(Container c, Class type, String... text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (text.length == 0 || text[0].equals(((JButton) k).getText())))
				return k;
			if (k instanceof Container && find((Container) k, type, text) != null)
				return find((Container) k, type, text);
		}
		return null;
	}
}
