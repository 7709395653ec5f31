/*
 * Opens one window with a blank frame and drives the Add shape list by sending synthetic mouse
 * events straight to its components. One test picks the arrow shape and drags it onto the canvas,
 * then checks that the new shape has an ArrowStroke. The other picks a shape and checks that the
 * global shape list still has the same names in the same order.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CoolShapes;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shapes picked in the window's Add shape list: an arrow is drawn with its heads and the list keeps its shapes. */
public class FRWindowShapesTest {
	static FRWindow w;

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@BeforeClass
	public static void openAWindow() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		edt(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.addFrame((VisualCanvas) null);
				// pack gives the components real sizes, so the mouse coordinates land on cells and
				// on the canvas.
				w.pack();
			}
		});
	}

	/**
	 * Button 1 is held for presses and drags and released on release; drag events carry no button,
	 * as Swing's own drags do.
	 */
	static void mouse(Component c, int id, int x, int y) {
		int down = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), down, x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1));
	}

	/** Presses the cells of the list until the one showing the shape of the name, and releases there. */
	static void pick(String name) {
		// Cells are treated as 35 px squares, seven to a row, and each is pressed at its centre: i
		// = 9 gives x = 2 × 35 + 17 = 87, y = 1 × 35 + 17 = 52. The loop has no bound and stops
		// only at a cell showing the name.
		for (int i = 0; ; i++) {
			int x = i % 7 * 35 + 17, y = i / 7 * 35 + 17;
			mouse(w.extraShapesThumbs, MouseEvent.MOUSE_PRESSED, x, y);
			// Only the matching cell gets a release, so the pick is completed there.
			if (name.equals(w.extraShapesThumbs.getSelectedMember().getName())) {
				mouse(w.extraShapesThumbs, MouseEvent.MOUSE_RELEASED, x, y);
				return;
			}
		}
	}

	/**
	 * Names of the global shapes in list order; comparing two such lists checks the order as well
	 * as the names.
	 */
	static List names() {
		Vector v = new Vector();
		VisualShape[] shapes = CoolShapes.global.getVisualShapes();
		for (int i = 0; i < shapes.length; i++) v.add(shapes[i].getName());
		return v;
	}

	@Test
	public void anEndArrowIsDrawnWithItsHead() throws Exception {
		edt(new Runnable() {
			public void run() {
				pick("line_arrow2");
				Component content = w.getVisualCanvasPanel().getContentPanel();
				// Canvas points (100, 100) and (300, 300) are mapped to panel coordinates for the
				// drag.
				Point2D a = w.getVisualCanvasPanel().transformToScreen(new Point2D.Double(100, 100));
				Point2D b = w.getVisualCanvasPanel().transformToScreen(new Point2D.Double(300, 300));
				mouse(content, MouseEvent.MOUSE_PRESSED, (int) a.getX(), (int) a.getY());
				mouse(content, MouseEvent.MOUSE_DRAGGED, (int) b.getX(), (int) b.getY());
				mouse(content, MouseEvent.MOUSE_RELEASED, (int) b.getX(), (int) b.getY());
			}
		});
		// The newest shape is taken as the canvas's last child.
		VisualShape arrow = (VisualShape) w.getCanvas().getChildAt(w.getCanvas().getChildCount() - 1);
		assertTrue(arrow.getStroke() instanceof ArrowStroke);
	}

	@Test
	public void aPickedShapeKeepsItsNameAndPlaceInTheList() throws Exception {
		// Captured before the pick, so equal lists afterwards show that picking renamed and moved
		// nothing in CoolShapes.global.
		List before = names();
		edt(new Runnable() {
			public void run() {
				pick("circle");
			}
		});
		assertEquals(before, names());
	}
}
