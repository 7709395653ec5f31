/*
 * Lets the user rename visual members through a text dialog opened from the Object menu or from a
 * right-click menu. Both menu items reach the shared listener, which calls edit. edit fills the
 * dialog with the leading selection's name and, once the dialog is confirmed, applies the text to
 * every selected node through one SetAltTagAction on the action manager. acceptsObject limits this
 * to image, animation, box, group and shape nodes and rules out netcast nodes.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.action.SetAltTagAction;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class AltTagEditor extends Editor
{
	JMenuItem			editTag;
	JMenuItem			nameContextualItem;

	ActionListener	actionListener	= new ActionListener()
												{
													public void actionPerformed(ActionEvent e)
													{
														Object src = e.getSource();
														if((src == editTag) || (src == nameContextualItem))
														{
															edit();
														}
													}
												};

	/**
	 * Returns without change when there is no document editor, the selection is empty, or the
	 * leading selection is not a VisualMember. A null text from the dialog also ends quietly,
	 * while an unconfirmed return value throws UserCancelledException to the caller.
	 */
	public void edit()
	{
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor == null)
		{
			return;
		}

		Object[] objs = selectionModel.getSelection();
		if(objs.length < 1)
		{
			return;
		}

		Object lead = selectionModel.getLeadingSelection();
		if(!(lead instanceof VisualMember))
		{
			return;
		}

		String oldValue = ((VisualMember) lead).getName();
		String msg = Strings.Get("AltTagEditor.DialogMessage");
		String title = Strings.Get("AltTagEditor.Title");

		CustomInputDialog altTagEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);

		Object newValue = altTagEditorDialog.getText();

		if(newValue == null)
		{
			return;
		}

		// Return values -1 and 0 mean the dialog was not confirmed
		if((altTagEditorDialog.getReturnVal() == -1) || (altTagEditorDialog.getReturnVal() == 0))
		{
			throw new com.t4l.UserCancelledException();
		}
		else
		{
			try
			{
				Long key = new Long(System.currentTimeMillis());
				// The new value goes to all selected objects, not only the leading one whose name
				// filled the dialog; exceptions here are printed, not rethrown.
				SetAltTagAction ta = new SetAltTagAction(docEditor, objs, newValue.toString(), key);
				docEditor.getActionManager().perform(ta);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public AltTagEditor(ApplicationFrame appFrame)
	{
		super(appFrame);

		// BEGIN LOCALIZED MENU ITEMS
		this.editTag = this.makeMenuItem(Strings.Get("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");
		this.editTag.addActionListener(this.actionListener);
		// END LOCALIZED MENU ITEMS
	}

	public boolean acceptsSelection()
	{
		return this.acceptsAllObjects(this.getSelectionModel().getSelection(), true);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// Netcast types are tested first, so they are rejected even if they also extend one of the
		// accepted types further down.
		if(obj instanceof VisualNetcast)
			return false;
		else if(obj instanceof VisualNetcastChannel)
			return false;
		else if(obj instanceof VisualNetcastEpisode)
			return false;
		else if(obj instanceof VisualImage)
			return true;
		else if(obj instanceof com.t4l.visual.VisualAnimation)
			return true;
		else if(obj instanceof com.t4l.visual.animation.VisualAnimationMember)
			return true;
		else if(obj instanceof com.t4l.visual.VisualBox)
			return true;
		else if(obj instanceof com.t4l.visual.VisualGroup)
			return true;
		else if(obj instanceof com.t4l.visual.VisualShape)
			return true;
		else
			return false;
	}

	public JComponent[][] getComponents()
	{
		return new JComponent[][]
		{ new JComponent[0] };
	}

	public void updateComponents()
	{
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		objectMenu.add(this.editTag);
	}

	DocumentNode[]	contextualArray	= new DocumentNode[0];

	/**
	 * The contextual item is built on first use and then reused. It is added only when the clicked
	 * node is accepted, and disabled when that node is locked; the cast requires every accepted
	 * type to be a VisualComponent.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, java.awt.geom.Point2D p)
	{
		this.contextualArray = new DocumentNode[]
		{ clickedObject };

		if(null == this.nameContextualItem)
		{
			this.nameContextualItem = this.makeMenuItem(Strings.Get("AltTagEditor.Title"), null, true, Strings.getDefaultStrings(), "AltTagEditor.Title");
			this.nameContextualItem.addActionListener(this.actionListener);
		}

		if(this.acceptsObject(clickedObject))
		{
			boolean locked = ((VisualComponent) clickedObject).isLocked();
			this.nameContextualItem.setEnabled(!locked);

			if(menu.getComponentCount() > 0)
				menu.addSeparator();

			menu.add(this.nameContextualItem);
		}
	}

	public void updateEditorLocale(java.util.Locale l)
	{
		((LocalizedMenuItem) this.editTag).updateLocale(l);
		// The contextual item may still be null, since it is built only when a contextual menu is
		// first requested.
		if(null != this.nameContextualItem)
		{
			((LocalizedMenuItem) this.nameContextualItem).updateLocale(l);
		}
	}
}
