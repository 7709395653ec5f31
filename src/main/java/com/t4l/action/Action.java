package com.t4l.action;

import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

/**
 * Defines an operation that may be performed on a document, e.g. a cut &amp; paste operation.
 * Actions can be undone later through undoAction().
 */
public abstract class Action extends AbstractAction implements Serializable {

   /**
    * Struct class containing the location of a child in its parent. 
    */
   public class ChildData {
      long parentID;
      long childID;
      File childFile;
      int index;
      
      public ChildData(DocumentNode child) {
         this.parentID = child.getParent().getID();
         this.childID = child.getID();
      }
      /**
       * Looks the nodes up again by ID, because the instances may have been replaced by an earlier
       * reinsert(). The child is serialized only on the first removal, so later reinserts restore
       * that first snapshot.
       */
      public void remove() {
         DocumentNode child = getDocument().getObjectID(childID);
         DocumentNode parent = getDocument().getObjectID(parentID);
         if (null == parent) {
            parent = getDocument().getRoot();
         }
         // If the child is not found under the parent, the index from the previous removal
         // (initially 0) is kept.
         int childIndex = parent.getIndex(child);
         if (childIndex != -1) {
            index = childIndex;
         }
         
         TreePosition.removeNodeFromParent(getTreeModel(), new DocumentNode[] { child });
         if (null == childFile) {
            childFile = writeObject(child);
         }
      }
      /**
       * Inserts a freshly deserialized copy, not the removed instance. The ID actually granted is
       * stored so the next remove() finds it.
       */
      public DocumentNode reinsert() {
         DocumentNode parent = getDocument().getObjectID(parentID);
         if (null == parent) {
            parent = getDocument().getRoot();
         }
         DocumentNode child = (DocumentNode)readObject(childFile);
         TreePosition position = TreePosition.forChildIndex(parent, index);
         position.insertNode(child, getTreeModel(), false);
         child.requestID(childID);
         childID = child.getID();
         return child;
      }
   }
   
	/**
	 * Called from the constructors, so an override runs before the subclass's own fields are
	 * initialized. When true, construction fails with LockedException if a non-empty set is
	 * entirely locked, and locked changed objects are dropped.
	 */
	public boolean abortIfLocked() {
		return true;
	}
	
	/**
	 * Returns whether the VisualCanvasPanel that corresponds to the root frame's 
	 * cache is now invalid and should be cleared.
	 */
	public boolean isVCPCacheDirty() {
		return false;
	}

	public boolean shouldRunInsideAWT() {
		return true;
	}
	
	public boolean isTransparent() {
		return transparent;
	}
	
	public void setTransparent(boolean b) {
		transparent = b;
	}
	
	/**
	 * A shallow copy: the nodes themselves are shared.
	 */
	public static DocumentNode[] cloneArray(DocumentNode[] nodes) {
		DocumentNode[] copy = new DocumentNode[nodes.length];
		System.arraycopy(nodes, 0, copy, 0, nodes.length);
		return copy;
	}
	
	/**
	 * If the last action in the action manager is of the same class and this action
	 * can be concatenated after it, pops that action off the action manager.
	 * @return true if the earlier action was popped
	 */
	protected boolean forceConcatenation() {
		ActionManager manager = docEditor.getActionManager();
		Action lastAction = manager.peek();
		if (null != lastAction && lastAction.getClass().equals(getClass()) && concatenateAfter(lastAction)) {
			manager.pop();
			// this action takes over the earlier action's files, so that the earlier action,
			// once dropped, doesn't delete them
			if (null != lastAction.filesICreated) {
				if (null == filesICreated) {
					filesICreated = new Vector();
				}
				filesICreated.addAll(lastAction.filesICreated);
				lastAction.filesICreated = null;
			}
			return true;
		}
		return false;
	}
	
	private boolean transparent = false;
	/** indicates the time, in milliseconds, at which this action was instantiated */
	public final long when = System.currentTimeMillis();
	protected DocumentEditor docEditor;
	protected Vector hooks;
	Repaintable repaintable;
	Document document;

	long[] objectIDs;
	long[] selectionBeforeActionIDs;
	long[] selectionAfterActionIDs;
	SelectionModel selectionModel;
	/**
	 * Shared by every action and run after do and undo. It uses getChangedObjects(false), so
	 * entries may be null.
	 */
	private static ActionHook groupHook = new ActionHook() {
			public void run(Action action) {
				DocumentNode[] nodes = action.getChangedObjects(false);
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i] instanceof VisualComponent) {
						VisualComponent component = (VisualComponent)nodes[i];
						DocumentNode ancestor = component;
						DocumentNode highestGroup = null;
						while (null != ancestor) {
							ancestor = ancestor.getParent();
							if (ancestor instanceof VisualGroup) {
								highestGroup = ancestor;
							}
						}
						if (null != highestGroup) {
							if (null != highestGroup && highestGroup != component) {
								((VisualGroup)highestGroup).clearCachedImage();
								action.repaintable.repaint(highestGroup);
							}
						}
					}
				}
			}
	};
	/**
	 * Every VisualTable ancestor, at any depth, recomputes child bounds, once for each changed
	 * object beneath it.
	 */
	private static ActionHook tableHook = new ActionHook() {
			public void run(Action action) {
				DocumentNode[] nodes = action.getChangedObjects(false);
				for (int i = 0; i < nodes.length; i++) {
					DocumentNode node = nodes[i];
					while (null != node && null != node.getParent()) {
						node = node.getParent();
						if (node instanceof VisualTable) {
							((VisualTable)node).updateChildrenBounds();
						}
					}
				}
			}
	};
	private boolean considerTree = true;
	long lastCompleted = 0;
	long lastStarted = 0;
	/**
	 * doAction() moves WAITING or UNDONE to WORKING then FINISHED. undoAction() moves to WORKING
	 * then UNDONE. An exception leaves WORKING.
	 */
	private int state = STATE_WAITING;
	
	public static final int STATE_WAITING = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_WORKING = 2;
	public static final int STATE_UNDONE = 3;
	
	protected Vector listeners;
	protected Vector filesICreated;
	
	int actionMode = -1;
	
	public DocumentEditor getDocumentEditor() {
		return (docEditor);
	}

/**
 * Returns the document that is associated with this action.
 * @return the document
 */
	public Document getDocument() {
		return (document);
	}

	public void setDocument(Document doc) {
		document = doc;
	}

	/**
	 * Creates a Action from the specified document editor.
	 * @param changedObjects the changes that this action is to make
	 */
	public Action(DocumentEditor docEditor, DocumentNode[] changedObjects) throws LockedException {
		// this(...) runs before the assignment below, so docEditor is still null inside the
		// delegated constructor. clearVCPCache() and getTreeModel() cannot be used there.
		this(docEditor.getRepaintable(), changedObjects, docEditor.getSelectionModel());
		this.docEditor = docEditor;
	}

	/**
	 * Creates a Action from the specified document editor.
	 * @param changedObjects the changes that this action is to make
	 * @param selectionBeforeAction the selection before the action runs; null for an empty selection
	 * @param selectionAfterAction the selection after the action runs; null for an empty selection
	 */
	public Action(DocumentEditor docEditor, DocumentNode[] changedObjects, DocumentNode[] selectionBeforeAction,
						  DocumentNode[] selectionAfterAction) throws LockedException {
		this(docEditor.getRepaintable(), changedObjects, docEditor.getSelectionModel(), selectionBeforeAction, selectionAfterAction);
		this.docEditor = docEditor;
	}

/**
 * Creates a new action.
 * @param repaintable an object responsible for repainting the canvas following execution of this action
 * @param changedObjects the objects that are changed as a result of this action
 * @param selectionModel a selection model that will be used to determine the "before" selection, and change the selection
 *   to the "after" selection; may be null
 * @param selectionBeforeAction the objects that should be in the selection model before this action is run; may be null
 *   for an empty selection
 * @param selectionAfterAction the objects that should be in the selection model after this action is run; may be null
 *   for an empty selection
 */
	public Action(Repaintable repaintable, DocumentNode[] changedObjects, 
						  SelectionModel selectionModel, DocumentNode[] selectionBeforeAction, DocumentNode[] selectionAfterAction) throws LockedException {
		// The lock checks below only decide whether to throw. The stored selections keep their
		// locked entries and replace what the delegated constructor took from the selection model.
		this(repaintable, changedObjects, selectionModel);
		DocumentNode[] unlockedBefore = isolateUnlockedObjects(selectionBeforeAction);
		DocumentNode[] unlockedAfter = isolateUnlockedObjects(selectionAfterAction);
		if (abortIfLocked()) {
			if (null != selectionBeforeAction && 0 == unlockedBefore.length && selectionBeforeAction.length > 0) {
				throw new LockedException();
			} else if (null != selectionAfterAction && 0 == unlockedAfter.length && selectionAfterAction.length > 0) {
				throw new LockedException();
			}
		}
		// A null argument stores an empty ID array rather than null. That turns off the getters'
		// fallback to the changed objects.
		setSelectionAfterAction(selectionAfterAction);
		setSelectionBeforeAction(selectionBeforeAction);
	}
	
	/**
	 * Returns null for null. Keeps order, and keeps every node that is not a VisualComponent.
	 */
	public static DocumentNode[] isolateUnlockedObjects(DocumentNode[] objectsToConsider) {
		if (null == objectsToConsider) {
			return null;
		}
		DocumentNode[] unlocked;
		
		int count = 0;
		for (int i = 0; i < objectsToConsider.length; i++) {
			if (objectsToConsider[i] instanceof VisualComponent && 
					((VisualComponent)objectsToConsider[i]).isLocked()) {
			} else {
				count++;
			}
		}
			unlocked = new DocumentNode[count];
			count = 0;
			for (int i = 0; i < objectsToConsider.length; i++) {
				if (objectsToConsider[i] instanceof VisualComponent && 
						((VisualComponent)objectsToConsider[i]).isLocked()) {
				} else {
					unlocked[count++] = objectsToConsider[i];
				}
			}
		return unlocked;
	}
	
	/**
	 * Creates a new action.
	 * @param repaintable an object responsible for repainting the canvas following execution of this action
	 * @param changedObjects the objects that are changed as a result of this action
	 * @param selectionModel a selection model that will be used to determine the "before" selection, and change the selection
	 *   to the "after" selection
	 */
	public Action(Repaintable repaintable, DocumentNode[] changedObjects, SelectionModel selectionModel) throws LockedException {
		if (abortIfLocked()) {
			// changedObjects must not be null; its length is read here and below.
			DocumentNode[] unlockedObjects = isolateUnlockedObjects(changedObjects);
			if (0 == unlockedObjects.length && changedObjects.length > 0) {
				throw new LockedException();
			}
			changedObjects = unlockedObjects;
		}
		// These two hooks are always first in the list, so hooks added later see the updated table
		// bounds.
		addActionHook(groupHook);
		addActionHook(tableHook);
		this.repaintable = repaintable;
		this.selectionModel = selectionModel;
		DocumentNode[] selectionBeforeAction;
		DocumentNode[] selectionAfterAction;
		if (null != selectionModel) {
			selectionBeforeAction = selectionModel.getSelection();
			selectionAfterAction = changedObjects;
			if (isConsideringTree()) {
				int originalLength = changedObjects.length;
				// The after-selection is the changed objects minus VisualMembers. Each changed
				// VisualComponent then brings back its path from its topmost VisualMember ancestor
				// down to itself. For root > canvas > A > B > C, with A and B members, the path is
				// [root, canvas, A, B, C], firstMember is 2, and A, B and C are added.
				selectionAfterAction = remove(selectionAfterAction, getVisualMemberClass());
				for (int i = 0; i < originalLength; i++) {
					if (changedObjects[i] instanceof ImageSelection) {
						// add() writes nulls into the array it is given, so it gets a copy. Only
						// the last changed object (index length - 1) is added for an
						// ImageSelection.
						DocumentNode[] objectsCopy = changedObjects.clone();
						
						selectionAfterAction = add(selectionAfterAction, objectsCopy, changedObjects.length - 1, changedObjects.length - 1);
					} else if (changedObjects[i] instanceof VisualComponent) {
						VisualComponent component = (VisualComponent)changedObjects[i];
						// get the path to this node
						int count = 0;
						DocumentNode current = component;
						while (null != current) {
							current = current.getParent();
							count++;
						}
						DocumentNode[] path = new DocumentNode[count];
						count--;
						current = component;
						while (null != current) {
							path[count--] = current;
							current = current.getParent();
						}
						// find the index of the first VisualMember in the path, counting from the root
						int firstMember = -1;
						for (int j = 0; j < path.length; j++) {
							if (path[j] instanceof VisualMember) {
								firstMember = j;
								j = path.length;
							}
						}
						final int lastIndex = path.length - 1;
						// add the path from that VisualMember down to the component to the selection after action
						if (firstMember != -1) {
							selectionAfterAction = add(selectionAfterAction, path, firstMember, lastIndex);
						}
					}
				}
			}
		} else {
			selectionBeforeAction = new DocumentNode[0];
			selectionAfterAction = new DocumentNode[0];
		}
		// IDs are recorded only when every node in all three arrays belongs to one non-null
		// document. Otherwise objectIDs stays null and getChangedObjects() returns an empty array
		// for the life of the action.
		if (changedObjects.length + selectionBeforeAction.length + selectionAfterAction.length > 0) {
			boolean canUseRootDocument = true;
			canUseRootDocument = (canUseRootDocument && considerDocument(selectionBeforeAction));
			canUseRootDocument = (canUseRootDocument && considerDocument(changedObjects));
			canUseRootDocument = (canUseRootDocument && considerDocument(selectionAfterAction));
			if (canUseRootDocument) {
				objectIDs = new long[changedObjects.length];
				for (int i = 0; i < objectIDs.length; i++) {
					objectIDs[i] = changedObjects[i].getID();
				}
				selectionBeforeActionIDs = new long[selectionBeforeAction.length];
				for (int i = 0; i < selectionBeforeActionIDs.length; i++) {
					selectionBeforeActionIDs[i] = selectionBeforeAction[i].getID();
				}
				selectionAfterActionIDs = new long[selectionAfterAction.length];
				for (int i = 0; i < selectionAfterActionIDs.length; i++) {
					selectionAfterActionIDs[i] = selectionAfterAction[i].getID();
				}
				changedObjects = null;
				selectionBeforeAction = null;
				selectionAfterAction = null;
			}
		}
	}
	
	/**
	 * Removes all objects of a certain class from the specified array.
	 * @param changedObjects the objects to consider
	 * @param toRemove the class whose instances should be removed
	 * @return a new array with the desired objects removed
	 */
	private static DocumentNode[] remove(DocumentNode[] changedObjects, Class toRemove) {
		int count = 0;
		for (int i = 0; i < changedObjects.length; i++) {
			if (!toRemove.isInstance(changedObjects[i])) {
				count++;
			}
		}
		DocumentNode[] toReturn = new DocumentNode[count];
		count = 0;
		for (int i = 0; i < changedObjects.length; i++) {
			if (!toRemove.isInstance(changedObjects[i])) {
				toReturn[count++] = changedObjects[i];
			}
		}
		return (toReturn);
	}
	
	/**
	 * Adds the specified DocumentNodes to the specified changedObjects list, 
	 * provided they aren't already there.
	 * @param changedObjects the objects to consider
	 * @param pathNodes an array containing the nodes
	 * @param firstIndex the first index to consider in the pathNodes array
	 * @param lastIndex the last index to consider in the pathNodes array
	 * @return a new array containing the new objects added to changedObjects.
	 */
	private static DocumentNode[] add(DocumentNode[] changedObjects, DocumentNode[] pathNodes, 
												 int firstIndex, int lastIndex) {
		for (int i = firstIndex; i <= lastIndex; i++) {
			for (int j = 0; j < changedObjects.length; j++) {
				if (changedObjects[j] == pathNodes[i]) {
					pathNodes[i] = null;
				}
			}
		}
		// now count to see how many remain
		DocumentNode[] toReturn;
		int count = 0;
		for (int i = firstIndex; i <= lastIndex; i++) {
			if (null != pathNodes[i]) {
				count++;
			}
		}
		toReturn = new DocumentNode[changedObjects.length + count];
		count = changedObjects.length;
		System.arraycopy(changedObjects, 0, toReturn, 0, changedObjects.length);
		for (int i = firstIndex; i <= lastIndex; i++) {
			if (null != pathNodes[i]) {
				toReturn[count++] = pathNodes[i];
			}
		}
		return (toReturn);
	}
	
	/**
	 * Read during construction, so calling setConsideringTree() afterwards does not alter the
	 * recorded after-selection.
	 */
	protected boolean isConsideringTree() {
		return (considerTree);
	}
	
	public void setConsideringTree(boolean considerTree) {
		this.considerTree = considerTree;
	}

	/**
	 * The first node with a non-null document fixes the document field as a side effect, even if
	 * the result is false. A null entry, a node without a document, or a node from another
	 * document makes the result false.
	 */
	private boolean considerDocument(DocumentNode[] toConsider) {
		boolean canUseDocument = true;
		for (int i = 0; i < toConsider.length; i++) {
			if (!(toConsider[i] instanceof DocumentNode)) {
				canUseDocument = false;
			} else {
				DocumentNode node = toConsider[i];
				Document doc = node.getDocument();
				if (null == document) {
					if (null != doc) {
						document = doc;
					} else {
						canUseDocument = false;
					}
				} else if (document != doc) {
					canUseDocument = false;
				}
			}
		}
		return (canUseDocument);
	}
	
	public DocumentNode[] getChangedObjects() {
		return getChangedObjects(true);
	}
	
	private static Class visualMemberClass;
	private static Class setShadowActionClass;
	private static Class visualImageClass;
	/**
	 * Loaded by name on first use and cached; a missing class surfaces as NoClassDefFoundError.
	 */
	private static Class getVisualMemberClass() {
		return visualMemberClass == null ? (visualMemberClass = class$("com.t4l.visual.VisualMember")) : visualMemberClass;
	}
	
	/**
	 * Returns an array of objects that will be changed as a result of this action.  Note that
	 * the actual objects are returned, rather than clones. 
	 * @param throwExceptionIfMissing whether a NullPointerException is thrown if an object can no longer be found
	 */
	public DocumentNode[] getChangedObjects(boolean throwExceptionIfMissing) {
		if (null == objectIDs) {
			return new DocumentNode[0];
		}
		DocumentNode[] toReturn = new DocumentNode[objectIDs.length];
		for (int i = 0; i < toReturn.length; i++) {
			toReturn[i] = document.getObjectID(objectIDs[i]);
			if (null == toReturn[i] && throwExceptionIfMissing) {
				System.err.println("Missing object ID " + objectIDs[i]);
				throw (new NullPointerException());
			}
		}
		return (toReturn);
	}
	
	/**
	 * Adds each node once, followed by its chain of VisualMember parents up to the first
	 * non-member. Entries that are not DocumentNodes are ignored.
	 */
	protected static DocumentNode[] getPath(Object[] changedObjects) {
		Vector path = new Vector();
		for (int i = 0; i < changedObjects.length; i++) {
			if (changedObjects[i] instanceof DocumentNode) {
				if (!path.contains(changedObjects[i])) {
					path.add(changedObjects[i]);
				}
				if (changedObjects[i] instanceof VisualMember) {
					VisualMember member = (VisualMember)changedObjects[i];
					while (member.getParent() instanceof VisualMember) {
						member = (VisualMember)member.getParent();
						if (!path.contains(member)) {
							path.add(member);
						}
					}
				}
			}
		}
		return DocumentNodeUtils.toDocumentNodeArray(path);
	}
	
	/**
	 * Missing IDs yield null entries rather than an exception. With no IDs recorded, this falls
	 * back to getChangedObjects(), which throws for a missing object.
	 */
	public DocumentNode[] getSelectionBeforeAction() {
		try {
			if (null != selectionBeforeActionIDs) {
				DocumentNode[] toReturn = new DocumentNode[selectionBeforeActionIDs.length];
				for (int i = 0; i < toReturn.length; i++) {
					toReturn[i] = document.getObjectID(selectionBeforeActionIDs[i]);
				}
				return (toReturn);
			}
		} catch (RuntimeException e) {
			System.err.println("This occurred while processing a " + getClass().getName());
			throw e;
		}
		return (getChangedObjects());
	}
	
	public DocumentNode[] getSelectionAfterAction() {
		if (null != selectionAfterActionIDs) {
			DocumentNode[] toReturn = new DocumentNode[selectionAfterActionIDs.length];
			for (int i = 0; i < toReturn.length; i++) {
				toReturn[i] = document.getObjectID(selectionAfterActionIDs[i]);
			}
			return (toReturn);
		}
		return (getChangedObjects());
	}
	
	protected abstract void doWork() throws Exception;
	protected abstract void undoWork() throws Exception;
	
/**
 * Gets the last time when the action was performed or undone.
 * @return the time when the action was last completed
 */
	public long getLastCompleted() {
		return (lastCompleted);
	}

/**
 * Gets the last time when the action was started.
 * @return the time when the action was last started
 */
	public long getLastStarted() {
		return (lastStarted);
	}

/**
 * Gets the state that this action is in, i.e. busy working, finished working, or undone.
 * @return one of the states STATE_WAITING, STATE_WORKING, STATE_FINISHED, STATE_UNDONE
 */
	public int getState() {
		return state;
	}

/**
 * Sets the last time when the action was performed or undone.
 * @param newValue the time when the action was last completed
 */
	protected void setLastCompleted(long newValue) {
		lastCompleted = newValue;
	}

	public boolean isVisual() {
		return (true);
	}
	
/**
 * Sets the objects that are to be selected following completion of this action.
 * @param newObjects an array of objects that are to be selected
 */
	public void setSelectionAfterAction(DocumentNode[] newObjects) {
		if (null == newObjects) {
			selectionAfterActionIDs = new long[0];
			return ;
		}
		selectionAfterActionIDs = new long[newObjects.length];
		for (int i = 0; i < newObjects.length; i++) {
			if (null == newObjects[i]) {
				throw (new NullPointerException("newObjects[" + i + "] was null"));
			}
			if (getClass().equals(setShadowActionClass == null ? (setShadowActionClass = class$("com.t4l.awt.action.SetShadowAction")) : setShadowActionClass) &&
				newObjects.getClass().equals(visualImageClass == null ? (visualImageClass = class$("com.t4l.visual.VisualImage")) : visualImageClass)) {
				Thread.dumpStack();
			}
			selectionAfterActionIDs[i] = newObjects[i].getID();
		}
	}
	
/**
 * Sets the objects that are to be selected prior to running this action.
 * @param newObjects an array of objects that are to be selected
 */
	protected void setSelectionBeforeAction(DocumentNode[] newObjects) {
		if (null == newObjects) {
			selectionBeforeActionIDs = new long[0];
			return ;
		}
		selectionBeforeActionIDs = new long[newObjects.length];
		for (int i = 0; i < newObjects.length; i++) {
			selectionBeforeActionIDs[i] = newObjects[i].getID();
		}
	}
	
/**
 * This method has no effect.
 * @param e data about the action that was executed
 */
	public void actionPerformed(ActionEvent e) {
		
	}
	
/**
 * Executes the action.
 * @exception Exception if there was a problem executing the action
 */
	public final void doAction() throws Exception {
		if (state == STATE_FINISHED) {
			return;
		}
		lastStarted = System.currentTimeMillis();
		try {
			state = STATE_WORKING;
			Rectangle dirtyBounds = null;
			DocumentNode[] preSelection = getSelectionBeforeAction();
			if (null != repaintable) {
				dirtyBounds = repaintable.getBounds(preSelection);
			} else if (Tech4Learning.isDebugging()) {
				SessionManager.printOnce("Warning: the repaintable for a \"" + getClass().getName() + "\" was null...");
			}	
			if (null != selectionModel) {
				selectionModel.setSelection(preSelection);
			}
			notifyCanvases(lastStarted);
			doWork();
			state = STATE_FINISHED;
			DocumentNode[] postSelection = getSelectionAfterAction();
			if (null != repaintable) {
				Rectangle dirtyBounds2 = repaintable.getBounds(postSelection);
				if (null == dirtyBounds) {
					dirtyBounds = dirtyBounds2;
				} else {
					if (null != dirtyBounds2) {
						dirtyBounds.add(dirtyBounds2);
					}
				}
				doRepaint(dirtyBounds);
			}
			lastCompleted = System.currentTimeMillis();
			if (isVCPCacheDirty()) {
				clearVCPCache();
			}
			if (null != selectionModel) {
				// IDs that no longer resolve come back as null and are dropped here.
				DocumentNode[] newSelection = cleanSelection(postSelection);
				if (Debugger.getMask(Debugger.SELECTION_MASK)) {
					if (this instanceof CombinedAction) {
						CombinedAction ca = (CombinedAction)this;
						Action[] actions = ca.getActions();
						for (int i = 0; i < actions.length; i++) {
							System.err.println(actions[i].getClass().getName());
						}
					} else {
						System.err.println(getClass().getName());
					}
				}
				selectionModel.setSelection(newSelection);
				// The leading selection is set only if the model has none, using the first
				// requested node even when cleanSelection() dropped it.
				if (postSelection.length > 0 && null == selectionModel.getLeadingSelection()) {
					selectionModel.setLeadingSelection(postSelection[0]);
				}
			}
			notifyCanvases(lastStarted);
			fireActionListeners();
			runHooks();
		} catch (RuntimeException e) {
			System.err.println("An exception occurred while performing a " + getClass().getName());
			throw e;
		}
	}
	
	protected void doRepaint(Rectangle dirtyBounds) {
		if (null != dirtyBounds) {
			repaintable.repaint(dirtyBounds);
		}
	}
	
	private DocumentNode[] cleanSelection(DocumentNode[] selection) {
		if (null == selection) {
			return null;
		}
		int nonNullCount = 0;
		for (int i = 0; i < selection.length; i++) {
			if (null != selection[i]) {
				nonNullCount++;
			}
		}
		DocumentNode[] newSelection = new DocumentNode[nonNullCount];
		int count = 0;
		for (int i = 0; i < selection.length; i++) {
			if (null != selection[i]) {
				newSelection[count++] = selection[i];
			}
		}
		return (newSelection);
	}
	
	/**
	 * Adds a hook to be run after this action is done or undone.
	 */
	public void addActionHook(Runnable runnable) {
		if (null == hooks) {
			hooks = new Vector();
		}
		hooks.add(runnable);
	}
	
	/**
	 * Adds a hook to be run after this action is done or undone.
	 */
	public void addActionHook(ActionHook runnable) {
		if (null == hooks) {
			hooks = new Vector();
		}
		hooks.add(runnable);
	}
	
	/**
	 * A hook that throws is logged and the remaining hooks still run.
	 */
	private void runHooks() {
		if (null == hooks) {
			return;
		}
		for (int i = 0; i < hooks.size(); i++) {
			Object hook = hooks.get(i);
			try {
				if (hook instanceof ActionHook) {
					((ActionHook)hook).run(this);
				} else if (hook instanceof Runnable) {
					((Runnable)hook).run();
				}
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}
	
/**
 * Undoes the effect of this action.
 * @exception Exception if the action could not be undone
 */
	public final void undoAction() throws Exception {
		if (state == STATE_UNDONE) {
			return;
		}
		lastStarted = System.currentTimeMillis();
		state = STATE_WORKING;
		Rectangle bounds = null;
		DocumentNode[] selection = new DocumentNode[0];
		if (null != selectionModel) {
			selection = selectionModel.getSelection();
		}
		if (null != repaintable) {
			bounds = repaintable.getBounds(selection);
		}
		undoWork();
		DocumentNode[] selectionBefore = getSelectionBeforeAction();
		if (null != repaintable) {
			if (null != bounds) {
				repaintable.repaint(bounds);
			}
			repaintable.repaint(selectionBefore);
		}
		state = STATE_UNDONE;
		lastCompleted = System.currentTimeMillis();
		if (isVCPCacheDirty()) {
			clearVCPCache();
		}
		notifyCanvases(lastStarted);
		fireActionListeners();
		if (null != selectionModel) {
			DocumentNode[] restored = selectionBefore;
			// Unlike doAction(), IDs that no longer resolve reach the model as null entries.
			selectionModel.setSelection(restored);
			if (restored.length > 0 && null == selectionModel.getLeadingSelection()) {
				selectionModel.setLeadingSelection(restored[0]);
			}
		}
		runHooks();
	}
	
	/**
	 * Stamps the action's start time, not its completion time. A VisualCanvasGroup stamps every
	 * canvas in it.
	 */
	protected void notifyCanvases(long t) {
		Object[] changed = getChangedObjects(false);
		VisualCanvas vc = null;
		for (int i = 0; i < changed.length; i++) {
			if (null == changed[i]) {
				continue;
			}
			vc = null;
			if (changed[i] instanceof VisualMember) {
				vc = ((VisualMember)changed[i]).getCanvas();
			} else if (changed[i] instanceof VisualCanvas) {
				vc = (VisualCanvas)changed[i];
			} else if (changed[i] instanceof VisualCanvasGroup) {
				VisualCanvas[] canvases = ((VisualCanvasGroup)changed[i]).getCanvases();
				
				for (int j = 0; j < canvases.length; j++) {
					canvases[j].setLastModifiedTime(t);
				}
			}
			if (null != vc) {
				vc.setLastModifiedTime(t);
			}
		}
	}
	
	/**
	 * Each listener gets a new event with id 0 and the NAME value, which may be null, as its
	 * command.
	 */
	protected void fireActionListeners() {
		if (null == listeners) {
			return ;
		}
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener)listeners.get(i)).actionPerformed(new ActionEvent(this, 0, (String)getValue(NAME)));
		}
	}
	
	public void addActionListener(ActionListener a) {
		if (null == listeners) {
			listeners = new Vector();
		}
		listeners.add(a);
	}
	
	public void removeActionListener(ActionListener a) {
		if (null == listeners) {
			return ;
		}
		listeners.remove(a);
	}
	
	public Repaintable getRepaintable() {
		return (repaintable);
	}
	
	/**
	 * Needs docEditor, so only actions built from a DocumentEditor may report a dirty cache.
	 */
	protected void clearVCPCache() {
		Frame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame) {
			ApplicationFrame appFrame = (ApplicationFrame)frame;
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (null != vcp) {
				vcp.clearCache();
			}
		}
	}
	
	public void setBasics(String name, String shortDescription, String longDescription) {
		putValue(Action.NAME, name);
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
		putValue(Action.LONG_DESCRIPTION, longDescription);
	}
	
	public void setBasics(String name, String icon, String shortDescription, String longDescription) {
		putValue(Action.NAME, name);
		if (null != icon) {
			putValue(Action.SMALL_ICON, ImageUtilities.getIcon(icon));
		}
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
		putValue(Action.LONG_DESCRIPTION, longDescription);
	}
	
	public void setBasics(String name, Image i, String shortDescription, String longDescription) {
		putValue(Action.NAME, name);
		if (null != i) {
			putValue(Action.SMALL_ICON, ImageUtilities.getIcon(i));
		}
		putValue(Action.SHORT_DESCRIPTION, shortDescription);
		putValue(Action.LONG_DESCRIPTION, longDescription);
	}
	
	protected abstract boolean concatenateAfter(Action earlierAction);
	
	/**
	 * Both actions must be of the same class and list the same number of changed objects. Every
	 * object here must equal some object there, with order ignored, so [A, A] against [A, B] still
	 * passes to concatenateAfter().
	 */
	public final boolean concatenate(Action earlierAction) {
		if (null == earlierAction) {
			return (false);
		}
		if (!earlierAction.getClass().equals(getClass())) {
			return (false);
		}
		boolean returnValue;
		Object[] objects1 = getChangedObjects(false);
		Object[] objects2 = earlierAction.getChangedObjects(false);
		if ((null != objects1 && objects1.length != 0) || (null != objects2 && objects2.length != 0)) {
			if (null == objects1 || null == objects2) {
				returnValue = concatenateAfter(earlierAction);
			} else {
				if (objects1.length != objects2.length) {
					return (false);
				}
				for (int i = 0; i < objects1.length; i++) {
					boolean hit = false;
					for (int j = 0; j < objects2.length; j++) {
						if (null == objects1[i] && null == objects2[j]) {
							hit = true;
							j = objects2.length;
						} else if (null != objects1[i] && null != objects2[j] && objects1[i].equals(objects2[j])) {
							hit = true;
							j = objects2.length;
						}
					}
					if (!hit) {
						return (false);
					}
				}
				returnValue = concatenateAfter(earlierAction);
			}
		} else {
			returnValue = concatenateAfter(earlierAction);
		}
		// if they were concatenated, this action takes over the earlier action's files, so that
		// the earlier action, once dropped, doesn't delete them
		if (returnValue) {
			if (null != earlierAction.filesICreated) {
				if (null == filesICreated) {
					filesICreated = new Vector();
				}
				for (int i = 0; i < earlierAction.filesICreated.size(); i++) {
					File file = (File)earlierAction.filesICreated.get(i);
					if (!filesICreated.contains(file)) {
						filesICreated.add(file);
					}
				}
				earlierAction.filesICreated = null;
			}
		}
		return (returnValue);
	}
	
	/**
	 * Any failure is logged and rethrown as a RuntimeException without the original cause
	 * attached.
	 */
	public static Object readObject(File file) {
		if (null == file) {
			throw (new NullPointerException("No file was provided to read."));
		}
		Object obj;
		try {
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			obj = objectIn.readObject();
			objectIn.close();
			fileIn.close();
		} catch (Exception e) {
			ErrorManager.println(e);
			throw (new RuntimeException("An error occurred while uncaching the removed objects."));
		}
		return obj;
	}
	
	/**
	 * Temporary files go away only when the garbage collector finalizes this action, which may be
	 * late or never.
	 */
	protected void finalize() {
		if (null != filesICreated) {
			for (int i = 0; i < filesICreated.size(); i++) {
				File file = (File)filesICreated.get(i);
				System.out.println("deleting " + file.getAbsolutePath());
				file.delete();
			}
		}
	}
	
	/**
	 * Writes the object to a new temporary file, which is deleted when
	 * this action is finalized.
	 * 
	 * @param object The object to be written.
	 * @return The file which the object was saved.
	 */
	public File writeObject(Object object) {
		try {
			File file = FileManager.createTempFile();
			if (null == filesICreated) {
				filesICreated = new Vector();
			}
			filesICreated.add(file);
			return (writeObject(object, file));
		} catch (Exception e) {
			ErrorManager.println(e);
			throw (new RuntimeException("An error occurred while caching the removed objects."));
		}
	}

/**
 * Writes the object to a specified cached file.
 * @param object the object to be written
 * @param file the file to write to
 * @return the file the object was written to
 */
	public File writeObject(Object object, File file) {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(file);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(object);
			objectOut.close();
			fileOut.close();
			return file;
		} catch (Exception e) {
			ErrorManager.println(e);
			throw (new RuntimeException("An error occurred while caching the removed objects."));
		} finally {
			if (null != fileOut) {
				try {
					fileOut.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Sets the action mode for this action.
	 */
	public void setActionMode(int actionMode) {
		this.actionMode = actionMode;
	}
	
	public int getActionMode() {
		return (actionMode);
	}
	
	/**
	 * Returns null unless the root frame is an ApplicationFrame; ChildData passes the result on
	 * unchecked.
	 */
	public DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame) {
			ApplicationFrame appFrame = (ApplicationFrame)frame;
			return (appFrame.getTreeModel());
		}
		return (null);
	}

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)
                new NoClassDefFoundError().initCause(e);
        }
    }
}
