/*
 * Lets the user edit HTML text boxes in place on a canvas and records each edit as an undoable
 * action. Each box keeps a BlockLeafController under CONTROLLER_KEY, and processEvent routes mouse
 * and key input through it. At most one box is focused: focusing shows its caret, and unfocusing
 * hides the caret and ends editing. The canvas selection listener and any mouse press consumed
 * elsewhere both clear focus. Key input that changes the pane's text is compared before and after
 * dispatch and stored as a VisualHTMLAction, with paragraph markup added around an unshifted line
 * break.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FontEditor;
import com.t4l.html.BlockLeafController;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.VisualHTMLAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualHTMLTextControls extends VisualComponentControls {
    /**
     * Transient-value key under which each box caches its BlockLeafController, so one controller
     * is reused until the box's HTML pane is replaced.
     */
    public static final String CONTROLLER_KEY = "controller";

    VisualCanvasPanel vcp;
    DocumentEditor editor;

    /**
     * Drops focus once the focused box is no longer among the selection model's leaf objects,
     * compared by reference, which hides its caret and ends editing.
     */
    ChangeListener selectionListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            DocumentNode[] nodes = vcp.getSelectionModel().getLeafObjects();

            boolean found = false;
            for (int i = 0; i < nodes.length; i++) {
                if (focusedTextBox == nodes[i]) {
                    found = true;
                }
            }

            if (!found) {
                setFocusedTextBox(null);
            }
        }
    };

    public VisualHTMLTextControls(VisualCanvasPanel visualCanvasPanel,
        DocumentEditor docEditor) {
        vcp = visualCanvasPanel;
        editor = docEditor;
        vcp.getSelectionModel().addChangeListener(selectionListener);
    }

    /**
     * Reports no point as contained, whatever component or point is passed.
     */
    public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    /**
     * A mouse press handled by some other control ends text editing here by clearing focus.
     */
    public void eventWasConsumed(AWTEvent e) {
        if (e instanceof MouseEvent) {
            MouseEvent m = (MouseEvent) e;

            if (m.getID() == MouseEvent.MOUSE_PRESSED) {
                setFocusedTextBox(null);
            }
        }
    }

    public boolean paint(Graphics2D g, VisualComponent c,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Returning false leaves components other than HTML text boxes unpainted by these
        // controls.
        if (!(c instanceof VisualHTMLTextBox)) {
            return false;
        }

        VisualHTMLTextBox box = (VisualHTMLTextBox) c;
        // The abstract transform is set on the caller's Graphics2D itself, not on a copy, so it
        // stays in effect after this returns.
        g.setTransform(abstractTransform);

        box.paint(g, false);

        return true;
    }

    /**
     * Refreshes FontEditor from the canvas's document editor on every caret move; it is attached
     * once to each newly built controller's pane.
     */
    CaretListener updateFontEditor = new CaretListener() {
        public void caretUpdate(CaretEvent e) {
            FontEditor.update(vcp.getDocumentEditor());
        }
    };
    /**
     * The single box whose caret is visible, or null when no box has focus.
     */
    private VisualHTMLTextBox focusedTextBox;

    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (!(m instanceof VisualHTMLTextBox)) {
            return false;
        }

        if (!(e instanceof InputEvent)) {
            return false;
        }

        VisualHTMLTextBox box = (VisualHTMLTextBox) m;

        BlockLeafController controller = (BlockLeafController) box.getTransientValue(CONTROLLER_KEY);

        // A new controller is built when none is cached or when the cached one wraps a different
        // pane than the box now holds.
        if ((controller == null) ||
                (controller.getHTMLPane() != box.getHTMLPane())) {
            controller = new BlockLeafController(box.getHTMLPane());
            box.setTransientValue(CONTROLLER_KEY, controller);

            controller.getHTMLPane().addCaretListener(updateFontEditor);
        }

        // The pane's HTMLController is installed lazily, only when the pane has none yet.
        if (box.getHTMLPane().getController() == null) {
            box.getHTMLPane().setController(new HTMLController(this, box, vcp));
        }

        if (e instanceof MouseEvent) {
            return processMouseEvent((MouseEvent) e, box, p, screenTransform,
                abstractTransform, controller);
        } else if (e instanceof KeyEvent) {
            return processKeyEvent((KeyEvent) e, box, screenTransform,
                abstractTransform, controller);
        } else {
            return false;
        }
    }

    /**
     * Backspace and Enter edit the box directly and record a ChangeObjectsAction. Other keys go
     * through the controller, and any text change is recorded as a VisualHTMLAction. Returns true
     * for every key it handles.
     */
    private boolean processKeyEvent(KeyEvent e, VisualHTMLTextBox box,
        AffineTransform screenTransform, AffineTransform abstractTransform,
        BlockLeafController controller) {
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (!box.isEditing()) {
                return false;
            }

            if (e.getID() == KeyEvent.KEY_PRESSED) {
                try {
                    DocumentEditor docEditor = vcp.getDocumentEditor();
                    // The action is constructed before deleteSelection runs, so it is built while
                    // the box still holds its old content.
                    ChangeObjectsAction action = new ChangeObjectsAction(docEditor,
                            box);
                    box.deleteSelection();
                    docEditor.getActionManager().perform(action);
                } catch (LockedException ex) {
                    ex.printStackTrace();
                }
            }

            // Backspace is consumed for press and release alike while editing, but only the press
            // deletes.
            return true;
        }

        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Enter starts editing even if the box was not being edited; Shift+Enter passes false
            // to insertNewLine.
            box.setEditing(true);

            if (e.getID() == KeyEvent.KEY_PRESSED) {
                try {
                    DocumentEditor docEditor = vcp.getDocumentEditor();
                    ChangeObjectsAction action = new ChangeObjectsAction(docEditor,
                            box);
                    box.insertNewLine(!e.isShiftDown());
                    docEditor.getActionManager().perform(action);
                } catch (LockedException ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }

        // While not editing, arrow keys are declined so other handlers can use them; any other key
        // starts editing and is typed into the box.
        if (!box.isEditing()) {
            if ((e.getKeyCode() == KeyEvent.VK_LEFT) ||
                    (e.getKeyCode() == KeyEvent.VK_UP) ||
                    (e.getKeyCode() == KeyEvent.VK_RIGHT) ||
                    (e.getKeyCode() == KeyEvent.VK_DOWN)) {
                return false;
            }

            box.setEditing(true);
        }

        // Text and selection are captured before dispatch so the change can be recorded as an
        // old/new pair.
        String oldText = controller.getHTMLPane().getText();
        int[] oldSelection = controller.getHTMLPane().getSelection();
        controller.dispatchEvent(e);

        String newText = controller.getHTMLPane().getText();
        int[] newSelection = controller.getHTMLPane().getSelection();

        boolean changed = false;

        if (!oldText.equals(newText)) {
            // Finds the first differing index. If the new text has CR or LF there and Shift is up,
            // paragraph markup is spliced in. Example: old "<p>ab</p>", new "<p>a\nb</p>" gives
            // i=4, and "<p>a" contains "<p>", so the result is "<p>a</p><p>\nb</p>".
            int i = getDifference(oldText, newText, true);
            // When the new text ends exactly at the difference, c is 0 so charAt is never called
            // past the end.
            char c = (i < newText.length()) ? newText.charAt(i) : 0;

            String insertedText = "";
            if (((c == '\r') || (c == '\n')) && !e.isShiftDown()) {
                int k = newText.toLowerCase().substring(0, i).indexOf("<p>");

                if (k != -1) {
                    insertedText = "</p><p>";
                } else {
                    insertedText = "<p></p>";
                }

                newText = newText.substring(0, i) + insertedText +
                    newText.substring(i);
                changed = true;
            }
        }

        // The box is rewritten only when markup was spliced in; otherwise the controller has
        // already updated the pane.
        if (changed) {
            box.setHTML(newText);
        }

        // newSelection was read before any splice; if the action manager is locked, the box
        // reverts to oldText.
        if (!oldText.equals(newText)) {
            try {
                Action action = new VisualHTMLAction(vcp.getDocumentEditor(),
                        box, oldText, oldSelection, newText, newSelection);
                vcp.getActionManager().perform(action);
            } catch (LockedException ex) {
                ex.printStackTrace();
                box.setHTML(oldText);
            }
        }

        return true;
    }

    /**
     * Forward mode returns the first mismatching index, or the shorter length if one string is a
     * prefix of the other ("abc","abd" gives 2). Backward mode compares from the ends and returns
     * the mismatch's index in first ("abc","xbc" gives 0). If one string is a suffix of the other,
     * it returns firstLength minus the shorter length.
     */
    public static int getDifference(String first, String second,
        boolean forward) {
        int length = Math.min(first.length(), second.length());

        if (forward) {
            for (int i = 0; i < length; i++) {
                if (first.charAt(i) != second.charAt(i)) {
                    return i;
                }
            }

            return length;
        } else {
            int firstLength = first.length();
            int secondLength = second.length();

            for (int i = 0; i < length; i++) {
                if (first.charAt(firstLength - i - 1) != second.charAt(secondLength -
                            i - 1)) {
                    return firstLength - i - 1;
                }
            }

            return firstLength - length;
        }
    }

    protected VisualHTMLTextBox getFocusedTextBox() {
        return focusedTextBox;
    }

    /**
     * Setting the box that is already focused does nothing. Otherwise the old box's caret is
     * hidden and its editing ends before the new box's caret is shown and the box is added to the
     * selection.
     */
    protected void setFocusedTextBox(VisualHTMLTextBox box) {
        if (box == focusedTextBox) {
            return;
        }

        if (focusedTextBox != null) {
            focusedTextBox.getHTMLPane().getCaret().setVisible(false);
            focusedTextBox.setEditing(false);
        }

        focusedTextBox = box;

        if (focusedTextBox != null) {
            focusedTextBox.getHTMLPane().getCaret().setVisible(true);
            vcp.getSelectionModel().addObject(focusedTextBox);
        }
    }

    /**
     * On a press, a box not being edited enters editing only on a multi-click inside it while it
     * or an ancestor is selected. A box already being edited accepts the press only inside itself
     * while selected. Drags are accepted only for the focused box, and releases always pass
     * through.
     */
    private boolean processMouseEvent(MouseEvent e, VisualHTMLTextBox box,
        Point2D p, AffineTransform screenTransform,
        AffineTransform abstractTransform, BlockLeafController controller) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (!box.isEditing()) {
                if (box.contains(p) && isSelected(box) && (e.getClickCount() > 1)) {
                    setFocusedTextBox(box);
                    box.setEditing(true);
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!box.contains(p) || !isSelected(box)) {
                    return false;
                }

                setFocusedTextBox(box);
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
        } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if (focusedTextBox != box) {
                return false;
            }
        }

        try {
            // The screen point is mapped back through the inverted canvas transform, then shifted
            // by the box origin to get box-local coordinates. Example: canvas point (105.6, 40.2)
            // with bounds at (100, 40) gives (5.6, 0.2), which the +.5 truncation below rounds to
            // (6, 0).
            Point2D local = vcp.calculateTransform().createInverse()
                               .transform(e.getPoint(), null);
            Rectangle2D bounds = box.getBounds();
            local.setLocation(local.getX() - bounds.getX(),
                local.getY() - bounds.getY());

            // Reached, for example, by a release or drag with click count above one while not
            // editing; it starts editing without dispatching the event.
            if ((e.getClickCount() > 1) && !box.isEditing()) {
                box.setEditing(true);

                return true;
            }

            e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(),
                    e.getModifiers(), (int) (local.getX() + .5),
                    (int) (local.getY() + .5), e.getClickCount(),
                    e.isPopupTrigger(), e.getButton());
            controller.dispatchEvent(e);

            return true;
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Walks up the parent chain while parents are VisualMembers; the box counts as selected if it
     * or any such ancestor is in the selection model.
     */
    private boolean isSelected(VisualHTMLTextBox box) {
        SelectionModel model = vcp.getSelectionModel();

        VisualMember m = box;

        while (m != null) {
            if (model.contains(m)) {
                return true;
            }

            if (m.getParent() instanceof VisualMember) {
                m = (VisualMember) m.getParent();
            } else {
                m = null;
            }
        }

        return false;
    }
}
