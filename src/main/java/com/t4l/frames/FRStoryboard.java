package com.t4l.frames;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.swing.VCGList;

import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The storyboard tab: the frames and groups of the animation's top level as a list of
 * thumbnails. Its selection is the document's selection, both ways.
 */
class FRStoryboard extends JScrollPane {
	private static final long serialVersionUID = 1L;

	final FRWindow w;
	final VCGList list;
	private int adjusting = 0;

	public FRStoryboard(FRWindow w) {
		this.w = w;
		list = new VCGList(w, w.visualRoot);
		setViewportView(list);
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() || adjusting > 0) return;
				adjusting++;
				try {
					Object[] obj = list.getSelectedValues();
					DocumentNode[] nodes = new DocumentNode[obj.length];
					System.arraycopy(obj, 0, nodes, 0, obj.length);
					FRStoryboard.this.w.getSelectionModel().setSelection(nodes);
				} finally {
					adjusting--;
				}
			}
		});
		w.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) return;
				adjusting++;
				try {
					list.setSelection(FRStoryboard.this.w.getSelectionModel().getSelection());
				} finally {
					adjusting--;
				}
			}
		});
	}

	/** The frames and groups shown, top to bottom. */
	public DocumentNode[] getDocumentNodeList() {
		ListModel m = list.getModel();
		DocumentNode[] nodes = new DocumentNode[m.getSize()];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = (DocumentNode) m.getElementAt(i);
		}
		return nodes;
	}

	public Object[] getDraggingObjects() {
		return list.getDraggingObjects();
	}

	/** Repaints the rows of the nodes that are shown here. */
	public void repaint(DocumentNode[] nodes) {
		if (nodes == null) return;
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			if (list.indexOf(nodes[i]) != -1) v.add(nodes[i]);
		}
		if (v.size() == 0) return;
		Rectangle r = list.getCellBounds(v.toArray());
		if (r != null) list.repaint(r);
	}

	/** Selects every row, and so every frame and group of the top level. */
	public void selectAll() {
		int size = list.getModel().getSize();
		if (size > 0) list.setSelectionInterval(0, size - 1);
	}
}
