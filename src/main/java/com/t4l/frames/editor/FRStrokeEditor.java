/*
 * Adapts the basic stroke editor so that, while the canvas is in freehand, polygon or shape mode,
 * stroke edits reach the unfinished shape being drawn instead of the selection.
 * getLeadingSelection swaps that shape in for the selection. Each getter reads a leading object
 * that has a stroke directly; otherwise it reads the stroke recorded for the canvas panel, or a
 * fixed default when none is recorded. Each setter either defers to the base class or changes the
 * in-progress shape or recorded stroke through SetStrokeAction, records it and refreshes the
 * controls. A document change listener, installed on the first workable updateComponents call,
 * keeps the controls current while drawing.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRStrokeEditor extends BasicStrokeEditor {


    public FRStrokeEditor( FRWindow f )
    {
        super(f, true);
    }

    /**
     * Stops the document change listener from being registered twice. It becomes true only after a
     * listener is actually added, so calls made before appFrame exists, or with a non-simple
     * document editor, try again on a later call.
     */
    boolean addedListener = false;
    public void updateComponents()
    {
        if (!addedListener && appFrame != null)
        {
            DocumentEditor de = appFrame.getDocumentEditor();
            // Only a SimpleDocumentEditor is given the listener here; with any other editor
            // addedListener stays false and no refresh on document change happens.
            if (de instanceof SimpleDocumentEditor)
            {
                ((SimpleDocumentEditor) de).addChangeListener(
                    new ChangeListener()
                    {
                        public void stateChanged( ChangeEvent e )
                        {
                            // Document changes refresh the controls only in the three drawing
                            // modes, where the leading selection can be the shape being drawn
                            // rather than a selected node.
                            if (appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
                                appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
                                appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)
                            {
                                // The refresh goes through MiscAWT.runInEventDispatchThread so the
                                // Swing controls are updated on the event dispatch thread; the
                                // false flag is passed as given.
                                MiscAWT.runInEventDispatchThread(false, new Runnable()
                                {
                                    public void run()
                                    {
                                        // Re-entering updateComponents is harmless because
                                        // addedListener is already true, so no second listener is
                                        // added.
                                        updateComponents();
                                    }
                                });
                            }
                        }
                    }
                );
                addedListener = true;
            }
        }
        super.updateComponents();
    }

    public int getMode()
    {
        // With no frame or canvas panel yet, NO_MODE is returned so callers can compare modes
        // without their own null checks.
        if (appFrame != null && appFrame.getVisualCanvasPanel() != null)
        {
            return appFrame.getVisualCanvasPanel().getMode();
        }
        return VisualCanvasPanel.NO_MODE;
    }

    public boolean acceptsSelection()
    {
        // The selection is expanded with expandNonClipArt and acceptsAllObjects must succeed on it
        // before the base acceptance check is consulted.
        if( acceptsAllObjects( VisualGroup.expandNonClipArt( getSelection( ), true ), true ) )
            return super.acceptsSelection();
        return false;
    }

    public boolean acceptsObject( DocumentNode o )
    {
        // Clip-art groups are refused here, which also makes acceptsSelection fail when one is
        // among the checked objects.
        if (o instanceof VisualGroup && ((VisualGroup) o).isClipArt())
            return false;
        return super.acceptsObject(o);
    }

    public DocumentNode getLeadingSelection()
    {
        // while drawing, the unfinished shape takes the place of the selection
        if (appFrame != null &&
                appFrame.getVisualCanvasPanel() != null &&
                    (appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
                        appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
                            appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE))
        {
            // The mode shape replaces the selection only while it is an unfinished VisualShape; a
            // finished shape or any other member falls through to the normal leading selection.
            VisualMember vm = appFrame.getVisualCanvasPanel().getModeShape();
            if (vm instanceof VisualShape && !((VisualShape) vm).isFinished() )
                return vm;
        }
        return super.getLeadingSelection();
    }

    public Stroke getStroke()
    {
        // A leading object with a stroke wins; otherwise the stroke recorded for the canvas panel
        // is used, and with neither the result is null.
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).getStroke();
        else {
            HasStroke s = getRecordedStroke(getVisualCanvasPanel());
            if (s == null)
                return null;
            return s.getStroke();
        }
    }

    public Paint getStrokePaint()
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).getStrokePaint();
        else {
            HasStroke s = getRecordedStroke(getVisualCanvasPanel());
            // With no stroked leading object and nothing recorded, the paint defaults to black.
            if (s == null)
                return Color.black;
            return s.getStrokePaint();
        }
    }

    public float getStrokeWidth()
    {
        // For a stroked leading object the base class works out the width; otherwise the width is
        // read from the recorded stroke through SetStrokeAction, with 0.33 when nothing is
        // recorded.
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke)
            return super.getStrokeWidth();
        else {
            HasStroke s = getRecordedStroke(getVisualCanvasPanel());
            if (s == null)
                return 0.33f;
            return SetStrokeAction.getStrokeWidth(s.getStroke());
        }
    }

    public boolean isStrokeActive()
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke)
            return ((HasStroke) obj).isStrokeActive();
        else {
            HasStroke s = getRecordedStroke(getVisualCanvasPanel());
            // A stroke counts as active when nothing is recorded.
            if (s == null)
                return true;
            return s.isStrokeActive();
        }
    }

    public void setCalligraphyAngle( float angle, Object eventKey )
    {
        Object obj = getLeadingSelection();
        // The base class handles a stroked leading object that is not a VisualShape or is a
        // finished one. An unfinished shape, or a leading object without a stroke, is handled
        // below. For example, with a half-drawn polygon in polygon mode the angle is set on that
        // polygon itself.
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setCalligraphyAngle( angle, eventKey );
        else {
            HasStroke s = null;
            // The unfinished shape is edited in place; otherwise the stroke recorded for the
            // canvas panel is the target.
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeAngle(angle, s);
            // Recording the changed stroke makes the getters' fallback branch return it when no
            // stroked object leads, and updateComponents then shows the new value in the controls.
            recordStroke( s );
            updateComponents();
        }
    }

    public void setCapType( int type )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setCapType(type);
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeCap(type, s);
            recordStroke( s );
            updateComponents();
        }
    }

    public void setDashSize( float dashSize, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setDashSize( dashSize, eventKey );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            // One dash size becomes an equal dash and gap, so a size of 4 gives the array {4, 4}.
            SetStrokeAction.setStrokeDash(new float[]{ dashSize, dashSize }, s);
            recordStroke( s );
            updateComponents();
        }
    }

    public void setJoinType( int type )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setJoinType(type);
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeJoin(type, s);
            recordStroke( s );
            updateComponents();
        }
    }

    public void setStrokeActive( boolean b )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setStrokeActive( b );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            // Unlike most setters, the active flag is set on the holder directly instead of
            // through SetStrokeAction.
            s.setStrokeActive( b );
            recordStroke( s );
            updateComponents();
        }
    }

    public void setStrokeOpacity( int opacity, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setStrokeOpacity( opacity, eventKey );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeOpacity( opacity, s );
            recordStroke( s );
            updateComponents();
        }
    }

    public void setStrokePaint( Paint p, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setStrokePaint(p, eventKey);
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            // The paint is also set directly on the holder, so getStrokePaint's fallback returns
            // exactly this paint after it is recorded.
            s.setStrokePaint(p);
            recordStroke( s );
            updateComponents();
        }
    }

    public void setStrokeType( int type )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setStrokeType( type );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeType( type, s );
            recordStroke( s );
            updateComponents();
        }
    }

    public void setStrokeWidth( float newWidth, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setStrokeWidth(newWidth, eventKey);
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            // The width is written through the same SetStrokeAction helper family that
            // getStrokeWidth reads it back with.
            SetStrokeAction.setStrokeWidth( newWidth, s );
            recordStroke( s );
            updateComponents();
        }
    }

    public void setWaveAmplitude( float amplitude, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setWaveAmplitude( amplitude, eventKey );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeWaveAmplitude( amplitude, s );
            recordStroke( s );
            updateComponents();
        }
    }

    public void setWaveLength( float length, Object eventKey )
    {
        Object obj = getLeadingSelection();
        if (obj instanceof HasStroke && (!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished()))
            super.setWaveLength( length, eventKey );
        else {
            HasStroke s = null;
            if (obj instanceof VisualShape && !((VisualShape) obj).isFinished())
                s = (HasStroke) obj;
            else
                s = getRecordedStroke(getVisualCanvasPanel());
            SetStrokeAction.setStrokeWaveLength( length, s );
            recordStroke( s );
            updateComponents();
        }
    }

    public void updateObjectMenu( JMenu objectMenu )
    {
        Object obj = getLeadingSelection();
        // Stroke items are added to the object menu only when the leading object has a stroke; a
        // recorded stroke alone adds nothing.
        if (obj instanceof HasStroke)
            super.updateObjectMenu( objectMenu );
    }
}
