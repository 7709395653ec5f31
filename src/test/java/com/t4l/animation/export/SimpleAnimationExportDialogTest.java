package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleAnimationExportDialogTest {

	/** Make movie saves to the Movies folder, which the README has the user make. */
	@BeforeClass
	public static void startFrames() throws Exception {
		new File(System.getProperty("user.home"), "Movies").mkdirs();
		Class.forName("com.t4l.frames.Frames");
	}

	/** Make movie, Gif, a name typed in lower case: the file has that name, with no second suffix. */
	@Test
	public void aLowerCaseSuffixTypedGetsNoSecondOne() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		animation.getVisualRoot().add(new VisualCanvas(Color.red, 40, 30));
		JFrame host = new JFrame();
		host.setVisible(true);
		final SimpleAnimationExportDialog d = new SimpleAnimationExportDialog(host, animation.new ExportableAnimation());
		final File dir = File.createTempFile("export", "");
		dir.delete();
		dir.mkdir();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				d.simplePanel.gifButton.doClick();
			}
		});
		final JFileChooser chooser = AnimationExportDialogTest.showingChooser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(new File(dir, "anim.gif"));
				chooser.approveSelection();
			}
		});
		for (int tries = 0; tries < 200 && dir.list().length == 0; tries++) {
			Thread.sleep(50);
		}
		assertEquals("[anim.gif]", Arrays.toString(dir.list()));
		Thread[] t = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
		for (int i = 0; i < t.length; i++) {
			if (t[i].getName().equals("export-thread")) t[i].join(20000);
		}
	}
}
