/*
 * Lets the user edit text boxes on a visual canvas, turning mouse, key, clipboard and input-method
 * input into caret moves, selection changes and undoable edits. processEvent receives each event
 * and hands it to mouseEvent or keyEvent. When either consumes the event, processEvent makes the
 * selection the chain from the text box up to the canvas. Typed text, deletes and pastes become
 * VisualTextBoxKeyAction objects run by the document editor's action manager. The inner
 * InputMethodHandler keeps uncommitted composed text inside the text box itself. A static list of
 * weakly held panels, shared by every instance, lets one blinker runnable flash the caret on all
 * of them.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.FontEditor;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualButton;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.InvalidKeyActionException;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class VisualTextControls extends VisualComponentControls {

    /**
     * Taken from the panel in the constructor. Its leading selection decides which text box the
     * clipboard, caret and input-method code act on.
     */
    SelectionModel selectionModel;

    VisualCanvasPanel vcp;

    /**
     * Shared by every instance and created by the first constructor. Each constructor appends one
     * Entry. The blinker removes entries whose panel or model has been garbage collected.
     */
    private static Vector models = null; // Models that can be used to get the VisualTextBox.

    /**
     * The same static runnable is passed to ActionManager.scheduleTimedRunnable with 500 by every
     * constructor call.
     */
    private static Runnable blinker = new Runnable() { // Blink the cursor while editing.
        @Override
        public String toString() { // helps debugging
            return "blinker";
        }

        @Override
        public void run() {
            // Re-posts itself to the event dispatch thread because it reads the component tree and
            // repaints. The return stops the off-thread call from also doing the work.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this);
                return;
            }
            // Null until the first constructor has run.
            if (models == null) return;

            // An index loop is used because entries are removed in place during the loop.
            for (int x = 0; x < models.size(); x++) {
                Entry e = (Entry)models.get(x);
                Object[] data = e.getData();
                if (data != null) {

                    // data[0] is the panel and data[1] is its selection model, in the order
                    // Entry.getData builds them.
                    Object leading = ((SelectionModel)data[1]).getLeadingSelection();
                    VisualGroup group = null;
                    // A button group is remembered so its cached image can be cleared once the
                    // caret state flips.
                    if (leading instanceof VisualGroup && ((VisualGroup)leading).isButton()) {
                        group = (VisualGroup)leading;
                        leading = getVisualTextBox((VisualGroup)leading);
                    }

                    if (leading instanceof VisualScrollPane) leading = ((VisualScrollPane)leading).getChildAt(0);
                    if (leading instanceof VisualTextBox && ((JComponent)data[0]).isVisible()) {
                        VisualTextBox textBox = (VisualTextBox)leading;
                        if (textBox.isEditing()) {
                            int[] sel = textBox.getSelection();
                            // The caret blinks only when there is an insertion point and no range:
                            // end -1, or start equal to end and not -1. For example {4,-1} and
                            // {4,4} blink, while {2,7} does not.
                            if (sel[0] != -1 && sel[1] == -1 || (sel[0] == sel[1] && sel[0] != -1)) {
                                boolean wasOn = textBox.drawCursor; // Old state.
                                long time = System.currentTimeMillis();
                                // The phase comes from the wall clock, so every canvas blinks
                                // together. For example 12345678 ms gives 678 > 500, so the caret
                                // shows; 12345200 gives 200, so it is hidden.
                                e.showCursor = (time % 1000) > 500;
                                // Repaints only when the state flips, not on every tick.
                                if (wasOn != e.showCursor) { // State has changed!
                                    textBox.drawCursor = e.showCursor;
                                    if (group != null) {
                                        // A button group draws from a cached image, so the cache
                                        // must be cleared or the old caret state stays on screen.
                                        group.clearCachedImage();
                                        ((VisualCanvasPanel)data[0]).getRepaintable().repaint(group);
                                        continue;
                                    } else {
                                        ((VisualCanvasPanel)data[0]).getRepaintable().repaint(textBox);
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The panel or model was collected. x-- makes the entry that shifts into slot
                    // x get checked on the next pass.
                    models.remove(x--);
                }
            }
        }
    };

    /**
     * Supplies the current fill and font values, the root frame, the repaintable and the action
     * manager used to run undoable text edits.
     */
    DocumentEditor docEditor;

    /**
     * Registered with the panel and the selection model in the constructor, except when
     * OSTricks.usingOSX102 is set.
     */
    InputMethodHandler inputMethodHandler = new InputMethodHandler();

    public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Found lazily by keyEvent. While it reports a drag, key events are swallowed.
     */
    VisualTransformControls transformControls;

    /**
     * Resolves the leading selection to a text box. A button yields its last text-box child. A
     * group yields one only when flagged as a button. A table prefers a selected cell, then the
     * first text-box cell. A scroll pane yields child 0. Anything else yields null.
     */
    protected VisualTextBox getVisualTextBox() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualButton) {
            return getVisualTextBox((VisualButton)obj);
        } else if (obj instanceof VisualGroup) {
            return getVisualTextBox((VisualGroup)obj);
        } else if (obj instanceof VisualTable) {
            VisualTable t = (VisualTable)obj;
            // First pass: prefer a cell whose text box is selected. Cells may wrap their text box
            // in a scroll pane, so that is unwrapped first.
            for (int x = 0; x < t.getChildCount(); x++) {
                VisualMember child = (VisualMember)t.getChildAt(x);
                if (child instanceof VisualScrollPane)
                    child = (VisualMember)((VisualScrollPane)child).getChildAt(0);
                if (child instanceof VisualTextBox && child.isSelected()) { return (VisualTextBox)child; }
            }
            // Second pass: with no selected cell, fall back to the first cell that holds a text
            // box.
            for (int x = 0; x < t.getChildCount(); x++) {
                VisualMember child = (VisualMember)t.getChildAt(x);
                if (child instanceof VisualScrollPane)
                    child = (VisualMember)((VisualScrollPane)child).getChildAt(0);
                if (child instanceof VisualTextBox)
                    return (VisualTextBox)child;
            }
        }
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox) return (VisualTextBox)obj;
        return null;
    }

    /**
     * Only groups whose "button" value is Boolean.TRUE qualify. Children are scanned from the last
     * index down, and setting x to -1 stops at the first scroll pane or text box found.
     */
    private static VisualTextBox getVisualTextBox(VisualGroup g) {
        Object obj = null;
        Boolean b = (Boolean)g.getValue("button");
        if (b != null && b.equals(Boolean.TRUE)) {
            for (int x = g.getChildCount() - 1; x >= 0; x--) {
                VisualMember m = (VisualMember)g.getChildAt(x);
                if (m instanceof VisualScrollPane || m instanceof VisualTextBox) {
                    obj = m;
                    x = -1;
                }
            }
        }
        // A scroll pane's child 0 counts only if it really is a text box; otherwise the result is
        // null.
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox)
            return (VisualTextBox)obj;
        return null;
    }

    /**
     * Same last-to-first child search as the group version, but with no button-flag check.
     */
    private static VisualTextBox getVisualTextBox(VisualButton b) {
        Object obj = null;
        for (int x = b.getChildCount() - 1; x >= 0; x--) {
            VisualMember m = (VisualMember)b.getChildAt(x);
            if (m instanceof VisualScrollPane || m instanceof VisualTextBox) {
                obj = m;
                x = -1;
            }
        }
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox)
            return (VisualTextBox)obj;
        return null;
    }

    // Constant return values that are interpreted by keyEvent
    // 0 Means that event was consumed without starting to edit.
    // 1 Means that event was NOT consumed, and to keep going.
    // 2 Means that event was consumed AND editing was started.
    private static final int KeyResponse_Consume = 0;
    private static final int KeyResponse_Ignore  = 1;
    private static final int KeyResponse_ConsumeAndEdit = 2;

    /**
     * Every construction schedules the shared blinker, then registers its own panel in models.
     */
    public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        ActionManager.scheduleTimedRunnable(blinker, 500);

        this.docEditor = docEditor;
        selectionModel = vcp.getSelectionModel();
        this.vcp = vcp;

        // On this platform the handler is never attached, so input-method requests, events and
        // selection tracking are all skipped.
        if (!OSTricks.usingOSX102) {
            vcp.setContentInputMethodRequests(inputMethodHandler);
            vcp.getContentPanel().addInputMethodListener(inputMethodHandler);
            selectionModel.addChangeListener(inputMethodHandler);
        }

        if (models == null) models = new Vector();
        models.add(new Entry(vcp));
    }

    /**
     * Reports no hit for any component or point.
     */
    public boolean contains(VisualComponent vc, Point2D p) { return false; }

    /**
     * A scratch buffer for keyEvent. A copy of each key event is fed to it, any text it then holds
     * is taken as typed text, and it is emptied again.
     */
    MyTextArea textArea = new MyTextArea(); // TextArea that stupidly applies the keystrokes for us.

    public void eventWasConsumed(AWTEvent e) { /* Ignore this. */ }

    /**
     * Shows the text cursor only when the leading selection is itself an editing text box that
     * contains the point. A text box wrapped in a scroll pane is not unwrapped here. Returns null
     * otherwise.
     */
    public Cursor getCursor(MouseEvent e, Point2D p) {
        Object obj = vcp.getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualTextBox) {
            if (((VisualTextBox)obj).isEditing() && ((VisualTextBox)obj).contains(p)) {
                return textCursor;
            }
        }
        return null;
    }

    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
                                AffineTransform abstractTransform) {
        // The point is cloned so nothing below can change the caller's object.
        if (p != null) p = (Point2D)p.clone();

        if (!(m instanceof VisualTextBox)) return false;
        // The class is loaded on first use and cached in a static field. Text boxes inside that
        // component are left to other controls.
        if (m.isDescendantOf((visualNetcastClass == null) ?
                             (visualNetcastClass = loadClass("com.t4l.visual.netcast.VisualNetcast")) :
                             visualNetcastClass))
            return false;

        VisualTextBox t = (VisualTextBox)m;
        boolean consumed = false;

        if (t != null) {
            if (e instanceof MouseEvent) {
                MouseEvent me = (MouseEvent)e;
                if (mouseEvent(me, t, p))
                    consumed = true;
            } else if (e instanceof KeyEvent) {
                // If t itself is not selected, climb to its topmost member ancestor. If a text box
                // somewhere in that tree is selected, decline so the event can reach that one.
                if (!t.isSelected() && t.getParent() instanceof VisualMember) {
                    VisualMember x = t;
                    while (x.getParent() instanceof VisualMember) {
                        x = (VisualMember)x.getParent();
                    }
                    if (containsSelectedTextBox(x)) { // There's a better textbox for this keyEvent!
                        return false;
                    }
                }

                // Also decline when any other text box on the canvas is editing, or is selected
                // while t is not. This keeps keystrokes going to a single box.
                VisualCanvas vc = vcp.getCanvas();
                for (int x = 0; x < vc.getChildCount(); x++) {
                    VisualMember child = (VisualMember)vc.getChildAt(x);
                    VisualTextBox other = findInnerSelectedTextBox(child);
                    boolean selected = (other != null && (other.isSelected() || other.getParent().isSelected()));
                    if (other != t && other != null && (other.isEditing() || (selected && !t.isSelected()))) {
                        return false;
                    }
                }

                KeyEvent key = (KeyEvent)e;
                // A key with no character while mouse button 1 is held is left alone.
                if (key.getKeyChar() == KeyEvent.CHAR_UNDEFINED && (key.getModifiersEx() & KeyEvent.BUTTON1_DOWN_MASK) > 0)
                    return false; // Undefined characters while the first mouse button is held are ignored.
                if (t.isDescendantOf(
                    (visualTableClass == null) ? (visualTableClass = loadClass("com.t4l.visual.VisualTable")) : visualTableClass) &&
                    key.getKeyCode() == KeyEvent.VK_TAB)
                    return false; // Tab characters should tab out of a cell rather than add to it.

                // Keys are handled only when t or one of its ancestors is selected.
                boolean isChildOfSelectedMember = t.isSelected();
                VisualMember node = t;
                while (!isChildOfSelectedMember && node.getParent() instanceof VisualMember) {
                    node = (VisualMember)node.getParent();
                    isChildOfSelectedMember = node.isSelected();
                }

                if (isChildOfSelectedMember) {
                    int result = keyEvent((KeyEvent)e, t);
                    // On ConsumeAndEdit, t joins the selection and is put in editing mode before
                    // the selection is rebuilt below.
                    if (KeyResponse_ConsumeAndEdit == result) {
                        vcp.getSelectionModel().addObject(t);
                        t.setEditing(true);
                        consumed = true;
                    } else if (KeyResponse_Consume == result) consumed = true;
                }
            }
        }

        // Builds the selection as the path from t up to, but not including, the canvas. For
        // example, a text box in a scroll pane in a group on the canvas gives levels 3 and {t,
        // pane, group}, with t as the leading selection. The loops assume t has a VisualCanvas
        // ancestor.
        if (consumed) {
            SelectionModel selection = vcp.getSelectionModel();

            int levels = 0;
            DocumentNode v = t;
            while (!(v instanceof VisualCanvas)) {
                v = v.getParent();
                levels++;
            }
            DocumentNode[] array = new DocumentNode[levels];

            levels = 0;
            v = t;
            while (!(v instanceof VisualCanvas)) {
                array[levels] = v;
                v = v.getParent();
                levels++;
            }

            selection.setSelection(array);
            selection.setLeadingSelection(t);
        }

        return consumed;
    }

    /**
     * Depth-first search, children from last to first. It returns a text box that is selected, or
     * the text-box child of a scroll pane when either the pane or the child is selected.
     */
    private VisualTextBox findInnerSelectedTextBox(VisualMember m) {
        if (m instanceof VisualTextBox && ((VisualTextBox)m).isSelected())
            return (VisualTextBox)m;

        if (m instanceof VisualScrollPane) {
            VisualMember child = (VisualMember)m.getChildAt(0);
            if (child instanceof VisualTextBox && (child.isSelected() || m.isSelected()))
                return (VisualTextBox)child;
        }
        for (int x = m.getChildCount() - 1; x >= 0; x--) {
            VisualMember childMember = (VisualMember)m.getChildAt(x);
            VisualTextBox found = findInnerSelectedTextBox(childMember);
            if (found != null)
                return found;
        }

        return null;
    }

    /**
     * Text boxes are tested for selection and not descended into; every other child is searched
     * recursively. m itself is never tested.
     */
    private boolean containsSelectedTextBox(VisualMember m) {
        for (int x = 0; x < m.getChildCount(); x++) {
            VisualMember child = (VisualMember)m.getChildAt(x);
            if (child instanceof VisualTextBox) {
                if (child.isSelected())
                    return true;
            } else if (containsSelectedTextBox(child))
                return true;
        }
        return false;
    }

    public boolean paint(Graphics2D g, VisualComponent vc, AffineTransform screenTransform,
                         AffineTransform abstractTransform) {
        return false;
    }

    /**
     * A member counts as locked if it or any VisualMember ancestor is locked. The climb stops at
     * the first parent that is not a VisualMember.
     */
    private boolean isLocked(VisualMember m) {
        while (m != null) {
            if (m.isLocked()) return true;
            if (m.getParent() instanceof VisualMember)
                m = (VisualMember)m.getParent();
            else
                m = null;
        }
        return false;
    }

    /**
     * Publishes the text box fill under "fill." plus the VisualTextBox class name, the same key
     * keyEvent reads for new text colour. It then refreshes the fill editors, every link editor in
     * the inspector, and the font editor.
     */
    protected void updateEditors() {
        VisualTextBox t = getVisualTextBox();
        if (t == null) return;
        Paint p = t.getFill();
        docEditor.set("fill." +
                ((visualTextBoxClass == null) ?
                 (visualTextBoxClass = loadClass("com.t4l.visual.VisualTextBox")) :
                 visualTextBoxClass).getName(), p);

        FillableEditor.updateComponents(docEditor);
        Editor[] editors = vcp.getApplicationFrame().getInspector().getEditorInspectorSheet().getEditors(
                (linkEditorClass == null) ? (linkEditorClass = loadClass("com.t4l.editor.LinkEditor")) : linkEditorClass);
        for (int x = 0; x < editors.length; x++) {
            editors[x].updateComponents();
        }
        FontEditor.update(docEditor);
    }

    /**
     * Added as an action hook after committed input-method text, so group caches are cleared
     * before the member is repainted.
     */
    class RepaintRunnable implements Runnable {
        VisualMember m;

        public RepaintRunnable(VisualMember m) {
            this.m = m;
        }

        public void run() {
            // Clearing caches first matters; otherwise the repaint would reuse a stale group
            // image.
            updateGroups(m);
            vcp.getRepaintable().repaint(m);
        }
    }

    /**
     * Clears the cached image of m, when it is a group, and of every group above it. This way
     * nested groups redraw the edited text.
     */
    protected static void updateGroups(VisualMember m) {
        if (m instanceof VisualGroup)
            ((VisualGroup)m).clearCachedImage();
        Object obj = m.getParent();
        if (obj instanceof VisualMember) updateGroups((VisualMember)obj);
    }

    /**
     * Filled on first use through loadClass.
     */
    static Class visualNetcastClass, visualTableClass, visualTextBoxClass, linkEditorClass;

    public boolean mouseEvent(MouseEvent e, VisualTextBox t, Point2D p) {
        if (isLocked(t))
            return false;

        // The text box's parent, or the scroll pane's parent when it is wrapped, must be a canvas,
        // table, button group, button or bubble. Otherwise the mouse event is declined.
        VisualComponent c = (VisualComponent)t.getParent();

        VisualScrollPane scrollParent = null;
        if (c instanceof VisualScrollPane)
            scrollParent = (VisualScrollPane)c;

        if (c instanceof VisualScrollPane) // Check for valid parents of pasteboard...
            c = (VisualComponent)c.getParent();

        if (c instanceof VisualGroup && !((VisualGroup)c).isButton()) return false;
        if (!(c instanceof VisualCanvas ||
              c instanceof VisualTable ||
              c instanceof VisualGroup ||
              c instanceof VisualButton ||
              c instanceof VisualBubble)) return false;

        // p is expected in canvas space, as processEvent passes it.
        Point2D pointInCanvasSpace = p;

        // Transform to pasteboard coordinate space.
        Point2D pointInScrollpaneSpace = pointInCanvasSpace;
        Point2D pointInTextboxSpace = pointInCanvasSpace;

        try {
            // subsequent transformations happen in the space of either the textbox or the scrollpane

            DocumentNode parentOfTextbox = null;
            if (scrollParent != null)
                parentOfTextbox = scrollParent;
            else
                parentOfTextbox = c;


            {
                // transform from parent of textbox (including scrollpane) to document space
                AffineTransform canvasSpaceToParentSpace = new AffineTransform();

                // Concatenates the inverse of each ancestor's transform, starting at the text
                // box's parent and climbing. The outermost inverse is therefore applied to the
                // point first. For example, with the parent translated by (10,0) and the
                // grandparent by (0,5), canvas point (20,20) becomes (20,15) and then (10,15).
                DocumentNode child = parentOfTextbox;
                while (child instanceof VisualMember) {
                    AffineTransform parentSpaceToChildSpace = ((VisualMember)child).getTransform().createInverse();
                    canvasSpaceToParentSpace.concatenate(parentSpaceToChildSpace);
                    child = child.getParent();
                }

                Point2D pointInParentSpace = canvasSpaceToParentSpace.transform(pointInCanvasSpace, null);

                // The chain includes the scroll pane's own inverse transform, so this point lies
                // in the pane's local space. The pane's bounds are tested in that space when the
                // mouse is pressed.
                if (scrollParent != null) {
                    pointInScrollpaneSpace = pointInParentSpace;
                }

                // transform from parent of textbox to textbox space

                AffineTransform textboxSpaceToParentSpace = t.getTransform();
                // A second inverse maps from the parent's space into the text box's own space,
                // where the text box handles hits.
                AffineTransform parentSpaceToTextboxSpace = textboxSpaceToParentSpace.createInverse();

                pointInTextboxSpace = parentSpaceToTextboxSpace.transform(pointInParentSpace, null);
            }

        } catch (NoninvertibleTransformException e2) {
            // If a transform cannot be inverted, the points keep whatever they were last given, at
            // worst the canvas-space point.
            e2.printStackTrace();
        }

        // Double-clicking a non-editing box starts editing, and the inspector is refreshed if that
        // succeeded. A press on an editing box goes to the box for caret and selection handling. A
        // press outside the hit region ends editing.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {

            // The hit region is the scroll pane's bounds when wrapped, and the text box's bounds
            // otherwise.
            if (scrollParent != null && scrollParent.getBounds(false, true).contains(pointInScrollpaneSpace) ||
                scrollParent == null && t.getBounds(false, true).contains(pointInTextboxSpace)) { // In a scrollpane that can contain the textbox?
                if (!t.isEditing() && e.getClickCount() > 1) {
                    boolean b2 = t.setEditing(true);
                    if (b2)
                        ((ApplicationFrame)docEditor.getRootFrame()).getInspector().updateSheet();
                } else if (t.isEditing() && t.handleMouseEvent(e, pointInTextboxSpace)) {
                    updateGroups(t);
                    updateEditors();
                    docEditor.getRepaintable().repaint(new Object[] { t });
                }
                // Reached after either branch above, so the press that starts editing is also
                // consumed.
                if (t.isEditing()) {
                    updateEditors();
                    return true;
                }
            } else { // Mouse clicked with textbox editing somewhere outside
                // With editing now off, the final return reports the press as not consumed.
                t.setEditing(false);
                docEditor.getRepaintable().repaint(new Object[] { t });
            }
        } else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            // While editing, drags are consumed even when handleMouseEvent reports no change.
            if (t.isEditing()) { // Drag and edit...
                if (t.handleMouseEvent(e, pointInTextboxSpace)) {
                    updateGroups(t);
                    updateEditors();
                    docEditor.getRepaintable().repaint(new Object[] { t });
                }
                return true;
            }
        }

        // Releases, moves and unconsumed presses count as consumed only for an editing box that
        // contains the point.
        return t.isEditing() && t.contains(pointInTextboxSpace);
    }

    /**
     * A caret change collapses the selection to an insertion point at the hit's index, with end
     * -1. A text change only refreshes the display. Any other ID prints a warning and returns
     * false.
     */
    public boolean inputMethod(InputMethodEvent i, VisualTextBox t) {

        if (i.getID() == InputMethodEvent.CARET_POSITION_CHANGED) {
            TextHitInfo hit = i.getCaret();
            i.consume();
            if (hit != null) {
                int index = hit.getInsertionIndex();
                t.setSelection(index, -1);
            }
            updateGroups(t);
            docEditor.getRepaintable().repaint(new Object[] { t });
            return true;
        } else if (i.getID() == InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) {
            updateGroups(t);
            docEditor.getRepaintable().repaint(new Object[] { t });
            return true;
        }

        System.out.println("WARNING: Unrecognized InputMethodListener ID: " + i.getID());
        return false;
    }

    private Paint getFill(VisualTextBox t) {
        return t.getFill();
    }

    /**
     * Returns one of the KeyResponse constants. A locked box yields Ignore, and a transform drag
     * in progress yields Consume.
     */
    protected int keyEvent(KeyEvent e, VisualTextBox t) {
        if (isLocked(t))
            return KeyResponse_Ignore;

        // The first VisualTransformControls-typed controls found is kept, and later matches
        // overwrite earlier ones. If none exists, the scan is repeated on the next key.
        if (transformControls == null) {
            VisualComponentControls[] array = vcp.getVisualComponentControls();
            for (int x = 0; x < array.length; x++) {
                if (array[x] instanceof VisualTransformControls)
                    transformControls = (VisualTransformControls)array[x];
            }
        }

        if (transformControls != null && transformControls.isDragging())
            return KeyResponse_Consume;

        boolean shouldMakeEvent = false; // Should we actually write the string newText to the active VisualTextBox?
        String newText = null;

        if (e.getKeyCode() == KeyEvent.VK_HOME ||
                e.getKeyCode() == KeyEvent.VK_END ||
                e.getKeyCode() == KeyEvent.VK_UP ||
                e.getKeyCode() == KeyEvent.VK_DOWN ||
                e.getKeyCode() == KeyEvent.VK_LEFT ||
                e.getKeyCode() == KeyEvent.VK_RIGHT) {
            if (t.isEditing()) {
                // Only plain or Shift key presses move the caret. Other events for these keys are consumed
                // while editing so they cannot fall through to other handlers.
                if (e.getID() == KeyEvent.KEY_PRESSED && (e.getModifiers() & ~KeyEvent.SHIFT_MASK) == 0) { /* Only care about key-pressed */
                    t.processSpecialKey(e.getKeyCode(), e.isShiftDown());
                    updateEditors();
                    updateGroups(t);
                    docEditor.getRepaintable().repaint(new Object[] { t });
                    guaranteeCaretIsVisible();
                    return KeyResponse_ConsumeAndEdit;
                } else return KeyResponse_Consume;
            } else return KeyResponse_Ignore;
        } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
            // Only unmodified presses delete, and only while editing. newText stays null, so the
            // action is built from the key event. Typed, released or modified events for these
            // keys are consumed.
            if (e.getID() == KeyEvent.KEY_PRESSED && e.getModifiers() == 0) {
                if (t.isEditing())
                    shouldMakeEvent = true;
            } else return KeyResponse_Consume;
        } else {
            boolean process = true;
            // Meta on a Mac, Ctrl on any platform, and the page keys are never fed to the text
            // area, so these key events produce no text and end as Ignore.
            if (OSTricks.usingMac && (e.getModifiers() & KeyEvent.META_MASK) > 0)
                process = false;
            else if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0)
                process = false;

            if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_PAGE_UP)
                process = false;

            if (process) {
                // The copy names the text area as its source so Swing's own key handling can apply
                // it there. Typically a KEY_TYPED event for a letter leaves that letter, while
                // presses and releases leave nothing.
                KeyEvent textAreaEvent = new KeyEvent(textArea, e.getID(), e.getWhen(), e.getModifiers(),
                                                      e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
                textArea.processKeyEvent(textAreaEvent);
                if (textArea.getText().length() > 0) {
                    newText = textArea.getText();
                    // Emptied so the next keystroke starts from an empty buffer.
                    textArea.setText("");
                    shouldMakeEvent = true;
                }
            }
        }

        if (shouldMakeEvent) {
            final String fNewText = newText;
            final KeyEvent fKeyEvent = e;
            // Tries to start editing. If the box is locked or refuses, no text is written and the
            // key is ignored.
            if (enterEditingModeIfPossible(t)) {

                SimpleAttributeSet attributes = new SimpleAttributeSet();

                // Style for the inserted text comes from the editor's current values. Defaults are
                // Arial, 18, the box's own fill, and not italic, underlined or bold.
                attributes.addAttribute(StyleConstants.FontFamily, docEditor.get("fontFamily", "Arial"));
                attributes.addAttribute(StyleConstants.FontSize, docEditor.get("fontSize", new Float(18)));

                attributes.addAttribute(StyleConstants.Foreground, docEditor.get("fill." +
                    ((visualTextBoxClass == null) ?
                    (visualTextBoxClass = loadClass("com.t4l.visual.VisualTextBox")) :
                    visualTextBoxClass).getName(), getFill(t)));

                attributes.addAttribute(StyleConstants.Italic, docEditor.get("italic", Boolean.FALSE));
                attributes.addAttribute(StyleConstants.Underline, docEditor.get("underline", Boolean.FALSE));
                attributes.addAttribute(StyleConstants.Bold, docEditor.get("bold", Boolean.FALSE));

                try {
                    VisualTextBoxKeyAction keyAction;
                    if (fNewText != null) {
                        keyAction = new VisualTextBoxKeyAction(docEditor, t, fNewText, attributes);
                    } else {
                        keyAction = new VisualTextBoxKeyAction(docEditor, t, fKeyEvent, attributes);
                    }
                    // After the edit runs, this hook scrolls the enclosing scroll pane to keep the
                    // caret in view.
                    keyAction.addActionHook(caretVisible);
                    docEditor.getActionManager().perform(keyAction);
                } catch (LockedException e2) {
                    e2.printStackTrace();
                } catch (InvalidKeyActionException e2) {
                    ErrorManager.println(e2);
                }

                return KeyResponse_ConsumeAndEdit;
            }
        }

        return KeyResponse_Ignore;
    }

    /**
     * The scroll pane is either the leading selection itself or the parent of the leading text
     * box. Only in the second case are the text box insets used.
     */
    protected void guaranteeCaretIsVisible() {
        Object lead = selectionModel.getLeadingSelection();
        VisualScrollPane scrollPane = null;
        if (lead instanceof VisualScrollPane) {
            scrollPane = ((VisualScrollPane)lead);
            lead = ((VisualScrollPane)lead).getChildAt(0);
        }

        Insets contentInsets = new Insets(0, 0, 0, 0); // Used to get the bounds of the textbox
        // rather than the bounds of the scrollpane. The insets simply
        // adjust the bounds.

        if (lead instanceof VisualTextBox && ((VisualTextBox)lead).getParent() instanceof VisualScrollPane) {
            VisualTextBox textBox = (VisualTextBox)lead;
            scrollPane = (VisualScrollPane)textBox.getParent();
            contentInsets = textBox.getInsets();
        }

        if (lead instanceof VisualTextBox && scrollPane != null) {
            VisualTextBox t = (VisualTextBox)lead;
            if (t.isEditing()) {
                Shape shape = t.getCaretShape();
                Rectangle2D caretBounds = MiscAWT.getBounds(shape, null, null);
                // The caret rectangle grows by the insets plus one pixel on each side only when
                // that still fits the pane height. For example, caret height 16 with insets 4 and
                // 4 gives 24 < 100, so y moves up 5 and the height becomes 26.
                if (caretBounds.getHeight() + contentInsets.top + contentInsets.bottom < scrollPane.getHeight()) {
                    caretBounds.setFrame(caretBounds.getX(), caretBounds.getY() - contentInsets.top - 1,
                                         caretBounds.getWidth(), caretBounds.getHeight() +
                                         contentInsets.top + contentInsets.bottom + 2);
                }

                // Scrolling happens only when a caret shape exists.
                if (shape != null)
                    scrollPane.scrollTo(caretBounds);
            }
        }
    } // guaranteeCaretIsVisible()

    /**
     * Copies the characters from min to max of the text box paragraph. Selection {9,3} copies
     * 3..9. Returns true for any editing box, even when an empty selection copies nothing.
     */
    public boolean copySelection() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            VisualTextBox t = (VisualTextBox)obj;
            int[] i = t.getSelection();
            if (i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
                int min = Math.min(i[0], i[1]);
                int max = Math.max(i[0], i[1]);

                Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
                ClipboardManager.setClipboardContents(p);
            }
            return true;
        }

        return false;
    }

    public boolean deleteSelection() {
        // The inherited deletion runs first. The text-box part below runs only when the leading
        // selection is an editing text box.
        super.deleteSelection();

        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            VisualTextBox t = (VisualTextBox)obj;
            if (t.isEditing()) {
                // A synthetic unmodified KEY_PRESSED of VK_DELETE sends keyEvent down its delete
                // path, which runs an undoable key action.
                keyEvent(new KeyEvent(vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, '?'), t);
                return true;
            }
        }
        return false;
    }

    /**
     * Works in two steps. A range collapses to an insertion point at its first index, so {3,8}
     * becomes {3,-1}. A later call, with no range, ends editing.
     */
    public boolean unselect() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            VisualTextBox t = (VisualTextBox)obj;
            if (t.isEditing()) {
                int[] i = t.getSelection();
                if (i[0] != -1 && i[1] != -1) {
                    t.setSelection(i[0], -1);
                } else t.setEditing(false);
                vcp.repaint();
                return true;
            }
        }
        return false;
    }

    public boolean selectAll() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            VisualTextBox t = (VisualTextBox)obj;
            if (t.isEditing()) {
                // The selection runs from 0 to the length of the box's plain text, so it covers
                // all of it.
                String text = MiscAWT.getString(t.getAttributedString());
                t.setSelection(0, text.length());
                updateGroups(t);
                updateEditors();
            }
            vcp.repaint();
            return true;
        }
        return false;
    }

    /**
     * Copies like copySelection, then deletes the range with an undoable VK_DELETE action that has
     * null attributes. Lock and key-action exceptions are ignored, and the method still returns
     * true.
     */
    public boolean cutSelection() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            VisualTextBox t = (VisualTextBox)obj;
            int[] i = t.getSelection();
            if (i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
                int min = Math.min(i[0], i[1]);
                int max = Math.max(i[0], i[1]);

                Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
                ClipboardManager.setClipboardContents(p);
                try {
                    docEditor.getActionManager().perform(new VisualTextBoxKeyAction(
                        docEditor, t, new KeyEvent(vcp, KeyEvent.KEY_PRESSED,
                                                   System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, ' '), null));
                } catch (LockedException e) {
                } catch (InvalidKeyActionException e) {
                }
            }
            return true;
        }

        return false;
    }

    public boolean pasteFromClipboard() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);

        // The clipboard is read before the editing check, asking for three flavour names.
        Object p = ClipboardManager.getClipboardContents(new String[] {
                                                         "java object", "styled text", "plain text" });

        if (obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()) {
            // Plain strings become an AttributedString with no attributes so they take the
            // attributed path below.
            if (p instanceof String)
                p = new AttributedString((String)p, new Hashtable());

            if (p instanceof Paragraph) {
                VisualTextBox t = (VisualTextBox)obj;
                int[] i = t.getSelection();
                try {
                    // Replaces the current selection, passed unnormalised so the end may be -1,
                    // with the pasted paragraph. If the box is locked, the method falls through to
                    // false.
                    Action action = new VisualTextBoxKeyAction(docEditor, t, i[0], i[1], (Paragraph)p);
                    docEditor.getActionManager().perform(action);
                    // paragraph was added...
                    return true;
                } catch (LockedException e) {}
            } else if (p instanceof AttributedString) {
                VisualTextBox t = (VisualTextBox)obj;
                int[] i = t.getSelection();
                try {
                    Action action = new VisualTextBoxKeyAction(docEditor, t, i[0], i[1], (AttributedString)p);
                    docEditor.getActionManager().perform(action);
                    return true;
                } catch (LockedException e) {}
            }
        }

        return false;
    }

    /**
     * Serves as the panel's InputMethodRequests, receives input-method events, and follows
     * selection changes to retarget tb. Composed text is written straight into the box, and its
     * span is tracked in composedTextStart and composedTextEnd. Committed text is inserted through
     * undoable actions.
     */
    class InputMethodHandler implements InputMethodRequests, InputMethodListener, ChangeListener {
        /**
         * A mutable int holder. A null field of this type means no range is recorded.
         */
        class Int {
            int value = 0;

            public Int(int i) {
                value = i;
            }

            public Int() {
                super();
            }
        }

        private VisualTextBox tb = null; // Active text box.

        private AttributedString composedText; // The last composed text from the editor.
        private String composedTextContent;
        private Int composedTextStart; // Location of composed text in t's string
        private Int composedTextEnd;

        private AttributedString latestCommittedText;
        private Int latestCommittedTextStart;
        private Int latestCommittedTextEnd;

        // Only write the given InputMethodEvent if we're in editing mode.

        public void caretPositionChanged(InputMethodEvent e) {
            // An input-method event may start editing. Nothing is applied to a missing, locked or
            // still non-editing box.
            enterEditingModeIfPossible(tb);
            if (tb == null || isLocked(tb) || !tb.isEditing()) return;
            setInputMethodCaretPosition(e);
        }

        public void inputMethodTextChanged(InputMethodEvent e) {
            enterEditingModeIfPossible(tb);
            if (tb == null || isLocked(tb) || !tb.isEditing()) return;

            replaceInputMethodText(e);
            setInputMethodCaretPosition(e);
        }

        /**
         * Normalises the selection. No selection becomes {0, length}, an insertion point {p,-1}
         * becomes {p,p}, and a range is ordered, so {7,2} becomes {2,7}.
         */
        private int[] grabSelection() {
            int[] selection = tb.getSelection();
            if (selection[0] == -1 && selection[1] == -1) {
                selection[0] = 0;
                selection[1] = tb.getTextLength();
            } else if (selection[1] == -1) {
                selection[1] = selection[0]; // Insertion point.
            } else selection = new int[] { Math.min(selection[0], selection[1]), Math.max(selection[0], selection[1]) };
            return selection;
        }

        /**
         * Removes the tracked composed span, collapses the caret to its start, and clears all
         * composed state. Does nothing when no composed text is tracked.
         */
        public void deleteComposedText(VisualTextBox thisTB) {
            if (composedTextStart != null) {
                int removeOffs = composedTextStart.value;
                thisTB.delete(removeOffs, composedTextEnd.value);
                thisTB.setSelection(removeOffs, removeOffs);
                composedTextEnd = null;
                composedTextStart = null;
                composedText = null;
                composedTextContent = null;
                updateGroups(thisTB);
                vcp.getRepaintable().repaint(thisTB);
            }
        }

        /**
         * Replaces the previous composed text. The first commitCount characters are committed
         * through an action, and the rest are inserted as new composed text and selected. For
         * example, with text "abcd", commitCount 2 and selection {5,5}, "ab" goes in at 5 and the
         * caret moves to 7. Then "cd" is inserted at 7 and selected {7,9}, and the composed span
         * becomes 7..9.
         */
        private void replaceInputMethodText(InputMethodEvent e) {

            int commitCount = e.getCommittedCharacterCount();
            AttributedCharacterIterator text = e.getText();

            deleteComposedText(tb);

            if (text == null) return;

            text.first();
            int committedTextStartIndex;
            int committedTextEndIndex;

            committedTextStartIndex = committedTextEndIndex = 0;

            int[] selection = grabSelection();
            if (commitCount > 0) {

                // Insert the committed characters
                // Get analyzed phrase position
                committedTextStartIndex = selection[0];

                String textContents = MiscAWT.getString(text);

                // Keeps only the attributes BasicElement supports, read from the iterator's first
                // character after text.first().
                Hashtable attrs = new java.util.Hashtable();
                Map map = text.getAttributes();
                for (Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
                    Object key = iter.next();
                    if (BasicElement.supportsAttribute(key))
                        attrs.put(key, map.get(key));
                }

                AttributedString newCommitedText = new AttributedString(textContents.substring(0, commitCount), attrs);

                // The iterator is rebuilt from the full content with the filtered attributes. Its
                // end index then equals the content length, which the composed-part test below
                // relies on.
                text = (new AttributedString(textContents, attrs)).getIterator();

                latestCommittedText = newCommitedText;
                try {
                    Action action = new VisualTextBoxKeyAction(docEditor, tb, selection[0], selection[1], newCommitedText);
                    action.addActionHook(new RepaintRunnable(tb));
                    docEditor.getActionManager().perform(action);
                } catch (LockedException e2) {
                    e2.printStackTrace();
                }

                // The caret moves past the committed characters. Re-reading the selection captures
                // the end of the committed range.
                tb.setSelection(committedTextStartIndex + commitCount,
                                committedTextStartIndex + commitCount);
                selection = grabSelection();
                committedTextEndIndex = selection[0];
            }

            // In the event text, the composed part starts right after the committed characters.
            int composedTextIndex = commitCount;

            if (composedTextIndex < text.getEndIndex()) {
                createComposedString(composedTextIndex, text);

                SimpleAttributeSet attrSet = new SimpleAttributeSet();
                attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);

                // Composed string

                tb.setSelection(selection[0], selection[0]);
                tb.insert(composedText);
                tb.setSelection(selection[0], selection[0] + (text.getEndIndex() - composedTextIndex));

                updateGroups(tb);
                vcp.getRepaintable().repaint(tb);
                selection = grabSelection();

                // The composed span is derived backwards from the selection end: end minus the
                // composed length.
                composedTextStart = new Int(selection[1] - composedTextContent.length());
                composedTextEnd = new Int(selection[1]);
            }

            // Only a non-empty committed range is remembered for cancelLatestCommittedText.
            if (committedTextStartIndex != committedTextEndIndex) {
                latestCommittedTextStart = new Int(committedTextStartIndex);
                latestCommittedTextEnd = new Int(committedTextEndIndex);
            } else {
                latestCommittedTextStart = null;
                latestCommittedTextEnd = null;
            }

        }
        /**
         * Copies every character from composedIndex to the iterator's end into plain text with no
         * attributes.
         */
        private void createComposedString(int composedIndex, AttributedCharacterIterator text) {
            StringBuffer strBuf = new StringBuffer();
            for (char c = text.setIndex(composedIndex); c != AttributedCharacterIterator.DONE; c = text.next())
                strBuf.append(c);
            composedTextContent = new String(strBuf);
            composedText = new AttributedString(composedTextContent, new Hashtable());
        }

        /**
         * Selects from the composed start to that start plus the caret's insertion index. For
         * example, start 7 and caret 1 give {7,8}. Without composed text, nothing changes.
         */
        private void setInputMethodCaretPosition(InputMethodEvent e) {
            if (composedTextStart != null) {
                int dot1 = composedTextStart.value;
                int dot2 = dot1;
                TextHitInfo caretPos = e.getCaret();
                if (caretPos != null) {
                    int index = caretPos.getInsertionIndex();
                    dot2 += index;
                }
                tb.setSelection(dot1, dot2);
            }
        }

        /**
         * A non-text-box leading selection leaves tb unchanged. When the target changes, any
         * composed text is removed from the old box.
         */
        public void stateChanged(ChangeEvent c) {
            VisualTextBox oldTB = tb;
            Object obj = selectionModel.getLeadingSelection();
            if (obj instanceof VisualScrollPane)
                obj = ((VisualScrollPane)obj).getChildAt(0);

            if (obj instanceof VisualTextBox)
                tb = (VisualTextBox)obj;

            if (oldTB != tb && oldTB != null)
                deleteComposedText(oldTB);
        }

        /**
         * Gives the caret position in committed text, skipping the composed span. With a composed
         * span of 7..9, caret 3 gives 3, caret 8 gives 7, and caret 12 gives 10.
         */
        public int getInsertPositionOffset() {
            if (tb == null) return 0;

            int composedStartIndex;
            int composedEndIndex;
            composedStartIndex = composedEndIndex = 0;

            if (composedTextStart != null) {
                composedStartIndex = composedTextStart.value;
                composedEndIndex = composedTextEnd.value;
            }

            int caretIndex = grabSelection()[0];
            if (caretIndex < composedStartIndex) {
                return caretIndex;
            } else if (caretIndex < composedEndIndex) {
                return composedStartIndex;
            }
            return caretIndex - (composedEndIndex - composedStartIndex);
        }

        public Rectangle getTextLocation(TextHitInfo hit) {
            if (tb == null) return new Rectangle(0, 0, 0, 0);

            // The box's location for the hit is mapped to panel coordinates, its corners rounded
            // to whole pixels, converted to screen coordinates, and joined into one rectangle.
            Rectangle2D r = vcp.transformToScreen(tb.getTextLocation(hit));
            Point p1 = new Point((int)(r.getX() + .5), (int)(r.getY() + .5));
            Point p2 = new Point((int)(r.getX() + r.getWidth() + .5), (int)(r.getY() + r.getHeight() + .5));
            SwingUtilities.convertPointToScreen(p1, vcp.getContentPanel());
            SwingUtilities.convertPointToScreen(p2, vcp.getContentPanel());
            Rectangle r2 = new Rectangle(p1);
            r2.add(p2);
            return r2;
        }

        public TextHitInfo getLocationOffset(int x, int y) {
            if (tb == null) return TextHitInfo.beforeOffset(0);
            Point p = new Point(x, y);
            // The reverse path: screen point to content-panel point to canvas space, then the
            // box's hit lookup.
            SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());
            Point2D p2 = vcp.transformToAbstract(p);
            return tb.getTextHitInfo(p2);
        }

        public int getCommittedTextLength() {
            if (tb == null) return 0;
            // Committed length is the box's full length minus the composed text.
            int length = tb.getTextLength();
            if (composedTextContent != null) {
                length -= composedTextContent.length();
            }
            return length;
        }

        /**
         * Maps committed indices to box indices by skipping the composed span. With a span of
         * 7..9, begin 5 and end 8 give s[5,7] plus s[9,10]. On an exception the error is logged
         * and an empty iterator is returned. The result carries no attributes.
         */
        public AttributedCharacterIterator getCommittedText(
        int beginIndex,int endIndex,
                                                            AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) return new AttributedString("").getIterator(attributes);
            int composedStartIndex;
            int composedEndIndex;
            composedStartIndex = composedEndIndex = 0;

            if (composedTextStart != null) {
                composedStartIndex = composedTextStart.value;
                composedEndIndex = composedTextEnd.value;
            }

            String committed = "";

            try {
                String s = tb.getText();

                if (beginIndex < composedStartIndex) {
                    if (endIndex <= composedStartIndex) {
                        committed = s.substring(beginIndex, endIndex);
                    } else {
                        int firstPartLength = composedStartIndex - beginIndex;
                        committed = s.substring(beginIndex, beginIndex + firstPartLength) +
                                    s.substring(composedEndIndex,
                                                composedEndIndex + (endIndex - composedStartIndex));
                    }
                } else {
                    committed = s.substring(beginIndex +
                            (composedEndIndex - composedStartIndex),
                                            endIndex + (composedEndIndex - composedStartIndex));
                }
            } catch (Exception e) {
                ErrorManager.println(e);
            }

            return new AttributedString(committed).getIterator();
        }

        public AttributedCharacterIterator cancelLatestCommittedText(
                                                                     AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) return new AttributedString("").getIterator();
            // Composed text goes first. Then the last committed range is deleted directly from the
            // box and its text returned. Returns null when no committed range was recorded.
            deleteComposedText(tb);
            if (latestCommittedText == null || latestCommittedTextStart == null) return null;
            tb.delete(latestCommittedTextStart.value, latestCommittedTextEnd.value);
            tb.setSelection(latestCommittedTextStart.value, latestCommittedTextStart.value);
            latestCommittedTextStart = null;
            latestCommittedTextEnd = null;
            updateGroups(tb);
            vcp.getRepaintable().repaint(tb);
            return latestCommittedText.getIterator();
        }

        public AttributedCharacterIterator getSelectedText(
                                                           AttributedCharacterIterator.Attribute[] attributes) {
            if (tb == null) return new AttributedString("").getIterator(attributes);
            // Uses the normalised selection, so with nothing selected the whole text is returned.
            int[] i = grabSelection();
            AttributedString s = tb.getAttributedString();
            return s.getIterator(attributes, i[0], i[1]);
        }
    }

    /**
     * Asks the box to start editing and reports whether it really is editing afterwards. A locked
     * or null box gives false.
     */
    private boolean enterEditingModeIfPossible(VisualTextBox tb) {
        if (tb != null && !isLocked(tb)) {
            tb.setEditing(true);
            return tb.isEditing();
        } else return false;
    }

    /**
     * Used as an action hook. It re-posts itself to the event dispatch thread before touching the
     * scroll pane.
     */
    protected Runnable caretVisible = new Runnable() {
        public void run() {
            if (SwingUtilities.isEventDispatchThread()) guaranteeCaretIsVisible();
            else SwingUtilities.invokeLater(this);
        }
    };

    /**
     * processKeyEvent is protected in Swing. Overriding it as public lets keyEvent feed events to
     * the text area from outside the subclass.
     */
    private static class MyTextArea extends JTextArea {
        private static final long serialVersionUID = 1L;

        public void processKeyEvent(KeyEvent e) {
            super.processKeyEvent(e);
        }
    }

    /**
     * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw (java.lang.NoClassDefFoundError)
                new java.lang.NoClassDefFoundError().initCause(x);
        }
    }

    // Entry used to get the update...
    static class Entry {
        /**
         * Weak references keep the registry from holding panels and models alive. Cleared entries
         * are removed by the blinker.
         */
        WeakReference vcp;
        WeakReference model;
        /**
         * Blink state last computed for this panel, compared in the blinker against the box's
         * drawCursor.
         */
        boolean showCursor = false;

        public Entry(VisualCanvasPanel v) {
            this(v, v.getSelectionModel());
        }

        public Entry(VisualCanvasPanel v, SelectionModel m) {
            vcp = new WeakReference(v);
            model = new WeakReference(m);
        }

        /**
         * Returns {panel, model} while both are reachable. If either has been collected, returns
         * null.
         */
        public Object[] getData() {
            Object r = vcp.get();
            Object c = model.get();
            if (r != null && c != null) { return new Object[] { r, c }; }
            return null;
        }

        /**
         * Two entries are equal when they refer to the identical panel and the identical selection
         * model.
         */
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Entry)) return false;
            Entry e = (Entry)obj;

            Object[] obj1 = getData();
            Object[] obj2 = e.getData();

            if (obj1[0] != obj2[0]) return false; // Assume you can't have the same vcp
            if (obj1[1] != obj2[1]) return false; // in two places.

            return true;
        }
    }
}
