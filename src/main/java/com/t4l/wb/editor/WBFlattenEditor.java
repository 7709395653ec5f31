/*
 * Accepts selections of visual members and adds an "Optimize For Web..." item to the object menu;
 * choosing it opens an OptimizeDialog loaded with the selected visual members. The dialog is
 * created on first use and reused afterwards, with its member list replaced each time it reopens.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class WBFlattenEditor extends Editor {
	
	JMenuItem menuItem = new JMenuItem("Optimize For Web...");
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			showOptions();
		}
	};
	
	OptimizeDialog dialog;
	
	public WBFlattenEditor(ApplicationFrame f) {
		super(f);
		menuItem.addActionListener(actionListener);
	}
	
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] {new JComponent[0]};
	}
	
	public void updateComponents() {
		
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		// The separator is added only when the menu already has items.
		if (objectMenu.getItemCount()>0)
			objectMenu.addSeparator();
		objectMenu.add(menuItem);		
	}
	
	public void showOptions() {	
		Object[] obj = getSelectionModel().getSelection();
		VisualMember[] m = isolateVisualMembers(obj);
		// The first call creates the dialog with the current members; later calls reuse it and
		// only swap in the new members.
		if(dialog == null)
			dialog = new OptimizeDialog(appFrame, m, appFrame);
		else
			dialog.setMembers(m);
		dialog.pack();
		// A null argument centers the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	protected VisualMember[] isolateVisualMembers(Object[] obj) {
		// Works in two passes: it first counts visual members to size the array exactly, then
		// fills the array in selection order. A selection of three objects with two visual members
		// gives an array of length 2.
		int ctr = 0;
		for(int i = 0; i< obj.length; i++)
			if(obj[i] instanceof VisualMember)
				ctr++;
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for(int i = 0; i < obj.length; i++) 
			if(obj[i] instanceof VisualMember)
				m[ctr++] = (VisualMember)obj[i];	
		return m;
	}
	
}
