/*
 * Draws a round handle at the tail anchor of the one bubble selected on a canvas panel, and lets
 * the user drag that handle to move the anchor. A selection listener keeps selectedBubble in step
 * with the panel's selection. paint fills the handle in a shade set by the selected and indicated
 * flags. processEvent turns a press inside the handle and the drags after it into
 * SetBubbleAnchorAction calls on the editor's action manager. The handle shape is rebuilt in
 * screen coordinates before each paint and repaint, so it follows the current view transform.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualBubbleControls extends VisualComponentControls
{
	final VisualCanvasPanel vcp;
	
    final DocumentEditor docEditor;

    boolean selected=false;
    
    boolean indicated = false;
    
    /**
     * Screen-space shape of the handle. It is left empty when there is no bubble or the bubble is
     * inside a table or locked, so the contains test in processEvent then always fails.
     */
    GeneralPath handle = new GeneralPath();
    
    VisualBubble selectedBubble;
    
	public VisualBubbleControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
	{
		this.vcp = vcp;
		this.docEditor = docEditor;
		
		vcp.getSelectionModel().addChangeListener(selectionListener);
	}

	ChangeListener selectionListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			updateSelectedBubble();
		}
	};
	
	/**
	 * A text box, and then a scroll pane, is lifted to its parent, so clicking a bubble's text
	 * counts as selecting the bubble. If two different bubbles are selected, the handle is cleared
	 * and no bubble is tracked: the handle is shown only for exactly one bubble.
	 */
	private void updateSelectedBubble() 
	{
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		
		VisualBubble found = null;
		
		for (int i=0; i < selection.length; ++i)
		{
			if (selection[i] instanceof VisualTextBox || selection[i] instanceof VisualHTMLTextBox)
				selection[i] = selection[i].getParent();
			
			if (selection[i] instanceof VisualScrollPane)
				selection[i] = selection[i].getParent();
				
			if (selection[i] instanceof VisualBubble)
			{
				if (found != null && found != selection[i])
				{
					repaintHandle(false);
					selectedBubble=null;
					handle.reset();
					return;
				}
				found = (VisualBubble) selection[i];
				selection[i] = null;
			}
		}
		
		if (found != null)
		{
			// Repainting before and after the switch invalidates both the old handle's area and
			// the new handle's area.
			if (selectedBubble != found)
			{				
				// first unselect to eliminate old handle
				repaintHandle(false);
				// then reselect to get new handle
				selectedBubble = found;
				repaintHandle(false);
			}
		}
		else
		{
			repaintHandle(false);
			selectedBubble = null;
		}
	}
	
	/**
	 * Rebuilds the handle and repaints its bounds grown by 4 pixels on every side. For example, a
	 * 12x12 ellipse at (94,94) repaints 20x20 at (90,90). Pass andBubble when the bubble itself
	 * changes shape, as it does during a drag.
	 */
	protected void repaintHandle(boolean andBubble)
	{
		recalculateHandle();
		// because we may change from selected to unselected
		// and make it smaller to repaint larger area
		Rectangle r = handle.getBounds().getBounds();
		r.x -= 4;
		r.y -= 4;
		r.width += 8;
		r.height += 8;
		vcp.repaint(r);
		if (selectedBubble != null && andBubble)
			vcp.getRepaintable().repaint(selectedBubble);		
	}
	
	/**
	 * The anchor is mapped to screen space by the panel's transform, and the handle is a circle of
	 * radius 6 around it. An anchor at screen (100,50) gives a 12x12 ellipse starting at (94,44).
	 */
	protected void recalculateHandle() 
	{
		handle.reset();
		
		if (selectedBubble == null) return;
		
		if (selectedBubble.isDescendantOf(VisualTable.class)) return;
		
		if (selectedBubble.isLocked()) return;
		
		Point2D p = selectedBubble.getBubbleAnchor();		
		vcp.calculateTransform().transform(p, p);
		
		double r = 6;
    	handle.append(new Ellipse2D.Double(
                           p.getX()-r, p.getY()-r,
                           r*2, r*2), 
                      false);	
	}
	
	/**
	 * Time of the press that started the drag, given to every SetBubbleAnchorAction in that drag,
	 * so all of its steps share one key.
	 */
	Long eventKey;

	/**
	 * @see com.t4l.visual.controls.VisualComponentControls#contains(com.t4l.visual.VisualComponent, java.awt.geom.Point2D)
	 */
	public boolean contains(VisualComponent c, Point2D p)
	{
		return false;
	}

    public void eventWasConsumed(AWTEvent e)
    {
        if (e instanceof MouseEvent)
        {
            setSelected(false);
            setIndicated(false);
        }
    }

    protected void setSelected(boolean b)
    {
        if (selected == b) return;
        selected = b;

        repaintHandle(false);
    }
    
	protected void setIndicated(boolean b)
	{
		if (indicated == b) return;
		indicated = b;

		repaintHandle(false);
	}

	/**
	 * @see com.t4l.visual.controls.VisualComponentControls#paint(java.awt.Graphics2D, com.t4l.visual.VisualComponent, java.awt.geom.AffineTransform, java.awt.geom.AffineTransform)
	 */
	public boolean paint(
		Graphics2D g,
		VisualComponent c,
		AffineTransform screenTransform,
		AffineTransform abstractTransform)
	{			
		// The handle is drawn only in the canvas-wide pass, where no component is given. The
		// method always returns false.
		if (c != null) return false;
		
		if (selectedBubble == null) return false;
		
		if (selectedBubble.getAnchorType() == VisualBubble.TAIL_NULL) return false; // we don't draw handle
		
		// copy graphics
		g = (Graphics2D)g.create();
    	 
		recalculateHandle();
		     
		g.setTransform(screenTransform);
	
		if (selected)
			g.setColor(VisualTransformControls.ScalingHandles.HANDLE_COLOR.darker().darker());
		else if (indicated)
			g.setColor(VisualTransformControls.ScalingHandles.HANDLE_COLOR.darker());
		else
			g.setColor(VisualTransformControls.ScalingHandles.HANDLE_COLOR);
		g.fill(handle);
	
		g.setColor(Color.black);
		g.draw(handle);
		g.dispose();

		return false;
	}

	/**
	 * @see com.t4l.visual.controls.VisualComponentControls#processEvent(java.awt.AWTEvent, com.t4l.visual.VisualMember, java.awt.geom.Point2D, java.awt.geom.AffineTransform, java.awt.geom.AffineTransform)
	 */
	public boolean processEvent(
		AWTEvent e,
		VisualMember m,
		Point2D p,
		AffineTransform screenTransform,
		AffineTransform abstractTransform)
	{	
		// Only events that hit no member are handled here.
		if (m != null) return false;
		
		if (selectedBubble == null) return false;
		
		if (selectedBubble.getAnchorType() == VisualBubble.TAIL_NULL) return false; // we don't draw handle
		
		if (!(e instanceof MouseEvent)) return false;
		
		MouseEvent me = (MouseEvent)e;
			
		// The anchor moves by the change in p since the last event. With lastLoc (10,10) and p
		// (13,8), it moves by (3,-2).
		if (selected && me.getID() == MouseEvent.MOUSE_DRAGGED)
		{
			repaintHandle(true);
			if (lastLoc == null) lastLoc = (Point2D)p.clone();
			
			double dx = p.getX()-lastLoc.getX();
			double dy = p.getY()-lastLoc.getY();
			
			translateAnchor(dx, dy);
			
			lastLoc = (Point2D)p.clone();
			repaintHandle(true);				
			
			return true;
		}
		else
		{
			// The handle is in screen coordinates, so the raw mouse point is tested, not p.
			if (handle.contains(me.getPoint()))
			{
				if (me.getID() == MouseEvent.MOUSE_PRESSED)
				{	
					eventKey = new Long(me.getWhen());
					setSelected(true);
		
				    lastLoc = (Point2D)p.clone();	
					return true;
				}
				else if (me.getID() == MouseEvent.MOUSE_RELEASED)
				{
					setSelected(false);			
				}
				else if (me.getID() == MouseEvent.MOUSE_MOVED || me.getID() == MouseEvent.MOUSE_ENTERED)
				{
					setIndicated(true);
				}
				// Any mouse event inside the handle is consumed, even one that changes no state.
				return true;
			}
			// A release outside the handle ends the drag state, and any event outside clears the
			// hover shading.
			if (me.getID() == MouseEvent.MOUSE_RELEASED)
				setSelected(false);
			setIndicated(false);
		}
		
		return false;
	}
	
	Point2D lastLoc=null;
    
    /**
     * Adds the offset to the bubble's anchor and sends the new point through the action manager. A
     * LockedException is only printed.
     */
    protected void translateAnchor(double dx, double dy) 
    {
		Point2D p = selectedBubble.getBubbleAnchor();
		p.setLocation(p.getX()+dx, p.getY()+dy);
		
    	try {
			docEditor.getActionManager().perform(
				new SetBubbleAnchorAction(docEditor, selectedBubble, p, eventKey)
			);
		} 
    	catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
}
