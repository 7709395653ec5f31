/*
 * Drives a canvas panel with synthetic mouse and key events on its content panel, then checks
 * cursors, text editing, freehand drawing, table-cell selection and the scale and skew handles.
 * makePanel builds a fresh editor, a 400 x 300 canvas and a 600 x 500 panel before each test. Each
 * test body runs on the event thread through edt. mouse maps canvas points to content-panel
 * pixels, drag sends a press, two drags and a release, and type calls the content panel's key
 * listeners directly.
 */
package com.t4l.visual.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualTransformControls;

/**
 * The canvas panel as a user drives it: mouse and key events sent to its content panel.
 */
public class VisualCanvasPanelTest {
	/**
	 * Rebuilt by makePanel before every test, so no test sees another's members or selection.
	 */
	SimpleDocumentEditor editor;
	VisualCanvas canvas;
	VisualCanvasPanel vcp;
	Component content;

	/** Runs the job on the event thread, as the panel's events are, and passes on its failure. */
	static void edt(Runnable job) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(job);
		} catch (InvocationTargetException e) {
			// invokeAndWait wraps whatever the job threw. Rethrowing the cause lets an
			// AssertionError raised on the event thread fail the test with its own message.
			throw e.getCause();
		}
	}

	@Before
	public void makePanel() throws Throwable {
		PreferenceManager.initialize("VisualCanvasPanelTest.pref", "sysclock.cfg");
		edt(new Runnable() {
			public void run() {
				editor = new SimpleDocumentEditor();
				canvas = new VisualCanvas(Color.white, 400, 300, false);
				vcp = new VisualCanvasPanel(editor, canvas);
				editor.setRepaintable(vcp.getRepaintable());
				vcp.setSize(600, 500);
				vcp.validate();
				content = vcp.getContentPanel();
			}
		});
	}

	/** A mouse event at the point (x, y) of the canvas. */
	void mouse(int id, double x, double y, int modifiers, int button) {
		Point2D p = vcp.transformToScreen(new Point2D.Double(x, y));
		// Only presses and drags of button 1 get the held-button mask. Releases and moves do not,
		// since no button is down after or during them.
		if (button == MouseEvent.BUTTON1 && id != MouseEvent.MOUSE_RELEASED && id != MouseEvent.MOUSE_MOVED) modifiers |= InputEvent.BUTTON1_DOWN_MASK;
		// Moved and dragged events are given button 0, because no button changes state in them.
		// Presses and releases name the button.
		content.dispatchEvent(new MouseEvent(content, id, System.currentTimeMillis(), modifiers, (int) Math.round(p.getX()),
				(int) Math.round(p.getY()), 1, false, id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? 0 : button));
	}

	void drag(double x0, double y0, double x1, double y1) {
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0, 0, MouseEvent.BUTTON1);
		// The midpoint gives the drag a step between its start and its end.
		mouse(MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, (y0 + y1) / 2, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, 0, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 0, MouseEvent.BUTTON1);
	}

	/** Keys go to the content panel's key listeners, as they do while it has the focus. */
	public static void type(Component content, String s) {
		// Calling the listeners directly needs no keyboard focus. Each character is sent as a
		// KEY_PRESSED with its extended key code, then as a KEY_TYPED with VK_UNDEFINED, which
		// typed events require.
		KeyListener[] l = content.getKeyListeners();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			for (int k = 0; k < l.length; k++) {
				l[k].keyPressed(new KeyEvent(content, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
				l[k].keyTyped(new KeyEvent(content, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			}
		}
	}

	VisualShape oval() {
		// Bounds 100..180 by 100..160, so its centre is (140, 130) and its bottom-right corner is
		// (180, 160).
		VisualShape s = new VisualShape(new Ellipse2D.Double(100, 100, 80, 60));
		canvas.add(s, false);
		editor.getSelectionModel().setSingleSelection(s);
		return s;
	}

	List selection() {
		return Arrays.asList(editor.getSelectionModel().getSelection());
	}

	@Test
	public void mouseMovesOverTheSelectionRaiseNothingAndAHandleChoosesTheCursor() throws Throwable {
		edt(new Runnable() {
			public void run() {
				VisualShape s = oval();
				editor.getSelectionModel().setSingleSelection(canvas);
				mouse(MouseEvent.MOUSE_MOVED, 20, 20, 0, 0);
				assertEquals(Cursor.DEFAULT_CURSOR, content.getCursor().getType());

				editor.getSelectionModel().setSingleSelection(s);
				// (183, 163) is just past the oval's bottom-right corner (180, 160), where the
				// south-east resize cursor is expected.
				mouse(MouseEvent.MOUSE_MOVED, 183, 163, 0, 0);
				assertEquals(Cursor.SE_RESIZE_CURSOR, content.getCursor().getType());
			}
		});
	}

	@Test
	public void typingIntoASelectedTextBoxEditsIt() throws Throwable {
		edt(new Runnable() {
			public void run() {
				VisualTextBox t = new VisualTextBox("", false);
				t.setUntransformedBounds(new Rectangle2D.Double(100, 100, 200, 100));
				// The scroll pane, not the text box, is selected, yet the typed keys must reach
				// the box inside it.
				VisualMember pane = VisualScrollPane.create(t, false, false, null);
				canvas.add(pane, false);
				editor.getSelectionModel().setSingleSelection(pane);
				type(content, "Hi");
				assertEquals("Hi", t.getText());
				assertTrue(t.isEditing());
			}
		});
	}

	@Test
	public void thePencilDrawsAFinishedShapeWhileThePageStaysSelected() throws Throwable {
		edt(new Runnable() {
			public void run() {
				vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
				editor.getSelectionModel().setSingleSelection(canvas);
				// The drawn shape must be finished, be the canvas's first child, and span about x
				// 100 and y 200, while the selection stays the canvas alone.
				drag(100, 100, 160, 200);
				assertEquals(Arrays.asList(new Object[] { canvas }), selection());
				VisualShape s = (VisualShape) canvas.getChildAt(0);
				assertTrue(s.isFinished());
				Rectangle2D r = s.getBounds();
				assertEquals(100, r.getMinX(), 2);
				assertEquals(200, r.getMaxY(), 2);
			}
		});
	}

	@Test
	public void tableCellsAreSelectedByDragAndShiftClickAndARightClickKeepsThem() throws Throwable {
		edt(new Runnable() {
			public void run() {
				VisualTable t = new VisualTable(3, 3);
				canvas.add(t, false);
				editor.getSelectionModel().setSingleSelection(t);
				// The drag covers the table's top-left two-by-two block. The table and those four
				// cells must be among the nine selected entries.
				drag(10, 10, 110, 40);
				VisualMember[][] m = t.getChildLocations();
				assertEquals(9, selection().size());
				assertTrue(selection().containsAll(Arrays.asList(new Object[] { t, m[0][0], m[1][0], m[0][1], m[1][1] })));

				mouse(MouseEvent.MOUSE_PRESSED, 250, 15, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
				// A shift-click at (250, 15), in the third column of the first row, must leave the
				// first row's three cells selected and drop m[1][1].
				mouse(MouseEvent.MOUSE_RELEASED, 250, 15, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
				assertTrue(selection().containsAll(Arrays.asList(new Object[] { m[2][0], m[1][0], m[0][0], t })));
				assertFalse(selection().contains(m[1][1]));

				// A right press alone must leave the cell selection as it was.
				mouse(MouseEvent.MOUSE_PRESSED, 250, 15, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
				assertTrue(selection().contains(m[0][0]));
			}
		});
	}

	@Test
	public void handlesScaleAsOneUndoableStepAndSkew() throws Throwable {
		edt(new Runnable() {
			public void run() {
				VisualShape s = oval();
				Rectangle2D before = s.getBounds();
				mouse(MouseEvent.MOUSE_MOVED, 183, 163, 0, 0);
				// Dragging the corner handle by (40, 30) moves the maximum corner from (180, 160)
				// to about (220, 190).
				drag(183, 163, 223, 193);
				assertEquals(220, s.getBounds().getMaxX(), 3);
				assertEquals(190, s.getBounds().getMaxY(), 3);
				// One undo restoring the original bounds shows that the whole drag was recorded as
				// a single step.
				editor.getActionManager().undo();
				assertEquals(before, s.getBounds());

				VisualTransformControls.get(vcp).setMode(VisualTransformControls.MODE_SHEARING);
				// A press and release without movement, made at the oval's centre (140, 130).
				drag(140, 130, 140, 130);
				// The right-edge handle is dragged down 30 while the left edge stays put. The
				// width is unchanged, and the centre drops by half of that drag, which is 15.
				drag(183, 130, 183, 160);
				assertEquals(before.getWidth(), s.getBounds().getWidth(), 3);
				assertEquals(before.getCenterY() + 15, s.getBounds().getCenterY(), 2);
			}
		});
	}
}
