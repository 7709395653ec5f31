/*
 * Runs the export dialog as a user would, choosing SWF and a smaller size, then decodes the
 * written movie to check its frame size. Settings are changed on the event thread. The Export
 * button is clicked later on that thread, so the modal file chooser it opens does not block the
 * test thread. The chooser, found by AnimationExportDialogTest.showingChooser, is then approved.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationExportDialogFlashTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		// Loading the class runs the program's static set-up, which the dialog needs.
		Class.forName("com.t4l.frames.Frames");
	}

	/** Expert settings, SWF, the size changed from 40 x 30 to 20 x 15, Export. */
	@Test(timeout = 30000)
	public void theFlashMovieIsWrittenAtTheSizeChosen() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		animation.getVisualRoot().add(new VisualCanvas(Color.red, 40, 30));
		JFrame host = new JFrame();
		host.setVisible(true);
		final AnimationExportDialog d = new AnimationExportDialog(host, animation.new ExportableAnimation());
		// Only a unique name is wanted, so the file is deleted and the export creates it. The html
		// page's name below is derived from the upper-case suffix.
		final File swf = File.createTempFile("expert", ".SWF");
		swf.delete();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.typeBox.setSelectedItem("SWF");
				d.widthSpinner.setValue(new Integer(20));
				d.heightSpinner.setValue(new Integer(15));
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// This uses invokeLater, not invokeAndWait, because the click opens a modal
				// chooser and would not return until the chooser closes.
				d.exportButton.doClick();
			}
		});
		final JFileChooser chooser = AnimationExportDialogTest.showingChooser();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(swf);
				chooser.approveSelection();
			}
		});
		// the page that shows the movie is written after it
		File html = new File(swf.getParentFile(), swf.getName().replace(".SWF", ".html"));
		while (!html.exists()) Thread.sleep(50);

		// The wait above has no limit of its own; the 30 s timeout ends the test if the page never
		// appears.
		Movie movie = new Movie();
		movie.decodeFromFile(swf);
		MovieHeader header = (MovieHeader) movie.getObjects().get(0);
		// Flash sizes are in twips, 20 to the pixel, so 20 px gives 400 and 15 px gives 300.
		assertEquals(20 * 20, header.getFrameSize().getWidth());
		assertEquals(15 * 20, header.getFrameSize().getHeight());
	}
}
