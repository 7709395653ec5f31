/*
 * Replaces each selected VisualGroup with its pieces at the group's position in its canvas, as an
 * undoable action. Inputs that are not groups are dropped before the base class sees them. doWork
 * records each removed group as Action.ChildData so that undoWork can detach the inserted pieces,
 * which form the post-action selection. undoWork then reinserts the groups, which become the
 * pre-action selection.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

	public class UngroupAction extends Action {
	    
	    /**
	     * Removal records indexed like the sorted group array; filled by doWork and read by
	     * undoWork.
	     */
	    Action.ChildData[] originals;
	    
	    /**
	     * Counts the groups first to size the result, then copies them in input order; other
	     * objects are dropped.
	     */
	    public static VisualGroup[] isolateVisualGroups(final Object[] obj) {
	        
	    	int ctr = 0;
	        for (int i = 0; i < obj.length; i++)
	            if (obj[i] instanceof VisualGroup)
	                ctr++;
	        
	        final VisualGroup[] m = new VisualGroup[ctr];
	        
	        ctr = 0;
	        for (int i = 0; i < obj.length; i++)
	            if (obj[i] instanceof VisualGroup)
	                m[ctr ++] = (VisualGroup)obj[i];
	        
	        return m;
	    }
	    
	    
	    public UngroupAction(final DocumentEditor r, final Object[] obj) throws LockedException {
	        super(r, isolateVisualGroups(obj));
	        // Throws when no VisualGroup was among the inputs.
	        if (getChangedObjects().length == 0)
	            throw new RuntimeException("No objects were provided to ungroup.");
	    }
	    
	    
	    protected void doWork() throws Exception {
	        DocumentNode[] obj = getChangedObjects();
	        
	        final Vector newSelection = new Vector();
	        
	        originals = new Action.ChildData[obj.length];
	        
	        final HashSet canvases = new HashSet();
	        for (int i = 0; i < obj.length; i++) {
	            VisualCanvas vc = ((VisualGroup)obj[i]).getCanvas();
	            if (!canvases.contains(vc))
	                canvases.add(vc);
	        }
	        
	        boolean sorted = false;
	        final Iterator canvasIterator = canvases.iterator();
	        while (canvasIterator.hasNext()) {
	            final VisualCanvas vc = (VisualCanvas)canvasIterator.next();
	            if (!sorted) {
	                sorted = true;
	                // Groups are sorted once, through the first canvas the set yields, and
	                // originals follows that sorted order.
	                obj = vc.getVisualRoot().sortChildren(obj);
	            }
	            
	            // Walking backwards removes groups later in the sorted order first, so groups
	            // still to be handled keep their positions when their index is taken.
	            for (int i = obj.length - 1; i >= 0; i--) {
	                final VisualGroup group = (VisualGroup)obj[i];
	                if (group.getCanvas() == vc) {
	                    originals[i] = new Action.ChildData(group);
	
	                    // Taken before removal so the pieces fill the slot the group held: a group
	                    // at index 4 ungrouping into three pieces puts them at 4, 5 and 6.
	                    final int insertIndex = vc.getIndex(group);
	                    
	                    originals[i].remove();
	                    
	                    final VisualMember[] pieces = group.ungroup();
	
	                    for (int j = 0; j < pieces.length; j++) {
	                        TreePosition position = TreePosition.forChildIndex(vc, insertIndex + j);
	                                                
	                        position.insertNode(pieces[j], getTreeModel(), false);
	                        
	                        newSelection.add(pieces[j]);
	                    }
	                }
	            }
	        }
	        
	        setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(newSelection));
	    }
	    
	    
	    protected void undoWork() throws Exception {
	        DocumentNode[] obj = getSelectionAfterAction();
	        
	        // The pieces are detached first, then each group is reinserted in ascending order of
	        // originals.
	        TreePosition.removeNodeFromParent(getTreeModel(), obj);
	        
	        final DocumentNode[] newSelection = new DocumentNode[originals.length];
	        for (int i = 0; i < originals.length; i++) {
	            final DocumentNode node = originals[i].reinsert();
	            newSelection[i] = node;
	        }
	        setSelectionBeforeAction(newSelection);
	    }
	    
	    
	    protected boolean concatenateAfter(final Action earlierAction) {
	        return false;
	    }
	}
