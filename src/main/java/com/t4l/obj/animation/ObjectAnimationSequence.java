package com.t4l.obj.animation;

import com.t4l.awt.MiscAWT;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.DomFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The object animation of one member: it moves along a path that starts at the member's center,
 * scaling, turning and fading as it goes, over duration seconds, once or in cycles, after a
 * trigger (1 a click on the trigger component, 2 a delay, 3 the page opening).
 */
public class ObjectAnimationSequence implements Cloneable
{
    public static final int TRIGGER_SELECT = 1;
    public static final int TRIGGER_CANVAS = 3;
    /** The loop cycle count that means forever. */
    public static final int CYCLES_FOREVER = -999;
    public static final String PATH_NONE = "objAnimProps.path.none";

    boolean enabled = false;
    boolean looping = false;
    boolean oscillating = false;
    double duration = 2.0;
    int loopCycles = 1;
    double initialDelay = 0;
    boolean fading = false;
    double initialOpacity = 1;
    double finalOpacity = 1;
    int timingIdx = 0;
    double scaleX = 1;
    double scaleY = 1;
    double rotation = 0;
    int triggerType = TRIGGER_CANVAS;
    Long triggerID = null;
    String pathType = PATH_NONE;
    Shape path = null;

    public ObjectAnimationSequence()
    {
    }

    /**
     * Reads the attributes that getXML writes; one that is not there keeps its default.
     */
    public ObjectAnimationSequence(Element e)
    {
        enabled = getBoolean(e, "enabled", enabled);
        looping = getBoolean(e, "looping", looping);
        oscillating = getBoolean(e, "oscillating", oscillating);
        duration = getDouble(e, "duration", duration);
        loopCycles = (int) getDouble(e, "loopCycles", loopCycles);
        initialDelay = getDouble(e, "initialDelay", initialDelay);
        fading = getBoolean(e, "fading", fading);
        initialOpacity = getDouble(e, "initialOpacity", initialOpacity);
        finalOpacity = getDouble(e, "finalOpacity", finalOpacity);
        timingIdx = (int) getDouble(e, "timingIdx", timingIdx);
        scaleX = getDouble(e, "scaleX", scaleX);
        scaleY = getDouble(e, "scaleY", scaleY);
        rotation = getDouble(e, "rotation", rotation);
        triggerType = (int) getDouble(e, "triggerType", triggerType);
        if (e.hasAttribute("triggerID"))
            triggerID = new Long(e.getAttribute("triggerID"));
        if (e.hasAttribute("pathType"))
            pathType = e.getAttribute("pathType");
        if (e.hasAttribute("path"))
            path = MiscAWT.inputShape(e.getAttribute("path"));
    }

    /**
     * @throws IllegalArgumentException when the text is not a sequence's XML.
     */
    public ObjectAnimationSequence(String xml)
    {
        this(parse(xml));
    }

    private static Element parse(String xml)
    {
        try
        {
            return DomFactory.parse(xml).getDocumentElement();
        }
        catch (Exception e)
        {
            IllegalArgumentException e2 = new IllegalArgumentException("The sequence could not be read");
            e2.initCause(e);
            throw e2;
        }
    }

    private static boolean getBoolean(Element e, String name, boolean defaultValue)
    {
        if (!e.hasAttribute(name))
            return defaultValue;
        return "true".equals(e.getAttribute(name));
    }

    private static double getDouble(Element e, String name, double defaultValue)
    {
        if (!e.hasAttribute(name))
            return defaultValue;
        return Double.parseDouble(e.getAttribute(name));
    }

    /**
     * The XML that the String constructor reads back.
     */
    public String getXML()
    {
        try
        {
            org.w3c.dom.Document dom = DomFactory.newDocument();
            Element e = dom.createElement("objectanimationsequence");
            e.setAttribute("enabled", String.valueOf(enabled));
            e.setAttribute("looping", String.valueOf(looping));
            e.setAttribute("oscillating", String.valueOf(oscillating));
            e.setAttribute("duration", String.valueOf(duration));
            e.setAttribute("loopCycles", String.valueOf(loopCycles));
            e.setAttribute("initialDelay", String.valueOf(initialDelay));
            e.setAttribute("fading", String.valueOf(fading));
            e.setAttribute("initialOpacity", String.valueOf(initialOpacity));
            e.setAttribute("finalOpacity", String.valueOf(finalOpacity));
            e.setAttribute("timingIdx", String.valueOf(timingIdx));
            e.setAttribute("scaleX", String.valueOf(scaleX));
            e.setAttribute("scaleY", String.valueOf(scaleY));
            e.setAttribute("rotation", String.valueOf(rotation));
            e.setAttribute("triggerType", String.valueOf(triggerType));
            if (triggerID != null)
                e.setAttribute("triggerID", triggerID.toString());
            if (pathType != null)
                e.setAttribute("pathType", pathType);
            if (path != null)
                e.setAttribute("path", MiscAWT.toString(path));
            dom.appendChild(e);
            org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat(dom);
            java.io.StringWriter writer = new java.io.StringWriter();
            new org.apache.xml.serialize.XMLSerializer(writer, format).serialize(dom);
            return writer.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean b) { enabled = b; }
    public boolean isLooping() { return looping; }
    public void setLooping(boolean b) { looping = b; }
    public boolean isOscillating() { return oscillating; }
    public void setOscillating(boolean b) { oscillating = b; }
    public double getDuration() { return duration; }
    public void setDuration(double d) { duration = d; }
    public int getLoopCycles() { return loopCycles; }
    public void setLoopCycles(int i) { loopCycles = i; }
    public double getInitialDelay() { return initialDelay; }
    public void setInitialDelay(double d) { initialDelay = d; }
    public boolean isFading() { return fading; }
    public void setFading(boolean b) { fading = b; }
    public double getInitialOpacity() { return initialOpacity; }
    public void setInitialOpacity(double d) { initialOpacity = d; }
    public double getFinalOpacity() { return finalOpacity; }
    public void setFinalOpacity(double d) { finalOpacity = d; }
    public int getTimingIdx() { return timingIdx; }
    public void setTimingIdx(int i) { timingIdx = i; }
    public double getScaleX() { return scaleX; }
    public void setScaleX(double d) { scaleX = d; }
    public double getScaleY() { return scaleY; }
    public void setScaleY(double d) { scaleY = d; }
    /** The turn, in degrees, at the end of the path. */
    public double getRotation() { return rotation; }
    public int getTriggerType() { return triggerType; }
    public void setTriggerType(int i) { triggerType = i; }
    public Long getTriggerID() { return triggerID; }
    public void setTriggerID(Long id) { triggerID = id; }
    public String getPathType() { return pathType; }
    public void setPathType(String s) { pathType = s; }

    /**
     * Sets the path type. A line, arc, oval or rectangle newly chosen (or still without a path)
     * gets a path of that type, the size of the member's bounds r, made as the path controls
     * make it when its handles are dragged.
     */
    public void setPathType(String s, Rectangle2D r)
    {
        boolean changed = path == null || !s.equals(pathType);
        pathType = s;
        if (!changed)
            return;
        double w = r.getWidth();
        double h = r.getHeight();
        if (PATH_NONE.equals(s))
            path = null;
        else if ("objAnimProps.path.line".equals(s))
            path = new Line2D.Double(0, 0, w, 0);
        else if ("objAnimProps.path.arc".equals(s))
            path = new QuadCurve2D.Double(0, 0, w / 2, -h, w, 0);
        else if ("objAnimProps.path.rectangle".equals(s))
            path = new GeneralPath(new Rectangle2D.Double(0, 0, w, h));
        else if ("objAnimProps.path.oval".equals(s))
        {
            AffineTransform t = AffineTransform.getRotateInstance(Math.PI, 0, h / 2);
            path = t.createTransformedShape(new Ellipse2D.Double(0, 0, w, h));
        }
    }
    public Shape getPath() { return path; }
    public void setPathShape(Shape s) { path = s; }

    public boolean isTriggeredByClick()
    {
        return triggerType == TRIGGER_SELECT;
    }

    /**
     * The component whose click starts the animation, or null.
     */
    public VisualComponent getTriggerComponent(DomDocument doc)
    {
        if (triggerID == null || doc == null)
            return null;
        return (VisualComponent) doc.getObjectID(triggerID.longValue());
    }

    /**
     * Where along the path the member is, from 0 to 1, time seconds after the trigger (after the
     * initial delay too when afterDelay is true). Cycles repeat while looping (forever for
     * CYCLES_FOREVER); oscillating cycles alternate direction. The timing curve then applies.
     */
    public float convertToFraction(float time, boolean afterDelay)
    {
        double t = time;
        if (afterDelay)
            t -= initialDelay;
        if (t <= 0 || duration <= 0)
            return 0;
        double cycles = t / duration;
        int maxCycles = looping ? loopCycles : 1;
        double f;
        int cycle;
        if (maxCycles != CYCLES_FOREVER && cycles >= maxCycles)
        {
            cycle = Math.max(0, maxCycles - 1);
            f = 1;
        }
        else
        {
            cycle = (int) Math.floor(cycles);
            f = cycles - cycle;
        }
        if (oscillating && cycle % 2 == 1)
            f = 1 - f;
        return (float) applyTiming(f);
    }

    /**
     * The timing curves by index: linear, ease in, ease out, ease in and out, bounce.
     */
    double applyTiming(double f)
    {
        switch (timingIdx)
        {
            case 1:
                return f * f;
            case 2:
                return 1 - (1 - f) * (1 - f);
            case 3:
                return f < .5 ? 2 * f * f : 1 - 2 * (1 - f) * (1 - f);
            case 4:
                // falls to the end and bounces back twice, lower each time
                if (f < 1 / 2.75)
                    return 7.5625 * f * f;
                if (f < 2 / 2.75)
                {
                    f -= 1.5 / 2.75;
                    return 7.5625 * f * f + .75;
                }
                if (f < 2.5 / 2.75)
                {
                    f -= 2.25 / 2.75;
                    return 7.5625 * f * f + .9375;
                }
                f -= 2.625 / 2.75;
                return 7.5625 * f * f + .984375;
            default:
                return f;
        }
    }

    /**
     * The point at fraction f of the path's length, or null without a path.
     */
    Point2D getPointAlongPath(double f)
    {
        if (path == null)
            return null;
        Vector points = new Vector();
        PathIterator i = new FlatteningPathIterator(path.getPathIterator(null), 1);
        float[] coords = new float[6];
        while (!i.isDone())
        {
            int type = i.currentSegment(coords);
            if (type != PathIterator.SEG_CLOSE)
                points.add(new Point2D.Float(coords[0], coords[1]));
            else if (points.size() > 0)
                points.add(points.get(0));
            i.next();
        }
        if (points.size() == 0)
            return null;
        double length = 0;
        for (int k = 1; k < points.size(); k++)
            length += ((Point2D) points.get(k - 1)).distance((Point2D) points.get(k));
        double target = f * length;
        for (int k = 1; k < points.size(); k++)
        {
            Point2D a = (Point2D) points.get(k - 1);
            Point2D b = (Point2D) points.get(k);
            double d = a.distance(b);
            if (target <= d && d > 0)
                return new Point2D.Double(a.getX() + (b.getX() - a.getX()) * target / d,
                                          a.getY() + (b.getY() - a.getY()) * target / d);
            target -= d;
        }
        return (Point2D) points.get(points.size() - 1);
    }

    /**
     * Paints the member where it is at fraction of the animation: moved along the path (which
     * starts at the member's center), scaled from 1 toward scaleX and scaleY, turned toward the
     * rotation, and faded from the initial to the final opacity when fading.
     */
    public void paint(Graphics2D g, VisualMember m, float fraction)
    {
        Rectangle2D r = m.getBoundsWithoutEffects();
        double cx = r.getCenterX();
        double cy = r.getCenterY();
        double dx = 0;
        double dy = 0;
        Point2D start = getPointAlongPath(0);
        Point2D p = getPointAlongPath(fraction);
        if (start != null && p != null)
        {
            dx = p.getX() - start.getX();
            dy = p.getY() - start.getY();
        }
        Graphics2D g2 = (Graphics2D) g.create();
        AffineTransform t = new AffineTransform();
        t.translate(cx + dx, cy + dy);
        t.rotate(Math.toRadians(rotation * fraction));
        t.scale(1 + (scaleX - 1) * fraction, 1 + (scaleY - 1) * fraction);
        t.translate(-cx, -cy);
        g2.transform(t);
        if (fading)
        {
            double opacity = initialOpacity + (finalOpacity - initialOpacity) * fraction;
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, opacity))));
        }
        m.paint(VisualCanvas.DEFAULT_TICK, g2, false);
        g2.dispose();
    }
}
