package com.t4l.visual.swing;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageFactory;
import com.t4l.swing.DraggableList;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetNameAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The thumbnails of the canvases (and subgroups) of a canvas group, rendered in the background.
 * Picking rows in the list shown selects their canvases in the frame; dragging rows moves the
 * canvases; a double click renames one; deleting removes them when the list allows it.
 */
public class VCGList extends DraggableList {

	private static final long serialVersionUID = 1L;

	/** The hue of the repaint debugging tint; each paint moves it on. */
	static float hue = 0;

	final ApplicationFrame frame;
	final VisualDocumentEditor docEditor;

	/** Where the thumbnail images come from and go back to. */
	final ImageFactory myImageFactory = new ImageFactory();

	/** The room around each thumbnail in a cell. */
	final Insets pad = new Insets(4, 4, 4, 4);

	/** The component that draws every cell. */
	ThumbnailComponent rendererComponent;

	private VisualCanvasGroup group;
	private boolean deletable = true;

	public VCGList(ApplicationFrame frame, VisualCanvasGroup group) {
		super(new EmptyListModel());
		this.frame = frame;
		this.docEditor = frame.getDocumentEditor();
		setCellRenderer(new ThumbnailRenderer(docEditor, this));
		setFixedCellHeight(90);
		setVisualCanvasGroup(group);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = locationToIndex(e.getPoint());
				if (e.getClickCount() == 2 && row != -1) editCellName(row);
				// a click on a row already picked makes it the document's selection again, which the Edit items take
				else if (row != -1) selectInFrame();
			}
		});
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && isShowing()) selectInFrame();
			}
		});
	}

	/** Makes the rows picked, if any, the frame's selection, which the canvas follows. */
	private void selectInFrame() {
		Object[] obj = getSelectedValues();
		if (obj.length == 0) return;
		DocumentNode[] nodes = new DocumentNode[obj.length];
		System.arraycopy(obj, 0, nodes, 0, obj.length);
		frame.getSelectionModel().setSelection(nodes);
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		return group;
	}

	/** Shows the group's canvases; null shows nothing. */
	public void setVisualCanvasGroup(VisualCanvasGroup g) {
		group = g;
		setModel(g == null ? (javax.swing.ListModel) new EmptyListModel() : g.getListModelView());
		repaint();
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	/** The row a drag would drop at, or -1. */
	public int getIndicatedPosition() {
		return indicatedPosition;
	}

	/** Moves the dragged canvases to the index in the group. */
	public void drop(Object[] objects, int index) {
		if (group == null) return;
		DocumentNode[] nodes = new DocumentNode[objects.length];
		for (int i = 0; i < objects.length; i++) {
			nodes[i] = (DocumentNode) objects[i];
		}
		try {
			docEditor.getActionManager().perform(new ReorderAction(docEditor, nodes,
					TreePosition.forChildIndex(group, Math.min(index, group.getChildCount())), null));
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** Removes the canvases of the rows, if the list allows it. */
	public void delete(int[] indices) {
		if (!isDeletable() || indices.length == 0) return;
		DocumentNode[] nodes = new DocumentNode[indices.length];
		for (int i = 0; i < indices.length; i++) {
			nodes[i] = (DocumentNode) getModel().getElementAt(indices[i]);
		}
		try {
			docEditor.getActionManager().perform(new RemoveAction(docEditor, nodes));
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a new name for the row's canvas and renames it.
	 * @return whether it was renamed.
	 */
	public boolean editCellName(int row) {
		DocumentNode n = (DocumentNode) getModel().getElementAt(row);
		String s = JOptionPane.showInputDialog(this, null, n.getName());
		if (s == null || s.equals(n.getName())) return false;
		try {
			docEditor.getActionManager().perform(new SetNameAction(docEditor, new DocumentNode[] { n }, s, null));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	/** The size a node's thumbnail takes in the cell: the canvas's proportions, fitted. */
	public Dimension getThumbnailSize(DocumentNode n, Rectangle cell) {
		while (n instanceof VisualCanvasGroup && n.getChildCount() > 0) {
			n = n.getChildAt(0);
		}
		double w = cell.width, h = cell.height;
		if (n instanceof VisualCanvas && ((VisualCanvas) n).getWidth() > 0 && ((VisualCanvas) n).getHeight() > 0) {
			VisualCanvas c = (VisualCanvas) n;
			double ratio = Math.min(w / c.getWidth(), h / c.getHeight());
			return new Dimension((int) (c.getWidth() * ratio), (int) (c.getHeight() * ratio));
		}
		return new Dimension(cell.width, cell.height);
	}

	/** A light gray image standing for a group with no canvas. */
	public BufferedImage createEmptyGroupThumbnail(Dimension d) {
		BufferedImage bi = myImageFactory.checkoutImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(230, 230, 230));
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		return bi;
	}

	/** Marks a subgroup with a stack edge below its thumbnail. */
	public void paintDecorations(Graphics2D g, VCGList list, DocumentNode n, Rectangle thumbnailBounds, Rectangle2D textBounds) {
		if (!(n instanceof VisualCanvasGroup)) return;
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.gray);
		for (int i = 1; i <= 2; i++) {
			g.drawLine(thumbnailBounds.x + 2 * i, thumbnailBounds.y + thumbnailBounds.height + 2 * i,
					thumbnailBounds.x + thumbnailBounds.width + 2 * i, thumbnailBounds.y + thumbnailBounds.height + 2 * i);
		}
	}
}
