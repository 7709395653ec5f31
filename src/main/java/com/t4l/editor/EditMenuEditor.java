/*
 * Supplies cut, copy, paste, delete, duplicate and select-all items for the right-click popup over
 * canvases and visual members. The constructor turns each non-null action into a contextual menu
 * item and attaches one shared listener to all of them. Each call to updateContextualMenu records
 * the clicked node, then sets each item's enabled state from the playback mode, the lock state,
 * the number of canvases and whether the selection lies inside a table, and appends the items to
 * the popup. The listener uses the node recorded by the latest call, so that call must run before
 * any item fires.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class EditMenuEditor extends Editor {
    ApplicationFrame frame;
	/**
	 * Nodes the popup was opened on. It is empty after a canvas click or after
	 * clearSelectedObjects, so the listener then passes an empty array.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
    public JMenuItem cutItem;
    public JMenuItem copyItem;
    public JMenuItem pasteItem;
    public JMenuItem deleteItem;
    public JMenuItem duplicateItem;
    public JMenuItem selectAllItem;
	
	/**
	 * One listener serves all six items and selects whatever updateContextualMenu last recorded.
	 */
	ActionListener actionListener = new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				select(contextualArray, false);
			}
		};

	public EditMenuEditor(ApplicationFrame frame, AbstractAction cutAction, AbstractAction copyAction,
                            AbstractAction pasteAction, AbstractAction duplicateAction, AbstractAction deleteAction,
                            AbstractAction selectAllAction) {
        super(frame);
        this.frame = frame;

        // A null action leaves its item null, and every later use checks for null, so callers may
        // supply any subset of the six actions.
        if(cutAction != null) cutItem = ActionList.makeContextualMenuItem(cutAction, false, Strings.getDefaultStrings(), "");
        if(copyAction != null) copyItem = ActionList.makeContextualMenuItem(copyAction, false, Strings.getDefaultStrings(), "");
        if(pasteAction != null) pasteItem = ActionList.makeContextualMenuItem(pasteAction, false, Strings.getDefaultStrings(), "");
        if(deleteAction != null) deleteItem = ActionList.makeContextualMenuItem(deleteAction, false, Strings.getDefaultStrings(), "");
        if(duplicateAction != null) duplicateItem = ActionList.makeContextualMenuItem(duplicateAction, false, Strings.getDefaultStrings(), "");
        if(selectAllAction != null) selectAllItem = ActionList.makeContextualMenuItem(selectAllAction, false, Strings.getDefaultStrings(), "");

        if(cutItem != null) cutItem.addActionListener(actionListener);
        if(copyItem != null) copyItem.addActionListener(actionListener);
        if(pasteItem != null) pasteItem.addActionListener(actionListener);
        if(deleteItem != null) deleteItem.addActionListener(actionListener);
        if(duplicateItem != null) duplicateItem.addActionListener(actionListener);
        if(selectAllItem != null) selectAllItem.addActionListener(actionListener);
	}

	/**
	 * Accepted only when every selected node passes acceptsObject, that is, each is a canvas or a
	 * member.
	 */
	public boolean acceptsSelection() {
		DocumentNode obj[] = getSelectionModel().getSelection();
		return acceptsAllObjects(obj, true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualCanvas) return true;
		if(obj instanceof VisualMember) return true;
		return false;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {new JComponent[0]};
	}

	public void updateComponents() {
	} 

	/**
	 * Climbs from the shown canvas through its nested groups to the root group and counts that
	 * root's canvases. For example, a root holding two canvases gives true. A missing panel or a
	 * parentless canvas gives false. The casts require every ancestor to be a VisualCanvasGroup.
	 */
	private boolean hasMultipleCanvases() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if(vcp == null) return false;
		VisualCanvas vc = vcp.getCanvas();
		if(vc.getParent() != null) {
			VisualCanvasGroup g = (VisualCanvasGroup) vc.getParent();
			while (g.getParent() != null) g = (VisualCanvasGroup) g.getParent();
			return g.getCanvasCount() > 1;
		}
		return false;
	}

	public void clearSelectedObjects() {
		contextualArray = new DocumentNode[0];
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if(clickedObject instanceof VisualCanvas)
			contextualArray = new DocumentNode[0];
		else 
			contextualArray = new DocumentNode[] {clickedObject};

        // Nodes that are not components, such as a canvas, count as locked, so cut and delete
        // start disabled for them.
        boolean isLocked = true;
        if (clickedObject instanceof VisualComponent) {
            isLocked = ((VisualComponent) clickedObject).isLocked();
        }

        final boolean playbackMode = (frame.getVisualCanvasPanel() != null && frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE);

        if(!playbackMode) {
            if(deleteItem != null) deleteItem.setEnabled(!isLocked);
            if(cutItem != null) cutItem.setEnabled(!isLocked);
            final boolean moreThanOneCanvas = hasMultipleCanvases();
            final boolean canvasIsSelected = getSelectionModel().getLeadingSelection() instanceof VisualCanvas;
            // When a canvas leads the selection, this rule replaces the lock result: cut and
            // delete stay enabled only while another canvas exists, so the last canvas cannot be
            // removed.
            if (canvasIsSelected) {
                if (cutItem != null) cutItem.setEnabled(moreThanOneCanvas);
                if (deleteItem != null) deleteItem.setEnabled(moreThanOneCanvas);
            }

            // Duplicate is disabled if any leaf of the selection descends from a VisualTable. That
            // class is looked up by name on first use and then reused from the static field.
            boolean containsTableCell = false;
            Object[] objs = getSelectionModel().getLeafObjects();
            for(int i = 0; i < objs.length; i++) {
                DocumentNode v = (DocumentNode) objs[i];
                if(v.isDescendantOf((visualTableClass == null ?
                        visualTableClass = loadClass("com.t4l.visual.VisualTable")
                        :
                        visualTableClass)) ) {
                    containsTableCell = true;
                    break;
                }
            }
            if(duplicateItem != null) duplicateItem.setEnabled(!containsTableCell);
            if(pasteItem != null) pasteItem.setEnabled(true);
            if(copyItem != null) copyItem.setEnabled(true);
            if(selectAllItem != null) selectAllItem.setEnabled(true);
        } else {
            // Playback mode disables all six items, whatever is clicked or locked.
            if (cutItem != null) cutItem.setEnabled(false);
            if (copyItem != null) copyItem.setEnabled(false);
            if (pasteItem != null) pasteItem.setEnabled(false);
            if (deleteItem != null) deleteItem.setEnabled(false);
            if (duplicateItem != null) duplicateItem.setEnabled(false);
            if (selectAllItem != null) selectAllItem.setEnabled(false);
        }
        // A separator is added only when other editors have already put entries in the popup, so
        // the menu never opens with a separator.
        if(menu.getComponentCount() > 0) menu.addSeparator();

        // The same item instances are appended on every call in a fixed order. A Swing component
        // has one parent at a time, so adding an item here moves it out of any earlier menu.
        if(cutItem != null) menu.add(cutItem);
        if(copyItem != null) menu.add(copyItem);
        if(pasteItem != null) menu.add(pasteItem);
        if(deleteItem != null) menu.add(deleteItem);
        if(duplicateItem != null) menu.add(duplicateItem);
        if(selectAllItem != null) menu.add(selectAllItem);
	}

	/**
	 * Assumes makeContextualMenuItem returns LocalizedMenuItem instances; any other item type
	 * would throw ClassCastException here.
	 */
	public void updateEditorLocale(Locale l) {
        if(cutItem != null) ((LocalizedMenuItem) cutItem).updateLocale(l);
        if(copyItem != null) ((LocalizedMenuItem) copyItem).updateLocale(l);
        if(pasteItem != null) ((LocalizedMenuItem) pasteItem).updateLocale(l);
        if(deleteItem != null) ((LocalizedMenuItem) deleteItem).updateLocale(l);
        if(duplicateItem != null) ((LocalizedMenuItem) duplicateItem).updateLocale(l);
        if(selectAllItem != null) ((LocalizedMenuItem) selectAllItem).updateLocale(l);
	}

    // Lazily resolved by name on first use
    static Class visualTableClass;
    /**
     * Rethrows a missing class as an unchecked NoClassDefFoundError that keeps the original
     * exception as its cause, so the lookup can sit inline inside an expression.
     */
    static Class loadClass(String className) {
        try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
