package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.StartupDialogManager;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pan and zoom edited in the inspector, and a transition added from the library, in the animation program's window. */
public class FRWindowAnimationTest {
	static FRWindow w;

	@BeforeClass
	public static void openWindow() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.setVisible(true);
			}
		});
	}

	/**
	 * Hidden rather than closed: closing the last window quits the program. Showing it let the
	 * startup dialogs run at once; the tests after this one start from a program not yet started.
	 */
	@AfterClass
	public static void hideWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.setVisible(false);
			}
		});
		Field started = StartupDialogManager.class.getDeclaredField("allJobsActive");
		started.setAccessible(true);
		started.setBoolean(null, false);
	}

	/** Presses the showing button of the window with the text, as a click does, once the inspector has settled. */
	static AbstractButton press(final Class type, final String text) throws Exception {
		final AbstractButton[] b = new AbstractButton[1];
		for (int tries = 0; tries < 50 && b[0] == null; tries++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					b[0] = find(w, type, text);
					if (b[0] != null) b[0].doClick();
				}
			});
		}
		return b[0];
	}

	static AbstractButton find(Container c, Class type, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && k.isShowing() && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
			if (k instanceof Container && find((Container) k, type, text) != null) return find((Container) k, type, text);
		}
		return null;
	}

	static void mouse(final int id, final double x, final double y) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasPanel vcp = w.getVisualCanvasPanel();
				AWTEvent e = new MouseEvent(vcp, id, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1);
				vcp.panAndZoomListener.processEvent(e, new Point2D.Double(x, y));
			}
		});
	}

	@Test
	public void panAndZoomIsEditedInItsModeAndKeepsTheDraggedTarget() throws Exception {
		final VisualCanvas canvas = w.getCanvas();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { canvas });
			}
		});
		press(JButton.class, "Edit");
		assertEquals(VisualCanvasPanel.PAN_AND_ZOOM_MODE, w.getVisualCanvasPanel().getMode());
		// the inspector shows the editor's panel while its mode is on; turning it on gives the default target
		assertTrue(press(JRadioButton.class, "On") != null);
		assertEquals(new Rectangle2D.Double(160, 120, 320, 240), canvas.getCanvasAnimation().getData());

		mouse(MouseEvent.MOUSE_PRESSED, 200, 200);
		mouse(MouseEvent.MOUSE_DRAGGED, 300, 250);
		mouse(MouseEvent.MOUSE_RELEASED, 300, 250);
		assertTrue(canvas.isCanvasAnimationActive());
		assertEquals(new Rectangle2D.Double(260, 170, 320, 240), canvas.getCanvasAnimation().getData());
		press(JButton.class, "Arrow tool");
	}

	@Test
	public void aTransitionFromTheLibraryLastsAsLongAsANewFrame() throws Exception {
		TransitionManager.initialize();
		final Transition t = TransitionManager.getTransitions(false)[0];
		final VisualCanvas frame = w.getCanvas();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { frame });
				w.addTransition(t, t.getDefaultOption());
			}
		});
		VisualCanvas added = frame.getNextCanvas();
		assertTrue(added instanceof TransitionCanvas);
		assertTrue(frame.getDuration() > 0.1);
		assertEquals(frame.getDuration(), added.getDuration(), 1e-6);
	}
}
