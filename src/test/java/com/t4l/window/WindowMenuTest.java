/*
 * Runs openNewAndClose through SeededTempFileTest.program, which returns a class whose static
 * method is called by reflection. That method opens an FRWindow, clicks File > New, finds the new
 * window by comparing the frame lists before and after, and checks that both windows' Window menus
 * list both titles and match each other. It then closes the second window and checks that its
 * title leaves the list. Menus and items are found by their displayed text.
 */
package com.t4l.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.frames.FRWindow;
import com.t4l.io.SeededTempFileTest;

import java.awt.Component;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowMenuTest {

	/**
	 * Returns the first menu with exactly that text, skipping null menu slots, or null if none.
	 */
	static JMenu menu(JFrame f, String name) {
		JMenuBar mb = f.getJMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
			if (mb.getMenu(i) != null && name.equals(mb.getMenu(i).getText())) return mb.getMenu(i);
		return null;
	}

	/**
	 * Looks only at the menu's direct components; a missing menu makes this throw.
	 */
	static JMenuItem item(JFrame f, String menu, String name) {
		Component[] c = menu(f, menu).getMenuComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof JMenuItem && name.equals(((JMenuItem) c[i]).getText())) return (JMenuItem) c[i];
		return null;
	}

	/** The titles the Window menu lists when the user opens it. */
	static List listed(final JFrame f) throws Exception {
		final Vector titles = new Vector();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JMenu m = menu(f, "Window");
				// The menu is selected while its items are read and deselected afterwards, as when
				// the user opens and closes it.
				m.setSelected(true);
				for (int i = 0; i < m.getItemCount(); i++) titles.add(m.getItem(i).getText());
				m.setSelected(false);
			}
		});
		return titles;
	}

	/**
	 * Static so the static openNewAndClose and its runnables can set and read them.
	 */
	static FRWindow first, second;

	/** The program runs in classes of its own: the windows it shows start no other test's startup dialogs. */
	@Test(timeout = 60000)
	public void theWindowMenuListsTheWindowsOpenedAndNotTheOnesClosed() throws Throwable {
		try {
			// The failure inside the invoked method is rethrown as itself instead of as an
			// InvocationTargetException.
			SeededTempFileTest.program("Frames", WindowMenuTest.class).getMethod("openNewAndClose").invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public static void openNewAndClose() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				first = new FRWindow();
				first.setVisible(true);
				// Frames that exist before New, used to tell which frame New added.
				List before = Arrays.asList(Frame.getFrames());
				item(first, "File", "New").doClick();
				Frame[] f = Frame.getFrames();
				for (int i = 0; i < f.length; i++)
					if (!before.contains(f[i]) && f[i] instanceof FRWindow) second = (FRWindow) f[i];
			}
		});
		assertTrue(listed(first).containsAll(Arrays.asList(new String[] { first.getTitle(), second.getTitle() })));
		// Both windows must show the same list in the same order.
		assertEquals(listed(first), listed(second));

		// the window manager refuses a second dialog-opening command within 800 ms of the last
		Thread.sleep(800);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item(second, "File", "Close").doClick();
			}
		});
		while (second.isShowing()) Thread.sleep(50);
		assertFalse(listed(first).contains(second.getTitle()));
		// The first window's own title stays listed after the other closes.
		assertTrue(listed(first).contains(first.getTitle()));
	}
}
