/*
 * Undoes and redoes a change to a VisualShape's vectorizer and to the joints of its first path.
 * The constructor writes the current vectorizer to a file and copies the joints, so it must run
 * before the change is made. doWork does nothing on its first run and swaps back only after an
 * undo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.io.File;

	public class VectorizerModifyAction extends Action {
		
		File serializedVectorizer;
		VisualShape shape;
		Joint[] joints;
		boolean undone = false;
		Object eventKey;
	    
	    public VectorizerModifyAction(final DocumentEditor frame, final VisualShape shape, final Object eventKey)
	    		throws LockedException {
	    	super(frame, new DocumentNode[] { shape });
	    	Vectorizer vectorizer = shape.getVectorizer();
	    	serializedVectorizer = writeObject(vectorizer);
	    	this.shape = shape;
	    	int count = shape.getPointCount(0);
	    	joints = new Joint[count];
	    	for (int i = 0; i < count; i++) {
	    		joints[i] = shape.getJoint(i, 0);
	    	}
	    	
	    	this.eventKey = eventKey;
	    }
	    
	    public DocumentNode[] getChangedObjects(boolean throwExceptionIfMissing) {
	    	return new DocumentNode[] { shape };
	    }
	    
	    protected boolean concatenateAfter(final Action earlierAction) {
	    	return false;
	    }
	    
	    protected void doWork() throws Exception {
	    	if (undone) {
	    		toggle();
	    		undone = false;
	    	}
	    }
	    
	    protected void undoWork() throws Exception {
	    	toggle();
	    	undone = true;
	    }
	    
	    private void toggle() {
	    	int count = shape.getPointCount(0);
	    	Joint[] newJoints = new Joint[count];
	    	for (int i = 0; i < count; i++) {
	    		newJoints[i] = shape.getJoint(i, 0);
	    	}
	    	
	    	Vectorizer oldVectorizer = (Vectorizer)readObject(serializedVectorizer);
	    	
	    	Vectorizer vectorizer = shape.getVectorizer();
	    	// The same file is reused to hold the vectorizer being replaced, so each toggle swaps
	    	// the stored and current states and undo and redo share one path.
	    	serializedVectorizer = writeObject(vectorizer, serializedVectorizer);
	    	
	    	boolean pathClosed = shape.isPathClosed(0);
	    	
	    	shape.setVectorizer(oldVectorizer);
	    	shape.setShape(oldVectorizer.getShape(), false);
	    	// The current closed flag is kept rather than swapped.
	    	shape.setPathClosed(0, pathClosed);
	    	
	    	for (int i = 0; i < joints.length; i++) {
	    		shape.setJoint(i, 0, joints[i]);
	    	}
	    	
	    	// The joints just replaced become the saved set for the next toggle.
	    	joints = newJoints;
	    }
	}
