/*
 * Undoable edit that replaces one joint of a visual shape's path, found by a point index and a
 * path index, with a copy of a given joint. doWork applies the new joint first. If the shape's
 * canvas constrains its children and the outline then leaves the canvas rectangle, doWork searches
 * between the old and new joint for a joint that keeps the outline inside. When no search applies,
 * it restores the old joint and throws. undoWork puts back the old joint, and concatenateAfter
 * lets repeated edits of one joint under one event key collapse into a single undo step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

public class SetJointAction
	extends Action
{

	int pointIndex,pathIndex;
	Joint oldJoint, newJoint;
	Object eventKey;
	private GeneralPath path;
	private Rectangle2D areaBounds;
	private Rectangle area;

	/**
	 * The current joint is read before anything changes so undo can restore it, and a clone of the
	 * passed joint is stored rather than the caller's instance.
	 */
	public SetJointAction( DocumentEditor docEditor, VisualShape shape, int pointIndex, int pathIndex, Joint joint, Object eventKey ) throws LockedException
	{
		super(docEditor,new DocumentNode[] { shape } );
		oldJoint = shape.getJoint(pointIndex, pathIndex);
		newJoint = (Joint)joint.clone();
		this.eventKey = eventKey;
		this.pointIndex=pointIndex;
		this.pathIndex = pathIndex;
	}

	/**
	 * Merging keeps this action's new joint but adopts the earlier action's old joint, so one undo
	 * after a series of steps on the same point returns to the joint before the first step; the
	 * cast assumes the earlier action is a SetJointAction.
	 */
	public boolean concatenateAfter( Action earlierAction )
	{
		SetJointAction a2 = (SetJointAction)earlierAction;
		if ( !a2.eventKey.equals( eventKey ) ) return false;
		if ( a2.pathIndex != pathIndex ) return false;
		if ( a2.pointIndex != pointIndex ) return false;
		oldJoint = a2.oldJoint;
		return true;
	}

	public void doWork() throws NoninvertibleTransformException
	{
		VisualShape shape =  (VisualShape )getChangedObjects()[0];
		try {
			shape.setJoint(pointIndex,pathIndex,newJoint);
		}
		catch ( RuntimeException e ) {
			// The indices are printed to standard error and the same exception is rethrown, so the
			// failure still reaches the caller.
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw e;
		}

		// constraints
		VisualCanvas canvas = shape.getCanvas();
		if ( canvas != null ) {
			if ( canvas.isConstrainingChildren() ) {
				// Kept in a field because isValid tests candidate outlines against this same
				// rectangle.
				area = new Rectangle(0,0,canvas.getWidth(),canvas.getHeight());
				Rectangle2D shapeBounds = MiscAWT.getBounds(shape.getOutline(true),null,null);
				if ( !area.contains(shapeBounds) ) {

					// binary search between the old and new joint for the closest joint that stays inside the canvas
					if ( oldJoint.getType() == 1 && newJoint.getType() == 1 ) {
						Joint j1,j2,lastJ=null,j;
						j1 = oldJoint;
						j2 = newJoint;
						float v=0.5F;
						float dv=0.25F;
						j = Joint.blendJoints(j1,j2,v);
						while ( lastJ == null || distance(j,lastJ) > 1E-9 ) {
							if ( isValid(shape,j) ) {
								j1 = j;
								v = v+dv;
							}
							else {
								j2 = j;
								v = v-dv;
							}
							dv /= 2;
							// newJoint ends as the last candidate tested, so the final setJoint
							// and any later redo use the clamped joint.
							newJoint = j;
							lastJ = j;
							j = Joint.blendJoints(j1,j2,v);
						}
						// isValid left the shape holding whichever candidate it tested last, so
						// the chosen joint is set again here.
						shape.setJoint(pointIndex,pathIndex,newJoint);
						return;
					}
					if ( oldJoint.getType() == 2 && newJoint.getType() == 2 ) {
						Joint j1,j2,lastJ=null,j;
						j1 = oldJoint;
						j2 = newJoint;
						float v=0.5F;
						float dv=0.25F;
						j = Joint.blendJoints(j1,j2,v);
						while ( lastJ == null || distance(j,lastJ) > 1E-9 ) {
							if ( isValid(shape,j) ) {
								j1 = j;
								v = v+dv;
							}
							else {
								j2 = j;
								v = v-dv;
							}
							dv /= 2;
							newJoint = j;
							lastJ = j;
							j = Joint.blendJoints(j1,j2,v);
						}
						shape.setJoint(pointIndex,pathIndex,newJoint);
						return;
					}
					// For mixed or other joint types the old joint is put back before throwing, so
					// a failed action leaves the shape as it was.
					shape.setJoint(pointIndex, pathIndex, oldJoint);
					throw new ConstraintsException();
				}
			}
		}
	}

	/**
	 * Returns the larger of the two Euclidean distances between matching control offsets; offsets
	 * differing by (3,4) and (0,1) give max(5,1) = 5.
	 */
	private double distance(Joint j1, Joint j2)
	{
		return Math.max(
			Math.sqrt(
				(j1.dx1-j2.dx1)*(j1.dx1-j2.dx1) +
				(j1.dy1-j2.dy1)*(j1.dy1-j2.dy1)
			),
			Math.sqrt(
				(j1.dx2-j2.dx2)*(j1.dx2-j2.dx2) +
				(j1.dy2-j2.dy2)*(j1.dy2-j2.dy2)
			)
		);
	}

	/**
	 * This check changes the shape by installing j before measuring it. path and areaBounds are
	 * created on first use and reused as scratch objects, and area must already be set by doWork.
	 */
	private boolean isValid( VisualShape shape, Joint j )
	{
		if ( path == null ) {
			path = new GeneralPath();
			areaBounds = new Rectangle2D.Double();
		}
		shape.setJoint(pointIndex,pathIndex,j);
		Rectangle2D shapeBounds = MiscAWT.getBounds(shape.getOutline(true,path),null,areaBounds);
		return area.contains(shapeBounds);
	}


	public void undoWork() throws NoninvertibleTransformException
	{
		VisualShape shape =  (VisualShape )getChangedObjects()[0];
		try {
			shape.setJoint(pointIndex, pathIndex, oldJoint);
		}
		catch ( RuntimeException e ) {
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw e;
		}

	}

	public int getPointIndex()
	{
		return pointIndex;
	}

	public int getPathIndex()
	{
		return pathIndex;
	}

}
