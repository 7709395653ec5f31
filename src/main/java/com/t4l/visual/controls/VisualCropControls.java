/*
 * Runs a cropping mode on a canvas panel. While the panel's mode is cropping, one member's clip
 * rectangle can be moved, resized by handles, cleared or accepted. Any input that is not aimed at
 * the crop goes to the normal VCP listener, fetched from the document editor. A property listener
 * follows mode switches: it hides the transform controls and picks the member to crop. Any
 * selection change, or an action that leaves the member with no clip, ends the mode. Each clip
 * change goes through a SetClipAction tagged with the key of the current mouse press. Mouse points
 * are mapped from screen to abstract space, then into the member's own space through
 * getInverseTransform.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Polygon2D;
import com.t4l.awt.Transform;
import com.t4l.job.JobManager;
import com.t4l.raster.looks.Look;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.media.jai.PerspectiveTransform;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualCropControls extends VisualRectangularHandleControls implements KeyListener, MouseListener, MouseMotionListener
{
	/**
	 * Mirrors whether the panel's mode is CROPPING_MODE. It is updated only when the "mode"
	 * property changes.
	 */
	boolean inCroppingMode = false;
	
	public VisualCropControls(VisualCanvasPanel vcp)
	{
		super(vcp);

		vcp.addPropertyChangeListener(propertyListener);
		vcp.getSelectionModel().addChangeListener(selectionListener);
		vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
	}

	PropertyChangeListener propertyListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
            // The state is compared before and after, so the work below runs only on a real switch
            // into or out of cropping mode.
            boolean wasInCroppingMode = inCroppingMode;
			String name = e.getPropertyName();

			if (name.equals("mode")) 
			{
	            inCroppingMode = (vcp.getMode() == VisualCanvasPanel.CROPPING_MODE);
			}
			
            if (wasInCroppingMode != inCroppingMode)
            {
                // The delegate is fetched again on each switch, and all forwarded events use it.
                normalVCPListener = (NormalVCPListener) vcp.getDocumentEditor().get("normal vcp listener key", null);
                
                // turn on scaling handles (off when in cropping mode, on when not in cropping mode)
                VisualComponentControls[] vtc = vcp.getVisualComponentControls();
                for (int i=0; i < vtc.length; ++i)
                {
                	if (vtc[i] instanceof VisualTransformControls)
                	{
                		VisualTransformControls t = (VisualTransformControls)vtc[i];
                		t.setVisible(!inCroppingMode);
                	}
                }
            	
	            if (inCroppingMode)
	                proofSelection();
	          
            }
		}		
	};
    
	/**
	 * Takes the leading selection if it is a VisualMember, or else the last VisualMember in the
	 * selection. With none, the mode is left. A member with no clip gets a default clip inset 20%
	 * on each side: bounds 100x50 at (0,0) give the rectangle (20,10) of size 60x30.
	 */
	private void proofSelection()
    {
    	// set theMember to valid preselection or null
    	Object obj = vcp.getSelectionModel().getLeadingSelection();
        theMember = null;
        if (obj instanceof VisualMember) theMember = (VisualMember)obj;
        if (theMember == null)
        {
            Object[] t = vcp.getSelectionModel().getSelection();
            for (int i=0; i < t.length; ++i)
                if (t[i] instanceof VisualMember) theMember = (VisualMember)t[i];
        }
        
        if (theMember == null)
        {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }
        else
        {
            if (theMember.getClipping() == null)
            {
                Rectangle2D r = theMember.getUntransformedBounds();
                double x1 = r.getX();
                double y1 = r.getY();
                r.setFrame(x1 + r.getWidth() * .2,
                					y1 + r.getHeight() * .2,
                					r.getWidth() * .6,
                					r.getHeight() * .6);
                setCropping(r);           
            }
            vcp.getRepaintable().repaint(theMember);
            vcp.getSelectionModel().setSingleSelection(theMember);
        }
    }
    
    	
	/**
	 * A null rectangle clears the clip. Any other rectangle becomes a polygon and is applied
	 * through the action manager under the current eventKey. A LockedException is only printed.
	 */
	public void setCropping(Rectangle2D r)
	{
	    Polygon2D p = null;   
	    if (r != null)
	    {
	        p = new Polygon2D.Float();
	        p.append(r);
	    }
	    try 
	    {
	        SetClipAction action = new SetClipAction(vcp.getDocumentEditor(), theMember, p, false, eventKey);
	        vcp.getDocumentEditor().getActionManager().perform(action);
	    } catch (LockedException e) 
	    { 
	        e.printStackTrace();
	    }
	}

	/**
	 * Any selection change while cropping ends cropping mode.
	 */
	ChangeListener selectionListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
	        if (vcp.getMode() == VisualCanvasPanel.CROPPING_MODE)
	            vcp.setMode(VisualCanvasPanel.NO_MODE);
		}		
	};

	/**
	 * After each performed action during cropping, the mode ends if the member no longer has a
	 * clip.
	 */
	ActionListener actionListener = new ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
	    {
	        if (! inCroppingMode) return;
	        
	        if (theMember.getClipping() == null)
	            vcp.setMode(VisualCanvasPanel.NO_MODE);
	    }
	};

    /**
     * lastPoint is in the member's own space and is used for dragging the whole crop rectangle.
     * clickLoc is the press location in abstract space.
     */
    Point2D lastPoint = null;
    Point2D clickLoc;
    
    /**
     * Each drag does one of three things: it forwards the event, moves the whole clip rectangle,
     * or moves a handle. The choice was made in doMousePressed.
     */
    public void mouseDragged(MouseEvent e)
    {
        if (delegating)
        {
            normalVCPListener.mouseDragged(e);
            return;
        }
        
        // The rectangle moves by the change between successive points and keeps its size. With
        // lastPoint (5,5) and p (8,9), it moves by (3,4). A drag event that comes with no
        // lastPoint only records the point.
        if (draggingCropRect)
        {
            Point2D p = vcp.transformToAbstract(e.getPoint());
            getInverseTransform().transform(p, p);
        	
            Shape s = theMember.getClipping();
            if (s != null)
            {
            	Rectangle2D r = s.getBounds2D();
                
	            if (lastPoint != null)
	            {
	            	double dx2 = p.getX()-lastPoint.getX();
	            	double dy2 = p.getY()-lastPoint.getY();
	            	  
	            	r.setFrame(r.getX()+dx2, r.getY()+dy2, r.getWidth(), r.getHeight());
	            	setCropping(r);
	            }
	            
		        lastPoint = p;
		        
		        vcp.getRepaintable().repaint(theMember);
            }
            else throw new NullPointerException("The clipping was null.");
            return;
        }

        // If it's not crop rect, it's handles.

        Point2D p = new Point2D.Double(e.getPoint().x+dx, e.getPoint().y+dy);
        p = vcp.transformToAbstract(p);
        p = getInverseTransform().transform(p, p);
        
        Shape s = theMember.getClipping();
        if (s != null)
        {
	        Rectangle2D r = s.getBounds2D();
	        
	        Rectangle2D anchor = updateAnchor(r, p, false, null);
	        
	        setCropping(anchor);
	        
	        vcp.getRepaintable().repaint(theMember);
        }
        else throw new NullPointerException("The clipping was null.");
    }
    
    /**
     * Moves are forwarded only when the cursor is not over a handle.
     */
    public void doMouseMoved(MouseEvent e)
    {
    	if (indicatedHandle == -1)
        	normalVCPListener.mouseMoved(e);        
    }

    public void mouseClicked(MouseEvent e)
    {
        normalVCPListener.mouseClicked(e);
    }
    
    public void mouseEntered(MouseEvent e)
    {
        normalVCPListener.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e)
    {
        normalVCPListener.mouseExited(e);
    }

    // --- stuff to determine if we're cropping or manipulating handles

    boolean delegating = false;
    /**
     * dx and dy are the screen offset from the press point to the exact position of the grabbed
     * handle. delegating means this gesture belongs to the normal listener.
     */
    double dx = 0, dy = 0;
    boolean draggingCropRect = false;
    
    // --- the background job monitor is switched off while the mouse is pressed
    
	boolean wasBackgroundMonitorEnabled = false;
	
    /**
     * Background jobs are disabled for the whole press, and their earlier state is restored on
     * release. Handles 0 to 7 run in this order: top-left, top-middle, top-right, middle-left,
     * middle-right, bottom-left, bottom-middle, bottom-right. On the rectangle (10,10,40,20),
     * handle 2 is at (50,10).
     */
    public void doMousePressed(MouseEvent e)
    {
    	wasBackgroundMonitorEnabled = JobManager.background.isActive();
		JobManager.background.setEnabled(false);
        
        draggingCropRect = false;
        eventKey = new Long(e.getWhen());       
        clickLoc = vcp.transformToAbstract(e.getPoint());    	
    	
        Shape s = theMember.getClipping();
        
        if (s != null)
        {
	        Rectangle2D r = s.getBounds2D();
	        
	        if (selectedHandle != -1)
	        {
	            Point2D realPoint = new Point2D.Float();
	            switch (selectedHandle)
	            {
	                case 0:
	                    realPoint.setLocation(r.getX(), r.getY());
	                    break;
	                case 1:
	                    realPoint.setLocation(r.getX() + r.getWidth()/2, r.getY());
	                    break;
	                case 2:
	                    realPoint.setLocation(r.getX() + r.getWidth(), r.getY());
	                    break;
	                case 3:
	                    realPoint.setLocation(r.getX(), r.getY() + r.getHeight()/2);
	                    break;
	                case 4:
	                    realPoint.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight()/2);
	                    break;
	                case 5:
	                    realPoint.setLocation(r.getX(), r.getY() + r.getHeight());
	                    break;
	                case 6:
	                    realPoint.setLocation(r.getX() + r.getWidth()/2, r.getY() + r.getHeight());
	                    break;
	                case 7:
	                    realPoint.setLocation(r.getX() + r.getWidth(), r.getY() + r.getHeight());
	                    break;
	            }
	            // The handle point goes from member space to abstract space to screen space, so
	            // the offset is in pixels. A handle at (200,100) pressed at (197,103) gives dx 3
	            // and dy -3.
	            getTransform().transform(realPoint, realPoint);
	            realPoint = vcp.transformToScreen(realPoint);
	            dx = realPoint.getX() - e.getPoint().x;
	            dy = realPoint.getY() - e.getPoint().y;
	        }
	        if (selectedHandle == -1)
	        {
	        	Point2D p = vcp.transformToAbstract(e.getPoint());
	        	getInverseTransform().transform(p, p);
	        	
	            // A press inside the clip starts a drag of the whole rectangle. A press outside
	            // hands the gesture to the normal listener, with background jobs enabled again
	            // first.
	            if (r.contains(p))
	            {
	                delegating = false;
	                lastPoint = p;
	                draggingCropRect = true;
	            }
	            else
	            {
	                delegating = true;
	                
	                if (wasBackgroundMonitorEnabled) JobManager.background.setEnabled(true);
	                normalVCPListener.mousePressed(e);
	            }
	        }
	        else
	        {
	        	delegating = false;
	        }
	        return;
        }
        else throw new NullPointerException("The clipping was null.");
    }

    Long eventKey = null;
    
    /**
     * Clearing eventKey makes the next press start a new group of clip actions.
     */
    public void doMouseReleased(MouseEvent e)
    {        
        clickLoc = null;
        eventKey = null;
        
        if (delegating)
        {
            normalVCPListener.mouseReleased(e);
        }
        
        lastPoint = null;
		if (wasBackgroundMonitorEnabled) JobManager.background.setEnabled(true);
    }

	public boolean contains(VisualComponent c, Point2D p)
	{
		return false;
	}

	public void eventWasConsumed(AWTEvent e)
	{
		
	}
	
	/**
	 * Guards against re-entry if the delegate's paint calls back into this paint.
	 */
	private int recursionCtr = 0;
	
	Look defaultLook = new Look();
	
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
	    if (!inCroppingMode)
	        return false;
	    
	    
	    // The member is first drawn without its clip, at 40% of its alpha and with the default
	    // border, edge, effect and mask, to show the cropped-away area. Then the clip, look and
	    // lock state are put back, and the member is painted normally on top.
	    if (c == theMember)
	    {       
	        Shape clipping = theMember.getClipping();
	        boolean wasLocked = c.isLocked();
	      
	        theMember.setLocked(false);
	        
	        if (clipping != null)
	        {
	            Look oldLook = (Look)theMember.getLook(VisualMember.MOUSE_NULL).clone();
	            
	            theMember.setLocked(false);
	            
	            theMember.getLook(VisualMember.MOUSE_NULL).getBorder().assign(defaultLook.getBorder());
	            theMember.getLook(VisualMember.MOUSE_NULL).getEdge().assign(defaultLook.getEdge());
	            theMember.getLook(VisualMember.MOUSE_NULL).getEffect().assign(defaultLook.getEffect());
	            theMember.getLook(VisualMember.MOUSE_NULL).getMask().assign(defaultLook.getMask());
	            
	            float f = theMember.getAlpha();
	            theMember.setClipping(null);
	            // An alpha of 0.5 becomes 0.2 for the faded copy.
	            f *= .4f;
	            Composite oldComposite = g.getComposite();
	            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f));
	            g.setTransform(abstractTransform);
	            theMember.paint(g, false);
	            g.setComposite(oldComposite);
	            theMember.setClipping(clipping, false);
	            
	            theMember.getLook(VisualMember.MOUSE_NULL).assign(oldLook);
	            
	            theMember.setLocked(wasLocked);
	            
	            // -- having the effects painted at the end is
	            	// -- slower but immensely better
	            theMember.paint(g, false);
	            
	            return true;
	        }
	    }
	    
	    // In the canvas-wide pass, the four corners of the clip bounds are mapped through the
	    // member's transform, and the handles are drawn there.
	    if (c == null && theMember != null)
	    {
	        Shape s = theMember.getClipping();
	        if (s == null) return false;
		    Rectangle2D bounds = MiscAWT.getBounds(s, null, null);
		    
		    Point2D p1 = new Point2D.Double(bounds.getX(), bounds.getY());
		    Point2D p2 = new Point2D.Double(bounds.getMaxX(), bounds.getY());
		    Point2D p3 = new Point2D.Double(bounds.getX(), bounds.getMaxY());
		    Point2D p4 = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		    
		    Transform transform = getTransform();
	        transform.transform(p1, p1);
	        transform.transform(p2, p2);
	        transform.transform(p3, p3);
	        transform.transform(p4, p4);
	        
	        paintHandles(g, screenTransform, p1, p2, p3, p4);
	        
	        return true;
	    }

	    // Any other component is painted by the delegate, but only at the top level of a paint
	    // call.
	    if (recursionCtr > 0) return false;
	    recursionCtr++;
	    boolean b = normalVCPListener.paint(g, c, -1f, vcp, screenTransform, abstractTransform);
	    recursionCtr--;
	    return b;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		return false;
	}
	
    /**
     * Enter keeps the clip and leaves the mode. Delete or Backspace clears the clip, then leaves.
     * All other keys are forwarded.
     */
    public void keyPressed(KeyEvent e)
    {
        if (! inCroppingMode) return;
            
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }
        else
        if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
        {
            setCropping(null);
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }
        else
            normalVCPListener.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {normalVCPListener.keyReleased(e);}

    public void keyTyped(KeyEvent e) {normalVCPListener.keyTyped(e);}

	/**
	 * Both a non-invertible transform and a failed clone are rethrown as RuntimeException with the
	 * cause attached.
	 */
	protected Transform getInverseTransform()
	{
		try {
			return getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (CloneNotSupportedException e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	protected Transform getTransform()
	{
		// maps the member's bounds onto the corners of the look's transform, if it has any
	    if (theMember.isLookUsed(0))
		{
			Shape untransformedOutline = theMember.getUntransformedOutline(true);
			
		    // getBounds on the double rectangle gives the integer rectangle that encloses it, so
		    // the corners are whole numbers.
		    Rectangle bounds = MiscAWT.getBounds(untransformedOutline, theMember.getTransform(), null).getBounds();
		    
		    Look look = theMember.getLook(VisualMember.MOUSE_NULL); 
			if (look.getTransform().hasCorners())
			{
	        	Point2D oldTL = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
	        	Point2D oldTR = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
	        	Point2D oldBL = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
	        	Point2D oldBR = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
	        
	        	Point2D newTL = look.getTransform().getTopLeft();
	        	Point2D newTR = look.getTransform().getTopRight();
	        	Point2D newBL = look.getTransform().getBottomLeft();
	        	Point2D newBR = look.getTransform().getBottomRight();
	        	
	        	// The quad-to-quad mapping sends each corner of the transformed bounds to the
	        	// matching corner from the look, so a look with corners gives a perspective
	        	// mapping instead of an affine one.
	        	PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(oldTL.getX(), oldTL.getY(), oldTR.getX(), oldTR.getY(), oldBL.getX(), oldBL.getY(), oldBR.getX(), oldBR.getY(),
	        	                                                             newTL.getX(), newTL.getY(), newTR.getX(), newTR.getY(), newBL.getX(), newBL.getY(), newBR.getX(), newBR.getY()
	        	                                                             );
	        	return new Transform(pt);
			}
		}
		// Without a look in use, or when the look has no corners, the member's own affine
		// transform is used.
		return new Transform(theMember.getTransform());
	}
}
