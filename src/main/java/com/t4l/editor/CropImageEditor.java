/*
 * Crops a selected image or clip-art group by setting a clipping shape on it, and switches the
 * canvas in and out of cropping mode. The target is the lead selection when it is a VisualMember,
 * otherwise the first VisualMember in the selection, and the selection is accepted only when it
 * holds exactly one acceptable object. Clips are applied through SetClipAction on the document
 * editor's action manager; setDefaultCropping derives one from the member's untransformed bounds
 * when none exists yet.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;

/** Applies cropping to an image.
 */
public abstract class CropImageEditor extends Editor {
	
	public CropImageEditor(ApplicationFrame frame) {
		super(frame);
	}
	
	/**
	 * Groups qualify only when they are clip art and neither buttons nor text bubbles; any
	 * VisualImage qualifies.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualGroup) {
			if(((VisualGroup) obj).isButton()) return false;
			if(!((VisualGroup) obj).isClipArt()) return false;
			if(TextBubbleEditor.isTextBubble(obj)) return false;
		}
		return (obj instanceof VisualImage || obj instanceof VisualGroup);
	}
	
	public VisualImage getLeadingImage() {
		Object lead = this.appFrame.getSelectionModel().getLeadingSelection();
		if(lead == null) return null;
		if(lead instanceof VisualImage) return (VisualImage) lead;
		return null;
	}
	
	public boolean acceptsSelection() {
		DocumentNode[] obj = this.getSelectionModel().getSelection();
		// Exactly one object must be selected.
		if(obj == null || obj.length != 1) return false;
		return this.acceptsAllObjects(obj, true);
	}
	
	public boolean hasCropping() {
		VisualMember member = this.getMember();
		if(member == null) return false;
		return member.getClipping() != null;
	}
	
	public boolean isCropping() {
		VisualCanvasPanel vcp = this.appFrame.getVisualCanvasPanel();
		if(vcp == null) return false;
		return vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
	}
	
	private VisualMember getMember() {
		Object obj = this.appFrame.getSelectionModel().getLeadingSelection();
		if(obj instanceof VisualMember) return (VisualMember) obj;
		Object[] selection = this.appFrame.getSelectionModel().getSelection();
		for(int i = 0; i < selection.length; i++) {
			if(selection[i] instanceof VisualMember) return (VisualMember) selection[i];
		}
		return null;
	}
	
	/** This method does as follows:<br>
	 *	- <i>if the component is not already clipped</i>
	 *    - take the component's bounds
	 *    - reduce its bounds in size
	 *    - set a clipping shape to this frame.
	 */
	public void setDefaultCropping() {
		// Requires a VisualMember in the selection, since getMember returns null otherwise.
		VisualMember theMember = getMember();
		if(theMember.getClipping() == null) {
			Rectangle2D bounds = theMember.getUntransformedBounds();
	   		double x = bounds.getX();
	   		double y = bounds.getY();
			// Keeps the central 60% of each dimension: a 100 by 50 box at (0, 0) becomes a 60 by
			// 30 box at (20, 10).
			bounds.setFrame(x + bounds.getWidth() * .2, y + bounds.getHeight() * .2,
						    bounds.getWidth() * .6, bounds.getHeight() * .6);
	    	setCropping(bounds, null);
		}
	}
	
	public void setCropping(Rectangle2D r, Object eventKey) {
		Polygon2D path = null;
		// A null rectangle leaves the path null, and that null path is passed to SetClipAction.
		if(r != null) {
			path = new Polygon2D.Float();
			path.append(r);
		}
		
		try {
			VisualMember theMember = this.getMember();
			SetClipAction action = new SetClipAction(this.appFrame.getDocumentEditor(),
					theMember, path, false, eventKey);
			appFrame.getDocumentEditor().getActionManager().perform(action);
		} catch(LockedException e) {
			// A LockedException from the action manager is printed and the clip is not applied.
			e.printStackTrace();
		}
	}
	
	public boolean setCropping(boolean crop) {
		
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if(vcp == null) return false;
		
		// Returns true only when the mode changes: crop true from any other mode enters cropping
		// mode, crop false in cropping mode returns to NO_MODE, and a request matching the current
		// state returns false.
		int mode = vcp.getMode();
    	if(mode == VisualCanvasPanel.CROPPING_MODE) {
    		if(crop) return false;
    		vcp.setMode(VisualCanvasPanel.NO_MODE);
    		return true;
    	} else {
    		if(!crop) return false;
    		vcp.setMode(VisualCanvasPanel.CROPPING_MODE);
    		return true;
    	}
    	
	}

}
