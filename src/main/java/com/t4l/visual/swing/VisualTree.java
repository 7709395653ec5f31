package com.t4l.visual.swing;

import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetNameAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree of document nodes whose selection is the document's selection, both ways. Rows can be
 * dragged to move their nodes, other things dropped on it are added, Delete deletes, a double
 * click or editing a row renames and the popup trigger shows the popup menu. Subclasses give the
 * icons, the popup menu and what is done with drops from outside.
 */
public class VisualTree extends JTree {

	private static final long serialVersionUID = 1L;

	protected final VisualDocumentEditor docEditor;
	protected final SelectionModel selectionModel;

	/** The nodes being dragged from this tree, or null. */
	protected TreeNode[] draggedNode;

	private int adjusting;

	public VisualTree(VisualDocumentEditor docEditor, SelectionModel selectionModel) {
		// empty until the subclass sets the document's model, not JTree's sample tree
		super(new javax.swing.tree.DefaultTreeModel(null));
		this.docEditor = docEditor;
		this.selectionModel = selectionModel;
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				if (value instanceof TreeNode) {
					Icon icon = VisualTree.this.getIcon((TreeNode) value);
					if (icon != null) setIcon(icon);
				}
				return this;
			}
		});
		// Rows are renamed in place too: the name goes through setName, and the edit then ends as
		// a cancel, so the model's own value step does not run.
		setEditable(true);
		setCellEditor(new DefaultTreeCellEditor(this, (DefaultTreeCellRenderer) getCellRenderer(),
				new DefaultCellEditor(new JTextField()) {
					private static final long serialVersionUID = 1L;

					public boolean stopCellEditing() {
						TreePath path = getEditingPath();
						String s = (String) getCellEditorValue();
						cancelCellEditing();
						if (path != null) setName((TreeNode) path.getLastPathComponent(), s, null);
						return true;
					}
				}));
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if (adjusting > 0) return;
				adjusting++;
				try {
					VisualTree.this.selectionModel.setSelection(getSelectedNodes());
				} finally {
					adjusting--;
				}
			}
		});
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0) return;
				adjusting++;
				try {
					showSelection();
				} finally {
					adjusting--;
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) showPopupMenu(e);
			}

			public void mouseClicked(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null && path.getLastPathComponent() instanceof DocumentNode.TreeNodeView) {
					TreeNode t = (TreeNode) path.getLastPathComponent();
					DocumentNode n = ((DocumentNode.TreeNodeView) t).getDocumentNode();
					String s = JOptionPane.showInputDialog(VisualTree.this, null, n.getName());
					if (s != null && !s.equals(n.getName())) setName(t, s, null);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					if (deleteSelection()) e.consume();
				}
			}
		});
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE,
				new DragGestureListener() {
					public void dragGestureRecognized(DragGestureEvent e) {
						TreePath[] paths = getSelectionPaths();
						if (paths == null) return;
						draggedNode = new TreeNode[paths.length];
						for (int i = 0; i < paths.length; i++) {
							draggedNode[i] = (TreeNode) paths[i].getLastPathComponent();
						}
						e.startDrag(DragSource.DefaultMoveDrop, new StringSelection(""), new DragSourceAdapter() {
							public void dragDropEnd(DragSourceDropEvent dsde) {
								draggedNode = null;
							}
						});
					}
				});
		new DropTarget(this, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				TreePosition p = getPosition(e.getLocation());
				Object[] children = draggedNode != null ? (Object[]) DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNode) : null;
				if (p == null || !canAcceptChildren(p.parent.getTreeNodeView(), children)) e.rejectDrag();
				else e.acceptDrag(e.getDropAction());
			}

			public void drop(DropTargetDropEvent e) {
				TreePosition p = getPosition(e.getLocation());
				if (p == null) {
					e.rejectDrop();
					return;
				}
				if (draggedNode != null) {
					e.acceptDrop(DnDConstants.ACTION_MOVE);
					VisualTree.this.drop(draggedNode, p);
					e.dropComplete(true);
				} else {
					e.acceptDrop(DnDConstants.ACTION_COPY);
					VisualTree.this.drop(e, p);
				}
			}
		});
	}

	/** The place a drop at the point goes: after the row's node, or into it when it is a group. */
	protected TreePosition getPosition(Point p) {
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path == null || !(path.getLastPathComponent() instanceof DocumentNode.TreeNodeView)) return null;
		DocumentNode n = ((DocumentNode.TreeNodeView) path.getLastPathComponent()).getDocumentNode();
		if (n.getAllowsChildren() && isExpanded(path)) return TreePosition.forChildIndex(n, 0);
		if (n.getParent() == null) return TreePosition.forNewChild(n);
		return TreePosition.forChildIndex(n.getParent(), n.getParent().getIndex(n) + 1);
	}

	DocumentNode[] getSelectedNodes() {
		TreePath[] paths = getSelectionPaths();
		Vector v = new Vector();
		for (int i = 0; paths != null && i < paths.length; i++) {
			Object o = paths[i].getLastPathComponent();
			if (o instanceof DocumentNode.TreeNodeView) v.add(((DocumentNode.TreeNodeView) o).getDocumentNode());
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	void showSelection() {
		// the hidden root folds up when it is emptied; its rows show again once it holds some
		if (!isRootVisible() && getModel().getRoot() != null) expandPath(new TreePath(getModel().getRoot()));
		DocumentNode[] s = selectionModel.getSelection();
		Vector paths = new Vector();
		for (int i = 0; i < s.length; i++) {
			TreePath p = TreePosition.getTreeNodePath(s[i].getTreeNodeView(), (TreeNode) getModel().getRoot());
			if (p != null) paths.add(p);
		}
		setSelectionPaths((TreePath[]) paths.toArray(new TreePath[paths.size()]));
	}

	/** Whether the parent row can take the children (DocumentNodes, or null when unknown). */
	protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren) {
		if (!(parent instanceof DocumentNode.TreeNodeView)) return false;
		DocumentNode node = ((DocumentNode.TreeNodeView) parent).getDocumentNode();
		if (possibleChildren == null) return node.getAllowsChildren();
		DocumentNode[] c = new DocumentNode[possibleChildren.length];
		for (int i = 0; i < c.length; i++) {
			if (!(possibleChildren[i] instanceof DocumentNode)) return false;
			c[i] = (DocumentNode) possibleChildren[i];
		}
		return TreePosition.canAcceptChild(node, c, false);
	}

	/** The text of a row, as it is drawn and as editing it starts. */
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		if (!(value instanceof DocumentNode.TreeNodeView))
			return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
		DocumentNode n = ((DocumentNode.TreeNodeView) value).getDocumentNode();
		String name = getPreferredRenderedName(n);
		return name != null ? name : n.getName();
	}

	/** The name shown for the node, or null to show its own name. */
	public String getPreferredRenderedName(DocumentNode n) {
		return null;
	}

	public Object[] getDraggingObjects() {
		return draggedNode == null ? new Object[0] : draggedNode;
	}

	/** The icon of a row, or null for the default one. */
	public Icon getIcon(TreeNode t) {
		return t instanceof DocumentNode.TreeNodeView ? getIcon(((DocumentNode.TreeNodeView) t).getDocumentNode()) : null;
	}

	public Icon getIcon(DocumentNode n) {
		return null;
	}

	/** Something from outside dropped at the position; this tree takes nothing but its own rows. */
	public void drop(DropTargetDropEvent e, TreePosition position) {
		e.dropComplete(false);
	}

	public void drop(TreeNode[] draggedNodes, TreePosition position) {
		drop(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNodes), position);
	}

	/** Moves the nodes to the position. */
	public void drop(DocumentNode[] nodes, TreePosition position) {
		try {
			docEditor.getActionManager().perform(new ReorderAction(docEditor, nodes, position, this));
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** Deletes the selected nodes; false when nothing was deleted. */
	public boolean deleteSelection() {
		DocumentNode[] s = selectionModel.getSelection();
		if (s.length == 0) return false;
		try {
			docEditor.getActionManager().perform(new com.t4l.action.RemoveAction(docEditor, s));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	public void showPopupMenu(MouseEvent e) {
		showPopupMenu(e, true, true);
	}

	/**
	 * Shows the popup menu of the row under the mouse; this tree has none, so it only selects the
	 * row when changeSelection is true.
	 */
	public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (changeSelection && path != null && !isPathSelected(path)) setSelectionPath(path);
	}

	/** Renames the row's node, as one undoable change. */
	public void setName(TreeNode t, String newName, Object eventKey) {
		if (!(t instanceof DocumentNode.TreeNodeView)) return;
		DocumentNode n = ((DocumentNode.TreeNodeView) t).getDocumentNode();
		try {
			docEditor.getActionManager().perform(new SetNameAction(docEditor, new DocumentNode[] { n }, newName, eventKey));
		} catch (LockedException e) {
			e.printStackTrace();
		}
		repaint();
	}

	/** Repaints the rows of the nodes; a null entry, a node no longer found, is skipped. */
	public void repaint(DocumentNode[] nodes) {
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			if (nodes[i] == null) continue;
			TreePath p = TreePosition.getTreeNodePath(nodes[i].getTreeNodeView(), (TreeNode) getModel().getRoot());
			Rectangle r = p == null ? null : getPathBounds(p);
			if (r != null) repaint(r);
		}
	}

	/** The row names may be messages in the language: they are drawn again. */
	public void updateLocale(Locale l) {
		repaint();
	}
}
