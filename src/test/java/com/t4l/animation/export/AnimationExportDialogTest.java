/*
 * Exports an animation through the dialog and checks that a file name typed with a lower-case .gif
 * is not given the suffix again. showingChooser is shared with the SWF export test. It finds the
 * file chooser that the dialog opens modally, which is why the click that opens it is queued with
 * invokeLater while the test thread polls.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationExportDialogTest {

	/** The program's settings and folders, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	static JFileChooser showingChooser() throws Exception {
		// The loop makes up to 200 rounds of 50 ms, about 10 s, over every window. It takes the
		// first showing JDialog whose first content component is a JFileChooser.
		for (int tries = 0; tries < 200; tries++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (!w[i].isShowing() || !(w[i] instanceof JDialog)) continue;
				Object c = ((JDialog) w[i]).getContentPane().getComponent(0);
				if (c instanceof JFileChooser) return (JFileChooser) c;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file dialog");
	}

	@Test
	public void aNameTypedWithTheSuffixInLowerCaseGetsNoSecondOne() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		animation.getVisualRoot().add(new VisualCanvas(Color.red, 40, 30));
		// the program's window stays open behind the dialog
		JFrame host = new JFrame();
		host.setVisible(true);
		final AnimationExportDialog d = new AnimationExportDialog(host, animation.new ExportableAnimation());
		// A temporary file's name is reused for an empty folder: the file is deleted and a
		// directory is made in its place.
		final File dir = File.createTempFile("export", "");
		dir.delete();
		dir.mkdir();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				d.exportButton.doClick();
			}
		});
		final JFileChooser chooser = showingChooser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(new File(dir, "basic.gif"));
				chooser.approveSelection();
			}
		});
		// Waits up to about 10 s for the first file to appear.
		for (int tries = 0; tries < 200 && dir.list().length == 0; tries++) {
			Thread.sleep(50);
		}
		// There must be exactly one file, named basic.gif, not one with a second suffix.
		assertEquals("[basic.gif]", Arrays.toString(dir.list()));
		Thread[] t = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
		for (int i = 0; i < t.length; i++) {
			// Waits up to 20 s for each thread named export-thread, so writing has finished before
			// the test ends.
			if (t[i].getName().equals("export-thread")) t[i].join(20000);
		}
	}
}
