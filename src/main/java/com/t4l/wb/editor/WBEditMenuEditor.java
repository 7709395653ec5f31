/*
 * Contributes cut, copy, paste, delete, duplicate and select-all items to the contextual menu when
 * a canvas or visual member is clicked, using the frame's shared actions. The constructor builds
 * the six items from those actions and attaches one listener to all of them. updateContextualMenu
 * records what was clicked, copies each action's enabled state onto its item and appends the
 * items. When any item fires, the listener passes the recorded nodes to select. getComponents and
 * updateComponents add nothing to the panel.
 */
package com.t4l.wb.editor;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderActions;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Adds the edit options to the contextual menu only.
 */
public class WBEditMenuEditor extends Editor {

	WebBlenderActions actions;
	/**
	 * Holds the nodes from the last contextual click and starts empty, so an item fired before any
	 * menu was built passes an empty array.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
	JMenuItem cutItem;
	JMenuItem copyItem;
	JMenuItem pasteItem;
	JMenuItem deleteItem;
	JMenuItem duplicateItem;
	JMenuItem selectAllItem;

	public WBEditMenuEditor(WebBlenderFrame frame) {
		super(frame);
		this.actions = frame.getActions();
		cutItem = actions.makeContextualMenuItem(actions.cut, false);
		copyItem = actions.makeContextualMenuItem(actions.copy, false);
		pasteItem = actions.makeContextualMenuItem(actions.paste, false);
		deleteItem = actions.makeContextualMenuItem(actions.delete, false);
		duplicateItem = actions.makeContextualMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeContextualMenuItem(actions.selectAll, false);
		// actionListener is a field initializer, which Java runs before this constructor body, so
		// it is already non-null here; the same instance serves all six items.
		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		deleteItem.addActionListener(actionListener);
		duplicateItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
	}

	/**
	 * Reads contextualArray when it fires, so it acts on whatever the most recent
	 * updateContextualMenu call stored.
	 */
	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			select(contextualArray, false);
		}
	};

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Only canvases and visual members are accepted; any other node type, including null, returns
	 * false.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualCanvas)
			return true;
		if (obj instanceof VisualMember)
			return true;
		return false;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {new JComponent[0]};
	}

	public void updateComponents() {}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// A canvas click becomes an empty array rather than the canvas itself; any other clicked
		// node becomes a one-element array, for example clicking one member stores {member}.
		if (clickedObject instanceof VisualCanvas)
			contextualArray = new DocumentNode[0];
		else contextualArray = new DocumentNode[] {clickedObject};

		// Enabled states are copied from the shared actions each time the menu is built; this
		// class does not update them again while the menu is open.
		cutItem.setEnabled(actions.cut.isEnabled());
		duplicateItem.setEnabled(actions.duplicate.isEnabled());
		pasteItem.setEnabled(actions.paste.isEnabled());
		copyItem.setEnabled(actions.copy.isEnabled());
		selectAllItem.setEnabled(actions.selectAll.isEnabled());
		deleteItem.setEnabled(actions.delete.isEnabled());
		// The separator is added only when earlier contributors already put items in the menu, so
		// the menu never starts with a separator.
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(deleteItem);
		menu.add(duplicateItem);
		menu.add(selectAllItem);
	}

	/**
	 * The casts depend on makeContextualMenuItem returning LocalizedMenuItem instances; any other
	 * item type would throw ClassCastException here.
	 */
	public void updateEditorLocale(Locale l) {
		((LocalizedMenuItem) cutItem).updateLocale(l);
		((LocalizedMenuItem) copyItem).updateLocale(l);
		((LocalizedMenuItem) pasteItem).updateLocale(l);
		((LocalizedMenuItem) deleteItem).updateLocale(l);
		((LocalizedMenuItem) duplicateItem).updateLocale(l);
		((LocalizedMenuItem) selectAllItem).updateLocale(l);
	}
}
