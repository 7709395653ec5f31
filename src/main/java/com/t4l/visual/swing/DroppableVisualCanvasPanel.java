/*
 * Lets a visual canvas panel accept dragged data and turn it into visual members. The panel
 * registers itself as the drop listener on its content panel. While a drag is in progress,
 * dragOver checks the data flavors, records the cursor location and the requested action, and
 * raises the dragging-over flag, which triggers a repaint. paintContents then highlights an
 * unlocked, fillable member under the cursor. On drop, the data is decoded and handed to a worker
 * thread, which converts it through dropAtPoint, reports user-facing errors on the event thread
 * and adds the resulting members to the document.
 */
package com.t4l.visual.swing;

import com.t4l.action.AddAction;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 *	A 'graphical pain in the ass' which contains implementations for drag & drop.
 *	
 */
public class DroppableVisualCanvasPanel extends com.t4l.visual.swing.VisualCanvasPanel implements java.awt.dnd.DropTargetListener
{

	/**
	 * Both constructors register the drop target only after the superclass constructor has run.
	 */
	public DroppableVisualCanvasPanel(com.t4l.doc.VisualDocumentEditor editor)
	{
		super(editor);
		initializeDropTarget();
	}
	
	public DroppableVisualCanvasPanel(com.t4l.doc.VisualDocumentEditor editor, com.t4l.visual.VisualCanvas canvas)
	{
		super(editor, canvas);
		initializeDropTarget();
	}
	
	/**
	 * While false, every drag and drop event is rejected, and dragExit leaves the highlight flag
	 * untouched.
	 */
	boolean dropEnabled=true;
	public boolean isDropEnabled()
	{
		return dropEnabled;
	}
	public void setDropEnabled(boolean dropEnabled)
	{
		this.dropEnabled=dropEnabled;
	}

	/**
	 * Delegating to dragOver gives the first drag event the same flavor check and highlight as
	 * later ones.
	 */
	public void dragEnter(java.awt.dnd.DropTargetDragEvent e)
	{
		if (!isDropEnabled())
		{
			e.rejectDrag();
			return;
		}
		dragOver(e);
	}
	
	public void dragExit(java.awt.dnd.DropTargetEvent e)
	{
		if (isDropEnabled())
		{
			setDraggingOver(false);
		}
	}
	
	/**
	 * State shared with paintContents: dragLoc is the last cursor point in panel coordinates, and
	 * df holds the flavors from the latest dragOver, which drop reuses.
	 */
	java.awt.Point dragLoc=null;
	java.awt.datatransfer.DataFlavor [] df;
	java.awt.datatransfer.Transferable tf;
	int currentDragDropAction = java.awt.dnd.DnDConstants.ACTION_MOVE;
	
	public void dragOver(java.awt.dnd.DropTargetDragEvent e)
	{
		// The action is reset on every event so that a rejected drag does not keep the action from
		// an earlier event.
		currentDragDropAction = java.awt.dnd.DnDConstants.ACTION_MOVE;
		if (!isDropEnabled())
		{
			e.rejectDrag();
			df=null;
			tf=null;
			return;
		}
		
		try
		{
			df = e.getCurrentDataFlavors();			
			
			boolean dataFlavorAccepted = com.t4l.visual.VisualMember.accepts(df);
			if (dataFlavorAccepted == false)
			{
				setDraggingOver(false);
				e.rejectDrag();
				return;
			}
	
			// Any action other than MOVE is accepted as COPY, but currentDragDropAction keeps the
			// action the event actually requested.
			int preferredAction = e.getDropAction();
			if (preferredAction == java.awt.dnd.DnDConstants.ACTION_MOVE)
				e.acceptDrag(java.awt.dnd.DnDConstants.ACTION_MOVE);
			else
				e.acceptDrag(java.awt.dnd.DnDConstants.ACTION_COPY);
		
			currentDragDropAction = preferredAction;
			dragLoc = e.getLocation();
	
			setDraggingOver(true);
		}
		catch (RuntimeException ex)
		{
			// Clears the highlight and the saved flavors before rethrowing, so a failed check
			// leaves no stale drag state.
			setDraggingOver(false);
			df=null;
			tf=null;
			throw ex;
			
		}
	}
	
	public void drop(final java.awt.dnd.DropTargetDropEvent e)
	{
		if (!isDropEnabled())
		{
			e.rejectDrop();
			return;
		}
		     
		// Checks the flavors saved by the last dragOver rather than querying the drop event.
		boolean dataFlavorAccepted = com.t4l.visual.VisualMember.accepts(df);
	    if (dataFlavorAccepted == false)
	    {
			setDraggingOver(false);
			e.rejectDrop();
			return;
	    }
	    
	    int preferredAction = e.getDropAction();
	    if (preferredAction == java.awt.dnd.DnDConstants.ACTION_MOVE)
			e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_MOVE);
		else
			e.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
	   	
	    setDraggingOver(false);
	   	java.awt.datatransfer.Transferable t = e.getTransferable();
	   	// With no application frame, the transferable is decoded with an empty list of preferred
	   	// types.
	   	String [] preferredTypes = new String[0];
	   	com.t4l.doc.swing.ApplicationFrame af = getApplicationFrame();
	   	if (af != null)
	   		preferredTypes = af.getPreferredClipboardTypes();
	    final Object obj = com.t4l.datatransfer.ClipboardManager.decodeTransferable(t, preferredTypes);
	    final java.awt.Point p = e.getLocation();
	    // If the data cannot be decoded, the drop is reported as failed and nothing is added.
	    if (obj == null)
	    {
	    	e.dropComplete(false);
	    	return;
	    }
		final int dropAction = e.getDropAction();
    	// Conversion runs on a new thread, and dropComplete(true) is sent as soon as that thread
    	// starts, before any members exist.
    	Thread newThread = new Thread()
    	{
    		public void run()
    		{
    			try
    			{
					Vector vector=new Vector();
	    			Vector errors=new Vector();
    				if (obj instanceof java.util.List)
					{
    					java.util.List list=(java.util.List)obj;
    					list=flattenList(list);
    					// Nested lists are flattened and sorted with NaturalStringComparator so
    					// that members are created in that order.
    					java.util.Collections.sort(list, new com.t4l.io.NaturalStringComparator());
    					try
    					{
	    					VisualMember [] x=dropAtPoint(list.toArray(), p, dropAction, null);
	    					if (x!=null)
		    					for (int i=0;i<x.length;i++)
		    						vector.add(x[i]);
    					}
    					catch (com.t4l.UserFriendlyException ex)
    					{
    						String msg=ex.getMessage();
							// Identical messages are stored once, so a repeated error appears only
							// once in the dialog.
							if (!errors.contains(msg))
								errors.add(msg);
    					}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					else
					{
						try
	    				{
	    					VisualMember [] x=dropAtPoint(new Object [] {obj}, p, dropAction, null);
	    					for (int i=0;i<x.length;i++)
	    						vector.add(x[i]);
	    				}
	    				catch (com.t4l.UserFriendlyException ex)
	    				{
	    					String msg=ex.getMessage();
							if (!errors.contains(msg))
								errors.add(msg);
	    				}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					// Messages are joined with line breaks, trimmed, and shown in a dialog queued
					// on the event dispatch thread.
					if (errors.size()>0)
					{
						String s="";
						for (int i=0;i<errors.size();i++)
							s+=errors.get(i) + "\n";
						final String msg=s.trim();
						Thread t=new Thread()
						{
							public void run()
							{
								JFrame frame=(JFrame)SwingUtilities.getWindowAncestor(DroppableVisualCanvasPanel.this);
								MessageDialog.showErrorDialog(frame, msg);
							}							
						};							
						SwingUtilities.invokeLater(t);
					}
					
					com.t4l.visual.VisualMember m[]=(com.t4l.visual.VisualMember [])vector.toArray(new com.t4l.visual.VisualMember[vector.size()]);
	
					JFrame frame=docEditor.getRootFrame();
	
					if (m.length>0)
					{
						if (frame instanceof com.t4l.doc.swing.ApplicationFrame)
						{
							java.awt.geom.Point2D p2 = null;
							// Converts the drop point from panel coordinates into canvas
							// coordinates using the inverse of calculateTransform; a null point
							// stays null.
							if (p!=null)
								p2=calculateTransform().createInverse().transform(p, p2);
							((com.t4l.doc.swing.ApplicationFrame)frame).add(m, p2, 2, false, true, false);
						}
						else
						{
							// Without an ApplicationFrame as root frame, the members are added
							// through an AddAction run by the editor's action manager.
							AddAction action=new AddAction(docEditor, getCanvas(), m, true, 2);
							docEditor.getActionManager().perform(action);
						}
					}
    			}
    			catch (com.t4l.action.LockedException ex)
    			{
    				//ignore
    			}
    			catch (Exception exc)
    			{
    				exc.printStackTrace();
    			}
    		}
    	};
    	newThread.start();
      
		// mark the drop as a success
		e.dropComplete(true);
	}
	
	/**
	 * Recursively inlines sublists in order, for example [a, [b, [c]], d] becomes [a, b, c, d].
	 */
	private java.util.List flattenList(java.util.List list)
	{
		int s=list.size();
		java.util.Vector v=new java.util.Vector();
		for (int i=0;i<s;i++)
		{
			Object o=list.get(i);
			if (o instanceof java.util.List)
				v.addAll(flattenList((java.util.List)o));
			else
				v.add(o);
		}
		return v;
	}
	
	/**
	 * An array that is already a VisualMember[] is returned unchanged; anything else goes through
	 * createVisualMember.
	 */
	public VisualMember [] parseDroppedObjects(Object obj [], com.t4l.swing.FeedbackMonitor fm) throws Exception
	{
		if (obj instanceof com.t4l.visual.VisualMember[])
			return (com.t4l.visual.VisualMember[])obj;
		com.t4l.visual.VisualMember m[]=com.t4l.visual.VisualMember.createVisualMember(obj, fm);
		return m;
	}
	
	/**
	 * Opens a feedback monitor if none is passed and a frame exists. Unsupported files produce a
	 * warning, UserFriendlyException is rethrown to the caller, other errors are logged, and every
	 * path that does not rethrow yields an array.
	 */
	public VisualMember [] dropAtPoint(Object obj [], java.awt.Point p, int dropAction, com.t4l.swing.FeedbackPanel fm) throws Exception
	{
		if (fm == null && getApplicationFrame() != null)
			fm=getApplicationFrame().showFeedbackMonitor(Strings.Get("DroppablePanel.DropMessage"), Strings.Get("DroppablePanel.DropTitle"));
		try
		{
			VisualMember[] m = null;
			// When the runtime class name contains "Pixie" or "ImageBlender", member creation and
			// the controls step are skipped, and the raw objects are parsed directly.
			boolean isPixieOrIB = (getClass().getName().indexOf("Pixie") != -1) || (getClass().getName().indexOf("ImageBlender") != -1);
			if (isPixieOrIB == false)
			{
				m = com.t4l.visual.VisualMember.createVisualMember(obj, fm, getApplicationFrame());
				VisualComponentControls [] c = getVisualComponentControls();
				// Controls are offered the drop from last to first. The first one that returns
				// true consumes it, and the empty result means nothing is added.
				for (int i=c.length-1;i>=0;i--)
				{
					if (c[i].drop(obj, m, p, dropAction))
						return new VisualMember[0];
				}
			}
			
			return parseDroppedObjects(m == null ? obj : m, fm);
		}
		catch (com.t4l.io.UnsupportedFileException ufe)
		{
			// The monitor is finished before the warning dialog appears, and finished again in the
			// finally block.
			if (fm != null)
				fm.finish();
			MessageDialog.showWarningDialog(getApplicationFrame(), Strings.Get("DroppableVisualCanvasPanel.UnsupportedFiles"));
		}
		catch (Exception e)
		{
			if (e instanceof com.t4l.UserFriendlyException)
				throw e;
			com.t4l.error.ErrorManager.println(e);
		}
		finally
		{
			if (fm != null)
				fm.finish();
		}
		return new VisualMember[0];
	}
	
	/**
	 * Rechecks the drag through dragOver whenever the user changes the drop action.
	 */
	public void dropActionChanged(java.awt.dnd.DropTargetDragEvent e)
	{		
		if (!isDropEnabled())
		{
			e.rejectDrag();
			return;
		}
		dragOver(e);
	}	
	
	protected void initializeDropTarget()
	{
   		// The drop target is attached to the content panel, not to this panel itself.
   		dropTarget = new java.awt.dnd.DropTarget(getContentPanel(), this);
	}
	
	public java.awt.dnd.DropTarget getDropTarget()
	{
		return dropTarget;
	}
	
	java.awt.dnd.DropTarget dropTarget;
	
	public boolean isDraggingOver()
	{
		return isDraggingOver;
	}
	
	private boolean isDraggingOver=false;
	
	public void setDraggingOver(boolean b)
	{
		isDraggingOver=b;
		// Repainting makes paintContents add or remove the highlight.
		getContentPanel().repaint();
	}
	
	/**
	 * A translucent gray, with alpha 55 out of 255, used to shade the drop target.
	 */
	java.awt.Color shadow=new java.awt.Color(100, 100, 100, 55);
	
	/**
	 * These fields remember the highlighted component and its earlier indicated state, so the next
	 * paint can restore it.
	 */
	VisualComponent lastComponent;
	boolean lastIndication = false;
	
	protected void paintContents(java.awt.Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, java.awt.geom.Rectangle2D bounds)
	{	
		VisualComponent currentComponent =  null;
		
		// The previous highlight is undone before the target under the cursor is recomputed.
		if (lastComponent != null)
		{
			lastComponent.setIndicated(lastIndication);
			lastComponent=null;
		}
		
		if (isDraggingOver() && dragLoc != null)
		{
			java.awt.geom.Point2D p = transformToAbstract(dragLoc);
			// The hit test runs in abstract canvas coordinates, so the screen point is transformed
			// first.
			currentComponent = getComponentAtPoint(p, true, 0, false, false, true, false);
			if (currentComponent != null && isDropFillable(currentComponent, tf, df, currentDragDropAction))
			{
				lastIndication = currentComponent.isIndicated();
				lastComponent=currentComponent;
				currentComponent.setIndicated(true);
			}
			else
			{
				currentComponent = null;
				lastComponent=null;
			}
		}

		super.paintContents(g, screenTransform, abstractTransform, bounds);
		if (currentComponent != null)
		{
			try
			{
				java.awt.Shape s = currentComponent.getOutline(false);
				// For a table, only the cell under the cursor is shaded, not the whole table.
				if (currentComponent instanceof VisualTable)
				{
					java.awt.geom.Point2D p = transformToAbstract(dragLoc);
					VisualTable table=(VisualTable)currentComponent;
					s = table.getMemberCellBounds(table.getChildAt(p), true);
				}
				
				// Maps the shape through abstractTransform and then the inverse of
				// screenTransform; with screenTransform set on the graphics, the net mapping is
				// abstractTransform.
				s = screenTransform.createInverse().createTransformedShape(abstractTransform.createTransformedShape(s));

				g.setColor(shadow);
				g.setTransform(screenTransform);
				g.fill(s);
			}
		 	catch (Exception ex)
		 	{}
		}
	}
	
	/**
	 * Accepts unlocked members that are Fillable or VisualImage. The transferable, flavors and
	 * action are ignored here, but a subclass can override this method to use them.
	 */
	public boolean isDropFillable(VisualComponent c, java.awt.datatransfer.Transferable tf, java.awt.datatransfer.DataFlavor[] df, int currentDragDropAction)
	{
		return (!c.isLocked() && (c instanceof com.t4l.awt.Fillable || c instanceof com.t4l.visual.VisualImage) && c instanceof com.t4l.visual.VisualMember); 
	}
}
