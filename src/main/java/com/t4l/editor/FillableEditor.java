/*
 * Applies fills (solid colors, gradients, texture paints) either to the fillable items in the
 * current selection or, while the canvas panel is in a drawing mode, to a recorded paint kept for
 * shapes about to be drawn. Each setter first asks isRecordingPaint: in a drawing mode it edits an
 * OptionalFillContainer stored on the DocumentEditor under a per-mode key and refreshes the
 * controls. Otherwise it wraps the change in a SetFillAction run through the document's action
 * manager. Performed actions come back through processActionPerformed, which schedules a refresh
 * and copies the changed objects' fills into the recorded paint. Every instance adds itself to a
 * Vector on the document manager, so the static updateComponents can refresh all of them together.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FillableEditor extends Editor {

  public static final int MAX_COLORS_IN_GRADIENT = 10;
  /**
   * Key under which the document manager holds the Vector of every FillableEditor built against
   * it; the constructor creates it on first use and appends to it.
   */
  public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";

  /**
   * Posted with invokeLater from processActionPerformed, so the refresh runs on the event thread
   * after the current event finishes rather than in the middle of it.
   */
  Runnable updateRunnable =
      new Runnable() {
        @Override
        public void run() {
          updateComponents();
        }
      };

  /**
   * Last paint passed to setFill; getPaint falls back to it only when the lead selection is not
   * Fillable, so it stays null until setFill has run once.
   */
  Paint paint;

  /**
   * On each document-manager change, makes sure the current DocumentEditor holds exactly one inner
   * listener under its key: the stored one is reused, and a new one is made only when the lookup
   * returns null.
   */
  private ChangeListener docEditorListener =
      new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DocumentEditor docEditor = getDocumentEditor();
          // No document is open, so there is nothing to attach to yet.
          if (docEditor == null) {
            return;
          }
          ChangeListener docEditorListener =
              (ChangeListener) docEditor.get("fillableEditor.DocumentEditor.listener", null);
          if (docEditorListener == null) {
            docEditorListener =
                new ChangeListener() {
                  @Override
                  public void stateChanged(ChangeEvent e) {

                    // The inner listener refreshes the controls only while the canvas panel's mode
                    // matches one of this editor's workspace modes; with no panel it does nothing.
                    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                    if (vcp == null) {
                      return;
                    }
                    for (int index = 0; index < workspaceModes.length; index++) {
                      if (vcp.getMode() == workspaceModes[index]) {
                        updateComponents();
                      }
                    }
                  }
                };
            docEditor.set("fillableEditor.DocumentEditor.listener", docEditorListener);
          }
        }
      };

  /**
   * Created on the first chooseColor call and reused afterwards, so its state carries over between
   * dialogs.
   */
  private SimpleColorChooserPanel scc;

  // lazy loading
  static Class fillableClass;

  /**
   * With showForNewShapes true the editor is active in NO_MODE plus the three drawing modes
   * (shape, freehand, polygon), so it can edit the paint used for new shapes; with false it is
   * active only in NO_MODE.
   */
  public FillableEditor(ApplicationFrame appFrame, boolean showForNewShapes) {
    this(
        appFrame,
        showForNewShapes
            ? new int[] {
              VisualCanvasPanel.NO_MODE,
              VisualCanvasPanel.SHAPE_MODE,
              VisualCanvasPanel.FREEHAND_MODE,
              VisualCanvasPanel.POLYGON_MODE
            }
            : new int[] {VisualCanvasPanel.NO_MODE});
  }

  public FillableEditor(ApplicationFrame appFrame, int[] vcpModes) {
    // The superclass must run first because selectionModel and the document manager are used right
    // below.
    super(appFrame, vcpModes);
    getDocumentManager()
        .addActionListener(
            new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                processActionPerformed(e);
              }
            });
    getDocumentManager().addChangeListener(docEditorListener);
    // Runs the listener once by hand so a document editor that is already open gets its listener
    // without waiting for the next change event.
    docEditorListener.stateChanged(null);
    // Whenever the selection changes, the lead fillable's fill and active flag are copied into the
    // recorded paint, so a shape drawn next starts from the last selected object's look.
    selectionModel.addChangeListener(
        new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e) {
            Fillable leading = getLeadFillable();
            if (leading != null) {
              FillableEditor.recordPaint(leading, getVisualCanvasPanel());
            }
          }
        });

    // Shared registry of editors for this document manager; the first editor creates and stores
    // the Vector, and later ones append to the same instance.
    Vector v = (Vector) getDocumentManager().get(FILLABLE_EDITOR_KEY, null);
    if (v == null) {
      v = new Vector();
      getDocumentManager().set(FILLABLE_EDITOR_KEY, v);
    }
    v.add(this);
  }

  /**
   * Refreshes every editor registered on this DocumentEditor; if no FillableEditor was ever built
   * against it, the Vector is absent and the call returns quietly.
   */
  public static void updateComponents(DocumentEditor docEditor) {
    Vector v = (Vector) docEditor.get(FILLABLE_EDITOR_KEY, null);
    if (v == null) {
      return;
    }

    for (int index = 0; index < v.size(); index++) {
      Editor e = (Editor) v.get(index);
      e.updateComponents();
    }
  }

  /**
   * Hides the editor when the panel is in SHAPE_MODE, that mode is one of this editor's workspace
   * modes, and the current shape reports isLine true: a straight line has nothing to fill.
   * Example: shape mode with a line shape returns false, while shape mode with an IsLine shape
   * that is not a line returns true. All other cases defer to the superclass.
   */
  public boolean shouldShow() {
    for (int index = 0; index < workspaceModes.length; index++) {
      // if we've got a shape, and the shape is a line, return false
      if (appFrame.getVisualCanvasPanel().getMode() == workspaceModes[index]
          && appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
          && appFrame.getVisualCanvasPanel().getShape() instanceof IsLine) {
        return !appFrame.getVisualCanvasPanel().getShape().isLine();
      }
    }
    return super.shouldShow();
  }

  public boolean acceptsSelection() {
    // Capture mode rejects every selection before anything else is checked.
    if (appFrame.isCaptureMode()) {
      return false;
    }
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    // In any of the three drawing modes the editor edits the recorded paint, so it accepts no
    // matter what is selected.
    if (vcp != null
        && (vcp.getMode() == VisualCanvasPanel.SHAPE_MODE
            || vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
            || vcp.getMode() == VisualCanvasPanel.POLYGON_MODE)) {
      return true;
    }
    DocumentNode[] obj = getSelectionModel().getLeafObjects();
    return acceptsAllObjects(obj, true);
  }

  /**
   * The IsLine test runs first, so an IsLine object that is not currently a line is accepted even
   * if it is neither Fillable nor HasOptionalFill, and one that is a line is refused outright.
   */
  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof IsLine) {
      return !((IsLine) obj).isLine();
    }
    if (!(obj instanceof Fillable) && !(obj instanceof HasOptionalFill)) {
      return false;
    }
    return true;
  }

  /**
   * In a drawing mode only the recorded paint changes. Otherwise the paint is cached, recorded,
   * and applied to the fillable selection as one SetFillAction unless postEvent refuses. Any
   * exception along the way is caught here, so callers get no result or signal either way.
   */
  public void setFill(Paint p, Object eventKey) {
    if (isRecordingPaint()) {
      setRecordedPaint(p);
      return;
    }
    paint = p;
    try {
      // not sure if we always want the paint recorded
      recordPaint(p, getVisualCanvasPanel());
      DocumentNode[] f = getFillableSelection();
      // postEvent may replace entries of f in place, so the action receives the adjusted array.
      if (postEvent(f)) {
        DocumentEditor docEditor = getDocumentEditor();
        SetFillAction action = new SetFillAction(docEditor, f, p, true, eventKey);
        docEditor.getActionManager().perform(action);
      }
    } catch (Exception e2) {
      // TBD -- we need a locked exception thrown and an error message reported
    }
  }

  /**
   * Walks the selection in order and edits it in place: a scroll pane whose first child is HasText
   * is swapped for that child. A group anywhere returns true at once, skipping later entries. A
   * text box that is being edited with selection end -1 returns false, so the caller does not post
   * the fill.
   */
  protected boolean postEvent(Object[] sel) {
    for (int index = 0; index < sel.length; index++) {
      if (sel[index] instanceof VisualScrollPane
          && ((VisualScrollPane) sel[index]).getChildAt(0) instanceof HasText) {
        sel[index] = (HasText) ((VisualScrollPane) sel[index]).getChildAt(0);
      }
      if (sel[index] instanceof VisualGroup) {
        return true;
      }
      if (sel[index] instanceof VisualTextBox) {
        VisualTextBox t = (VisualTextBox) sel[index];
        // don't set the color if we are editing only part of the text
        if (t.isEditing() && t.getSelection()[1] == -1) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * False only when the lead fillable supports an optional fill. In a drawing mode the lead is the
   * recorded container, which always supports it, so this returns false there.
   */
  public boolean isFillRequired() {
    Object obj = getLeadFillable();
    if (obj instanceof HasOptionalFill) {
      return false;
    }
    return true;
  }

  /**
   * An optional fill reports its own flag; a plain Fillable always counts as active; with no lead
   * fillable the fill is inactive.
   */
  public boolean isFillActive() {
    Fillable fillable = getLeadFillable();
    if (fillable instanceof HasOptionalFill) {
      HasOptionalFill h = (HasOptionalFill) fillable;
      return h.isFillActive();
    }
    if (fillable != null) {
      return true;
    }
    return false;
  }

  public boolean showFileFills() {
    return false;
  }

  /**
   * Black is returned when no document is open. Otherwise the lead fillable's fill is used, which
   * in a drawing mode is the recorded paint; with no Fillable lead it falls back to the cached
   * field.
   */
  public Paint getPaint() {
    DocumentEditor docEditor = getDocumentEditor();
    if (docEditor == null) {
      return Color.black;
    }

    Object obj = getLeadFillable();
    if (obj instanceof Fillable) {
      return ((Fillable) obj).getFill();
    } else {
      return paint;
    }
  }

  public boolean setNumberOfColors(int colors, Object eventKey) {
    // In a drawing mode the gradient is rebuilt with the new color count and stored; the result is
    // false when the rebuilt paint equals the old one.
    if (isRecordingPaint()) {
      Paint paint = getRecordedPaint();
      paint = SetFillAction.setNumberOfColors(paint, colors, null);
      return setRecordedPaint(paint);
    }

    // The outer catch turns runtime failures into false, and the inner catch does the same for
    // locked objects, so no exception reaches the caller.
    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, SetFillAction.TYPE_NUMBER_OF_COLORS, colors, eventKey);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        // TBD: we need to bring up an error message here
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean chooseTexturePaintFile() {
    return chooseTexturePaintFile(false);
  }

  /**
   * Collects what the texture dialog needs from the leading selection: its bounds (untransformed
   * for canvas members) and a size limit taken from the canvas, or from the selection itself when
   * it is a VisualCanvas. Without bounds the rectangle stays null and both limits stay -1.
   */
  public boolean chooseTexturePaintFile(boolean stretchToSelection) {

    Object leadingSelection = selectionModel.getLeadingSelection();
    Paint oldPaint = null;
    Rectangle2D rectangle = null;
    int maxWidth = -1;
    int maxHeight = -1;

    if (leadingSelection instanceof HasBounds) {

      if (leadingSelection instanceof VisualMember) {

        rectangle = ((VisualMember) leadingSelection).getUntransformedBounds();
        VisualCanvas vc = ((VisualMember) leadingSelection).getCanvas();
        maxWidth = vc.getWidth();
        maxHeight = vc.getHeight();

      } else {
        rectangle = ((HasBounds) leadingSelection).getBounds();
      }

      if (leadingSelection instanceof VisualCanvas) {
        maxWidth = ((VisualCanvas) leadingSelection).getWidth();
        maxHeight = ((VisualCanvas) leadingSelection).getHeight();
      }
    }

    if (leadingSelection instanceof Fillable) {
      oldPaint = ((Fillable) leadingSelection).getFill();
    }

    Paint newPaint;
    try {
      newPaint =
          SetFillAction.getTexturePaint(
              (File) null, oldPaint, rectangle, appFrame, stretchToSelection, maxWidth, maxHeight);
    } catch (UserCancelledException e) {
      newPaint = null;
    }
    if (newPaint != null) {
      setFill(newPaint, null);
      return true;
    }
    // Nothing was chosen, so the controls are refreshed to show the existing fill again.
    updateComponents();
    return false;
  }

  /**
   * The dialog starts from the current fill when it is a plain Color and from gray for gradients
   * or textures. The fill changes only when the dialog returns 1 and the chosen color differs from
   * the starting one; picking the same color returns false.
   */
  public boolean chooseColor(String dialogName) {
    if (scc == null) {
      scc = new SimpleColorChooserPanel();
    }

    Paint p = getPaint();
    Color c1 = Color.gray;
    if (p instanceof Color) {
      c1 = (Color) p;
    }

    scc.setColor(c1);
    scc.load();
    if (scc.showDialog(appFrame, dialogName) == 1) {
      Color c2 = scc.getColor();
      if (!c1.equals(c2)) {
        setFill(c2, null);
        return true;
      }
    }
    return false;
  }

  /**
   * In a drawing mode the texture becomes the recorded paint directly; otherwise it is applied to
   * the fillable selection as one action.
   */
  public boolean setFillToTexturePaint(IsTexturePaint p, Object eventKey) {
    if (isRecordingPaint()) {
      return setRecordedPaint(p);
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, p, eventKey);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Recording means the panel exists and is in any mode other than NO_MODE, for example shape,
   * polygon or freehand.
   */
  public boolean isRecordingPaint() {
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    if (vcp == null) {
      return false;
    }

    int mode = vcp.getMode();
    if (mode == VisualCanvasPanel.NO_MODE) {
      return false;
    }
    return true;
  }

  protected Paint getRecordedPaint() {
    OptionalFillContainer c = getRecordedPaintContainer();
    if (c == null) {
      return Color.white;
    }
    return c.paint;
  }

  protected OptionalFillContainer getRecordedPaintContainer() {
    return getRecordedPaintContainer(getVisualCanvasPanel());
  }

  /**
   * Picks the storage key from the mode: freehand uses "paint.freehand", NO_MODE uses
   * "paint.normal", and every other mode shares "paint.other", so shape and polygon drawing use
   * the same recorded paint. A missing entry is created as light gray (235,235,235), inactive for
   * freehand and active otherwise, and stored for next time. With no panel a fresh white container
   * is returned but not stored, so edits to it are not kept.
   */
  protected static OptionalFillContainer getRecordedPaintContainer(VisualCanvasPanel vcp) {
    if (vcp == null) {
      return new OptionalFillContainer(Color.white, true);
    }

    int mode = vcp.getMode();
    DocumentEditor docEditor = vcp.getDocumentEditor();
    String modeID;

    if (mode == VisualCanvasPanel.FREEHAND_MODE) {
      modeID = "freehand";
    } else {
      if (mode == VisualCanvasPanel.NO_MODE) {
        modeID = "normal";
      } else {
        modeID = "other";
      }
    }

    OptionalFillContainer c =
        (OptionalFillContainer) docEditor.get("paint." + modeID, null);

    if (c == null) {
      if (mode == VisualCanvasPanel.FREEHAND_MODE) {
        c = new OptionalFillContainer(new Color(235, 235, 235), false);
      } else {
        c = new OptionalFillContainer(new Color(235, 235, 235), true);
      }
      docEditor.set("paint." + modeID, c);
    }

    return c;
  }

  /**
   * Returns false and skips the refresh when the new paint equals the stored one. Otherwise it
   * stores the paint, refreshes these controls, and asks the shape-adding mode to re-read
   * attributes from the editors so the shape being drawn follows the change.
   */
  protected boolean setRecordedPaint(Paint p) {
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    OptionalFillContainer ofc = getRecordedPaintContainer(vcp);
    if (ofc.paint.equals(p)) {
      return false;
    }

    ofc.paint = p;

    updateComponents();
    AbstractModeListener.ShapeAddingMode.refreshAttributesFromEditors(vcp);

    return true;
  }

  protected boolean setRecordedPaintActive(boolean active) {
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    if (vcp == null) {
      return false;
    }

    OptionalFillContainer c = getRecordedPaintContainer(vcp);
    // The result is computed before the assignment: true only when the flag actually flips, and
    // only then are the controls refreshed.
    boolean returnValue = c.active != active;
    c.active = active;
    if (returnValue) {
      updateComponents();
    }
    return returnValue;
  }

  public boolean setColor(int i, Color c, Object eventKey) {
    if (isRecordingPaint()) {
      Paint paint = getRecordedPaint();
      paint = SetFillAction.setColor(c, i, paint);
      return setRecordedPaint(paint);
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      // The chosen color is also stored on the document editor under "fill" before the action
      // runs, so it is saved even if the action later hits a locked object.
      docEditor.set("fill", c);

      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, i, c, true, eventKey);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        // TBD: we need to bring up an error message here
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean setOpacity(int i, float f, Object eventKey) {
    if (isRecordingPaint()) {
      Paint paint = getRecordedPaint();
      paint = SetFillAction.setOpacity(f, i, paint);
      return setRecordedPaint(paint);
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, i, f, eventKey);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean setFillActive(boolean b) {
    if (isRecordingPaint()) {
      return setRecordedPaintActive(b);
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, SetFillAction.TYPE_ACTIVE, b);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean setFillType(int type, Object eventKey) {
    if (isRecordingPaint()) {
      Paint paint = getRecordedPaint();
      // With no real shape to size against, a 100 by 100 rectangle at the origin serves as the
      // reference bounds for the new paint type.
      paint = SetFillAction.setPaintType(paint, type, null, new Rectangle(0, 0, 100, 100));
      return setRecordedPaint(paint);
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        // The type change and the activation go into one CombinedAction, so a single undo reverts
        // both and a changed type never leaves the fill inactive.
        SetFillAction changeType = new SetFillAction(docEditor, selection, SetFillAction.TYPE_PAINT_TYPE, type, eventKey);
        SetFillAction activate = new SetFillAction(docEditor, selection, SetFillAction.TYPE_ACTIVE, true);
        CombinedAction a = new CombinedAction(changeType, activate);
        docEditor.getActionManager().perform(a);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean setFillCyclic(boolean b) {
    if (isRecordingPaint()) {
      Paint paint = getRecordedPaint();
      paint = SetFillAction.setCyclic(b, paint);
      return setRecordedPaint(paint);
    }
    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }
      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, SetFillAction.TYPE_CYCLIC, b);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  public boolean setFillCircular(boolean b) {
    // In a drawing mode only switching to a circular gradient is supported; passing false returns
    // false and leaves the recorded paint as it was.
    if (isRecordingPaint()) {

      if (b) {
        Paint paint = getRecordedPaint();
        paint = SetFillAction.setPaintToCircularGradient(paint, null, new Rectangle(0, 0, 100, 100));
        return setRecordedPaint(paint);
      } else {
        // TBD: allow a rectangular gradient
        return false;
      }
    }

    try {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor == null) {
        return false;
      }

      DocumentNode[] selection = getFillableSelection();
      try {
        SetFillAction action = new SetFillAction(docEditor, selection, SetFillAction.TYPE_CIRCULAR, b);
        docEditor.getActionManager().perform(action);
        return true;
      } catch (LockedException e) {
        return false;
      }
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * In a drawing mode the single recorded container is returned as the only fillable; otherwise
   * the fillable selection is copied element by element into a Fillable array of the same length.
   */
  public Fillable[] getFillables() {
    if (isRecordingPaint()) {
      OptionalFillContainer c = getRecordedPaintContainer();
      if (c == null) {
        return new Fillable[0];
      }
      return new Fillable[] {c};
    }
    DocumentNode[] selection = getFillableSelection();
    Fillable[] fillables = new Fillable[selection.length];
    System.arraycopy(selection, 0, fillables, 0, selection.length);
    return fillables;
  }

  public DocumentNode[] getFillableSelection() {
    DocumentNode[] obj = selectionModel.getSelection();
    // The Fillable class is looked up by name on the first call and cached in the static field, so
    // later calls reuse it.
    return DocumentNodeUtils.isolateInstancesOf(
        obj, fillableClass == null ? (fillableClass = loadClass("com.t4l.awt.Fillable")) : fillableClass);
  }

  public static HasOptionalFill getRecordedPaint(VisualCanvasPanel vcp) {
    OptionalFillContainer c = getRecordedPaintContainer(vcp);
    if (c == null) {
      return new OptionalFillContainer(Color.white, true);
    }
    return c;
  }

  /**
   * Replaces only the recorded paint for the panel's current mode and leaves the active flag
   * unchanged; a null panel does nothing.
   */
  public static void recordPaint(Paint p, VisualCanvasPanel vcp) {
    if (vcp == null) {
      return;
    }

    OptionalFillContainer c = getRecordedPaintContainer(vcp);
    c.paint = p;
  }

  /**
   * Copies the recorded fill onto a target such as a newly drawn shape; the active flag is copied
   * only when the target supports an optional fill.
   */
  public static void assignRecordedPaint(Fillable f, VisualCanvasPanel vcp) {
    OptionalFillContainer source = getRecordedPaintContainer(vcp);
    f.setFill(source.getFill());
    if (f instanceof HasOptionalFill) {
      HasOptionalFill hof = (HasOptionalFill) f;
      hof.setFillActive(source.isFillActive());
    }
  }

  /**
   * A null fillable resets the recording to active white. A plain Fillable updates only the paint
   * and keeps the previous active flag, while an optional fill also copies its own flag.
   */
  public static void recordPaint(Fillable fillable, VisualCanvasPanel vcp) {
    if (vcp == null) {
      return;
    }

    OptionalFillContainer c = getRecordedPaintContainer(vcp);

    if (fillable == null) {
      c.paint = Color.white;
      c.active = true;
    } else {
      c.paint = fillable.getFill();
      if (fillable instanceof HasOptionalFill) {
        c.active = ((HasOptionalFill) fillable).isFillActive();
      }
    }
  }

  /**
   * In a drawing mode the recorded container plays the lead role, so every getter and setter works
   * on it; otherwise the lead selection counts only when it is Fillable.
   */
  public Fillable getLeadFillable() {
    if (isRecordingPaint()) {
      OptionalFillContainer c = getRecordedPaintContainer();
      if (c == null) {
        return null;
      }
      return c;
    }
    if (selectionModel.getLeadingSelection() instanceof Fillable) {
      return (Fillable) selectionModel.getLeadingSelection();
    }
    return null;
  }

  /**
   * Only SetFillAction events are handled. The refresh is queued rather than run now, and each
   * changed object's fill is recorded in turn, so the recording ends with the fill of the last
   * object in the list.
   */
  protected void processActionPerformed(ActionEvent e) {
    Action action = (Action) e.getSource();
    if (action instanceof SetFillAction) {
      SetFillAction s = (SetFillAction) action;
      SwingUtilities.invokeLater(updateRunnable);
      Object[] obj = s.getChangedObjects();
      for (int i = 0; i < obj.length; i++) {
        recordPaint((Fillable) obj[i], getVisualCanvasPanel());
      }
    }
  }

  /**
   * Mutable holder for a recorded paint and its active flag. It is shared through the
   * DocumentEditor and changed in place by the static helpers, so every editor on the same
   * document sees the same values.
   */
  public static class OptionalFillContainer implements HasOptionalFill {
    boolean active = true;
    Paint paint = new Color(235, 235, 235);

    public OptionalFillContainer(Paint paint, boolean active) {
      setFill(paint);
      setFillActive(active);
    }

    public OptionalFillContainer(HasOptionalFill hof) {
      // The fill goes through MiscAWT.clonePaint before it is stored, and the active flag is taken
      // from the source.
      setFill(MiscAWT.clonePaint(hof.getFill()));
      setFillActive(hof.isFillActive());
    }

    /**
     * Freehand mode starts with the fill inactive; NO_MODE, polygon, shape and any other mode keep
     * the field defaults of active light gray.
     */
    public OptionalFillContainer(int vcpMode) {

      if (vcpMode == VisualCanvasPanel.NO_MODE
          || vcpMode == VisualCanvasPanel.POLYGON_MODE
          || vcpMode == VisualCanvasPanel.SHAPE_MODE) {}
      else if (vcpMode == VisualCanvasPanel.FREEHAND_MODE) {
        setFillActive(false);
      }
    }

    @Override
    public boolean isFillActive() {
      return active;
    }

    @Override
    public void setFillActive(boolean b) {
      active = b;
    }

    @Override
    public Paint getFill() {
      return paint;
    }

    @Override
    public void setFill(Paint paint) {
      this.paint = paint;
    }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, keeping the original exception
   * as its cause, so getFillableSelection needs no checked-exception handling.
   */
  static Class loadClass(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException cause) {
      throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(cause);
    }
  }
}
