/*
 * Undoable edit that changes the looks of visual members for a set of mouse states. Without an
 * element list, each look is replaced by a clone of the new look. With a list, only the named
 * parts (border, edge, effect, image-filter, mask, transform) are copied into a clone of the
 * current look. Whenever a transform is brought in, its corners are reset to those of the look it
 * replaces. Previous looks are cloned once into a table keyed by member ID and mouse state, which
 * undo restores and merging carries forward.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.util.Hashtable;

public class SetLookAction
	extends Action
{

	Look newLook;
	Hashtable oldLooks;
	Object eventKey;

	int[] mouseStates;
	String[] elements;

	/**
	 * Passing null elements makes doWork replace whole looks.
	 */
	public SetLookAction( DocumentEditor docEditor, VisualMember[] members, Look newLook, int[] mouseStates, Object eventKey )
		throws LockedException
	{
		this(docEditor,members,newLook,null,mouseStates,eventKey);
	}


	public SetLookAction( DocumentEditor docEditor, VisualMember[] members, Look newLook, String[] elements, int[] mouseStates, Object eventKey )
		throws LockedException
	{
		super(docEditor,members);
		this.newLook = newLook;
		this.elements = elements;
		this.eventKey = eventKey;
		this.mouseStates = mouseStates;
	}




	/**
	 * Merging needs equal non-null event keys and the same mouse-state set; the earlier old looks
	 * are adopted only if the earlier action already captured them.
	 */
	protected boolean concatenateAfter( Action earlierAction )
	{
		SetLookAction earlier = (SetLookAction)earlierAction;
		if ( earlier.eventKey == null || eventKey == null ) return false;
		if ( !earlier.eventKey.equals(eventKey) ) return false;
		if ( !ChangeLookAction.setEquals(mouseStates, earlier.mouseStates) ) return false;
		if ( earlier.oldLooks != null ) oldLooks = earlier.oldLooks;
		return true;
	}

	protected void doWork() throws Exception
	{
		DocumentNode[] nodes = getChangedObjects();
		// Old looks are captured once; a key joins ID and state with a space, so member 12 in
		// state 3 gives "12 3".
		if ( oldLooks == null ) {
			oldLooks = new Hashtable();
			for ( int i=0 ; i<nodes.length ; i++ ) {
				VisualMember member = (VisualMember)nodes[i];
				for ( int j=0 ; j<mouseStates.length ; j++ ) {
					Look look = member.getLook(mouseStates[j]);
					look = (Look)look.clone();
					oldLooks.put(""+nodes[i].getID()+" "+mouseStates[j], look );
				}
			}
		}
		if ( elements == null ) {
			for ( int i=0 ; i<nodes.length ; i++ ) {
				VisualMember member = (VisualMember)nodes[i];
				for ( int j=0 ; j<mouseStates.length ; j++ ) {
					// Each member and state gets its own clone, so calibrateTransform never alters
					// the shared newLook.
					Look newLookCopy = (Look)newLook.clone();
					Look origLook = member.getLook(mouseStates[j]);
					calibrateTransform( member, origLook, newLookCopy );
					member.setLook(mouseStates[j], newLookCopy);
				}
			}
		}
		else {
			for ( int i=0 ; i<nodes.length ; i++ ) {
				VisualMember member = (VisualMember)nodes[i];
				for ( int j=0 ; j<mouseStates.length ; j++ ) {
					Look origLook = member.getLook(mouseStates[j]);
					Look newLook = (Look)origLook.clone();
					// Names match case-insensitively, unknown names are ignored, and parts not
					// listed stay as in the current look.
					for ( int k=0 ; k<elements.length ; k++ ) {
						if ( elements[k].equalsIgnoreCase("border") ) {
							newLook.setBorder( this.newLook.getBorder() );
						}
						else if ( elements[k].equalsIgnoreCase("edge") ) {
							newLook.setEdge( this.newLook.getEdge() );
						}
						else if ( elements[k].equalsIgnoreCase("effect") ) {
							newLook.setEffect( this.newLook.getEffect() );
						}
						else if ( elements[k].equalsIgnoreCase("image-filter") ) {
							newLook.setImageFilter( this.newLook.getImageFilter() );
						}
						else if ( elements[k].equalsIgnoreCase("mask") ) {
							newLook.setMask( this.newLook.getMask() );
						}
						else if ( elements[k].equalsIgnoreCase("transform") ) {
							newLook.setTransform( this.newLook.getTransform() );
							// Only a copied transform is calibrated; other elements keep the
							// clone's existing transform untouched.
							calibrateTransform( member, origLook, newLook );
						}
					}
					member.setLook(mouseStates[j], newLook);
				}
			}

		}
	}

	/**
	 * The new transform takes the four corner points of the old one, so replacing a look keeps the
	 * member's corner placement.
	 */
	protected void calibrateTransform( VisualMember member, Look oldLook, Look newLook )
	{
		LookTransform oldTransform = oldLook.getTransform();
		LookTransform newTransform = newLook.getTransform();
		Point2D topLeft = oldTransform.getTopLeft();
		Point2D topRight = oldTransform.getTopRight();
		Point2D bottomLeft = oldTransform.getBottomLeft();
		Point2D bottomRight = oldTransform.getBottomRight();
		newTransform.setCorners( topLeft, topRight, bottomLeft, bottomRight );
	}

	protected void undoWork() throws Exception
	{
		DocumentNode[] nodes = getChangedObjects();
		for ( int i=0 ; i<nodes.length ; i++ ) {
			VisualMember member = (VisualMember)nodes[i];
			for ( int j=0 ; j<mouseStates.length ; j++ ) {
				// The stored clone for each ID and state pair is set back directly.
				Look oldLook = (Look)oldLooks.get(""+nodes[i].getID()+" "+mouseStates[j]);
				member.setLook(mouseStates[j], oldLook);
			}
		}
	}

}
