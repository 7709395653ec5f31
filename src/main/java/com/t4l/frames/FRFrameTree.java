/*
 * Shows the animation's document nodes as a Swing tree in the frames window. The super class
 * receives the document editor and its selection model, so tree and document selection stay
 * linked. Drags inside the tree become a ReorderAction, and external drops become one DocumentNode
 * added by an AddAction; both run through an action manager so they can be undone. reloadAnimation
 * reinstalls the window's tree model on the event thread and then restores the earlier selection.
 * Expansion events recount the expandable and collapsible rows for the window's controls, and the
 * popup menu is refilled each time it opens.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.swing.VisualTree;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class FRFrameTree extends VisualTree implements Localizable
{
    public static final Icon DEFAULT_TEXT_ICON   = Tech4Learning.getIcon("frames/resources/fl_textobject.png");
    public static final Icon DEFAULT_SHAPE_ICON  = Tech4Learning.getIcon("frames/resources/fl_shapeobject.png");
    public static final Icon DEFAULT_IMAGE_ICON  = Tech4Learning.getIcon("frames/resources/fl_imageobject.png");
    public static final Icon DEFAULT_CANVAS_ICON  = Tech4Learning.getIcon("frames/resources/fl_frame.png");
    public static final Icon DEFAULT_EMPTY_CANVAS_ICON  = Tech4Learning.getIcon("frames/resources/fl_blankframe.png");
    public static final Icon DEFAULT_GROUP_ICON  = Tech4Learning.getIcon("frames/resources/fl_framegroup.png");
    public static final Icon DEFAULT_TRANSITION_GROUP_ICON  = Tech4Learning.getIcon("frames/resources/fl_transitiongroup.png");

    /**
     * Counts visible rows that are expanded as collapsible, and collapsed rows whose node has
     * children as expandable. For example, an expanded root with two collapsed frames, only one of
     * which has children, gives collapsible 1 and expandable 1. The window's controls are
     * refreshed only when either count changed, so an event with no net change causes no update.
     */
    public void updateCollapsibleCounts()
    {
        int oldCollapsible = collapsible;
        int oldExpandable = expandable;

        collapsible = 0;
        expandable = 0;

        for (int row = 0; row < getRowCount(); ++row)
        {
            if (isExpanded(row))
            {
                ++collapsible;
            }
            else if (isCollapsed(row))
            {
                TreePath path = getPathForRow(row);
                if (path != null)
                {
                    TreeNode node = (TreeNode) path.getLastPathComponent();
                    if (node != null)
                    {
                        // JTree reports leaf rows as collapsed too, so a row counts as expandable
                        // only when its node has children.
                        int count = node.getChildCount();
                        if (count > 0)
                        {
                            ++expandable;
                        }
                    }
                }
            }
        }

        if (oldCollapsible != collapsible || oldExpandable != expandable)
        {
            frWindow.updateControls();
        }
    }

    public int getCollapsibleNodeCount()
    {
        return collapsible;
    }

    public int getExpandableNodeCount()
    {
        return expandable;
    }

    /**
     * These hold the results of the last updateCollapsibleCounts call. The getters return them
     * without recounting, so they change only when an expansion event arrives.
     */
    int collapsible = 0;
    int expandable = 0;

    public FRFrameTree(FRWindow frWindow)
    {
        super(frWindow.docEditor, frWindow.docEditor.getSelectionModel());
        setBackground(Color.white);

        this.frWindow = frWindow;

        // Cut, copy and paste key bindings are mapped under TransferHandler's action names to the
        // window's own actions, so keyboard clipboard commands in the tree go through the window's
        // action listener.
        getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME), new ClipboardAction(frWindow.actions.cut));
        getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME), new ClipboardAction(frWindow.actions.copy));
        getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME), new ClipboardAction(frWindow.actions.paste));

        // This must run after frWindow is assigned, because the reload reads frWindow.treeModel
        // and frWindow.animation.
        reloadAnimation();

        addTreeExpansionListener(treeExpansionListener);

        setBackground(Color.white);

        // bypass visual tree override
        super.setExpandsSelectedPaths(false);

        // showPopupMenu uses this editor to decide whether group and ungroup are enabled for the
        // current selection.
        groupEditor = new FramesGroupingEditor(frWindow);
    }

    /**
     * Both expanding and collapsing change which rows are visible, so each one triggers a full
     * recount.
     */
    TreeExpansionListener treeExpansionListener = new TreeExpansionListener()
    {
        public void treeCollapsed(TreeExpansionEvent e) { updateCollapsibleCounts(); }
        public void treeExpanded(TreeExpansionEvent e) { updateCollapsibleCounts(); }
    };

    /**
     * A VisualGroup parent refuses every child. For any other document-node parent, only the first
     * candidate is checked, so a mixed multi-node drag is judged by that one node. Parents that
     * are not document-node views, and candidates whose first element is not a DocumentNode, fall
     * through to the super class.
     */
    protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren)
    {
        if (parent instanceof DocumentNode.TreeNodeView)
        {
            DocumentNode node = ((DocumentNode.TreeNodeView) parent).getDocumentNode();

            if (node instanceof VisualGroup)
            {
                return false;
            }

            if (possibleChildren != null && possibleChildren.length > 0 && possibleChildren[0] instanceof DocumentNode)
            {
                DocumentNode[] tn = new DocumentNode[] { (DocumentNode) possibleChildren[0] };
                return TreePosition.canAcceptChild(node, tn, false);
            }
        }

        return super.canAcceptChildren(parent, possibleChildren);
    }


    /**
     * getRowCount is read again on each pass. Collapsing a row removes its descendants' rows, so
     * the loop stops at the shrunk end.
     */
    public void collapseNodes()
    {
        for (int row = 0; row < getRowCount(); ++row)
        {
            if (isExpanded(row))
            {
                collapseRow(row);
            }
        }
    }


    /**
     * Expanding a row inserts its children's rows right after it, so the loop reaches and expands
     * them too, opening the whole tree in one pass.
     */
    public void expandNodes()
    {
        for (int row = 0; row < getRowCount(); ++row)
        {
            if (!isExpanded(row))
            {
                expandRow(row);
            }
        }
    }


    FRWindow frWindow;

    /**
     * Forwards the window's action listener an event whose source is the wrapped action and whose
     * command is that action's NAME, as if the action itself had fired. The tree's own event is
     * not passed on.
     */
    class ClipboardAction extends AbstractAction
    {
        AbstractAction action;

        public ClipboardAction(AbstractAction action)
        {
            this.action = action;
        }

        public void actionPerformed(ActionEvent e)
        {
            Object name = action.getValue(Action.NAME);

            // A non-String NAME is turned into a String so the cast below succeeds. A null NAME is
            // passed on as a null command.
            if (name != null)
            {
                name = name.toString();
            }

            FRFrameTree.this.frWindow.actionListener.actionPerformed(new ActionEvent(action, 0, (String) name));
        }
    }


    /**
     * A text box, or the box inside a text bubble, that has no "name" value and clears its text
     * when editing begins gets a localized placeholder label. Every other node gets null.
     */
    public String getPreferredRenderedName(DocumentNode obj)
    {
        if (TextBubbleEditor.isTextOrTextBubble(obj))
        {
            VisualTextBox t = TextBubbleEditor.getTextBox((VisualMember) obj);
            if (t != null && t.getValue("name") == null && t.isDeleteTextWhenEditingBegins())
            {
                return Strings.Get("FrameListEmptyTextBoxName");
            }
        }

        return null;
    }


    /**
     * Returns an empty array rather than null when draggedNode is null.
     */
    public Object[] getDraggingObjects()
    {
        if (draggedNode == null)
        {
            return new Object[0];
        }

        return draggedNode;
    }

    /**
     * Only document-node tree views are supported. Any other TreeNode throws
     * IllegalArgumentException.
     */
    public Icon getIcon(TreeNode t)
    {
        if (t instanceof DocumentNode.TreeNodeView)
        {
            return getIcon(((DocumentNode.TreeNodeView) t).getDocumentNode());
        }
        else
        {
            throw new IllegalArgumentException("Frames cannot get icon for generic TreeNode");
        }
    }

    /**
     * The order of the tests matters. A VisualGroup that is not clip art takes the shape icon, and
     * a clip-art group falls through to the image icon. A frame shows the blank-frame icon until
     * it has a child. A canvas group shows the transition icon only when its "transition" value
     * prints as "true". Unrecognised types return null.
     */
    public Icon getIcon(DocumentNode n)
    {
        // use the icon of the scroll pane's content
        if (n instanceof VisualScrollPane)
        {
            // This expects the scroll pane to have a child at index 0.
            n = ((VisualScrollPane) n).getChildAt(0);
        }

        boolean isClipArt = VisualGroup.isClipArt(n);
        if (n instanceof VisualTextBox)
        {
            return DEFAULT_TEXT_ICON;
        }
        else if (n instanceof VisualShape || (n instanceof VisualGroup && !isClipArt))
        {
            return DEFAULT_SHAPE_ICON;
        }
        else if (n instanceof VisualImage || n instanceof VisualGroup)
        {
            return DEFAULT_IMAGE_ICON;
        }
        else if (n instanceof TransitionCanvas)
        {
            return DEFAULT_TRANSITION_GROUP_ICON;
        }
        else if (n instanceof VisualCanvas)
        {
            VisualCanvas vc = (VisualCanvas) n;
            if (vc.getChildCount() > 0)
            {
                return DEFAULT_CANVAS_ICON;
            }
            else
            {
                return DEFAULT_EMPTY_CANVAS_ICON;
            }
        }
        else if (n instanceof VisualCanvasGroup)
        {
            VisualCanvasGroup vcg = (VisualCanvasGroup) n;
            Object obj = vcg.getValue("transition");
            if (obj != null && obj.toString().equals("true"))
            {
                return DEFAULT_TRANSITION_GROUP_ICON;
            }
            else
            {
                return DEFAULT_GROUP_ICON;
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * The reload always runs on the event dispatch thread when it can. If the caller is already on
     * that thread, it runs directly. Otherwise invokeAndWait blocks the caller until the reload
     * finishes.
     */
    public void reloadAnimation()
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // The selection is captured before setModel and reload run, because those clear
                // the tree's selection.
                selectionBeforeReload = selectionModel.getSelection();
                setModel(frWindow.treeModel);
                frWindow.treeModel.reload();
                // Restoring the selection is deferred to a later event rather than done while the
                // reload is still being processed.
                SwingUtilities.invokeLater(updateSelectionModelRunnable);
            }
        };

        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(runnable);
            }
            catch (Exception e)
            {
                runnable.run();
            }
        }
    }

    /**
     * The document's selection as it was before the last reload, which clears the tree's selection
     * and so the document's.
     */
    DocumentNode[] selectionBeforeReload = new DocumentNode[0];

    /**
     * Puts back the nodes of the selection before the reload that are still in the animation; the
     * tree then shows them again.
     */
    Runnable updateSelectionModelRunnable = new Runnable()
    {
        // For each saved node, the loop walks from the node up through its parents looking for
        // frWindow.animation. Nodes no longer under it are dropped, and the animation node itself
        // is kept because the walk starts at the node.
        public void run()
        {
            Vector v = new Vector();
            for (int i = 0; i < selectionBeforeReload.length; i++)
            {
                for (DocumentNode p = selectionBeforeReload[i]; p != null; p = p.getParent())
                {
                    if (p == frWindow.animation)
                    {
                        v.add(selectionBeforeReload[i]);
                        break;
                    }
                }
            }
            selectionModel.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
        }
    };

    /**
     * The root of the tree's model.
     */
    public TreeNode getRoot()
    {
        return (TreeNode) getModel().getRoot();
    }

    /**
     * Selects every row, and so the nodes shown in them.
     */
    public void selectAll()
    {
        // The guard skips empty trees, where the interval would be 0 to -1.
        if (getRowCount() > 0)
        {
            setSelectionInterval(0, getRowCount() - 1);
        }
    }

    /**
     * This flavour list is handed to ClipboardManager.decodeTransferable for every external drop.
     */
    private static final String[] types = new String[] { "all" };

    /**
     * Only one object is ever added, even when a list is dropped. Every failure becomes a
     * RuntimeException, which the outer catch logs before reporting dropComplete(false). A null
     * decode result fails at the type check with a NullPointerException, which the same catch
     * handles.
     */
    public void drop(DropTargetDropEvent e, TreePosition droppedPosition)
    {
        Transferable t = e.getTransferable();

        try
        {
            Object obj = ClipboardManager.decodeTransferable(t, types);

            // Only the first element of a list is used. If it is not a DocumentNode, it is
            // converted to a VisualMember.
            if (obj instanceof List)
            {
                obj = ((List) obj).get(0);

                if (!(obj instanceof DocumentNode))
                {
                    try
                    {
                        // If conversion fails or returns null, the raw object is kept, and it then
                        // fails the DocumentNode check below.
                        VisualMember[] m = VisualMember.createVisualMember(obj, null);
                        if (m != null)
                        {
                            obj = m[0];
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            if (!(obj instanceof DocumentNode))
            {
                throw new RuntimeException("Unsupported object type: " + obj.getClass().getName());
            }

            DocumentNode n = (DocumentNode) obj;

            // The target parent's rules are checked before the add, so a rejected type never
            // reaches the action manager.
            if (!TreePosition.canAcceptChild(droppedPosition.parent, n, false))
            {
                System.err.println("The parent node of type " + droppedPosition.parent.getClass().getName()+ " rejected the file of type " + n.getClass().getName());
                throw new RuntimeException(Strings.Get("DragNotCompletedError"));
            }

            try
            {
                AddAction a = new AddAction(frWindow.getDocumentEditor(), droppedPosition, new DocumentNode[] { n }, false, 2);
                frWindow.getActionManager().perform(a);
            }
            catch (Exception ex)
            {
                ErrorManager.println(ex);
                throw new RuntimeException(Strings.Get("DragNotCompletedError"));
            }

            // Completion is reported only after the AddAction has been performed.
            e.dropComplete(true);
        }
        catch (RuntimeException ex)
        {
            ErrorManager.println(ex);
            e.dropComplete(false);
        }

        repaint();
    }


    /**
     * Removes every descendant of n from v, recursively, so that when a node and something inside
     * it are both dragged, only the topmost one is moved. For example, dragging frame F together
     * with text box T inside F turns [F, T] into [F].
     */
    private void collapse(Vector v, DocumentNode n) // assumes runs after all v.add() commands
    {
        for (int i = 0; i < n.getChildCount(); ++i)
        {
            v.remove(n.getChildAt(i));
            collapse(v, n.getChildAt(i));
        }
    }

    /**
     * The window deletes the selection. The return value is always true.
     */
    public boolean deleteSelection()
    {
        int row = getLeadSelectionRow() - 1;
        frWindow.deleteSelection(true, true);
        return true;
    }

    /**
     * Converts the tree views to their document nodes and uses the same reorder path as
     * document-node drops.
     */
    public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition)
    {
        drop(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNodes), droppedPosition);
    }

    /**
     * A drop is ignored when its target parent is one of the dragged nodes or lies inside one,
     * since a node cannot move into itself. Otherwise nested nodes are pruned and one
     * ReorderAction is performed through the document editor's action manager.
     */
    public void drop(DocumentNode[] draggedNodes, TreePosition droppedPosition)
    {
        try
        {
            for (int i = 0; i < draggedNodes.length; ++i)
            {
                if (draggedNodes[i] == droppedPosition.parent || draggedNodes[i].isAncestorOf(droppedPosition.parent))
                {
                    System.out.println("reordering below one of the nodes");
                    return;
                }
            }

            // All nodes are added before any pruning, because collapse only removes entries that
            // are already in v.
            Vector v = new Vector();
            for (int i = 0; i < draggedNodes.length; ++i)
            {
                v.add(draggedNodes[i]);
            }
            for (int i = 0; i < draggedNodes.length; ++i)
            {
                collapse(v, draggedNodes[i]);
            }

            draggedNodes = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
            ReorderAction action = new ReorderAction(frWindow.docEditor, draggedNodes, droppedPosition, this);
            frWindow.docEditor.getActionManager().perform(action);
            repaint();
        }
        catch (LockedException e)
        {
            // A LockedException only prints its stack trace. The drop is abandoned, and no repaint
            // follows.
            e.printStackTrace();
        }
    }

    /**
     * These popup items stay null until the first showPopupMenu call creates them. The
     * MimicMenuItems copy the window's matching menu items.
     */
    JMenuItem cutItem;
    JMenuItem copyItem;
    JMenuItem pasteItem;
    JMenuItem pasteMultipleItem;
    JMenuItem deleteItem;
    JMenuItem duplicateItem;
    JMenuItem selectAllItem;
    JMenuItem groupItem;
    JMenuItem ungroupItem;
    JMenuItem collapseItem;
    JMenuItem expandItem;
    LocalizedMenuItem renameItem;
    FramesGroupingEditor groupEditor;

    public void showPopupMenu(MouseEvent e)
    {
        showPopupMenu(e, true, true);
    }

    /**
     * A single popup is shared by every call and emptied and refilled on each show.
     */
    JPopupMenu popup = new JPopupMenu();

    /**
     * Shows the tree's context menu at the mouse position, optionally moving the selection to the
     * clicked row first.
     */
    public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls)
    {
        // cutItem doubles as the marker that all items have been built, so they are created only
        // once.
        if (cutItem == null)
        {
            cutItem = new MimicMenuItem(frWindow.cutItem, false);
            copyItem = new MimicMenuItem(frWindow.copyItem, false);
            pasteItem = new MimicMenuItem(frWindow.pasteItem, false);
            deleteItem = new MimicMenuItem(frWindow.deleteItem, false);
            duplicateItem = new MimicMenuItem(frWindow.duplicateItem, false);
            selectAllItem = new MimicMenuItem(frWindow.selectAllItem, false);

            groupItem = frWindow.actions.makeMenuItem(frWindow.actions.group, false);
            groupItem.setIcon(null);
            ungroupItem = frWindow.actions.makeMenuItem(frWindow.actions.ungroup, false);
            ungroupItem.setIcon(null);
            renameItem = frWindow.actions.makeMenuItem(frWindow.actions.rename, false);
            renameItem.setIcon(null);

            collapseItem = new MimicMenuItem(frWindow.collapseItem, false);
            expandItem = new MimicMenuItem(frWindow.expandItem, false);
        }

        // The popup is rebuilt on every show, so showNodeControls can add or omit the collapse and
        // expand items.
        popup.removeAll();
        popup.add(cutItem);
        popup.add(copyItem);
        popup.add(pasteItem);
        popup.add(deleteItem);
        popup.add(duplicateItem);
        popup.add(selectAllItem);
        popup.addSeparator();
        popup.add(groupItem);
        popup.add(ungroupItem);
        popup.addSeparator();
        popup.add(renameItem);
        if (showNodeControls)
        {
            popup.addSeparator();
            popup.add(collapseItem);
            popup.add(expandItem);
        }

        // Right-clicking a row outside the selection replaces the selection with that row's node.
        // Clicking inside the selection keeps a multi-selection intact.
        if (changeSelection)
        {
            TreePath p = getClosestPathForLocation(e.getX(), e.getY());
            // When no row is near the click, the method returns without showing the menu.
            if (p == null)
                return;

            DocumentNode clickedObj = ((DocumentNode.TreeNodeView) p.getLastPathComponent()).getDocumentNode();
            SelectionModel selectionModel = frWindow.getSelectionModel();
            if (!selectionModel.contains(clickedObj))
            {
                selectionModel.setSingleSelection(clickedObj);
                frWindow.updateControls();
            }
        }


        // Enabled states are computed from the selection after any change above. Rename needs
        // exactly one selected node.
        DocumentNode[] selection = frWindow.getSelectionModel().getSelection();
        groupItem.setEnabled(groupEditor.canGroup(selection));
        ungroupItem.setEnabled(groupEditor.canUngroup(selection));
        renameItem.setEnabled(frWindow.getSelectionModel().getSelectionSize() == 1);


        // Each mimic item refreshes from the window item it copies before the menu appears.
        for (int i = 0; i < popup.getComponentCount(); ++i)
        {
            if (popup.getComponent(i) instanceof MimicMenuItem)
            {
                ((MimicMenuItem) popup.getComponent(i)).update();
            }
        }

        popup.show((JComponent) e.getSource(), e.getX(), e.getY());
    }

    /**
     * Only the rename item is relocalized here, and it is null until the popup has been shown
     * once.
     */
    public void updateLocale(Locale l)
    {
        if (renameItem != null)
        {
            renameItem.updateLocale(l);
        }
    }

    /**
     * The window's controls are refreshed after a rename goes through the super class.
     */
    public void setName(TreeNode obj, String newName, Object eventKey)
    {
        super.setName(obj, newName, eventKey);
        frWindow.updateControls();
    }

    public void repaint()
    {
        super.repaint();
    }
}
