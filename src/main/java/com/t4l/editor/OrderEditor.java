/*
 * Offers four order changes, each through a toolbar button and a menu item that share one
 * listener. The listener finds the pressed control's position in its array and runs the
 * ChangeOrderAction type at that position in TYPES. The action goes through the document editor's
 * action manager. The controls are enabled only while something is selected, and the menu items
 * are added to the object menu only when the editor should show.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;

/**
 * Brings the selected objects to the front or forward, or sends them backward or to the back,
 * among the other objects of their canvas or group.
 */
public class OrderEditor extends Editor {

	LocalizedLabel orderLabel = new LocalizedLabel("orderLabel");
	JToolBar toolbar = new JToolBar();
	LocalizedButton[] buttons = {
		new LocalizedButton("orderBringToFront"),
		new LocalizedButton("orderBringForward"),
		new LocalizedButton("orderSendBackward"),
		new LocalizedButton("orderSendToBack") };
	LocalizedMenuItem[] menuItems = {
		makeMenuItem("orderBringToFront", null),
		makeMenuItem("orderBringForward", null),
		makeMenuItem("orderSendBackward", null),
		makeMenuItem("orderSendToBack", null) };
	/**
	 * Must stay in the same order as buttons and menuItems, since the listener pairs them by
	 * index.
	 */
	static final int[] TYPES = { ChangeOrderAction.TO_FRONT, ChangeOrderAction.FORWARD, ChangeOrderAction.BACKWARD, ChangeOrderAction.TO_BACK };

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			for (int i = 0; i < TYPES.length; i++) {
				// An event from any other source matches no position and does nothing.
				if (e.getSource() == buttons[i] || e.getSource() == menuItems[i]) {
					changeOrder(TYPES[i]);
				}
			}
		}
	};

	public OrderEditor(ApplicationFrame appFrame) {
		super(appFrame);
		toolbar.setFloatable(false);
		toolbar.setRequestFocusEnabled(false);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(actionListener);
			menuItems[i].addActionListener(actionListener);
			toolbar.add(buttons[i]);
		}
	}

	/**
	 * Moves the selected objects, in one action.
	 * @param type one of ChangeOrderAction's TO_FRONT, FORWARD, BACKWARD and TO_BACK
	 */
	public void changeOrder(int type) {
		DocumentEditor docEditor = getDocumentEditor();
		// With no document editor there is nothing to reorder, so the call returns quietly.
		if (docEditor == null) {
			return;
		}
		try {
			ChangeOrderAction action = new ChangeOrderAction(docEditor, getSelection(), type);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// A member with no parent is refused, since an order among siblings needs a parent.
		return obj instanceof VisualMember && obj.getParent() != null;
	}

	public void updateObjectMenu(JMenu menu) {
		if (!shouldShow()) {
			return;
		}
		// Separates these items from any already in the menu; an empty menu gets no leading
		// separator.
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(menuItems[i]);
		}
	}

	public void updateComponents() {
		// The only test is that the selection is not empty; all eight controls get the same state.
		boolean enabled = getSelection().length > 0;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(enabled);
			menuItems[i].setEnabled(enabled);
		}
	}

	public JComponent[][] getComponents() {
		// One row: the label followed by the toolbar holding the four buttons.
		return new JComponent[][] { { orderLabel, toolbar } };
	}
}
