/*
 * Supplies draggable handles for one component, whose subclass gives the handle count, the anchors
 * in abstract coordinates, the colours and what moving an anchor does. defineHandles rebuilds one
 * screen-space path per handle from the anchors, and hit testing and painting run on the paths it
 * builds. A press on a handle selects it and records the offset from the anchor, a drag moves the
 * anchor by the pointer plus that offset, and a release ends dragging. Arrow keys nudge the
 * selected handle instead. Hover and selection are kept as handle indexes, with -1 meaning none,
 * and each change repaints the affected handles.
 */
package com.t4l.visual.controls;

import com.t4l.awt.MiscAWT;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

public abstract class VisualHandleControls extends VisualComponentControls {
    final VisualCanvasPanel vcp;
    /**
     * When false, paint and processEvent both ignore the component.
     */
    boolean active = true;
    /**
     * One GeneralPath per handle, in screen coordinates, where list position equals handle index;
     * paths are reused across rebuilds.
     */
    Vector handles = new Vector();
    /**
     * Scratch objects reused by repaintHandle, getBounds and screen-space hit testing; their
     * contents are valid only right after being filled.
     */
    final Rectangle rectangle = new Rectangle();
    final Point2D point = new Point2D.Double();
    /**
     * True from a press on a handle until the matching release.
     */
    boolean consumingDragEvents;
    /**
     * Index of the handle under the pointer, used for the cursor, versus the handle last pressed,
     * used for drags and nudges; -1 means none.
     */
    int indicatedHandle = -1;
    int selectedHandle = -1;
    /**
     * Abstract-coordinate offset from the press point to the handle's anchor, added back during
     * drags so the handle does not jump to the pointer.
     */
    float offsetX = 0;
    float offsetY = 0;

    public VisualHandleControls(VisualCanvasPanel vcp) {
        this.vcp = vcp;
    }

    protected final void defineCircle(Point2D p, GeneralPath path) {
        // The radius is controlSize/10 + 3, truncated, so the default of 10 gives a radius of 4
        // and a circle 8 pixels across.
        int radius = (int) ((PreferenceManager.roaming.getFloat("controlSize",10) /
            10) + 3);
        p = vcp.transformToScreen(p);
        path.append(new Ellipse2D.Float((float) p.getX() - radius,
                (float) p.getY() - radius, radius * 2, radius * 2), false);
    }

    /**
     * Shared by both arrow helpers and reset to identity on each call.
     */
    private AffineTransform transform = new AffineTransform();

    /**
     * Builds a unit triangle with its base midpoint at the origin and its tip at (1,0). It is
     * rotated by angle, scaled by 12*multiplier and placed at the screen point, where multiplier =
     * 0.7 + 0.3*(controlSize/10). The default of 10 gives a 12-pixel arrow and 20 gives 15.6.
     * Because path.transform moves the whole path, any segments already in path are transformed
     * too.
     */
    protected final void defineArrowFromBase(Point2D base, double angle,
        GeneralPath path) {
        float multiplier = PreferenceManager.roaming.getFloat("controlSize", 10) / 10;
        multiplier = (multiplier * 0.3f) + 0.7f;
        Point2D p = vcp.transformToScreen(base);

        path.moveTo(0, -0.5f);
        path.lineTo(1, 0);
        path.lineTo(0, 0.5f);
        path.closePath();

        transform.setToIdentity();
        transform.translate(p.getX(), p.getY());
        transform.scale(12 * multiplier, 12 * multiplier);
        transform.rotate(angle);

        path.transform(transform);
    }

    /**
     * Same as defineArrowFromBase, but the triangle is centred on the point instead of starting
     * from it.
     */
    protected final void defineArrowFromCenter(Point2D base, double angle,
        GeneralPath path) {
        float multiplier = PreferenceManager.roaming.getFloat("controlSize", 10) / 10;
        multiplier = (multiplier * 0.3f) + 0.7f;
        Point2D p = vcp.transformToScreen(base);

        path.moveTo(-0.5f, -0.5f);
        path.lineTo(0.5f, 0);
        path.lineTo(-0.5f, 0.5f);
        path.closePath();

        transform.setToIdentity();
        transform.translate(p.getX(), p.getY());
        transform.scale(12 * multiplier, 12 * multiplier);
        transform.rotate(angle);

        path.transform(transform);
    }

    protected abstract int getHandleCount();

    /**
     * A square centred on the anchor's screen position. Width is controlSize/10 + 6, and width/2
     * uses integer division, so the default width of 7 spans from -3 to +3, 6 pixels across.
     */
    protected void defineHandle(int index, GeneralPath path) {
        int width = (int) ((PreferenceManager.roaming.getFloat("controlSize",10) / 10) + 6);
        Point2D p = vcp.transformToScreen(getHandleAnchor(index));

        path.moveTo((float) p.getX() - (width / 2), (float) p.getY() -
            (width / 2));
        path.lineTo((float) p.getX() + (width / 2), (float) p.getY() -
            (width / 2));
        path.lineTo((float) p.getX() + (width / 2), (float) p.getY() +
            (width / 2));
        path.lineTo((float) p.getX() - (width / 2), (float) p.getY() +
            (width / 2));
        path.closePath();
    }

    protected abstract VisualComponent getComponent();

    /**
     * Keeps handles the same size as getHandleCount: existing paths are reset and refilled,
     * missing ones are appended, and extras are removed from the end.
     */
    private final void defineHandles() {
        int count = getHandleCount();

        for (int i = 0; i < count; i++) {
            GeneralPath path;

            if (i < handles.size()) {
                path = (GeneralPath) handles.get(i);
                path.reset();
            } else {
                path = new GeneralPath();
                handles.add(path);
            }

            defineHandle(i, path);
        }

        while (handles.size() > count) {
            handles.remove(handles.size() - 1);
        }
    }

    /**
     * Only the controlled component is tested: the abstract point is mapped to screen space, and
     * handles are rebuilt before testing.
     */
    public boolean contains(VisualComponent component, Point2D abstractPoint) {
        if (component == getComponent()) {
            vcp.calculateTransform().transform(abstractPoint, point);
            defineHandles();

            for (int i = 0; i < handles.size(); i++) {
                if (((Shape) handles.get(i)).contains(point)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void eventWasConsumed(AWTEvent e) {
        // A release consumed by another control still ends dragging here.
        if ((e.getID() == MouseEvent.MOUSE_RELEASED) &&
                (e instanceof MouseEvent)) {
            setDragging(false);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Handles are redefined only when becoming active; deactivating repaints the existing paths so
     * their old areas are cleared.
     */
    public void setActive(boolean value) {
        if (value == active) {
            return;
        }

        active = value;
        repaint(active);
    }

    protected void repaint(boolean defineHandles) {
        if (defineHandles) {
            defineHandles();
        }

        for (int i = 0; i < handles.size(); i++) {
            repaintHandle(i);
        }
    }

    /**
     * Index -1 and indexes past the list are ignored. Bounds grow by 5 pixels on each side, so
     * (10,10,7,7) becomes (5,5,17,17).
     */
    protected void repaintHandle(int handleIndex) {
        if (handleIndex == -1) {
            //nothing to repaint
            return;
        }

        if (handleIndex >= handles.size()) {
            //can't repaint a handle that hasn't been added yet.
            return;
        }

        GeneralPath shape = (GeneralPath) handles.get(handleIndex);
        MiscAWT.getBounds(shape, null, rectangle);
        rectangle.x -= 5;
        rectangle.y -= 5;
        rectangle.width += 10;
        rectangle.height += 10;

        vcp.repaint(rectangle);
    }

    protected abstract Color getHandleFill(int handleIndex);

    protected abstract Color getHandleBorder(int handleIndex);

    protected boolean isHandleAntialiased(int handleIndex) {
        return true;
    }

    /**
     * The component is drawn under the abstract transform, then the handles under the screen
     * transform, on a copy of g so the caller's state is untouched. Antialiasing hints are chosen
     * per handle.
     */
    public final boolean paint(Graphics2D g, VisualComponent c,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        if (isActive() && (c == getComponent())) {
            defineHandles();
            g = (Graphics2D) g.create();
            g.setTransform(abstractTransform);

            if (c != null) {
                c.paint(g, false);
            }

            g.setTransform(screenTransform);

            g.setStroke(new BasicStroke(1));

            for (int i = 0; i < handles.size(); i++) {
                if (isHandleAntialiased(i)) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_PURE);
                } else {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
                    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_NORMALIZE);
                }

                GeneralPath handle = (GeneralPath) handles.get(i);
                g.setColor(getHandleFill(i));
                g.fill(handle);
                g.setColor(getHandleBorder(i));
                g.draw(handle);
            }

            g.dispose();

            return true;
        }

        return false;
    }

    /**
     * Returns the union of the paths from the last rebuild without rebuilding, or null when there
     * are no handles.
     */
    public final Rectangle getBounds() {
        Rectangle r = null;

        for (int i = 0; i < handles.size(); i++) {
            GeneralPath path = (GeneralPath) handles.get(i);

            if (i == 0) {
                r = new Rectangle();
                MiscAWT.getBounds(path, null, r);
            } else {
                MiscAWT.getBounds(path, null, rectangle);
                r.add(rectangle);
            }
        }

        return r;
    }

    public final boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Events reach the handlers only while active and only for the controlled component.
        if (isActive() && (m == getComponent())) {
            if (e instanceof MouseEvent) {
                return processMouseEvent((MouseEvent) e, m, p, screenTransform,
                    abstractTransform);
            } else if (e instanceof KeyEvent) {
                return processKeyEvent((KeyEvent) e, m, screenTransform,
                    abstractTransform);
            }
        }

        return false;
    }

    /**
     * Moves the anchor by one screen pixel converted to abstract units with 1/scaleX on both axes,
     * or ten pixels with Shift. Example: scaleX 2 moves 0.5 units, or 5 with Shift. The shift flag
     * is not passed to setHandleAnchor.
     */
    protected void nudge(int handle, int dx, int dy, boolean shiftModifier) {
        Point2D p = getHandleAnchor(handle);

        double sx = 1 / vcp.calculateTransform().getScaleX();

        if (shiftModifier) {
            sx *= 10;
        }

        p.setLocation(p.getX() + (dx * sx), p.getY() + (dy * sx));
        setHandleAnchor(handle, (float) p.getX(), (float) p.getY(), false);
    }

    protected boolean processKeyEvent(KeyEvent e, VisualMember m,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Arrow keys act only while a handle is selected; other keys are declined.
        int handle = getSelectedHandle();

        if (handle == -1) {
            return false;
        }

        int code = e.getKeyCode();

        if (code == KeyEvent.VK_UP) {
            nudge(handle, 0, -1, e.isShiftDown());

            return true;
        }

        if (code == KeyEvent.VK_DOWN) {
            nudge(handle, 0, 1, e.isShiftDown());

            return true;
        }

        if (code == KeyEvent.VK_LEFT) {
            nudge(handle, -1, 0, e.isShiftDown());

            return true;
        }

        if (code == KeyEvent.VK_RIGHT) {
            nudge(handle, 1, 0, e.isShiftDown());

            return true;
        }

        return false;
    }

    public Cursor getCursor(MouseEvent e, Point2D p) {
        if (getIndicatedHandle() != -1) {
            // Crosshair while hovering a handle; null otherwise.
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        return null;
    }

    protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p,
        AffineTransform screenTransform, AffineTransform abstractTransform) {
        // point holds the event's screen coordinates for hit testing, while p is the abstract
        // position used for anchors.
        point.setLocation(e.getX(), e.getY());

        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            // The lowest-index handle containing the point wins. A press that misses every handle
            // clears both selection and hover and returns false.
            defineHandles();

            // Check for selected handle under this point
            int currentHandle = -1;

            for (int i = 0; ((currentHandle == -1) && (i < handles.size()));
                    i++) {
                GeneralPath path = (GeneralPath) handles.get(i);

                if (path.contains(point)) {
                    currentHandle = i;
                }
            }

            setSelectedHandle(currentHandle);
            setIndicatedHandle(currentHandle);

            if (currentHandle != -1) {
                setDragging(true);

                Point2D realLoc = getHandleAnchor(currentHandle);
                // Example: anchor (50,50) pressed at (48,47) gives offset (2,3), so dragging to
                // (60,60) sets the anchor to (62,63).
                offsetX = (float) (realLoc.getX() - p.getX());
                offsetY = (float) (realLoc.getY() - p.getY());

                return true;
            }
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            if (isDragging()) {
                setDragging(false);

                return true;
            }
        } else if ((e.getID() == MouseEvent.MOUSE_ENTERED)
                || (e.getID() == MouseEvent.MOUSE_MOVED)) {
            // Hover is tracked on enter and move, and the event counts as consumed only while the
            // pointer is over a handle.
            defineHandles();

            int currentHandle = -1;
            for (int i = 0; ((currentHandle == -1) && (i < handles.size()));
                i++) {
              GeneralPath path = (GeneralPath) handles.get(i);

              if (path.contains(point)) {
                currentHandle = i;
              }
            }

            setIndicatedHandle(currentHandle);

            return (getIndicatedHandle() != -1);
        } else if (e.getID() == MouseEvent.MOUSE_EXITED) {
            setIndicatedHandle(-1);
        } else {
            if ((e.getID() == MouseEvent.MOUSE_DRAGGED) && isDragging()) {
                // The old area is repainted first; paths are rebuilt and the new area repainted
                // only when setHandleAnchor reports a change.
                repaintHandle(selectedHandle);

                if (setHandleAnchor(selectedHandle, (float) p.getX() + offsetX,
                            (float) p.getY() + offsetY, e.isShiftDown())) {
                    defineHandles();
                    repaintHandle(selectedHandle);
                }

                return true;
            }
        }

        return false;
    }

    protected abstract Point2D getHandleAnchor(int handle);

    protected abstract boolean setHandleAnchor(int handle, float x, float y,
        boolean shiftModifier);

    protected final boolean isDragging() {
        return consumingDragEvents;
    }

    protected final int getSelectedHandle() {
        return selectedHandle;
    }

    protected final int getIndicatedHandle() {
        return indicatedHandle;
    }

    /**
     * Repaints every handle without redefining it, and returns whether the state changed.
     */
    private final boolean setDragging(boolean value) {
        if (consumingDragEvents == value) {
            return false;
        }

        consumingDragEvents = value;
        repaint(false);

        return true;
    }

    /**
     * Repaints the previous index, then the new one, so both areas refresh; setting the current
     * value does nothing and returns false.
     */
    protected final boolean setIndicatedHandle(int i) {
        if (indicatedHandle == i) {
            return false;
        }

        repaintHandle(indicatedHandle);
        indicatedHandle = i;
        repaintHandle(i);

        return true;
    }

    /**
     * Same repaint-old-then-new order as setIndicatedHandle, applied to the selected index.
     */
    protected final boolean setSelectedHandle(int i) {
        if (selectedHandle == i) {
            return false;
        }

        repaintHandle(selectedHandle);
        selectedHandle = i;
        repaintHandle(i);

        return true;
    }
}
