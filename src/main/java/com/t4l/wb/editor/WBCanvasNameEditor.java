/*
 * Renames canvases outside the master group through the base name editor. It uses localized dialog
 * text and also puts a rename item in the contextual menu. updateContextualMenu records the
 * clicked node and builds that item once. Clicking the item selects the recorded node and then
 * opens the rename dialog. Changing the locale fetches the strings again and pushes them to the
 * dialog, the menu string and the item.
 */
package com.t4l.wb.editor;

import com.t4l.UserCancelledException;
import com.t4l.editor.NameEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**	
* This editor does most of what NameEditor does, with an additional contextual menu entry.
*/
public class WBCanvasNameEditor extends NameEditor {
	/**
	 * These are read from the locale current at construction and refreshed in updateEditorLocale.
	 */
	String DIALOG_MSG = Strings.Get("canvasNameEditorTitleLabel");
	String DIALOG_TITLE = Strings.Get("canvasNameEditorDialogTitle");
	String editMemberMenu = Strings.Get("canvasNameEditorMenuItem");
	
	WebBlenderFrame wbFrame;
	
	public WBCanvasNameEditor(WebBlenderFrame appFrame) {
		super(appFrame);
		wbFrame = appFrame;
		setDialogMessage(DIALOG_MSG);
		setDialogTitle(DIALOG_TITLE);
		setMenuString(editMemberMenu + "...");
	}
		
	/**
	 * Accept the selection only if every selected object is accepted.
	 */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}
	
	// Keep track of things for listener
	DocumentNode[] contextualArray = new DocumentNode[0];
	/**
	 * Built on the first contextual menu only. Its listener reads contextualArray at click time,
	 * so it always acts on the most recently clicked object.
	 */
	JMenuItem nameContextualItem;
	
	/**
	 * Add the rename item to the contextual menu.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// Replaced every time a contextual menu is built, even when the clicked object is not a
		// canvas.
		contextualArray = new DocumentNode[] { clickedObject };
		if(nameContextualItem == null) {
			nameContextualItem = makeMenuItem(editMemberMenu, null, true,
				Strings.getDefaultStrings(), "canvasNameEditorMenuItem");
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();

					// Do select before any changes
					select(contextualArray, true);
					if(src == nameContextualItem) {
						try {
							// A cancelled dialog is caught here and ends the action quietly.
							changeName();
						}
						catch(UserCancelledException ex) {
							// Dialog was cancelled
						}
					}
				}
			};
			nameContextualItem.addActionListener(actionListener);
		}
		// Only canvases get the item. For other objects the menu is left untouched.
		if(clickedObject instanceof VisualCanvas) {
			boolean locked = ((VisualCanvas)clickedObject).isLocked();
			nameContextualItem.setEnabled(!locked);
			if(menu.getComponentCount() > 0)
				menu.addSeparator();
			// The item ends up enabled only when the canvas is unlocked and the panel is not in
			// playback mode.
			boolean playbackMode = appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE;
			if(playbackMode)
				nameContextualItem.setEnabled(false);
			menu.add(nameContextualItem);
		}
    }

	
	/**
	 * Accept canvases that are not inside the master group
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualCanvas) {
			// A canvas inside the master group is rejected even though it is a canvas.
			if(obj.isDescendantOf(wbFrame.getMasterGroup()))
				return false;
			else
				return true;
		}
		else
			return false;
	}
	
	public void updateEditorLocale(Locale newLocale) {
		super.updateEditorLocale(newLocale);
		DIALOG_MSG = Strings.Get("canvasNameEditorTitleLabel");
		DIALOG_TITLE = Strings.Get("canvasNameEditorDialogTitle");
		editMemberMenu = Strings.Get("canvasNameEditorMenuItem");
		setDialogMessage(DIALOG_MSG);
		setDialogTitle(DIALOG_TITLE);
		setMenuString(editMemberMenu + "...");
		// The item exists only after a contextual menu has been built. The cast relies on
		// makeMenuItem returning a Localizable item.
		if(nameContextualItem != null)
			((Localizable)nameContextualItem).updateLocale(newLocale);
	}
	

}
