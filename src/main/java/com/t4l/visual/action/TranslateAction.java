/*
 * Moves a selection of document nodes by a horizontal and vertical delta as an undoable action.
 * The constructor may round the deltas when an image is involved, then clamps each axis so that
 * part of the selection stays over the canvas unless the canvas panel allows dragging offscreen.
 * Consecutive moves with the same non-null event key merge into one action. doneDX and doneDY let
 * the first doWork apply only the part of the merged delta not yet on screen, while undo always
 * moves back by the full delta.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;

	public class TranslateAction extends Action {
		

		/**
		 * When true, deltas for a selection holding a VisualImage anywhere in its subtrees are
		 * rounded half away from zero to whole units.
		 */
		public static boolean ROUND_IMAGE_TRANSLATIONS = false;
		
		
		/**
		 * Searches depth-first through each node's children and returns on the first VisualImage;
		 * elements that are neither images nor document nodes are skipped, and an empty array
		 * yields false.
		 */
		protected static boolean containsVisualImage(final Object[] obj) {
			
			for (int i = 0; i < obj.length; i ++) {
				if (obj[i] instanceof VisualImage)
					return true;
				else if (obj[i] instanceof DocumentNode) {
					DocumentNode node = (DocumentNode)obj[i];
					boolean found = containsVisualImage(node.getChildArray());
					if (found)
						return found;
				}
			}
			return false;
		}
		
		
		double dx;
		double dy;
		/** The part of dx and dy that the actions taken in had made before this one is first done. */
		double doneDX;
		double doneDY;
		Object eventKey;
	    
	    public TranslateAction(final DocumentEditor docEditor, final DocumentNode[] obj, double dx, double dy,
	    		final Object eventKey) throws LockedException {
	    	super(docEditor, obj);
	    	
	    	if (ROUND_IMAGE_TRANSLATIONS) {
	    		if (containsVisualImage(obj)) {
	    			// Casting truncates toward zero, so adding or subtracting 0.5 first rounds
	    			// half away from zero: 2.5 becomes 3, -2.5 becomes -3, -1.4 becomes -1.
	    			if (dx >= 0)
	    				dx = (int)(dx + 0.5);
	    			else
	    				dx = (int)(dx - 0.5);
	    			
	    			if (dy >= 0)
	    				dy = (int)(dy + 0.5);
	    			else
	    				dy = (int)(dy - 0.5);
	    		}
	    	}
	    	
	    	// Each axis is clamped on its own against the bounds of the whole selection, so a
	    	// diagonal drag can be limited on one axis only.
	    	this.dx = restrictDX(docEditor, obj, dx);
	    	this.dy = restrictDY(docEditor, obj, dy);
	    	
	    	
	    	this.eventKey = eventKey;
	    	if (obj.length == 0)
	    		throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
	    }
	    
	    /**
	     * Returns dx unchanged unless the root frame is an ApplicationFrame whose canvas panel
	     * forbids dragging offscreen. Otherwise the shifted selection must keep a fifth of its
	     * width over the canvas. For example, with canvas x 0 and width 500, a selection at x 100
	     * with width 50 and dx -200 would put its right edge at -50, below leftMin 10, so dx
	     * becomes 10 - 150 = -140.
	     */
	    private static double restrictDX(final DocumentEditor docEditor, final DocumentNode[] obj, final double dx) {
	     
	     VisualCanvasPanel vcp = null;
	     if (docEditor.getRootFrame() instanceof ApplicationFrame)
	      vcp = ((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel();
	     
	     if (vcp != null && !vcp.isDraggingOffscreenEnabled()) {
	      final Rectangle2D oldRect = MiscAWT.getBounds(obj);
	      final Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX() + dx, 
	        oldRect.getY(), oldRect.getWidth(), oldRect.getHeight());
	      
	      Rectangle2D canvasRect = vcp.getCanvas().getBounds();
	      
	      double leftMin = canvasRect.getX() + 0.2 * newRect.getWidth();
	      double rightMax = canvasRect.getX() + canvasRect.getWidth() - (0.2 * newRect.getWidth());
	      
	      if (newRect.getX() + newRect.getWidth() < leftMin) {
	       double acceptableDX = leftMin - (oldRect.getX() + oldRect.getWidth());
	       return acceptableDX;
	      } else if (newRect.getX() > rightMax) {
	       double acceptableDX = rightMax - (oldRect.getX());
	       return acceptableDX;
	      }
	      
	      return dx;
	     }
	     return dx;
	    }
	    
	    
	    /**
	     * Mirrors restrictDX on the vertical axis, using a fifth of the selection height as the
	     * margin at the top and bottom of the canvas.
	     */
	    private static double restrictDY(final DocumentEditor docEditor, final DocumentNode[] obj, final double dy) {
	     
	     VisualCanvasPanel vcp = null;
	     if (docEditor.getRootFrame() instanceof ApplicationFrame)
	      vcp = ((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel();
	     
	     if (vcp != null && !vcp.isDraggingOffscreenEnabled()) {
	      final Rectangle2D oldRect = MiscAWT.getBounds(obj);
	      final Rectangle2D newRect = new Rectangle2D.Double(oldRect.getX(), oldRect.getY() + dy, 
	        oldRect.getWidth(), oldRect.getHeight());
	      
	      Rectangle2D canvasRect = vcp.getCanvas().getBounds();
	      
	      double topMin = canvasRect.getY() + 0.2 * newRect.getHeight();
	      double bottomMax = canvasRect.getY() + canvasRect.getHeight() - (0.2 * newRect.getHeight());
	      
	      if (newRect.getY() + newRect.getHeight() < topMin) {
	       double acceptableDY = topMin - (oldRect.getY() + oldRect.getHeight());
	       return acceptableDY;
	      } else if (newRect.getY() > bottomMax) {
	       double acceptableDY = bottomMax - (oldRect.getY());
	       return acceptableDY;
	      }
	      
	      return dy;
	     }
	     return dy;
	    }
	    
	    protected boolean isConsideringTree() {
	    	return false;
	    }
	    
	    public String toString() {
	    	return "TranslateAction[dx=" + dx + " dy=" + dy + " key=" + eventKey + "]";
	    }
	    
	    /**
	     * Consecutive translations merge only when both event keys are non-null and equal. This
	     * action takes in the earlier one's deltas, which are already made, as the action manager
	     * keeps this action in place of the earlier one. The cast assumes the earlier action is a
	     * TranslateAction.
	     */
	    protected boolean concatenateAfter(final Action earlierAction) {
	    	TranslateAction t = (TranslateAction)earlierAction;
	    	
	    	if (eventKey != null && t.eventKey != null && t.eventKey.equals(eventKey)) {
	    		// Only an action whose own work has not finished records the earlier deltas as
	    		// already done; once finished, doneDX and doneDY are left as they are and only the
	    		// totals grow.
	    		if (getState() != STATE_FINISHED) {
	    			doneDX = t.dx;
	    			doneDY = t.dy;
	    		}
	    		this.dx += t.dx;
	    		this.dy += t.dy;
	    		return true;
	    	} else
	    		return false;
	    }
	    
	    public void doWork() {
	        Object[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects());
	        
	        for (int i = 0; i < obj.length; i++) {
	            final Object member = obj[i];
	            if (member instanceof VisualMember) {
	            	VisualMember m = (VisualMember)member;
	            	
	            	// A scroll pane whose first child is a VisualNetcastChannel is swapped for
	            	// that channel, which the next test excludes, so such panes stay put; netcast
	            	// episodes and channels are not moved by do or undo.
	            	if (m instanceof VisualScrollPane) {
	            		VisualScrollPane panel = (VisualScrollPane)m;
	            		if ((panel.getChildAt(0)) instanceof VisualNetcastChannel)
	            			m = (VisualMember)panel.getChildAt(0);
	            	
	            	}
	            	if (!(m instanceof VisualNetcastEpisode
	            		|| m instanceof VisualNetcastChannel))
	                m.translate(dx - doneDX, dy - doneDY);
	            }
	        }
	        // Reset so a redo after an undo applies the full delta.
	        doneDX = 0;
	        doneDY = 0;
	    }
	    
	    public void undoWork() {
	        Object[] obj = DocumentNodeUtils.filterRootObjects(getChangedObjects());
	        
	        for (int i = 0; i < obj.length; i++) {
	            final Object member = obj[i];
	            if (member instanceof VisualMember) {
	            VisualMember m = (VisualMember)member;
	            	
	            	if (m instanceof VisualScrollPane) {
	            		VisualScrollPane panel = (VisualScrollPane)m;
	            		if ((panel.getChildAt(0)) instanceof VisualNetcastChannel)
	            			m = (VisualMember)panel.getChildAt(0);
	            	
	            	}
	            	if (!(m instanceof VisualNetcastEpisode
	            		|| m instanceof VisualNetcastChannel))
	            		m.translate(-dx, -dy);
	            }
	        }
	    }
	}
