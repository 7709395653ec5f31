/*
 * Gathers the distinct scroll panes behind the given nodes and hands them to ChangeObjectsAction,
 * together with a runnable that shows or hides the chosen bar on each pane. If no pane is found,
 * the constructor throws IllegalArgumentException after the super call.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;

/**
 * Shows or hides a scroll bar of the scroll panes among the nodes (a node inside a pane counts as
 * its pane).
 */
public class ChangeScrollPaneAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	/**
	 * @param bar VERTICAL or HORIZONTAL.
	 */
	public ChangeScrollPaneAction(DocumentEditor docEditor, DocumentNode[] nodes, final int bar, final boolean visible)
			throws LockedException {
		// The panes have to be worked out inside the this(...) call, because no statement may come
		// before it.
		this(docEditor, panes(nodes), bar, visible);
	}

	private ChangeScrollPaneAction(DocumentEditor docEditor, final VisualScrollPane[] panes, final int bar, final boolean visible)
			throws LockedException {
		super(docEditor, panes, new Runnable() {
			public void run() {
				for (int i = 0; i < panes.length; i++) {
					// Any value other than VERTICAL changes the horizontal bar.
					if (bar == VERTICAL) panes[i].setVerticalScrollBarVisible(visible);
					else panes[i].setHorizontalScrollBarVisible(visible);
				}
			}
		});
		if (panes.length == 0) throw new IllegalArgumentException("No scroll pane would be changed by this action.");
	}

	private static VisualScrollPane[] panes(DocumentNode[] nodes) {
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = nodes[i];
			// Only the direct parent is checked, so a node nested deeper inside a pane is not
			// counted; the contains check drops a pane reached twice.
			if (!(n instanceof VisualScrollPane) && n.getParent() instanceof VisualScrollPane) n = n.getParent();
			if (n instanceof VisualScrollPane && !v.contains(n)) v.add(n);
		}
		return (VisualScrollPane[]) v.toArray(new VisualScrollPane[v.size()]);
	}
}
