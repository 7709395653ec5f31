package com.t4l.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Align submenu of the animation program's Options menu, on two selected pictures. */
public class AlignmentEditorTest {
	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	static VisualImage picture(double x, double y, double w, double h) {
		VisualImage vi = new VisualImage(new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_RGB), false);
		vi.setBounds(new Rectangle2D.Double(x, y, w, h));
		return vi;
	}

	/** Center H lines the pictures' centres up across the frame and leaves their heights on it. */
	@Test(timeout = 30000)
	public void centerHMovesThePicturesAcross() throws Exception {
		final FRWindow[] w = new FRWindow[1];
		final VisualImage a = picture(0, 0, 40, 30), b = picture(200, 100, 80, 60);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new FRWindow();
				VisualCanvas vc = new VisualCanvas(Color.white, 800, 600);
				vc.add(a, false);
				vc.add(b, false);
				w[0].addFrame(vc);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0].getSelectionModel().setSelection(new DocumentNode[] { a, b });
			}
		});
		final AbstractButton[] item = new AbstractButton[1];
		while (item[0] == null) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					item[0] = (AbstractButton) ExportVisualMemberEditorTest.find(w[0].getObjectMenu(), "Center H");
				}
			});
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item[0].doClick();
			}
		});
		while (w[0].getActionManager().getPendingActionCount() > 0)
			Thread.sleep(20);
		// both centres at the middle of the pair's span, 0 to 280; neither moved up or down
		assertEquals(140, a.getBounds().getCenterX(), 1e-6);
		assertEquals(140, b.getBounds().getCenterX(), 1e-6);
		assertEquals(0, a.getBounds().getY(), 1e-6);
		assertEquals(100, b.getBounds().getY(), 1e-6);
	}
}
