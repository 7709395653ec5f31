/*
 * Applies affine transforms to the transformable visual members of a selection as an undoable
 * action, either replacing each member's transform or applying a delta to it. The constructors
 * keep only nodes that are both VisualMember and CanTransform, use one transform for all of them
 * when a single one is given, and store copies. On its first run, doWork snapshots cloned nodes
 * into originals and checks the result against any constraining canvas. On later runs it first
 * restores each member from the snapshot, so a delta applies to the snapshot state instead of
 * stacking. concatenateAfter lets actions that share an eventKey reuse the earliest snapshot.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * An Action that applies a transform to an object.
 * Tolerates selections containing any DocumentNodes,
 * only considers DocumentNodes that can be transformed.
 */
public class SetTransformAction extends Action {

  // Aka delta if replace == false; aka newTransform if replace == true
  AffineTransform[] newTransform;

  // Object that, when the same, means concatenate this Transform to previous concatenations
  Object eventKey;

  // File or DocumentNode (depending on source of transforming object)
  Object[] originals;

  // Is the current transform replaced, or offset?
  // if replace == false, newTransform is a delta
  // if replace == true, newTransform is actual.
  boolean replace;

  /**
   * Uses the identity transform in replace mode with no event key, so each member's transform is
   * reset to identity and the action never merges with another.
   */
  public SetTransformAction(DocumentEditor docEditor, DocumentNode[] selection)
      throws LockedException {
    this(docEditor, selection, new AffineTransform(), true, null);
  }
  
  /**
   * Clones each element, so the transforms stored by the action cannot be changed through the
   * caller's array.
   */
  public static AffineTransform[] clone(AffineTransform[] t) {
    AffineTransform[] result = new AffineTransform[t.length];
    for (int i = 0; i < t.length; i++) {
      result[i] = (AffineTransform) t[i].clone();
    }
    return result;
  }
  
  /**
   * Returns arraySize independent copies of one transform. An arraySize of 0 gives an empty array.
   */
  public static AffineTransform[] clone(AffineTransform t, int arraySize) {
    AffineTransform[] result = new AffineTransform[arraySize];
    for (int i = 0; i < result.length; i++) result[i] = (AffineTransform) t.clone();
    return result;
  }
  
  /**
   * A node must be both a VisualMember and a CanTransform to be kept. The two-pass count-then-fill
   * approach keeps the selection's order.
   */
  public static VisualMember[] isolateTransformableMembers(DocumentNode[] nodes)
  {
    int ctr = 0;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualMember && nodes[i] instanceof CanTransform)
      {
        ctr++;
      }
    }
    VisualMember[] newArray = new VisualMember[ctr];
    ctr = 0;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualMember && nodes[i] instanceof CanTransform)
      {
        newArray[ctr++] = (VisualMember) nodes[i];
      }
    }
    return newArray;
  }
  
  /**
   * Copies each member with cloneNode into a new array in the same order.
   */
  public static VisualMember[] cloneVisualMembers(VisualMember[] m) {
    VisualMember[] m2 = new VisualMember[m.length];
    for (int i = 0; i < m.length; i++) m2[i] = (VisualMember) m[i].cloneNode();
    return m2;
  }

  /**
   * Apply the transform to the selection, with the specified
   * concatenation behavior.
   */
  public SetTransformAction(DocumentEditor docEditor, DocumentNode[] selection, AffineTransform newTransform,
      boolean replace, Object eventKey) throws LockedException {
    // Wraps the single transform in an array. The array constructor then uses it for every
    // transformable member.
    this(docEditor, selection, new AffineTransform[]{newTransform}, replace, eventKey);
  }
  
  /**
   * Apply the transform to the selection, with the specified
   * concatenation behavior.
   */
  public SetTransformAction(DocumentEditor docEditor, DocumentNode[] selection,
      AffineTransform[] newTransform, boolean replace, Object eventKey)
      throws LockedException {
    // super receives only the filtered members, so index i of getChangedObjects lines up with
    // newTransform[i].
    super(docEditor, isolateTransformableMembers(selection));

    Object[] transformable = getChangedObjects();
    // One transform for several members is repeated. For example, one transform and three members
    // give the same instance three times, and clone below then turns these into three separate
    // copies.
    if (newTransform.length == 1 && transformable.length > 1) {
      AffineTransform originalTransform = newTransform[0];
      AffineTransform[] array = new AffineTransform[transformable.length];
      for (int i = 0; i < array.length; i++) {
        array[i] = originalTransform;
      }
      newTransform = array;
    }

    // A count mismatch, or nothing transformable, prints the three lengths to stderr and then
    // throws.
    if (transformable.length != newTransform.length || 
        transformable.length == 0)
    {
      System.err.println("selection.length = " + selection.length);
      System.err.println("transformable.length = " + transformable.length);
      System.err.println("newTransform.length = " + newTransform.length);
      throw new IllegalArgumentException();
    }

    this.eventKey = eventKey;
    this.newTransform = clone(newTransform);
    this.replace = replace;
  }

  /**
   * The cast requires the earlier action to be a SetTransformAction. A null key on either side
   * prevents merging. Otherwise this action adopts the earlier snapshot, so undo returns members
   * to their state before the first merged step.
   */
  public boolean concatenateAfter(Action earlierAction) {
    SetTransformAction earlier = (SetTransformAction) earlierAction;
    if (earlier.eventKey == null || eventKey == null) {
      return false;
    }
    if (!earlier.eventKey.equals(eventKey)) {
      return false;
    }
    // If the earlier action never ran, originals stays null and doWork takes a fresh snapshot.
    if (earlier.originals != null) {
      originals = earlier.originals;
    }
    return true;
  }

  public void doWork() {
    Object[] obj = getChangedObjects();

    // True only on the run that creates the snapshot, when members are still in their pre-action
    // state and need no restoring.
    boolean definedOriginals = false;

    if (originals == null) {
      definedOriginals = true;
      originals = new Object[obj.length];

      for (int i = 0; i < originals.length; i++) {
        // Undo, and every later run of doWork, read the state from these clones instead of from
        // the live members.
        originals[i] = ((DocumentNode) obj[i]).cloneNode();
      }
    }

	  if (newTransform != null) {
	  	// The constraint check runs if at least one member's canvas constrains its children.
	  	// Members with no canvas are skipped here and in the check loop.
	  	boolean constrain = false;
	  	for (int i = 0; i < obj.length; i++) {
	  		VisualMember m = (VisualMember) obj[i];
	  		VisualCanvas vc = m.getCanvas();
	  		if (vc == null) continue;
	  		if (vc.isConstrainingChildren()) constrain = true;
	  	}
	  	
	  	if (constrain) {
	  		// One path is reused for all members and reset before each outline is read.
	  		GeneralPath p = new GeneralPath();
	  		
        for (int i = 0; i < obj.length; i++) {
          VisualMember m = (VisualMember) obj[i];
          VisualCanvas vc = m.getCanvas();
          if (vc == null) continue;
          p.reset();
          
          if (replace) {
            m.getUntransformedOutline(false, p);
            AffineTransform adjusted = newTransform[i];
            // For a VisualShape, the bounds are measured through newTransform concatenated with
            // the inverse of its applied transform. The transform is copied first so the stored
            // one is not changed. A non-invertible applied transform is logged and rethrown as
            // ArithmeticException.
            if (m instanceof VisualShape) {
              adjusted = new AffineTransform(adjusted);
              try {
                adjusted.concatenate(
                    ((VisualShape) m).getAppliedTransform().createInverse());
              } catch (Exception e) {
                ErrorManager.println(e);
                throw new ArithmeticException();
              }
            }
            
            Rectangle2D r = MiscAWT.getBounds(p, adjusted, null);
            // The canvas bounds must contain the transformed bounds within a tolerance of 0.0001.
            if (!MiscAWT.contains(vc.getBounds(), r, 0.0001f))
            {
              throw new ConstraintsException("This transformation would make a " +
                  "member lie outside a constrained canvas: " + r);
            }
          } else {
            // In delta mode, the outline the delta applies to is mapped by it: on a merged or
            // repeated run, that of the snapshot the member is restored to below.
            VisualMember src = m;
            if (!definedOriginals) {
              // Looks up the snapshot with the same ID, falling back to the snapshot at the same
              // index.
              src = (VisualMember) getID(m.getID());
              if (src == null) src = (VisualMember) originals[i];
            }
            src.getOutline(false, p);
            Rectangle2D r = MiscAWT.getBounds(p, newTransform[i], null);
            if (!MiscAWT.contains(vc.getBounds(), r, 0.0001f))
            {
              throw new ConstraintsException("This transformation would make a " +
                  "member lie outside a constrained canvas: " + r);
            }
          }
        }
	  	}
	  	
      // Members change only after every constraint check has passed, so a ConstraintsException
      // leaves them as they were.
      for (int i = 0; i < obj.length; i++) {
        VisualMember m = (VisualMember) obj[i];
        AffineTransform transform = newTransform[i];
        if (replace) {
        	
        	VisualMember m3 = (VisualMember) getID(m.getID());
          if (m3 == null) m3 = (VisualMember) originals[i];
          // On a repeated or merged run the member is first reset from its snapshot, so the result
          // depends only on the snapshot and the stored transform.
          if (!definedOriginals) m.assign(m3);
          
          ((CanTransform) m).setTransform(transform);
        } else {
        	VisualMember m3 = (VisualMember) getID(m.getID());
          if (m3 == null) m3 = (VisualMember) originals[i];
          if (!definedOriginals) m.assign(m3);
          
          // When ignoreLocked is true, a locked member is unlocked for the transform and then
          // locked again.
          boolean needToLock = false;
          if (ignoreLocked()) {
            if (m.isLocked()) {
              needToLock = true;
              m.setLocked(false);
            }
          }
          ((CanTransform) m).transform(transform);
          if (needToLock) m.setLocked(true);
        }
      }
	  } else {
			// Resets each member to the identity transform, with the same temporary unlocking as
			// above.
			for (int i = 0; i < obj.length; i++) {
			  if (obj[i] instanceof VisualMember) {
          VisualMember m = (VisualMember) obj[i];
          boolean needToLock = false;
          if (ignoreLocked()) {
            if (m.isLocked()) {
              needToLock = true;
              m.setLocked(false);
            }
          }
			    ((CanTransform) m).setTransform(new AffineTransform());
			    if (needToLock) m.setLocked(true);
			  }
			}
	  }
  }
  
  /**
   * Searches originals linearly for a node with the given ID and returns null if none matches.
   */
  private DocumentNode getID(long id) {
  	for (int i = 0; i < originals.length; i++) {
  		DocumentNode v = (DocumentNode) originals[i];
  		if (v.getID() == id) return v;
  	}
  	
  	for (int i = 0; i < originals.length; i++) {
  		DocumentNode v = (DocumentNode) originals[i];
  	}
  	
  	return null;
  }

  /**
   * Restores each member from originals, entry by entry, with the same temporary unlocking as
   * doWork. It requires doWork to have run so that originals exists.
   */
  public void undoWork() {
    Object[] obj = getChangedObjects();
    for (int i = 0; i < obj.length; i++) {
      VisualMember member = (VisualMember) obj[i];
      boolean needToLock = false;
      if (ignoreLocked()) {
        if (member.isLocked()) {
          needToLock = true;
          member.setLocked(false);
        }
      }
      
      // A File entry is read back with readObject, and requestID then asks for the ID the member
      // had before assign.
      if (originals[i] instanceof java.io.File) {
        long id = member.getID();
        member.assign(readObject((File) originals[i]));
        member.requestID(id);
      } else {
        // A node entry is found by the member's ID, not by index.
        member.assign(getID(member.getID()));
      }
      
      if (needToLock) member.setLocked(true);
    }
  }

  protected boolean isConsideringTree() {
    return false;
  }

  /**
   * Do not allow adjustment to ignore locked
   */
  protected boolean ignoreLocked() {
    // The base action never bypasses locks.
    return false;
  }
  
  /**
   * True exactly when locks are not ignored, so this class aborts on locked members and IgnoreLock
   * does not.
   */
  public boolean abortIfLocked() {
    return !ignoreLocked();
  }
  
  /**
   * Action to reposition a set of elements, ignoring the fact that some may be locked.
   */
  public static class IgnoreLock extends SetTransformAction {
  
    /**
     * Makes doWork and undoWork unlock locked members around each change and lock them again
     * afterwards.
     */
    protected boolean ignoreLocked() {
      return true;
    }
  
    public IgnoreLock(DocumentEditor docEditor, DocumentNode[] selection, AffineTransform newTransform, boolean replace, Object eventKey) throws LockedException {
      super(docEditor,selection,newTransform,replace,eventKey);
    }

    public IgnoreLock(DocumentEditor docEditor, DocumentNode[] selection) throws LockedException {
      super(docEditor,selection);
    }

    /**
     * The member array goes through the same filtering and single-transform handling as any
     * DocumentNode selection.
     */
    public IgnoreLock(DocumentEditor docEditor, VisualMember[] selection, AffineTransform[] newTransform, boolean replace, Object eventKey) throws LockedException {
      super(docEditor,selection,newTransform,replace,eventKey);
    }
    
  }

}
