/*
 * Undoable edit that merges a table of hyperlink values into the links of the visual components
 * among the given or selected nodes. getChangedObjects redirects a member inside a button group to
 * that group, and a scroll pane holding a single text box to the text box. On the first doWork,
 * each text box is written to a file and its selection saved, while other members' existing links
 * are recorded by ID. Each run then clones or creates a link and loads the values into it.
 * undoWork restores from those records, and concatenateAfter passes them on between actions that
 * share an event key.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SetLinkAction
	extends Action
{

	Hashtable values;
	Hashtable originals;
	Hashtable originalSelections;
	Object eventKey;

	/**
	 * Counts first, then fills, so the array is exactly sized and keeps input order; [component,
	 * other node, component] yields a two-element array.
	 */
	public static VisualComponent[] isolateVisualComponents( Object[] objects )
	{
		int ctr=0;
		for ( int i=0 ; i<objects.length ; i++ ) {
			if ( objects[i] instanceof VisualComponent ) ctr++;
		}
		VisualComponent[] result = new VisualComponent[ctr];
		ctr=0;
		for ( int i=0 ; i<objects.length ; i++ ) {
			if ( objects[i] instanceof VisualComponent ) result[ctr++] = (VisualComponent)objects[i];
		}
		return result;
	}

	/**
	 * A null value fails here with the key as the message, before the action is built.
	 */
	private static Hashtable createTable( String key, Object value )
	{
		if ( value == null ) throw new NullPointerException(key);
		Hashtable table = new Hashtable();
		table.put(key,value);
		return table;
	}

	public SetLinkAction( DocumentEditor docEditor, String key, Object value, Object eventKey ) throws LockedException
	{
		this(docEditor,docEditor.getSelectionModel().getSelection(),createTable(key,value),eventKey);
	}

	public SetLinkAction( DocumentEditor docEditor, Hashtable values, Object eventKey ) throws LockedException
	{
		this(docEditor,docEditor.getSelectionModel().getSelection(),values,eventKey);
	}

	public SetLinkAction( DocumentEditor docEditor, DocumentNode[] objects, String key, Object value, Object eventKey ) throws LockedException
	{
		this(docEditor,objects,createTable(key,value),eventKey);
	}

	public SetLinkAction( DocumentEditor docEditor, DocumentNode[] objects, Hashtable values, Object eventKey ) throws LockedException
	{
		super(docEditor,isolateVisualComponents(objects));
		this.values = values;
		this.eventKey = eventKey;
	}

	/**
	 * Substitutions go through a set, so two members of the same button group produce that group
	 * once, and the result's order is not the input order.
	 */
	public DocumentNode[] getChangedObjects(boolean throwExceptionIfMissing)
	{
		DocumentNode[] changedObjects = super.getChangedObjects(throwExceptionIfMissing);
		Set changedObjectSet = new HashSet(Arrays.asList(changedObjects));
		for ( int i=0 ; i<changedObjects.length ; i++ ) {
			if ( changedObjects[i] instanceof VisualMember ) {
				VisualMember vm = (VisualMember)changedObjects[i];
				VisualGroup group = vm.getParentGroup(vm);
				if ( group != null && group.isButton() ) {
					changedObjectSet.remove(vm);
					changedObjectSet.add(group);
				}
				else if ( vm instanceof VisualScrollPane && vm.getChildCount() == 1 && vm.getChildAt(0) instanceof VisualTextBox ) {
					changedObjectSet.remove(vm);
					changedObjectSet.add(vm.getChildAt(0));
				}
			}
		}
		return (DocumentNode[])changedObjectSet.toArray(new VisualComponent[changedObjectSet.size()]);
	}


	protected void doWork() throws Exception
	{
		// The selection after the action is set equal to the one before it, so applying a link
		// leaves the selection unchanged.
		setSelectionAfterAction( getSelectionBeforeAction() );
		Object[] obj = getChangedObjects();
		// Originals are captured only on the first run, so redo and merged actions keep the state
		// from before the first change. Text boxes are saved whole to a file; other members store
		// only their link, and nothing is stored if they have none.
		if ( originals == null ) {
			originals = new Hashtable();
			originalSelections = new Hashtable();
			for ( int i=0 ; i<obj.length ; i++ ) {
				VisualMember member = (VisualMember)obj[i];
				if ( member instanceof VisualTextBox ) {
					VisualTextBox vtb = (VisualTextBox)member;
					File file = writeObject(member);
					originals.put(new Long(member.getID()), file );
					originalSelections.put(new Long(member.getID()), vtb.getSelection() );
				}
				else {
					Hyperlink link = member.getLink();
					if ( link != null ) originals.put(new Long(member.getID()), link );
				}
			}
		}
		for ( int i=0 ; i<obj.length ; i++ ) {
			VisualMember member = (VisualMember)obj[i];
			if ( member instanceof VisualTextBox ) {
				VisualTextBox vtb = (VisualTextBox)member;
				// The selection saved on the first run is reapplied, so every run sets the link
				// with the same text selection.
				int[] oldSelection = (int[])originalSelections.get(new Long(member.getID()));
				if ( oldSelection != null ) {
					vtb.setSelection(oldSelection[0],oldSelection[1]);
				}
			}
			// An existing link is cloned before the values are loaded, which leaves a link
			// recorded in originals unmodified.
			Hyperlink link = member.getLink();
			if ( link == null ) {
				link = new Hyperlink(values);
			}
			else {
				link = (Hyperlink)link.clone();
				link.load(values);
			}
			member.setLink(link);
		}
	}

	protected void undoWork() throws Exception
	{
		Object[] obj = getChangedObjects();
		for ( int i=0 ; i<obj.length ; i++ ) {
			VisualMember member = (VisualMember)obj[i];
			// The button-group redirect mirrors getChangedObjects so the ID matches the one
			// recorded in doWork; a missing entry means there was no link, and the link is
			// cleared.
			VisualGroup group = member.getParentGroup(member);
			if ( group != null && group.isButton() ) {
				member = group;
			}
			Object old = originals.get(new Long(member.getID()));
			if ( member instanceof VisualTextBox ) {
				VisualTextBox tb = (VisualTextBox)member;
				// The text box is restored from the file written in doWork, then its saved
				// selection is reapplied.
				tb.assign(readObject((File)old));
				int[] selection = (int[])originalSelections.get(new Long(member.getID()));
				tb.setSelection(selection[0],selection[1]);
			}
			else {
				if ( old == null ) {
					member.setLink(null);
				}
				else {
					member.setLink((Hyperlink)((Hyperlink)old).clone());
				}
			}
		}
	}

	/**
	 * Both event keys must be non-null and equal. The earlier action's records are adopted, and
	 * its created-file list moves here and is set to null there, so only one action holds those
	 * files.
	 */
	protected boolean concatenateAfter( Action earlierAction )
	{
		SetLinkAction earlier = (SetLinkAction)earlierAction;
		if ( earlier.eventKey == null || eventKey == null ) return false;
		if ( !eventKey.equals(earlier.eventKey) ) return false;
		originals = earlier.originals;
		originalSelections = earlier.originalSelections;
		filesICreated = earlier.filesICreated;
		earlier.filesICreated = null;
		return true;
	}

}
