package com.t4l.debug;

import static org.junit.Assert.assertTrue;

import com.t4l.frames.FRWindow;

import java.awt.Component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The debug menu of the animation program's windows, with debugging on as the "-debug" start sets it. */
public class DebugMenuTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	static FRWindow window;

	static FRWindow newWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new FRWindow();
			}
		});
		return window;
	}

	static JCheckBoxMenuItem item(FRWindow w, String text) {
		JMenuBar mb = w.getJMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++) {
			if (mb.getMenu(i) instanceof DebugMenu) {
				Component[] c = ((JMenu) mb.getMenu(i)).getMenuComponents();
				for (int j = 0; j < c.length; j++) {
					if (c[j] instanceof JCheckBoxMenuItem && text.equals(((JCheckBoxMenuItem) c[j]).getText())) return (JCheckBoxMenuItem) c[j];
				}
			}
		}
		return null;
	}

	static void click(final JCheckBoxMenuItem item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/** A flag checked in one window shows checked in a window opened after it. */
	@Test
	public void newWindowShowsCheckedFlag() throws Exception {
		Debugger.setDebugging(true);
		try {
			click(item(newWindow(), "Zip Mask"));
			JCheckBoxMenuItem second = item(newWindow(), "Zip Mask");
			assertTrue(second.isSelected());
			click(second);
		} finally {
			Debugger.setDebugging(false);
		}
	}
}
