package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Sets the image filter of members, or the filter of the whole document (kept by the root under
 * IMAGEFILTER_GLOBAL_KEY). Changes with one event key merge.
 */
public class SetImageFilterAction extends Action {

	private static final long serialVersionUID = 1L;

	final ImageFilter[] filters;
	final boolean global;
	final boolean activate;
	final Object eventKey;
	Object[] oldFilters;
	boolean[] oldActive;

	/**
	 * @param global whether the filter goes on the nodes as the document's filter, rather than
	 *          being the members' only filter.
	 * @param activate whether the members' filters are also switched on.
	 */
	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter filter, boolean global, boolean activate)
			throws LockedException {
		this(docEditor, nodes, filter == null ? null : new ImageFilter[] { filter }, global, activate, null);
	}

	/**
	 * Gives the members the filters, in order.
	 */
	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter[] filters, Object eventKey, boolean activate)
			throws LockedException {
		this(docEditor, nodes, filters, false, activate, eventKey);
	}

	private SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter[] filters, boolean global,
			boolean activate, Object eventKey) throws LockedException {
		super(docEditor, nodes);
		this.filters = filters;
		this.global = global;
		this.activate = activate;
		this.eventKey = eventKey;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		if (oldFilters == null) {
			oldFilters = new Object[obj.length];
			oldActive = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++) {
				if (global || !(obj[i] instanceof VisualMember)) {
					oldFilters[i] = obj[i].getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				} else {
					oldFilters[i] = ((VisualMember) obj[i]).copyImageFilter();
					oldActive[i] = ((VisualMember) obj[i]).isFilterActive();
				}
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (global || !(obj[i] instanceof VisualMember)) {
				obj[i].setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, filters == null || filters.length == 0 ? null : filters[0]);
				setMembersDirty(obj[i]);
			} else {
				VisualMember m = (VisualMember) obj[i];
				m.setImageFilter(filters);
				if (activate) m.setFilterActive(true);
				m.setDirty(true);
			}
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			if (global || !(obj[i] instanceof VisualMember)) {
				obj[i].setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, oldFilters[i]);
				setMembersDirty(obj[i]);
			} else {
				VisualMember m = (VisualMember) obj[i];
				m.setImageFilter((ImageFilter[]) oldFilters[i]);
				m.setFilterActive(oldActive[i]);
				m.setDirty(true);
			}
		}
	}

	/**
	 * A document's filter reaches every member below the node, so they are all drawn again.
	 */
	private static void setMembersDirty(DocumentNode n) {
		if (n instanceof VisualMember) ((VisualMember) n).setDirty(true);
		for (int i = 0; i < n.getChildCount(); i++) {
			setMembersDirty(n.getChildAt(i));
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetImageFilterAction) || eventKey == null) return false;
		SetImageFilterAction earlier = (SetImageFilterAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		oldFilters = earlier.oldFilters;
		oldActive = earlier.oldActive;
		return true;
	}
}
