/*
 * Undoable edit that shows or hides the subscription links of netcast nodes among the given or
 * selected nodes. Construction fails if no changed objects remain. The first doWork records each
 * netcast's previous flag by position, then every run sets all netcasts to the new value. undoWork
 * restores the flags by the same positions, and concatenateAfter keeps the earliest values for
 * actions with equal non-null event keys.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;

public class SetNetcastAction extends Action
{

	Object eventKey;
	boolean newValue;
	boolean[] oldValues;

	public SetNetcastAction( DocumentEditor docEditor, boolean newValue ) throws LockedException
	{
		this(docEditor, newValue, null );
	}

	public SetNetcastAction( DocumentEditor docEditor, DocumentNode[] obj, boolean newValue ) throws LockedException
	{
		this(docEditor, obj, newValue, null );
	}


	/**
	 * Reports false, unlike the default for actions.
	 */
	public boolean isVisual() { return false; }


	public SetNetcastAction( DocumentEditor docEditor, boolean newValue, Object eventKey ) throws LockedException
	{
		this(docEditor, docEditor.getSelectionModel().getSelection(), newValue,eventKey);
	}

	public SetNetcastAction( DocumentEditor docEditor, DocumentNode[] obj, boolean newValue, Object eventKey ) throws LockedException
	{
		super(docEditor,obj);
		this.newValue = newValue;
		this.eventKey = eventKey;
		// The check runs after super, so it sees only the objects super kept; the keyless
		// constructors pass null and so never merge.
		if ( getChangedObjects().length == 0 ) {
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		}
	}

	public static VisualNetcast[] isolateNetcasts( Object[] array )
	{
		int ctr=0;
		for ( int i=0 ; i<array.length ; i++ ) {
			if ( array[i] instanceof VisualNetcast ) ctr++;
		}
		VisualNetcast[] result = new VisualNetcast[ctr];
		ctr=0;
		for ( int i=0 ; i<array.length ; i++ ) {
			if ( array[i] instanceof VisualNetcast ) result[ctr++] = (VisualNetcast)array[i];
		}
		return result;
	}

	protected void doWork() throws Exception
	{
		Object[] obj = getChangedObjects();
		if ( oldValues == null ) {
			// oldValues is indexed in parallel with getChangedObjects, so undo assumes the same
			// order; entries that are not netcasts stay false.
			oldValues = new boolean[obj.length];
			for ( int i=0 ; i<obj.length ; i++ ) {
				if ( obj[i] instanceof VisualNetcast ) {
					oldValues[i] = ((VisualNetcast)obj[i]).isSubscriptionLinksVisible();
				}
			}
		}
		for ( int i=0 ; i<obj.length ; i++ ) {
			if ( obj[i] instanceof VisualNetcast ) {
				((VisualNetcast)obj[i]).setSubscriptionLinksVisible( newValue );
			}
		}
	}

	protected void undoWork() throws Exception
	{
		Object[] obj = getChangedObjects();
		for ( int i=0 ; i<obj.length ; i++ ) {
			if ( obj[i] instanceof VisualNetcast ) {
				((VisualNetcast)obj[i]).setSubscriptionLinksVisible( oldValues[i] );
			}
		}
	}

	protected boolean concatenateAfter( Action earlierAction )
	{
		SetNetcastAction earlier = (SetNetcastAction)earlierAction;
		// A null key on either side blocks merging, and a merged action keeps the earlier action's
		// old values so undo reaches the first state.
		if ( earlier.eventKey == null || eventKey == null ) return false;
		if ( !earlier.eventKey.equals(eventKey) ) return false;
		oldValues = earlier.oldValues;
		return true;
	}


}
