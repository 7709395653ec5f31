/*
 * An undoable action that applies a font change (one style flag, the family, the size, a whole
 * Font, or an AttributeSet) to selected nodes that implement both HasText and Assignable. Every
 * public constructor chains through the protected one, which filters the selection, rejects an
 * empty result and stores the event key, and then sets type and its matching field. doWork
 * snapshots clones of the nodes on its first run, keeps their selection states, applies the
 * setters chosen by type and shrinks text boxes. undoWork assigns the snapshots back by node ID.
 * concatenateAfter merges consecutive actions with an equal key and type so that they share one
 * snapshot.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.FileManager;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

/**
 * Changes font attributes of assignable text objects.
 */
public class SetFontAction extends Action {
	/**
	 * Gives the TYPE constants consecutive values in declaration order during static
	 * initialization, from TYPE_BOLD = 0 to TYPE_ALL = 9.
	 */
	private static int ctr = 0;
	
	/**
	 * Use with setFontBold
	 */
	public static final int TYPE_BOLD = ctr++;
	
	/**
	 * Use with setFontItalic
	 */
	public static final int TYPE_ITALIC = ctr++;
	
	/**
	 * Use with isFontUnderline and setFontUnderline
	 */
	public static final int TYPE_UNDERLINE = ctr++;
	
	/**
	 * Use with setFontStrikeThrough
	 */
	public static final int TYPE_STRIKE_THROUGH = ctr++;
	
	/**
	 * Use with setFontSubscript
	 */
	public static final int TYPE_SUBSCRIPT = ctr++;
	
	/**
	 * Use with setFontSuperscript
	 */
	public static final int TYPE_SUPERSCRIPT = ctr++;
	
	/**
	 * Use with setFontName
	 */
	public static final int TYPE_FAMILY = ctr++;
	
	/**
	 * Use with setFontSize
	 */
	public static final int TYPE_SIZE = ctr++;
	
	/**
	 * Use with setAttributes
	 */
	public static final int TYPE_ATTRIBUTESET = ctr++;
	
	/**
	 * Use all (except attribute set) to instantiate the class.
	 */
	public static final int TYPE_ALL = ctr++;
	
	/**
	 * Remains -1 unless a public constructor sets it.
	 */
	int type = -1;
	String fontFamily = null;
	float fontSize = -1;
	boolean bold = false;
	boolean subscript = false;
	boolean superscript = false;
	boolean italic = false;
	boolean strikeThrough = false;
	boolean underline = false;
	AttributeSet attributeSet ;
	/**
	 * Temp file holding a Hashtable from node ID to a cloned node; origTable holds the same table
	 * when the file could not be written.
	 */
	File origHash;
	Hashtable origTable;
	
	/**
	 * If the eventKey is set as non-null,
	 * then if another SetFontAction of the same type is
	 * registered immediately afterward with an equal
	 * eventKey, then the action is considered
	 * a secondary action to this one.  This allows
	 * you to quickly set the font size and other elements
	 * on slider-type events.
	 */
	Object eventKey = null;
	
	private boolean performedOnce = false;
	/**
	 * Entry i belongs to element i of isolateObjects(getChangedObjects()), so that order has to
	 * stay the same between runs.
	 */
	Object[] selectionStates;
	
	protected SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, Object eventKey) throws LockedException {
		super(docEditor, isolateObjects(selection));
		setSelectionAfterAction(getSelectionBeforeAction());
		
		// The filter runs again on the objects the superclass reports as changed, and those
		// objects are the ones checked and later edited.
		selection = isolateObjects(getChangedObjects());
		
		if (selection.length == 0) {
			throw new IllegalArgumentException("None of the selected objects were assignable text objects.  At least one object must implement the HasText and the Assignable interface.");
		}
		
		for (int i = 0; i < selection.length; i++) {
			if ( ! (selection[i] instanceof HasText)) {
				System.err.println("Expecting HasText, but got: " + selection[i].getClass());
				throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasText interface.");
			}
			if ( ! (selection[i] instanceof Assignable)) {
				throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasText interface.");
			}
		}
		
		this.eventKey = eventKey;
	}
	
	/**
	 * Two passes keep only the nodes that are both HasText and Assignable.
	 */
	private static DocumentNode[] isolateObjects(DocumentNode[] array) {
		array = DocumentNodeUtils.isolateInstancesOf(array, HasText.class);
		array = DocumentNodeUtils.isolateInstancesOf(array, Assignable.class);
		return array;
	}
	
	
	public SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, AttributeSet attributeSet,  Object eventKey) throws LockedException {
		this(docEditor, selection, eventKey);
		setSelectionAfterAction(getSelectionBeforeAction());
		type = TYPE_ATTRIBUTESET;
		this.attributeSet = attributeSet;
		if (attributeSet == null) { 
			throw new IllegalArgumentException("Unrecognized action:.  The AttributeSet cannot be null.");
		}
	}
	
	public SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, boolean set, int type, Object eventKey) throws LockedException {
		this(docEditor, selection, eventKey);
		setSelectionAfterAction(getSelectionBeforeAction());
		this.type = type;
		// Only the six boolean style types are accepted here; family, size, attribute set and
		// TYPE_ALL throw.
		if (type == TYPE_BOLD) {
			bold = set; 
		} else if (type == TYPE_ITALIC) {
			italic = set;	
		} else if (type == TYPE_UNDERLINE) {
			underline = set; 
		} else if (type == TYPE_STRIKE_THROUGH) {
			strikeThrough = set; 
		} else if (type == TYPE_SUBSCRIPT) {
			subscript = set; 
		} else if (type == TYPE_SUPERSCRIPT) {
			superscript = set; 
		} else {
			throw new IllegalArgumentException("Unrecognized action type: " + type + ".  See the type fields in this class.");
		}
	}
	
	public SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, Font font, Object eventKey) throws LockedException {
		this(docEditor, selection, eventKey);
		setSelectionAfterAction(getSelectionBeforeAction());
		type = TYPE_ALL;
		// Strike-through, subscript and superscript stay false, so a TYPE_ALL action clears them;
		// underline, which the Font does not carry here, is copied from the first HasText node.
		bold = font.isBold();
		italic = font.isItalic();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof HasText) {
				underline = ((HasText) selection[i]).isFontUnderline();
				break;
			}
		}
		fontSize = font.getSize2D();
		fontFamily = font.getFamily();
	}
	
	public SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, String fontFamily, Object eventKey) throws LockedException {
		this(docEditor, selection, eventKey);
		setSelectionAfterAction(getSelectionBeforeAction());
		type = TYPE_FAMILY;
		this.fontFamily = fontFamily;
	}
	
	public SetFontAction(DocumentEditor docEditor, DocumentNode[] selection, float fontSize, Object eventKey) throws LockedException {
		this(docEditor, selection, eventKey);
		setSelectionAfterAction(getSelectionBeforeAction());
		type = TYPE_SIZE;
		this.fontSize = fontSize;
	}
	
	/**
	 * The argument is cast without a check, so a different Action type throws ClassCastException.
	 * On success this action takes the other's snapshot file and deletes its own, so that for a
	 * slider moving size 10 to 11 to 12 under one key, undo returns to 10.
	 */
	public boolean concatenateAfter(Action action) {
		SetFontAction other = (SetFontAction) action;
		
		if (other.eventKey == null || this.eventKey == null) {
			return false;
		}
		if ( ! other.eventKey.equals(this.eventKey)) { return false; }
			
		if (other.type != this.type) {
			return false;
		}
		
		if (other.origHash == null) { // the other action has no stored originals
			return false;
		}
		
		if (this.origHash != null) {
			this.origHash.delete(); // we can assume we can permanently delete since other has copy
		}
		// keep old original hash: represents state before first action in chain
		this.origHash = other.origHash;
		return true;
	}

	public void doWork() {
		DocumentNode[] obj = isolateObjects(getChangedObjects());
		
		// Originals are snapshotted to a temp file only on the first run, and redo reuses them. If
		// writing fails, the originals are kept in memory, origHash stays null and the next run
		// tries again.
		if (this.origHash == null) {
			Hashtable originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				originals .put(new Long(obj[i].getID()), obj[i].cloneNode());
			}
			try {
				this.origHash = writeObject(originals, FileManager.createTempFile());
			} catch (IOException e) { e.printStackTrace(); this.origTable = originals; }
		}
		
		// On redo, the selection states recorded on the first run are restored before the font is
		// changed.
		if (performedOnce) {
			for (int i = 0; i < obj.length; i++) {
				if (selectionStates[i] != null) {
					((HasSelectionState) obj[i]).setSelectionState(selectionStates[i]);
				}
			}
		} else {
			selectionStates = new Object[obj.length];
			performedOnce = true;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof HasSelectionState) {
					selectionStates[i] = ((HasSelectionState) obj[i]).getSelectionState();
				}
			}
		}
		
		// Only the first element is checked, and a scroll pane there is replaced by its first
		// child so that the setters reach the node it contains.
		if (obj[0] instanceof VisualScrollPane) {
			obj[0] = ((VisualScrollPane) obj[0]).getChildAt(0);
		}
		
		if (type == TYPE_ATTRIBUTESET) {
			for (int i = 0; i < obj.length; i++) {
				((HasText) obj[i]).setAttributes(this.attributeSet);
			}
		
		} else {
			// Each block runs when type matches it or is TYPE_ALL.
			if (type == TYPE_FAMILY || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontName(fontFamily);
				}
			}
			if (type == TYPE_SIZE || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontSize(fontSize);
				}
			}
			if (type == TYPE_ITALIC || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontItalic(italic);
				}
			}
			if (type == TYPE_BOLD || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontBold(bold);
				}
			}
			if (type == TYPE_SUBSCRIPT || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontSubscript(subscript);
				}
			}
			if (type == TYPE_SUPERSCRIPT || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontSuperscript(superscript);
				}
			}
			if (type == TYPE_STRIKE_THROUGH || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontStrikeThrough(strikeThrough);
				}
			}
			if (type == TYPE_UNDERLINE || type == TYPE_ALL) {
				for (int i = 0; i < obj.length; i++) {
					((HasText) obj[i]).setFontUnderline(underline);
				}
			}
		}
		
		// shrink text boxes to fit their text
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualTextBox) {
				((VisualTextBox) obj[i]).shrinkToText();
			}
		}
	}

	public void undoWork() {
		Object[] obj = isolateObjects(getChangedObjects());
		
		// Reads the snapshot from the file when one was written, otherwise from memory; the Long
		// ID keys match those put in doWork.
		Hashtable originals = this.origHash != null ? (Hashtable) readObject(this.origHash) : origTable;

		for (int i = 0; i < obj.length; i++) {
			((Assignable) obj[i]).assign(originals.get(new Long(((DocumentNode) obj[i]).getID())));
		}
		
		// shrink text boxes to fit their text
		for (int i = 0; i < obj.length; i++) {
			// Shrinking runs again because the restored font can change the size of the text.
			if (obj[i] instanceof VisualTextBox) {
				((VisualTextBox) obj[i]).shrinkToText();
			}
		}
	}
}
