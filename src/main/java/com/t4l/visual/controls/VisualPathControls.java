package com.t4l.visual.controls;

import com.obberex.geom.Spiral2D;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Defines the editing controls for paths that cause a VisualComponent to
 * animate.
 */
public class VisualPathControls extends VisualComponentControls implements ObjAnimationPropertiesConstants {

    /**
     * Used by the ArrowStroke to scale the arrow head.
     */
    private static final float ARROW_HEAD_SCALE_FACTOR = 2.0f;

    /**
     * The width of the dashed line stroke.
     */
    private static final float DASHED_STROKE_WIDTH = 3;

    /**
     * Used to draw a dashed line to indicate the animation path(s) for the
     * selected objects.
     */
    protected static final DashedLineStroke DASHED_LINE_STROKE = new DashedLineStroke(DASHED_STROKE_WIDTH);

    /**
     * The controls behave differently when a particular action (ex: defining a
     * trigger) is active.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * The controls behave differently when a particular action (ex: defining a
     * trigger) is active. In this case, the user is creating a custom path.
     */
    public static final int MODE_CREATE_CUSTOM_PATH = 1;

    /**
     * The controls behave differently when a particular action (ex: defining a
     * trigger) is active. In this case, the user is choosing a trigger.
     */
    public static final int MODE_CHOOSE_TRIGGER = 2;

    /**
     * The image drawn over the trigger of a selected member's animation. It is
     * loaded once and shared by all instances.
     */
    private static BufferedImage triggerImage;

    // load the one instance of triggerImage
    static {
        // The resource is looked up relative to this class's package. A missing or unreadable
        // image makes class initialization fail, so the class cannot load without it.
        try {
            triggerImage = ImageIO.read(VisualPathControls.class.getResource("resources/triggerImage.png"));
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * The VisualCanvasPanel (a.k.a. the VCP).
     */
    VisualCanvasPanel vcp;

    /**
     * The Canvas we get from the VCP.
     */
    VisualCanvas canvas;

    /**
     * The SelectionModel that the VCP uses.
     */
    SelectionModel selModel;

    /**
     * The VisualMembers we display controls for.
     */
    VisualMember[] targetVMs = new VisualMember[0];

    /**
     * Controls for manipulating the animation path.
     */
    VisualPathHandles pathHandles;

    /**
     * The current time used by this control object.
     */
    float time = 0;

    /**
     * The EventKey we pulled from a MouseEvent when a mouse button was pushed.
     */
    private Long mouseEventKey;

    /**
     * This object is active?
     */
    boolean active = true;

    /**
     * If this variable is set to a non-null value, then we're creating a custom
     * path by dragging. The variable defines the member whose path is being
     * set.
     */
    VisualMember defineCustomPathTarget;

    /**
     * Our mode.
     */
    int mode = MODE_DEFAULT;

    /**
     * The objects listening to changes in our state.
     */
    Vector changeListeners = new Vector();

    /**
     * Whether fading is shown as active.
     */
    private boolean fadingActive = false;

    /**
     * The offset from the pressed point to the center of the member whose
     * custom path is being drawn.
     */
    private double clickOffsetX = 0;

    /**
     * The offset from the pressed point to the center of the member whose
     * custom path is being drawn.
     */
    private double clickOffsetY = 0;

    /**
     * Collects the points of a custom path while it is being drawn.
     */
    private SimpleVectorizer vectorizer = null;

    /**
     * The initial point of a mouse drag.
     */
    private Point2D clickLoc;

    /**
     * The offset from clickLoc to the current mouse drag location.
     */
    private double draggingDX = 0;

    /**
     * The offset from clickLoc to the current mouse drag location.
     */
    private double draggingDY = 0;

    /**
     * This key is the client property under which the VisualPathControls are
     * stored.
     */
    private static final String VISUAL_PATH_CONTROLS_KEY = "visualPathControlsKey";

    /**
     * Creates the path controls for the argument. There should be exactly one
     * VisualPathControls per VCP.
     */
    public VisualPathControls(VisualCanvasPanel vcp) {
        super();
        if (null == vcp) {
            throw new IllegalArgumentException("Cannot create VisualPathControls with a null VisualCanvasPanel " + "argument");
        }
        this.vcp = vcp;
        // Registering here lets get(vcp) find these controls. A second instance on the same panel
        // would take the first one's place for get.
        vcp.putClientProperty(VISUAL_PATH_CONTROLS_KEY, this);

        pathHandles = new VisualPathHandles(vcp);
        // Selection changes and performed actions both refresh the targets, so the target list
        // follows both.
        vcp.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateTargetVMs();
            }
        });

        vcp.getActionManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateTargetVMs();
            }
        });
    }

    /**
     * Indicates whether or not a custom path is currently being defined.
     */
    protected boolean isDragCreatingCustomPath() {
        return defineCustomPathTarget != null;
    }

    /**
     * Sets whether fading is shown as active, and repaints.
     */
    public void setFadingActive(boolean b) {
        fadingActive = b;
        vcp.repaint();
    }

    /**
     * Returns whether fading is shown as active.
     */
    public boolean isFadingActive() {
        return fadingActive;
    }

    /**
     * Sets the member whose custom path is being drawn.
     * 
     * @param m
     *            If this argument is <CODE>null</CODE>, then we're done setting a
     *            custom path. Otherwise, the custom path for the m is being
     *            set.
     */
    protected void setDragCreatingCustomPath(VisualMember m) {
        // With the same target there is nothing to update.
        if (m == defineCustomPathTarget) {
            return;
        }
        defineCustomPathTarget = m;
        updateTransformControls();

    }

    /**
     * We show no TransformControls while a custom path is being drawn or when
     * there is any animation.
     */
    protected void updateTransformControls() {

        VisualTransformControls vtc = VisualTransformControls.get(vcp);
        // Transform controls are hidden during a custom path drag, and whenever any selected
        // member's fraction is not 0. The loop stops at the first such member.
        boolean somethingIsAnimating = false;
        DocumentNode[] selection = vcp.getSelectionModel().getSelection();
        for (int idx = 0; !somethingIsAnimating && idx < selection.length; idx++) {
            if (selection[idx] instanceof VisualMember) {
                VisualMember m = (VisualMember) selection[idx];
                if (getCurrentFraction(m) != 0) {
                    somethingIsAnimating = true;
                }
            }
        }

        boolean visible = !isDragCreatingCustomPath() && !somethingIsAnimating;
        vtc.setVisible(visible);
    }

    /**
     * Returns the cursor the path handles ask for, or <CODE>null</CODE>.
     */
    public Cursor getCursor(MouseEvent e, Point2D p) {
        Cursor returnCursor = null;

        Cursor c = pathHandles.getCursor(e, p);
        if (c != null) {
            return c;
        }
        return returnCursor;
    }

    /**
     * Our target VMs change when 1) our selection model changes, or 2) we learn
     * that something has animated.
     */
    protected void updateTargetVMs() {
        // Keeps the selected members that support object animation and are not locked, in
        // selection order. That order fixes the handle numbering. Rejected entries of the
        // selection array are set to null as a mark.
        VisualMember[] newArray = new VisualMember[0];
        Object[] obj = vcp.getSelectionModel().getSelection();
        int ctr = 0;
        for (int idx = 0; idx < obj.length; idx++) {
            if (obj[idx] instanceof VisualMember && ((VisualMember) obj[idx]).isObjectAnimationSupported() && !((VisualMember) obj[idx]).isLocked()) {
                ctr++;
            } else {
                obj[idx] = null;
            }
        }
        newArray = new VisualMember[ctr];
        ctr = 0;
        for (int idx = 0; idx < obj.length; idx++) {
            if (obj[idx] != null) {
                newArray[ctr++] = (VisualMember) obj[idx];
            }
        }

        canvas = vcp.getCanvas();
        // targetVMs is replaced and the handles repainted only when the members or their order
        // changed.
        if (!shallowEquals(targetVMs, newArray)) {
            targetVMs = newArray;
            pathHandles.repaint(false);
            pathHandles.repaint(true);
        }
    }

    /**
     * Does a shallow comparison, comparing the objects by reference. If both
     * args are an empty array, this method will also return <CODE>true</CODE>.
     * Either arg can be <CODE>null</CODE>.
     */
    private static boolean shallowEquals(Object[] array1, Object[] array2) {
        if (array1 == null && array2 == null) {
            return true;
        } else if (array1 == null || array2 == null) {
            return false;
        } else {
            if (array1.length != array2.length) {
                return false;
            }

            for (int idx = 0; idx < array1.length; idx++) {
                // The comparison is by reference and by position, so the same members in a new
                // order count as a change.
                if (array1[idx] != array2[idx]) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Accessor for VisualPathControls.
     */
    public static VisualPathControls get(VisualCanvasPanel vcp) {
        return (VisualPathControls) vcp.getClientProperty(VISUAL_PATH_CONTROLS_KEY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.controls.VisualComponentControls#contains(com.t4l.visual.VisualComponent, java.awt.geom.Point2D)
     */
    public boolean contains(VisualComponent c, Point2D p) {
        if (pathHandles.contains(c, p)) {
            return true;
        }

        // In the two special modes every point belongs to these controls, so every click on the
        // canvas reaches them.
        if (mode == MODE_CREATE_CUSTOM_PATH) {
            return true;
        }

        if (mode == MODE_CHOOSE_TRIGGER) {
            return true;
        }

        return false;
    }

    /**
     * Passes the notification on to the path handles, and ends any custom
     * path drag when a mouse release was consumed.
     */
    public void eventWasConsumed(AWTEvent e) {
        pathHandles.eventWasConsumed(e);

        // Any custom path drag ends when a release was consumed elsewhere, so the drag state does
        // not outlive the gesture.
        if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_RELEASED) {
            setDragCreatingCustomPath(null);
        }
    }

    /**
     * Finds the first point in a shape. Returns <CODE>null</CODE> if the shape
     * is <CODE>null</CODE>, empty, or does not begin with a move.
     * 
     * @param t
     *            This transform is applied to the shape before querying it. If
     *            it is not <CODE>null</CODE>, then all points reflect this
     *            transform.
     */
    protected static Point2D getStartingPoint(Shape shape, AffineTransform t) {
        if (shape == null) {
            return null;
        }
        PathIterator i = shape.getPathIterator(t);
        if (i == null || i.isDone()) {
            return null;
        }
        float[] coords = new float[6];
        if (!i.isDone()) {
            int segmentType = i.currentSegment(coords);
            // Only the first segment is read. The result is in the path's own frame, not shifted
            // to the member's center.
            if (segmentType != PathIterator.SEG_MOVETO) {
                return null;
            }
            return new Point2D.Float(coords[0], coords[1]);
        } else {
            return null;
        }
    }

    /**
     * Indicates if the argument is one of the objects that these controls edit.
     */
    protected boolean isTargetVM(VisualComponent c) {
        for (int idx = 0; idx < targetVMs.length; idx++) {
            if (targetVMs[idx] == c) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.controls.
     * VisualComponentControls#getBounds(com.t4l.visual
     * .VisualComponent)
     */
    public Rectangle getBounds(VisualComponent c) {
        if (isTargetVM(c)) {

            // Path bounds are taken in screen space, with the path moved so it starts at the
            // member's center, as paint draws it.
            VisualMember m = (VisualMember) c;
            ObjectAnimationSequence animSeq = m.getObjectAnimationSequence();
            if (animSeq == null || !animSeq.isEnabled()) {
                return null;
            }
            Shape path = animSeq.getPath();
            Rectangle sum = null;
            try {
                Point2D startingPoint = getStartingPoint(path, null);
                if (startingPoint != null) {
                    Rectangle2D r = m.getBoundsWithoutEffects();
                    Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    double dx = centerPoint.getX() - startingPoint.getX();
                    double dy = centerPoint.getY() - startingPoint.getY();
                    AffineTransform transform = vcp.calculateTransform();
                    transform.concatenate(AffineTransform.getTranslateInstance(dx, dy));
                    sum = MiscAWT.getBounds(path, transform, null).getBounds();
                    double sx = animSeq.getScaleX();
                    double sy = animSeq.getScaleY();
                    // The box grows on each side by half the member's size times the animation
                    // scale. A member 40 wide with scaleX 2 adds 40 on the left and 40 on the
                    // right.
                    sum.setFrame(sum.getX() - r.getWidth() / 2 * sx, sum.getY() - r.getHeight() / 2 * sy, sum.getWidth() + r.getWidth() * sx, sum.getHeight() + r.getHeight() * sy);

                    if (pathHandles.isActive()) {
                        Rectangle handleBounds = pathHandles.getBounds();
                        if (handleBounds != null) {
                            sum.add(handleBounds);
                        }
                    }

                    // Only the left and top edges move out, by the size of the drag.
                    sum.width += Math.abs(draggingDX);
                    sum.height += Math.abs(draggingDY);
                    sum.x -= Math.abs(draggingDX);
                    sum.y -= Math.abs(draggingDY);

                    // Pad the bounds by 10 pixels on each side.
                    sum.x -= 10;
                    sum.y -= 10;
                    sum.width += 20;
                    sum.height += 20;
                }
            } catch (EmptyShapeException ese) {
            }
            // The trigger's bounds are added even when the path has no start point or is empty, so
            // sum can come from the trigger alone. It stays null when neither the path nor the
            // trigger adds anything.
            if (animSeq.getTriggerID() != null) {
                VisualComponent trigger = (VisualComponent) m.getDocument().getObjectID(animSeq.getTriggerID().longValue());
                if (trigger != null) {
                    Rectangle2D r = vcp.transformToScreen(VisualMember.getBoundsWithoutEffects(trigger));
                    if (sum == null) {
                        sum = r.getBounds();
                    } else {
                        sum.add(r.getBounds());
                    }
                }
            }

            return sum;

        } else {
            return null;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.controls.
     * VisualComponentControls#paint(java.awt.Graphics2D,
     * com.t4l.visual.VisualComponent)
     */
    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Called once per component: a target member gets its animated look here. c == null is the
        // overlay pass for trigger marks, paths and handles. The canvas itself is never painted
        // here.
        if (canvas != null && c != null && c != canvas) {
            boolean isTarget = isTargetVM(c);
            if (isTarget) {
                VisualMember targetVM = (VisualMember) c;
                ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
                if (null == animSeq) {
                    return false;
                }
                float fraction = getCurrentFraction(targetVM);
                if (isDragCreatingCustomPath()) {
                    // Show the member faded at its place, and opaque where it is dragged to.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                    c.paint(g, false);
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                    g.translate(draggingDX, draggingDY);
                    targetVM.paint(g, false);
                    g.translate(-draggingDX, -draggingDY);
                    return true;
                }
                // A member away from its start is drawn at its animated place. A faint copy stays
                // at its own place only when the animation keeps full opacity throughout.
                if (fraction != 0) {
                    if (animSeq.getInitialOpacity() == 1.0 && animSeq.getFinalOpacity() == 1.0) {
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                        c.paint(g, false);
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                    }
                    animSeq.paint(g, targetVM, getCurrentFraction(targetVM));
                    return true;
                }
                return false;
            }
        } else if (canvas != null && c == null) {
            // Resets any translucency left by earlier passes.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            for (int idx = 0; idx < targetVMs.length; idx++) {
                VisualMember targetVM = targetVMs[idx];
                ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
                if (animSeq != null && animSeq.isEnabled()) {
                    // Only TRIGGER_SELECT gets the trigger image, centered on the trigger's screen
                    // bounds.
                    if (animSeq.getTriggerID() != null && animSeq.getTriggerType() == ObjectAnimationSequence.TRIGGER_SELECT) {
                        VisualComponent trigger = (VisualComponent) targetVM.getDocument().getObjectID(animSeq.getTriggerID().longValue());
                        if (trigger != null) {
                            Rectangle2D triggerBounds = vcp.transformToScreen(VisualMember.getBoundsWithoutEffects(trigger));
                            g.setTransform(screenTransform);
                            g.drawImage(triggerImage, (int) (triggerBounds.getCenterX() - triggerImage.getWidth() / 2), (int) (triggerBounds.getCenterY() - triggerImage.getHeight() / 2), null);

                        }
                    }
                }
            }
            if (isActive()) {
                // Paint the animation paths
                for (int idx = 0; idx < targetVMs.length; idx++) {
                    VisualMember targetVM = targetVMs[idx];
                    ObjectAnimationSequence animSeq = targetVM.getObjectAnimationSequence();
                    if (animSeq != null && animSeq.isEnabled()) {

                        Shape path;
                        // While a custom path is being drawn, the path in progress replaces each
                        // target's stored path.
                        if (vectorizer != null) {
                            path = getShape(vectorizer);
                        } else {
                            path = animSeq.getPath();
                        }

                        if (null != path) {

                            // Working on a copy of g keeps stroke and color changes out of later
                            // passes.
                            Graphics2D g2 = (Graphics2D) g.create();
                            Point2D startingPoint = getStartingPoint(path, null);
                            if (startingPoint != null) {

                                g2.setColor(Color.RED);
                                // A custom path gets an arrowhead at its end. Other kinds use the
                                // plain dashed stroke.
                                if (isCustomPath(targetVM)) {
                                    ArrowStroke arrowStroke = new ArrowStroke(ArrowStroke.ARROW_END, ARROW_HEAD_SCALE_FACTOR, DASHED_LINE_STROKE);
                                    g2.setStroke(arrowStroke);
                                } else {
                                    g2.setStroke(DASHED_LINE_STROKE);
                                }

                                Rectangle2D r = VisualMember.getBoundsWithoutEffects(targetVM);
                                Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
                                centerPoint = vcp.transformToScreen(centerPoint);
                                startingPoint = vcp.transformToScreen(startingPoint);

                                // This shift puts the path's start on the member's center on
                                // screen.
                                double dx = centerPoint.getX() - startingPoint.getX();
                                double dy = centerPoint.getY() - startingPoint.getY();
                                g2.setTransform(screenTransform);
                                g2.translate(dx, dy);
                                g2.draw(vcp.calculateTransform().createTransformedShape(path));
                                g2.translate(-dx, -dy);
                            }
                            g2.dispose();
                        }
                    }
                }

                Graphics2D g2 = (Graphics2D) g.create();
                pathHandles.paint(g2, c, screenTransform, abstractTransform);
                g2.dispose();
                return true;

            } else {
                // When inactive, only the trigger marks are drawn, and the pass still reports that
                // it painted.
                return true;
            }
        }
        // We don't paint that object
        return false;
    }

    /**
     * Returns the time at which these controls render the animation.
     */
    public float getTime() {
        return time;
    }

    /**
     * Sets the time at which these controls render the animation, and
     * repaints.
     * 
     * @return <code>true</code> if the time changed.
     */
    public boolean setTime(float time) {
        // The float comparison is exact. Any change repaints and rechecks whether the transform
        // controls are visible.
        if (this.time == time) {
            return false;
        }
        this.time = time;
        vcp.repaint();
        updateTransformControls();
        return true;
    }

    /**
     * Tells you the current fraction of the argument's object animation at our
     * current time. Returns <code>0</code> if the argument is
     * <code>null</code>, does not support object animation, or its animation
     * is not enabled.
     */
    public float getCurrentFraction(VisualMember m) {
        if (m == null) {
            return 0;
        }
        if (!m.isObjectAnimationSupported()) {
            return 0;
        }
        ObjectAnimationSequence seq = m.getObjectAnimationSequence();
        // This assumes that a member supporting object animation always has a sequence.
        if (!seq.isEnabled()) {
            return 0;
        }
        return seq.convertToFraction(time, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.visual.controls.VisualComponentControls#processEvent(java.awt.AWTEvent)
     */
    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (e instanceof MouseEvent && ((MouseEvent) e).getID() == MouseEvent.MOUSE_PRESSED) {
            // The press time becomes the event key passed to setShape by every edit of this
            // gesture, handle drags included.
            mouseEventKey = new Long(((MouseEvent) e).getWhen());
        }

        // The handles see the event first, and only while active.
        if (isActive() && pathHandles.processEvent(e, m, p, screenTransform, abstractTransform)) {
            return true;
        } else if (e instanceof MouseEvent) {
            boolean consumeEvt = processMouseEvent((MouseEvent) e, m, p, screenTransform, abstractTransform);
            return consumeEvt;
        } else if (e instanceof KeyEvent) {
            return processKeyEvent((KeyEvent) e, m, screenTransform, abstractTransform);

        } else {
            return false;
        }
    }

    protected boolean processKeyEvent(KeyEvent e, VisualMember m, AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // setTrigger already returns to default mode when there are targets. This setMode call
            // covers the case with none.
            if (mode == MODE_CHOOSE_TRIGGER) {
                setTrigger(null);
                setMode(MODE_DEFAULT);
                return true;
            } else if (mode == MODE_CREATE_CUSTOM_PATH) {
                setMode(MODE_DEFAULT);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts from a Vectorizer to a Shape. Internally, it writes the path as
     * a string, drops the closing segments, then sends it back through
     * MiscAWT.inputShape(String).
     */
    protected Shape getShape(Vectorizer v) {
        // Removing every "z" drops the close commands, so the custom path stays open. This relies
        // on MiscAWT's string form using "z" only for closes.
        Shape shape = v.getShape();
        String s = MiscAWT.toString(shape);
        s = s.replace("z", "").trim();
        return MiscAWT.inputShape(s);
    }

    /**
     * Sets the trigger through the appropriate undoable action.
     */
    protected void setTrigger(VisualComponent trigger) {
        // With no targets nothing changes, and the mode is left as it is.
        if (targetVMs.length == 0) {
            return;
        }
        if (trigger == null) {
            ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(), "trigger", null, null);
        } else {
            ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(), "trigger", new Long(trigger.getID()), null);
        }
        setMode(MODE_DEFAULT);
    }

    /**
     * This method tracks drag creating a custom path and choosing a trigger.
     * When it gets a MOUSE_RELEASED event after a custom path drag, it turns
     * the collected points into a shape and undoably sets that path.
     * 
     * @param p
     *            the point of the event.
     */
    private boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {

        VisualComponent clickedComponent = null;

        // canvas is set by updateTargetVMs. Until that has run, no mouse event is handled.
        if (canvas == null) {
            return false;
        }

        // The scan runs from the last child down, so the topmost component under the point wins.
        for (int idx = canvas.getChildCount() - 1; clickedComponent == null && idx >= 0; idx--) {
            VisualComponent comp = (VisualComponent) canvas.getChildAt(idx);
            if (comp.contains(p)) {
                clickedComponent = comp;
            }
        }

        int evtType = e.getID();
        switch (evtType) {

        case MouseEvent.MOUSE_PRESSED:
            if (mode == MODE_CREATE_CUSTOM_PATH && clickedComponent instanceof VisualMember && isTargetVM(clickedComponent) && clickedComponent.contains(p) && isCustomPath((VisualMember) clickedComponent)) {

                // Start drawing a custom path for the clicked member.
                Rectangle2D b = VisualMember.getBoundsWithoutEffects(clickedComponent);
                // The offset makes the recorded points follow the member's center, not the
                // pointer. With bounds starting at x 100, width 40 and a press at 110, the offset
                // is 10 and the first point is 120, the center.
                clickOffsetX = b.getX() - p.getX() + clickedComponent.getWidth() / 2;
                clickOffsetY = b.getY() - p.getY() + clickedComponent.getHeight() / 2;
                setDragCreatingCustomPath((VisualMember) clickedComponent);
                vectorizer = new SimpleVectorizer();
                vectorizer.addPoint((float) ((float) p.getX() + clickOffsetX), (float) ((float) p.getY() + clickOffsetY));
                draggingDY = 0;
                draggingDX = 0;
                clickLoc = new Point2D.Double(p.getX(), p.getY());
                return true;

            } else if (mode == MODE_CREATE_CUSTOM_PATH) {

                // A press anywhere else leaves custom path mode and is not consumed.
                setMode(MODE_DEFAULT);
                return false;

            } else if (mode == MODE_CHOOSE_TRIGGER) {
                // A press off every component clears the trigger.
                if (clickedComponent != null && clickedComponent.contains(p)) {
                    setTrigger(clickedComponent);
                } else {
                    setTrigger(null);
                }
                return true;

            }
            // falls through

        case MouseEvent.MOUSE_DRAGGED:
            // A press not handled above also arrives here. With no drag in progress it falls on to
            // the release case.
            if (isDragCreatingCustomPath()) {

                draggingDX = p.getX() - clickLoc.getX();
                draggingDY = p.getY() - clickLoc.getY();
                if (isDragCreatingCustomPath()) {
                    vectorizer.addPoint((float) (p.getX() + clickOffsetX), (float) (p.getY() + clickOffsetY));
                }
                vcp.repaint();
                return true;
            }
            // falls through

        case MouseEvent.MOUSE_RELEASED:

            if (isDragCreatingCustomPath()) {

                // At least 5 points are needed. A shorter drag shows a warning and leaves the mode
                // on so the user can draw again. The drag ends either way.
                if (vectorizer.size() > 4) {
                    Shape shape = getShape(vectorizer);
                    setShape(defineCustomPathTarget, shape, mouseEventKey);
                    setMode(MODE_DEFAULT);
                } else {
                    MessageDialog.showWarningDialog(vcp.getApplicationFrame(), Strings.Get("createCustomPath.warning"), null);
                }

                vectorizer = null;
                setDragCreatingCustomPath(null);
                vcp.repaint();
                return true;

            } else if (mode == MODE_CHOOSE_TRIGGER) {
                // A release in trigger-choosing mode leaves that mode without consuming the event.
                setMode(MODE_DEFAULT);
            }
        }
        return false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Uses an undoable action to set the path shape of the member to the
     * argument. If <CODE>targetVMs.length == 0</CODE>, does nothing.
     */
    protected void setShape(VisualMember member, Shape newPath, Object eventKey) {
        // With no targets nothing is set, even for a non-null member.
        if (targetVMs.length == 0) {
            return;
        }
        ObjAnimationPropertiesEditor.setValue(vcp.getDocumentEditor(), member, "shape", newPath, eventKey);
    }

    /**
     * Returns the path of the member, as given by
     * <CODE>ObjectAnimationSequence.getPath()</CODE>.
     * 
     * @param member
     *            We return <CODE>null</CODE> if the argument is
     *            <CODE>null</CODE>.
     */
    protected Shape getShape(VisualMember member) {
        if (member == null) {
            return null;
        } else {
            return member.getObjectAnimationSequence().getPath();
        }
    }

    /**
     * Returns <code>getPathType()</code> for the member's AnimationSequence.
     * 
     * @param member
     *            If the member is <code>null</code>, we return null. This makes
     *            other methods easier to implement.
     */
    protected String getPathType(VisualMember member) {
        if (member == null) {
            return null;
        }

        return member.getObjectAnimationSequence().getPathType();

    }

    /**
     * Tells whether the animation is of the template type "spiral".
     */
    protected boolean isSpiral(VisualMember member) {
        return "objAnimProps.path.spiral".equals(getPathType(member));
    }

    /**
     * Returns whether the member's animation sequence is enabled.
     * 
     * @param member
     *            If the member is <code>null</code>, we return false.
     */
    protected boolean isPathEnabled(VisualMember member) {

        if (member == null) {
            return false;
        } else
            return member.getObjectAnimationSequence().isEnabled();

    }

    /**
     * Tells whether the animation is of the template type "arc".
     */
    protected boolean isArcPath(VisualMember member) {
        return "objAnimProps.path.arc".equals(getPathType(member));
    }

    /**
     * Tells whether the animation is of the template type "custom".
     */
    protected boolean isCustomPath(VisualMember member) {
        return "objAnimProps.path.custom".equals(getPathType(member));
    }

    /**
     * Indicates whether the member's animation is a line.
     */
    protected boolean isLinePath(VisualMember member) {
        return "objAnimProps.path.line".equals(getPathType(member));
    }

    /**
     * Indicates whether the member's animation is an oval.
     */
    protected boolean isOvalPath(VisualMember member) {
        return "objAnimProps.path.oval".equals(getPathType(member));
    }

    /**
     * Indicates whether the member's animation is a rectangle.
     */
    protected boolean isRectanglePath(VisualMember member) {
        return "objAnimProps.path.rectangle".equals(getPathType(member));
    }

    /**
     * Activates the visual controls for the animation path.
     */
    public void setActive(boolean b) {
        if (active == b) {
            return;
        } else {
            active = b;
            updateTargetVMs();
            vcp.repaint();
            fireChangeListeners();
        }
    }

    /**
     * Gets the active mode for the controls.
     * <ul>
     * <li><CODE>MODE_DEFAULT</CODE>
     * <li><CODE>MODE_CREATE_CUSTOM_PATH</CODE>
     * <li><CODE>MODE_CHOOSE_TRIGGER</CODE>
     * </ul>
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the active mode for the controls.
     * <ul>
     * <li><CODE>MODE_DEFAULT</CODE>
     * <li><CODE>MODE_CREATE_CUSTOM_PATH</CODE>
     * <li><CODE>MODE_CHOOSE_TRIGGER</CODE>
     * </ul>
     * 
     * @return <code>true</code> iff the mode changed.
     */
    public boolean setMode(int mode) {
        // The equality test runs before validation, so setting the current mode again never
        // throws. Listeners hear only real changes.
        if (this.mode == mode) {
            return false;
        }

        if (mode != MODE_DEFAULT && mode != MODE_CREATE_CUSTOM_PATH && mode != MODE_CHOOSE_TRIGGER) {
            throw new IllegalArgumentException("unrecognized mode");
        }
        this.mode = mode;
        fireChangeListeners();
        return true;
    }

    /**
     * Allows listeners to track our activity.
     */
    public void addChangeListener(ChangeListener l) {
        // Listeners that are equal to one already added are ignored.
        if (changeListeners.contains(l)) {
            return;
        }
        changeListeners.add(l);
    }

    /**
     * Removes the argument from our listeners.
     */
    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    /**
     * Fires change events
     */
    protected void fireChangeListeners() {
        for (int idx = 0; idx < changeListeners.size(); idx++) {
            ChangeListener l = (ChangeListener) changeListeners.get(idx);
            // A failing listener is printed, and the remaining listeners still run.
            try {
                l.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class VisualPathHandles extends VisualHandleControls {

        /**
         * This factor is the ratio between the location of a control point and
         * the tweened point.
         */
        float scaleFactor = PreferenceManager.roaming.getFloat("controlPointScaleFactor", 0.5f);

        public VisualPathHandles(VisualCanvasPanel vcp) {
            super(vcp);
        }

        /**
         * Defines the path for handle <code>index</code>. index is an index
         * into a compressed list of all handles of the target members.
         */
        protected void defineHandle(int index, GeneralPath path) {

            // index is used up member by member, with the per-type counts listed in
            // getHandleCount.
            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }
                if (isLinePath(targetVMs[idx])) {
                    if (index > 0) {
                        index--;
                        continue;
                    }

                    Point2D p1 = getLastPoint(targetVMs[idx], false);
                    Point2D p2 = getStartingPoint(getShape(targetVMs[idx]), null);
                    if (p1 == null) {
                        throw new NullPointerException("shape = \"" + MiscAWT.toString(getShape(targetVMs[idx])) + "\"");
                    } else if (p2 == null) {
                        throw new NullPointerException("shape = \"" + MiscAWT.toString(getShape(targetVMs[idx])) + "\"");
                    }

                    // The arrow starts at the end point and points away from the path's start.
                    defineArrowFromBase(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()) + Math.PI, path);
                    return;
                } else if (isArcPath(targetVMs[idx]) || isSpiral(targetVMs[idx])) {
                    int count = isSpiral(targetVMs[idx]) ? 1 : 2;
                    if (index >= count) {
                        index -= count;
                        continue;
                    }

                    Point2D p1 = getLastPoint(targetVMs[idx], false);
                    Point2D p2 = getLastPoint(targetVMs[idx], true);

                    // Handle 0 is the end point, with its arrow pointing away from the control
                    // handle. Handle 1 is a circle on the control handle.
                    if (index == 0) {
                        defineArrowFromBase(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()) + Math.PI, path);
                    } else if (index == 1) {
                        defineCircle(p2, path);
                    }
                    return;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (index > 1) {
                        index -= 2;
                    } else if (index == 0) {
                        Point2D p1 = getPoint(targetVMs[idx], 1);
                        Point2D p2 = getPoint(targetVMs[idx], 2);
                        // The arrows sit at side midpoints and point along the side. tween
                        // overwrites p1 with the midpoint.
                        tween(p1, p2, .5, p1);
                        defineArrowFromCenter(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()), path);
                        return;
                    } else if (index == 1) {
                        Point2D p1 = getPoint(targetVMs[idx], 2);
                        Point2D p2 = getPoint(targetVMs[idx], 3);
                        tween(p1, p2, .5, p1);
                        defineArrowFromCenter(p1, Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()), path);
                        return;
                    }

                } else if (isOvalPath(targetVMs[idx])) {
                    if (index > 2) {
                        index -= 3;
                    } else {
                        Point2D edge = getOvalAnchor(targetVMs[idx], 1);
                        Rectangle2D r = VisualMember.getBoundsWithoutEffects(targetVMs[idx]);
                        Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
                        // The three arrows point a quarter turn apart, measured from the direction
                        // of handle 1 as seen from the member's center.
                        double angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());

                        if (index == 0) {
                            defineArrowFromBase(getOvalAnchor(targetVMs[idx], 0), angle, path);
                        } else if (index == 1) {
                            defineArrowFromBase(getOvalAnchor(targetVMs[idx], 1), angle + Math.PI / 2, path);
                        } else if (index == 2) {
                            defineArrowFromBase(getOvalAnchor(targetVMs[idx], 2), angle + Math.PI, path);
                        } else {
                            throw new IllegalArgumentException("unsupported index: " + index);
                        }
                        return;
                    }
                }

            }
        }

        /**
         * Stores in <CODE>dest</CODE> a point on the line segment <CODE>p1</CODE> to
         * <CODE>p2</CODE> a fraction <CODE>f</CODE> along the line segment. When
         * <CODE>f</CODE> = <CODE>0</CODE>, the result is at <CODE>p1</CODE>. When
         * <CODE>f</CODE> = <CODE>1</CODE>, the result is at <CODE>p2</CODE>.
         */
        private void tween(Point2D p1, Point2D p2, double f, Point2D dest) {
            // dest may be p1 or p2, because both are read before the write. f = 0.5 from (0, 0) to
            // (10, 20) gives (5, 10).
            dest.setLocation(p1.getX() * (1 - f) + (p2.getX() * f), p1.getY() * (1 - f) + (p2.getY() * f));

        }

        /**
         * These handles belong to no single component, so this returns
         * <code>null</code>.
         */
        protected VisualComponent getComponent() {
            return null;
        }

        /**
         * Returns the location of the last point in the member's path, with the
         * path moved so that it starts at the member's center.
         * 
         * @param controlPoint
         *            If <CODE>true</CODE>, the last control point is returned
         *            instead, scaled toward the last point by
         *            <CODE>scaleFactor</CODE>.
         */
        protected Point2D getLastPoint(VisualMember member, boolean controlPoint) {
            // Points are shifted by (dx, dy) so the path starts at the member's center, as in
            // setLastPoint. A straight last segment reports its end point as the control point. A
            // path with no drawing segment returns (dx, dy).
            Shape shape = getShape(member);
            if (shape == null) {
                return null;
            }
            PathIterator i = shape.getPathIterator(null);

            double lastX = 0;
            double lastY = 0;
            double lastCX = 0;
            double lastCY = 0;

            double dx = 0;
            double dy = 0;

            while (!i.isDone()) {
                int type = i.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO) {

                    Rectangle2D r = member.getBoundsWithoutEffects();
                    Point2D centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    dx = centerPoint.getX() - coords[0];
                    dy = centerPoint.getY() - coords[1];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    lastX = coords[4];
                    lastY = coords[5];
                    lastCX = coords[2];
                    lastCY = coords[3];
                } else if (type == PathIterator.SEG_QUADTO) {
                    lastX = coords[2];
                    lastY = coords[3];
                    lastCX = coords[0];
                    lastCY = coords[1];
                } else if (type == PathIterator.SEG_LINETO) {
                    lastX = coords[0];
                    lastY = coords[1];
                    lastCX = coords[0];
                    lastCY = coords[1];
                }
                i.next();
            }
            if (controlPoint) {
                Point2D endPoint = new Point2D.Double(lastX + dx, lastY + dy);
                Point2D ctrlPoint = new Point2D.Double(lastCX + dx, lastCY + dy);
                // With scaleFactor 0.5, end (100, 0) and control (60, 0), the handle is at (80,
                // 0).
                scale(endPoint, ctrlPoint, scaleFactor);
                return ctrlPoint;
            } else {
                return new Point2D.Double(lastX + dx, lastY + dy);
            }
        }

        /**
         * Scales the distance from <code>anchor</code> to <code>other</code> by
         * <code>factor</code>, moving <code>other</code>.
         */
        private void scale(Point2D anchor, Point2D other, float factor) {
            // The result equals anchor + factor x (other - anchor). When the two points coincide,
            // other stays put. Factor 2, anchor (100, 0) and other (80, 0) give (60, 0).
            double dx = other.getX() - anchor.getX();
            double dy = other.getY() - anchor.getY();
            double angle = Math.atan2(dy, dx);
            double distance = Math.sqrt(dy * dy + dx * dx);
            other.setLocation(anchor.getX() + distance * factor * Math.cos(angle), anchor.getY() + distance * factor * Math.sin(angle));

        }

        /**
         * Returns the indexed point in the member's path, with the path moved so
         * that it starts at the member's center.
         * 
         * @param index
         *            the index of the path segment whose end point is returned.
         */
        protected Point2D getPoint(VisualMember member, int index) {
            // index counts every segment from the first move, which is index 0, close segments
            // included. For a rectangle from setRectangle, 0 is the corner on the member's center
            // and 1 to 3 are the next corners in path order. An index past the end throws.
            Shape shape = getShape(member);
            if (shape == null) {
                return null;
            }

            Rectangle2D r = member.getBoundsWithoutEffects();
            Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
            double dx = 0;
            double dy = 0;
            PathIterator i = shape.getPathIterator(null);
            while (!i.isDone()) {
                int type = i.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO) {
                    dx = memberCenter.getX() - coords[0];
                    dy = memberCenter.getY() - coords[1];
                }
                if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                    if (index == 0) {
                        return new Point2D.Double(coords[0] + dx, coords[1] + dy);
                    }
                } else if (type == PathIterator.SEG_CUBICTO) {
                    if (index == 0) {
                        return new Point2D.Double(coords[4] + dx, coords[5] + dy);
                    }
                } else if (type == PathIterator.SEG_QUADTO) {
                    if (index == 0) {
                        return new Point2D.Double(coords[2] + dx, coords[3] + dy);
                    }
                }
                i.next();
                index--;
            }

            throw new IllegalArgumentException("no point index " + index);

        }

        /**
         * Returns the location of the anchor point for a rectangle handle: the
         * middle of one of its sides.
         * 
         * @param member
         *            the visual member for which the path is used
         * @param handleIndex
         *            <code>0</code> for the side between points 1 and 2, any
         *            other value for the side between points 2 and 3.
         */
        protected Point2D getRectangleAnchor(VisualMember member, int handleIndex) {
            // This is the midpoint of the side between points 1 and 2, whose length is the
            // rectangle's height. tween writes into p1, so p1's object is returned.
            if (handleIndex == 0) {
                Point2D p1 = getPoint(member, 1);
                Point2D p2 = getPoint(member, 2);
                tween(p1, p2, .5, p1);
                return p1;
            } else {
                Point2D p1 = getPoint(member, 2);
                Point2D p2 = getPoint(member, 3);
                tween(p1, p2, .5, p1);
                return p1;
            }

        }

        /**
         * Returns the location of the anchor point for an oval handle.
         * 
         * @param member
         *            the visual member for which the path is used
         * @param handleIndex
         *            the index of the path segment whose end point is the
         *            anchor, not counting moves.
         */
        protected Point2D getOvalAnchor(VisualMember member, int handleIndex) {

            // Unlike getPoint, this count skips moves and closes, so handle 0 is the end of the
            // first drawn segment. A path with fewer drawn segments than handleIndex + 1 throws.
            Shape shape = getShape(member);
            if (shape == null) {
                return null;
            }

            PathIterator i = shape.getPathIterator(null);

            Rectangle2D r = member.getBoundsWithoutEffects();
            Point2D memberCenter = new Point2D.Double(r.getCenterX(), r.getCenterY());
            double dx = 0;
            double dy = 0;
            int ctr = 0;
            while (!i.isDone()) {
                int type = i.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO) {
                    dx = memberCenter.getX() - coords[0];
                    dy = memberCenter.getY() - coords[1];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    if (ctr == handleIndex) {
                        return new Point2D.Double(coords[4] + dx, coords[5] + dy);
                    }
                    ctr++;
                } else if (type == PathIterator.SEG_QUADTO) {
                    if (ctr == handleIndex) {
                        return new Point2D.Double(coords[2] + dx, coords[3] + dy);
                    }
                    ctr++;
                } else if (type == PathIterator.SEG_LINETO) {
                    if (ctr == handleIndex) {
                        return new Point2D.Double(coords[0] + dx, coords[1] + dy);
                    }
                    ctr++;
                }
                i.next();

            }

            throw new IllegalArgumentException("Unidentified handle index: " + handleIndex);

        }

        /** This array avoids repeated construction. */
        private float[] coords = new float[6];

        /**
         * The mouse pressed point, relative to the center of the member whose
         * handle was pressed.
         */
        Point mousePressedPoint;

        /**
         * Returns the location of the anchor point for a handle.
         * 
         * @param handleIndex
         *            index into the handles of all target members.
         */
        protected Point2D getHandleAnchor(int handleIndex) {
            // Spiral and line are grouped here but keep one handle each, as in getHandleCount.
            int originalIndex = handleIndex;

            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }
                if (!(isSpiral(targetVMs[idx]) || isLinePath(targetVMs[idx]))) {

                    if (isOvalPath(targetVMs[idx])) {
                        if (handleIndex <= 2) {
                            return getOvalAnchor(targetVMs[idx], handleIndex);
                        }
                        handleIndex -= 3;
                    } else if (isRectanglePath(targetVMs[idx])) {
                        if (handleIndex <= 1) {
                            return getRectangleAnchor(targetVMs[idx], handleIndex);
                        }
                        handleIndex -= 2;
                    } else if (isArcPath(targetVMs[idx])) {
                        if (handleIndex <= 1) {

                            if (handleIndex == 0) {
                                return getLastPoint(targetVMs[idx], false);
                            } else {
                                return getLastPoint(targetVMs[idx], true);
                            }
                        }
                        handleIndex -= 2;
                    }

                } else {
                    if (handleIndex <= 0) {
                        return getLastPoint(targetVMs[idx], false);
                    }
                    handleIndex -= 1;
                }
            }

            throw new IllegalArgumentException("Unrecognized handle index " + originalIndex);

        }

        /**
         * Returns the border color for a handle.
         * 
         * @param handleIndex
         *            handle index.
         */
        protected Color getHandleBorder(int handleIndex) {
            return Color.red;
        }

        /**
         * Returns the number of handles.
         */
        protected int getHandleCount() {
            // Handles per enabled member are: line 1, spiral 1, arc 2, rectangle 2, oval 3.
            // Disabled members and other path types add none. defineHandle, getHandleAnchor,
            // getTargetVMIndexForHandleIndex and setHandleAnchor walk targetVMs in the same order
            // with the same counts, so one index means the same handle in all of them. A change to
            // one must be made in all. Example: targets [line, oval, arc] give 6 handles: 0 is the
            // line, 1 to 3 the oval, 4 and 5 the arc.
            int sum = 0;

            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }

                if (isSpiral(targetVMs[idx]) || isLinePath(targetVMs[idx])) {
                    sum += 1;
                }
                if (isOvalPath(targetVMs[idx])) {
                    sum += 3;
                }
                if (isArcPath(targetVMs[idx]) || isRectanglePath(targetVMs[idx])) {
                    sum += 2;
                }
            }

            return sum;
        }

        /**
         * Returns the fill color for a handle.
         * 
         * @param handleIndex
         *            handle index.
         */
        protected Color getHandleFill(int handleIndex) {
            // A selected handle takes precedence over an indicated one.
            if (handleIndex == getSelectedHandle()) {
                return Color.red.darker().darker();
            } else if (handleIndex == getIndicatedHandle()) {
                return Color.red.darker();
            } else {
                return Color.red;
            }
        }

        /**
         * Updates the last point (or last control point) in a path as per
         * <code>setHandleAnchor(...)</code>.
         */
        protected boolean setLastPoint(VisualMember member, float x, float y, boolean controlPoint, boolean shiftModifier) {
            // The member must have a path. Every point of the rebuilt path is shifted by (dx, dy)
            // so that it starts at the member's center, the frame getLastPoint reports in. Every
            // segment but the last is copied; only the last one is rebuilt from x and y.
            PathIterator i = getShape(member).getPathIterator(null);
            GeneralPath newPath = new GeneralPath(i.getWindingRule());
            float dx = 0;
            float dy = 0;
            float lastX = 0;
            float lastY = 0;
            Point2D centerPoint = null;
            while (!i.isDone()) {
                int type = i.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO) {

                    Rectangle2D r = member.getBoundsWithoutEffects();
                    centerPoint = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    dx = (float) (centerPoint.getX() - coords[0]);
                    dy = (float) (centerPoint.getY() - coords[1]);
                }

                // Advancing first tells whether the current segment is the last one, which is the
                // one being edited.
                i.next();
                // If more coordinates follow, copy the segment as it is.
                if (!i.isDone()) {
                    if (type == PathIterator.SEG_LINETO) {
                        newPath.lineTo(coords[0] + dx, coords[1] + dy);
                    } else if (type == PathIterator.SEG_QUADTO) {
                        newPath.quadTo(coords[0] + dx, coords[1] + dy, coords[2] + dx, coords[3] + dy);
                    } else if (type == PathIterator.SEG_CUBICTO) {
                        newPath.curveTo(coords[0] + dx, coords[1] + dy, coords[2] + dx, coords[3] + dy, coords[4] + dx, coords[5] + dy);
                    } else if (type == PathIterator.SEG_MOVETO) {
                        newPath.moveTo(coords[0] + dx, coords[1] + dy);
                    }
                } else {
                    // A last segment that is a move is placed at the new location.
                    if (type == PathIterator.SEG_MOVETO) {
                        newPath.moveTo(x + dx, y + dy);
                    }

                    if (controlPoint) {
                        // The control handle is drawn at scaleFactor of the way from the end point
                        // to the real control point, so the drag is scaled back by 1 /
                        // scaleFactor. With scaleFactor 0.5, an end point at (100, 0) and the
                        // handle dragged to (80, 0) give a control point at (60, 0). scaleFactor
                        // must not be zero.
                        Point2D ctrlPoint = new Point2D.Double(x + dx, y + dy);

                        // undo the scaling applied by getLastPoint
                        Point2D endPoint = new Point2D.Double();
                        if (type == PathIterator.SEG_LINETO) {
                            endPoint.setLocation(coords[0] + dx, coords[1] + dy);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            endPoint.setLocation(coords[2] + dx, coords[3] + dy);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            endPoint.setLocation(coords[4] + dx, coords[5] + dy);
                        } else {
                            throw new RuntimeException("unexpected condition");
                        }
                        scale(endPoint, ctrlPoint, 1 / scaleFactor);

                        x = (float) ctrlPoint.getX() - dx / scaleFactor;
                        y = (float) ctrlPoint.getY() - dy / scaleFactor;

                        if (shiftModifier) {
                            // Find the nearest partition
                            int partitions = 8;
                            Point2D p = new Point2D.Double();
                            if (type == PathIterator.SEG_LINETO) {
                                p.setLocation(coords[0] + dx, coords[1] + dy);
                            } else if (type == PathIterator.SEG_QUADTO) {
                                p.setLocation(coords[2] + dx, coords[3] + dy);
                            } else if (type == PathIterator.SEG_CUBICTO) {
                                p.setLocation(coords[4] + dx, coords[5] + dy);
                            }
                            // The control point snaps around the segment's end point, not around
                            // the member's center.
                            double r = p.distance(x, y);
                            // Adding a full turn keeps the angle positive. Adding half a partition
                            // makes the truncation below round to the nearest of 8 directions, 45
                            // degrees apart. At 30 degrees: 30 + 360 + 22.5 = 412.5, 412.5 / 45
                            // truncates to 9, and 9 x 45 = 405, which is 45 degrees. At 20 degrees
                            // the step is 8, which gives 0 degrees. The distance r is kept.
                            double angle = Math.atan2(y - p.getY(), x - p.getX()) + Math.PI * 2 + Math.PI * 2 / (2.0 * partitions);
                            int step = (int) (angle * partitions / (2.0 * Math.PI));
                            angle = ((double) step) / partitions * 2 * Math.PI;
                            x = (float) (r * Math.cos(angle) + p.getX());
                            y = (float) (r * Math.sin(angle) + p.getY());
                        }
                        if (type == PathIterator.SEG_LINETO) {
                            // A straight last segment turns into a cubic once its control handle
                            // is dragged. Its first control point is the end of the previous
                            // segment.
                            newPath.curveTo(lastX + dx, lastY + dy, x, y, coords[0] + dx, coords[1] + dy);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x, y, coords[2] + dx, coords[3] + dy);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x, y, coords[4] + dx, coords[5] + dy);
                        }
                    } else {
                        if (shiftModifier) {
                            // Find the nearest partition
                            int partitions = 8;
                            // The end point snaps around the member's center, with the same
                            // rounding as above. centerPoint is only set by a move, so the path
                            // must begin with one.
                            double r = centerPoint.distance(x, y);
                            double angle = Math.atan2(y - centerPoint.getY(), x - centerPoint.getX()) + Math.PI * 2 + Math.PI * 2 / (2.0 * partitions);
                            int step = (int) (angle * partitions / (2.0 * Math.PI));
                            angle = ((double) step) / partitions * 2 * Math.PI;
                            x = (float) (r * Math.cos(angle) + centerPoint.getX());
                            y = (float) (r * Math.sin(angle) + centerPoint.getY());

                        }
                        if (type == PathIterator.SEG_LINETO) {
                            newPath.lineTo(x, y);
                        } else if (type == PathIterator.SEG_QUADTO) {
                            // The control point moves with the end point by the same amount, which
                            // keeps the curve's last tangent. The cubic case does the same for its
                            // second control point.
                            newPath.quadTo(x + coords[0] - coords[2], y + coords[1] - coords[3], x, y);
                        } else if (type == PathIterator.SEG_CUBICTO) {
                            newPath.curveTo(coords[0] + dx, coords[1] + dy, x + coords[2] - coords[4], y + coords[3] - coords[5], x, y);
                        }
                    }
                }
                // lastX and lastY keep the unshifted end of the previous segment, used when a
                // straight last segment becomes a curve.
                if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                    lastX = coords[0];
                    lastY = coords[1];
                } else if (type == PathIterator.SEG_QUADTO) {
                    lastX = coords[2];
                    lastY = coords[3];
                } else if (type == PathIterator.SEG_CUBICTO) {
                    lastX = coords[4];
                    lastY = coords[5];
                }
            }
            // Each edit of one drag carries the key taken from the mouse press.
            setShape(member, newPath, mouseEventKey);
            return true;
        }

        /**
         * Defines the behavior of a spiral drag event. The spiral is centered
         * on the member and ends at the new mouse location.
         * <p>
         * With the shift key held down, the number of coils is kept and the
         * coil gap changes. Otherwise the coil gap is kept and the number of
         * coils changes.
         */
        protected boolean setSpiral(VisualMember member, float x, float y, boolean shiftModifier) {
            Rectangle2D rect = member.getBoundsWithoutEffects();
            Point2D memberCenter = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
            Shape oldShape = getShape(member);

            if (shiftModifier && oldShape instanceof Spiral2D) {
                Spiral2D oldSpiral = (Spiral2D) oldShape;
                double numCoils = oldSpiral.getCoils();

                // Modify the coil gap so that the furthest portion of the
                // spiral always contains the last point.
                double coilGap = memberCenter.distance(x, y) / numCoils;

                // Example: a pointer 150 from the center with 3 coils gives a gap of 50. The
                // fractional part of the coil count adds part of a turn to the pointer's
                // direction.
                double angle = ((numCoils % 1.0) * 2.0 * Math.PI + Math.atan2(y - memberCenter.getY(), x - memberCenter.getX()));
                setShape(member, new Spiral2D(memberCenter.getX(), memberCenter.getY(), coilGap, numCoils, angle, false, true), mouseEventKey);
                return true;

            }

            // Used when the old path is not a Spiral2D.
            double coilGap = 50.0;

            if (oldShape instanceof Spiral2D) {
                coilGap = ((Spiral2D) oldShape).getCoilGap();
            }

            double r = Point2D.distance(x, y, memberCenter.getX(), memberCenter.getY());
            // Example: a pointer 125 from the center with gap 50 gives 2.5 coils. The half turn
            // adds pi to the pointer's direction.
            double coils = r / coilGap;
            double angle = ((coils % 1.0) * 2.0 * Math.PI + Math.atan2(y - memberCenter.getY(), x - memberCenter.getX()));

            setShape(member, new Spiral2D(memberCenter.getX(), memberCenter.getY(), coilGap, coils, angle, false, true), mouseEventKey);

            return true;

        }

        /**
         * Defines the behavior of a rectangle drag event. Dragging the middle
         * of one side changes the size perpendicular to that side and the
         * rotation, keeping the other size.
         */
        protected boolean setRectangle(VisualMember member, int handleIndex, float x, float y, boolean shiftModifier) {

            // p0 is the path's start, which sits on the member's center.
            Point2D p0 = getPoint(member, 0);
            double height;
            double width;
            double angle;

            if (handleIndex == 0) {

                // We use the Pythagorean Theorem.
                Point2D p1 = getPoint(member, 1);
                Point2D p2 = getPoint(member, 2);
                height = p2.distance(p1);
                double hypotenuse = p0.distance(x, y);
                // Handle 0 is the midpoint of a side of length height, so its distance from p0 is
                // sqrt(width^2 + (height/2)^2). With height 60 and the pointer 50 away, width =
                // sqrt(2500 - 900) = 40. A pointer nearer than height/2 gives NaN, which is taken
                // as width 0.
                width = Math.sqrt(hypotenuse * hypotenuse - height * height / 4.);
                if (Double.isNaN(width)) {
                    width = 0;
                }

                // Subtracting the handle's angle within the unrotated rectangle leaves the
                // rotation. In the example above that is asin(30 / 50), about 36.9 degrees. When
                // asin is out of range, a quarter turn is used instead.
                angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.asin(height / 2. / hypotenuse);
                if (Double.isNaN(angle)) {
                    angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.PI / 2.;
                }
                // Still NaN only when the pointer coordinates are not numbers. The drag is then
                // refused.
                if (Double.isNaN(angle)) {
                    return false;
                }
            } else {
                // We use the Pythagorean Theorem.
                Point2D p2 = getPoint(member, 2);
                Point2D p3 = getPoint(member, 3);
                width = p2.distance(p3);
                double hypotenuse = p0.distance(x, y);
                // Handle 1 is the midpoint of a side of length width, at distance sqrt((width/2)^2
                // + height^2). With width 60 and the pointer 50 away, height is 40, and acos(30 /
                // 50) is about 53.1 degrees. A pointer too near gives height 0.
                height = Math.sqrt(hypotenuse * hypotenuse - width * width / 4.);
                if (Double.isNaN(height)) {
                    height = 0;
                }

                angle = Math.atan2(y - p0.getY(), x - p0.getX()) - Math.acos(width / 2. / hypotenuse);

                if (Double.isNaN(angle)) {
                    angle = Math.atan2(y - p0.getY(), x - p0.getX());
                }
                if (Double.isNaN(angle)) {
                    return false;
                }
            }
            GeneralPath path = new GeneralPath();
            // The rectangle starts at its origin corner, which stays put under the rotation, so
            // that corner is point 0 of the new path.
            path.append(new Rectangle2D.Double(0, 0, width, height), false);
            path.transform(AffineTransform.getRotateInstance(angle));

            setShape(member, path, mouseEventKey);
            return true;
        }

        /**
         * Defines the behavior of an oval drag event. Handle 1 sets the width
         * and rotation of the oval; the other handles set its height.
         * <p>
         * The new shape keeps the clockwise orientation of the old one.
         */
        protected boolean setOval(VisualMember member, int handleIndex, float x, float y, boolean shiftModifier) {

            Rectangle2D rect = member.getBoundsWithoutEffects();
            Point2D memberCenter = new Point2D.Double(rect.getCenterX(), rect.getCenterY());
            Shape oldPath = getShape(member);

            double height;
            double angle;
            double width;
            // Handle 1 sets the width, as its distance from the center, and the rotation. Handles
            // 0 and 2 keep both and set only the height.
            if (handleIndex == 1) {
                // While holding the shift key, the mouse location is
                // snapped to discrete angles.
                if (shiftModifier) {
                    // The pointer snaps to the nearest of 8 directions around the center, keeping
                    // its distance. The rounding is the one in setLastPoint.
                    int partitions = 8;
                    double r = memberCenter.distance(x, y);
                    double theta = Math.atan2(y - memberCenter.getY(), x - memberCenter.getX()) + Math.PI * 2 + Math.PI * 2 / (2.0 * partitions);

                    int step = (int) (theta * partitions / (2.0 * Math.PI));
                    theta = ((double) step) / partitions * 2 * Math.PI;

                    x = (float) (r * Math.cos(theta) + memberCenter.getX());
                    y = (float) (r * Math.sin(theta) + memberCenter.getY());
                }

                Point2D side1 = getOvalAnchor(member, 0);
                Point2D side2 = getOvalAnchor(member, 2);
                // The height stays the distance between the anchors of handles 0 and 2.
                height = side1.distance(side2);

                Point2D edge = new Point2D.Double(x, y);

                angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());
                width = edge.distance(memberCenter);
            } else {

                // The width and rotation stay as they are.
                Point2D edge = getOvalAnchor(member, 1);
                angle = Math.atan2(edge.getY() - memberCenter.getY(), edge.getX() - memberCenter.getX());
                width = edge.distance(memberCenter);

                // With the shift key, the height equals the width.
                if (shiftModifier) {
                    height = width;
                } else {
                    // Otherwise the height is twice the distance of the new
                    // point from the axis, measured after undoing the rotation.
                    AffineTransform unrotate = AffineTransform.getRotateInstance(-angle, memberCenter.getX(), memberCenter.getY());
                    Point2D p = new Point2D.Double(x, y);
                    unrotate.transform(p, p);

                    // Example: with the width axis at angle 0 and the center at (0, 0), a pointer
                    // at (30, 25) gives height 50.
                    height = Math.abs(p.getY() - memberCenter.getY()) * 2.0;
                }
            }

            // Width and height are never below 1, so the ellipse cannot collapse.
            if (height < 1) {
                height = 1;
            }
            if (width < 1) {
                width = 1;
            }

            Ellipse2D ellipse = new Ellipse2D.Double(0, 0, width, height);
            AffineTransform transform = new AffineTransform();
            // The rotation pivots at (0, height/2), the middle of the unrotated ellipse's left
            // edge. The extra half turn makes the ellipse extend from the pivot in the direction
            // opposite to angle.
            transform.translate(0, height / 2.);
            transform.rotate(angle + Math.PI);
            transform.translate(0, -height / 2.);
            Shape newPath = transform.createTransformedShape(ellipse);

            // Keep the clockwise orientation of the old path
            if (ShapeUtils.isClockwise(oldPath) != ShapeUtils.isClockwise(newPath)) {
                newPath = ShapeUtils.reverse(newPath, null);
            }

            setShape(member, newPath, mouseEventKey);
            return true;
        }

        /**
         * Whether the path was clockwise when a handle was pressed.
         */
        boolean clockwiseFlag = false;

        /**
         * Whether the path has already been reversed during the current drag.
         * Reset when a handle is pressed.
         */
        boolean reversedFlag = false;

        /**
         * Determines whether the mouse pressed point and the current handle
         * point lie on different sides of the line through the hinge and the
         * side handle. Prints its inputs and result to standard output.
         */
        private boolean isArossTheLine(Point2D hingePoint, Point2D sideHandlePoint, Point2D currentHandlePoint) {
            int hingeSideCcw = Line2D.relativeCCW(hingePoint.getX(), hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint.getY(), mousePressedPoint.x, mousePressedPoint.y);

            int currentSideCcw = Line2D.relativeCCW(hingePoint.getX(), hingePoint.getY(), sideHandlePoint.getX(), sideHandlePoint.getY(), currentHandlePoint.getX(), currentHandlePoint.getY());

            System.out.println("In VisualPathHandles.isArossTheLine(): ");
            System.out.print("hingePoint = (" + hingePoint.getX());
            System.out.print(", " + hingePoint.getY() + ") -- ");
            System.out.print("sideHandlePoint = (" + sideHandlePoint.getX());
            System.out.println(", " + sideHandlePoint.getY() + ")");

            System.out.print("mousePressedPoint = (" + mousePressedPoint.x);
            System.out.print(", " + mousePressedPoint.y + ") -- ");

            System.out.print("currentHandlePoint = (" + currentHandlePoint.getX());
            System.out.println(", " + currentHandlePoint.getY() + ")");

            System.out.print("a = " + hingeSideCcw + ", b = " + currentSideCcw);

            if (hingeSideCcw != currentSideCcw) {
                System.out.println("; (a != b) is true");
            } else {
                System.out.println("; (a != b) is false");
            }
            System.out.println("");

            return hingeSideCcw != currentSideCcw;
        }

        /**
         * Determines if an animation path has to be reversed
         * 
         * @see #isArossTheLine(Point2D, Point2D, Point2D)
         */
        private boolean pathShouldReverse(Point2D hingePoint, Point2D sideHandlePoint, Point2D currentHandlePoint) {
            boolean shouldReverse = false;
            if (isArossTheLine(hingePoint, sideHandlePoint, currentHandlePoint)) {
                if (reversedFlag) {
                    shouldReverse = false;
                } else {
                    shouldReverse = true;
                }
            } else {
                if (reversedFlag) {
                    shouldReverse = true;
                } else {
                    shouldReverse = false;
                }
            }

            return shouldReverse;
        }

        /**
         * Like <CODE>getHandleAnchor(...)</CODE>, converts from our real handle
         * index to an index into targetVMs. Returns <CODE>-1</CODE> if no
         * member has that handle.
         */
        protected int getTargetVMIndexForHandleIndex(int handleIndex) {
            int originalIndex = handleIndex;
            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }
                if (isLinePath(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return idx;
                    }
                    handleIndex--;
                } else if (isArcPath(targetVMs[idx])) {
                    if (handleIndex <= 1) {
                        return idx;
                    }
                    handleIndex -= 2;
                } else if (isSpiral(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return idx;
                    }
                    handleIndex--;
                } else if (isOvalPath(targetVMs[idx])) {
                    if (handleIndex < 3) {
                        return idx;
                    }
                    handleIndex -= 3;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (handleIndex < 2) {
                        return idx;
                    }
                    handleIndex -= 2;
                }
            }
            return -1;
        }

        /**
         * Moves the handle with the given index to the given location, changing
         * the path of the member that the handle belongs to.
         * 
         * @param handleIndex
         *            index into the handles of all target members.
         */
        protected boolean setHandleAnchor(int handleIndex, float x, float y, boolean shiftModifier) {
            int originalIndex = handleIndex;
            for (int idx = 0; idx < targetVMs.length; idx++) {
                if (!isPathEnabled(targetVMs[idx])) {
                    continue;
                }
                if (isLinePath(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return setLastPoint(targetVMs[idx], x, y, false, shiftModifier);
                    }
                    handleIndex--;
                } else if (isArcPath(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return setLastPoint(targetVMs[idx], x, y, false, shiftModifier);
                    }
                    if (handleIndex == 1) {
                        return setLastPoint(targetVMs[idx], x, y, true, shiftModifier);
                    }
                    handleIndex -= 2;
                } else if (isSpiral(targetVMs[idx])) {
                    if (handleIndex == 0) {
                        return setSpiral(targetVMs[idx], x, y, shiftModifier);
                    }
                    handleIndex--;
                } else if (isOvalPath(targetVMs[idx])) {
                    if (handleIndex < 3) {
                        return setOval(targetVMs[idx], handleIndex, x, y, shiftModifier);
                    }
                    handleIndex -= 3;
                } else if (isRectanglePath(targetVMs[idx])) {
                    if (handleIndex < 2) {
                        return setRectangle(targetVMs[idx], handleIndex, x, y, shiftModifier);
                    }
                    handleIndex -= 2;
                }

            }
            throw new IllegalArgumentException("Unexpected handle index: " + originalIndex);

        }

        /**
         * In oval or rectangle paths, double clicking on a handle reverses the
         * direction of the path.
         */
        protected boolean reverseOvalOrRectPath(VisualMember member) {
            if (!(isOvalPath(member) || isRectanglePath(member))) {
                return false;
            }

            Shape pathShape = getShape(member);
            if (null == pathShape)
                return false;

            Shape newPathShape = ShapeUtils.reverse(pathShape, null);

            // A null event key keeps this edit apart from the keys used by drags.
            setShape(member, newPathShape, null);

            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.t4l.visual.controls.VisualHandleControls#processMouseEvent(java
         * .awt.event.MouseEvent)
         */
        protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
            /*
             * Shapes that are closed paths, namely ovals and rectangles, can be
             * drawn clockwise or counterclockwise. Double clicking on any of the
             * handles of these shapes reverses the path, therefore reversing
             * the orientation of the shape.
             */
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // indicatedHandle is the handle under the pointer. -1 means it belongs to no
                // target member.
                int targetVMIndex = getTargetVMIndexForHandleIndex(indicatedHandle);

                // A double click on an oval or rectangle handle reverses that path and consumes
                // the press. On other handles it goes on to the normal handling.
                if (e.getClickCount() == 2) {
                    if (targetVMIndex != -1) {
                        if (reverseOvalOrRectPath(targetVMs[targetVMIndex])) {
                            return true;
                        }
                    }
                } else {
                    if (targetVMIndex != -1) {
                        VisualMember vm = targetVMs[targetVMIndex];
                        if (null != vm) {
                            // The press point is stored relative to the member's center, truncated
                            // to whole pixels.
                            mousePressedPoint = new Point(e.getPoint().x - (int) vm.getCenter().getX(), e.getPoint().y - (int) vm.getCenter().getY());
                            ObjectAnimationSequence animSeq = vm.getObjectAnimationSequence();
                            if (null != animSeq) {
                                Shape path = animSeq.getPath();
                                if (null != path) {
                                    clockwiseFlag = ShapeUtils.isClockwise(path);
                                }
                            }
                        }
                        reversedFlag = false;
                    }
                }
            }
            return super.processMouseEvent(e, m, p, screenTransform, abstractTransform);
        }

    }

    static class DashedLineStroke extends BasicStroke {

        private float m_width = 0.0f;

        DashedLineStroke(float in_width) {
            // Dashes are 16 pixels drawn and 20 skipped, with square caps.
            super(in_width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, new float[] { 16.0f, 20.0f }, 0.0f);
            m_width = in_width;
        }

        public float getWidth() {
            return m_width;
        }

    }

}
