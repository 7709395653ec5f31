package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

import javax.swing.JPanel;

/**
 * An entry of the library panel: a single resource, or a container (such as a folder or a
 * server query) that lists and searches its children.
 */
public interface ResourceObject {

	public String getName();

	/** The object this entry stands for, such as a File, an ExtendedURL or a Transition. */
	public Object getObject();

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable);

	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable);

	public ResourceLabel getResourceLabel();

	/** The container this entry was listed in, or null at the top. */
	public ResourceObject getParentObject();

	public boolean isResourceContainer();

	public int getChildCount();

	/** The order in which the children are shown. */
	public Comparator getSortOrderForChildren();

	/** Entries with a weight (0 or more) are listed first, lighter before heavier; -1 is none. */
	public void setWeight(int weight);

	public int getWeight();

	public boolean isMissing();

	/** The panel shown in place of the list when this entry is opened, or null to list its children. */
	public JPanel getPanel();
}
