/*
 * Lets the user rename the leading selected visual component through an Edit Name menu item and an
 * input dialog. The constructor builds the menu item and attaches a listener that calls
 * changeName, and updateObjectMenu places that item in the object menu. changeName applies the
 * entered name to every selected node through one SetNameAction run by the document editor's
 * action manager. The dialog label and title live in fields that the setters can replace and that
 * updateEditorLocale re-reads.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class NameEditor extends Editor {
    /**
     * Read from localized strings at construction and read again by updateEditorLocale, so a value
     * given through setDialogMessage or setDialogTitle is replaced on the next locale change.
     */
    String DIALOG_MSG = Strings.Get("NameEditor.EditNameDialogLabel");
    String DIALOG_TITLE = Strings.Get("NameEditor.EditNameDialogTitle");
    LocalizedMenuItem editTag;
    /**
     * Only getMenuString and setMenuString use this field; the menu item's initial text comes from
     * the localized key in getEditMenuItem.
     */
    String editMemberMenu = Strings.Get("NameEditor.EditNameMenu");
    ActionListener actionListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	    Object src = e.getSource();
	    // Events from any other source are ignored.
	    if (src == editTag)
		NameEditor.this.changeName();
	}
    };

    /**
     * The old value shown in the dialog comes from the leading selection alone, but the whole
     * selection array goes to the action. For example, with three components selected and a lead
     * named "A", the dialog opens with "A", and entering "B" builds one SetNameAction for all
     * three. A cancelled dialog throws UserCancelledException, which this method does not catch.
     */
    public void changeName() {
	DocumentEditor docEditor = getDocumentEditor();
	DocumentNode[] objs = selectionModel.getSelection();
	if (objs.length < 1)
	    return;
	Object lead = selectionModel.getLeadingSelection();
	if (!(lead instanceof VisualComponent))
	    return;
	String oldValue = ((VisualComponent)lead).getName();
	String msg = DIALOG_MSG;
	String title = DIALOG_TITLE;
	CustomInputDialog nameEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
	Object newValue = nameEditorDialog.getText();
	// a return value of -1 or 0 means the dialog was dismissed
	if( (nameEditorDialog.getReturnVal() == -1) || (nameEditorDialog.getReturnVal() == 0)) {
	    throw new UserCancelledException();
	}
	// Checked after the cancel test, so a confirmed dialog that yields null text ends quietly
	// instead of throwing.
	if (newValue == null)
	    return;
	try {
	    Long key = new Long(System.currentTimeMillis());
	    SetNameAction action = new SetNameAction(docEditor, objs, newValue.toString(), key);
	    docEditor.getActionManager().perform(action);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public NameEditor(ApplicationFrame appFrame) {
	super(appFrame);
	// editTag must exist before the listener is attached to it.
	editTag = getEditMenuItem();
	editTag.addActionListener(actionListener);
	getDocumentManager().addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// updateComponents is empty in this class, so this reaction has no effect unless a
		// subclass overrides it.
		if (e.getSource() instanceof ChangeOrderAction)
		    NameEditor.this.updateComponents();
	    }
	});
    }

    protected LocalizedMenuItem getEditMenuItem() {
	return makeMenuItem(null, null, true, Strings.getDefaultStrings(), "NameEditor.EditNameMenu");
    }
    
    public boolean acceptsSelection() {
	return acceptsLeadingSelection();
    }

    public boolean acceptsObject(DocumentNode obj) {
	if (obj instanceof VisualComponent)
	    return true;
	// A null argument fails the instanceof test and also returns false.
	return false;
    }

    public JComponent[][] getComponents() {
	// One row with no components, so this editor shows no inline controls and works only through
	// the menu item.
	return new JComponent[][] { new JComponent[0] };
    }

    public void updateComponents() {
    }

    public void updateObjectMenu(JMenu objectMenu) {
	// The separator is added only when the menu already has items, so the menu never starts with
	// one.
	if (objectMenu.getItemCount() > 0)
	    objectMenu.addSeparator();
	objectMenu.add(editTag);
    }

    public void updateEditorLocale(Locale l) {
	editTag.updateLocale(l);
	// The menu item and the two dialog strings are refreshed together, so the next dialog uses the
	// new locale.
	DIALOG_MSG = Strings.Get("NameEditor.EditNameDialogLabel");
	DIALOG_TITLE = Strings.Get("NameEditor.EditNameDialogTitle");
    }

    public String getDialogMessage( ) {
        return DIALOG_MSG;
    }
    public void setDialogMessage(String dialog_msg) {
        this.DIALOG_MSG = dialog_msg;
    }
    public String getDialogTitle() {
        return DIALOG_TITLE;
    }
    public void setDialogTitle(String dialog_title) {
        this.DIALOG_TITLE = dialog_title;
    }
    public String getMenuString( ) {
        return editMemberMenu;
    }
    public void setMenuString(String editMemberMenu) {
        this.editMemberMenu = editMemberMenu;
        // Guards the case where editTag has not been assigned yet, so the text is stored but not
        // pushed to a menu item.
        if (editTag != null)
            editTag.setText(editMemberMenu);
    }
}
