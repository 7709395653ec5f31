package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.action.LockedException;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.RectangularTransformAction;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A drag of a scale handle scales the picture with no error, and one Undo puts it back. */
public class FRWindowScaleTest {
	static FRWindow w;

	@Test
	public void aScaleHandleDragScalesAndOneUndoPutsThePictureBack() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		final VisualCanvas vc = FRWindowUndoTest.pictureFrame("Scale");
		final VisualImage vi = (VisualImage) vc.getChildAt(0);
		final Rectangle2D before = vi.getBounds();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
			}
		});
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				w.addFrame(vc);
			}
		});
		final Vector errors = new Vector();
		ErrorHandler h = new ErrorHandler() {
			public boolean handleThrowable(Object source, Throwable t) {
				errors.add(t);
				return true;
			}
		};
		ErrorManager.addErrorHandler(h);
		try {
			// the scale handles' drag: each mouse step scales from the rectangle of the press, under its key
			final Long key = new Long(System.currentTimeMillis());
			for (int i = 1; i <= 5; i++) {
				final Rectangle2D r = new Rectangle2D.Double(0, 0, 40 + 10 * i, 30 + 10 * i);
				FRWindowDocumentTest.edit(w, new Runnable() {
					public void run() {
						try {
							w.actionManager.perform(new RectangularTransformAction(w.docEditor, new VisualMember[] { vi }, before,
									new RectangularTransform(before, r), key));
						} catch (LockedException e) {
							throw new RuntimeException(e);
						}
					}
				});
				System.gc();
				System.runFinalization();
			}
			assertEquals(90, vi.getBounds().getWidth(), 1e-6);
			FRWindowDocumentTest.edit(w, new Runnable() {
				public void run() {
					w.actionManager.undo();
				}
			});
		} finally {
			ErrorManager.removeErrorHandler(h);
		}
		assertEquals("[]", errors.toString());
		assertEquals(before, vi.getBounds());
	}
}
