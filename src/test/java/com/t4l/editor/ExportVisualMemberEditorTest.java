package com.t4l.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.frames.FRWindow;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.window.ClosedWindowsListener;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportVisualMemberEditorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	/** Export member snippet in the animation program writes the name typed plus ".snippet", holding the member. */
	@Test(timeout = 30000)
	public void anExportedSnippetEndsInSnippet() throws Exception {
		// The window is never shown, so closing the file chooser must not count as the last
		// window closing, which would quit.
		WindowManager.addClosedWindowsListener(new ClosedWindowsListener() {
			public void windowsClosed() {
			}
		});
		final FRWindow[] w = new FRWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new FRWindow();
			}
		});
		// a later event, so that the window's own start-up events have selected its first frame
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) find(w[0], "Add text")).doClick();
			}
		});
		final File typed = new File(folder.getRoot(), "mytext");
		Thread user = new Thread() {
			public void run() {
				while (true) {
					for (Window d : Window.getWindows()) {
						final JFileChooser fc = d.isShowing() ? (JFileChooser) find(d, null) : null;
						if (fc != null) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									fc.setSelectedFile(typed);
									fc.approveSelection();
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		user.setDaemon(true);
		user.start();
		final AbstractButton[] export = new AbstractButton[1];
		while (export[0] == null) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					export[0] = (AbstractButton) find(w[0].getObjectMenu(), "Export member snippet");
				}
			});
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				export[0].doClick();
			}
		});
		File written = new File(folder.getRoot(), "mytext.snippet");
		while (written.length() == 0)
			Thread.sleep(100);
		// it reads back as the text box that was added
		assertEquals("New text box text", ((VisualTextBox) VisualMember.createVisualMember(written, null)[0]).getText());
	}

	/** The snippet converter has rewritten a folder's snippets as buttons when it reports them, as it quits then. */
	@Test(timeout = 30000)
	public void convertedSnippetsAreWrittenWhenTheRunEnds() throws Exception {
		File snippet = new File(folder.getRoot(), "hello.snippet");
		new XMLZipWriter(snippet, new XMLDocumentWrapper(new VisualTextBox("Hello", false), snippet.getName(), snippet.getPath())).run();
		assertEquals(1, ExportVisualMemberEditor.fixFiles(folder.getRoot(), null, true));
		VisualMember button = VisualMember.createVisualMember(new File(folder.getRoot(), "hello.button"), null)[0];
		assertEquals(Boolean.TRUE, button.getValue("button"));
	}

	/** The button with this text, or with text null the file chooser, inside c and its menus. */
	static Component find(Container c, String text) {
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component k = children[i];
			if (text == null ? k instanceof JFileChooser : k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return k;
			Component found = k instanceof Container ? find((Container) k, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
