/*
 * Undoable change of bullet type on text boxes, replayed from per-box file snapshots keyed by box
 * ID. The first doWork saves each box, sets the BulletType attribute and saves the box again.
 * Later doWork calls reload the after-snapshots, and undoWork reloads the before-snapshots.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Hashtable;

import javax.swing.text.SimpleAttributeSet;

class SetBulletsAction extends Action
{
	Object newBulletType;
	/**
	 * Both map a box's ID, as a Long, to a File snapshot; a non-empty newValues marks doWork as a
	 * redo.
	 */
	Hashtable oldValues = new Hashtable();
	Hashtable newValues = new Hashtable();

	public SetBulletsAction(DocumentEditor docEditor, DocumentNode objects[],
		Object bulletType) throws LockedException {
		super(docEditor, objects);
		newBulletType = bulletType;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	protected void doWork() throws Exception {
		DocumentNode objects[] = getChangedObjects();

		// With no changed objects, newValues stays empty, so every call takes this first-run
		// branch, which then does nothing.
		if (newValues.isEmpty()) {
			for (int i=0; i < objects.length; i++) {
				VisualTextBox tb = (VisualTextBox)objects[i];

				// Keep Version before change
				Long id = new Long(tb.getID());
				oldValues.put(id, writeObject(tb));

				SimpleAttributeSet newSet = new SimpleAttributeSet();
				newSet.addAttribute(BasicElement.BulletType, newBulletType);
				tb.setAttributes(newSet);

				// Keep Version after change
				newValues.put(id, writeObject(tb));
			}
		}
		else {
			for (int i=0; i < objects.length; i++) {
				VisualTextBox tb = (VisualTextBox)objects[i];

				File file = (File)newValues.get(new Long(tb.getID()));
				tb.assign(readObject(file));
			}
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode objects[] = getChangedObjects();
		for (int i=0; i < objects.length; i++) {
			VisualTextBox tb = (VisualTextBox)objects[i];

			File file = (File)oldValues.get(new Long(tb.getID()));
			tb.assign(readObject(file));
		}
	}
}
