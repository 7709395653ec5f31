/*
 * Handles animation members other than GIF ones: it accepts them as a selection, picks one to work
 * on, and offers a static helper that applies loop, show-controls and autoplay settings as a
 * SetAnimationOptionsAction. The constructor listens to the document manager so that each
 * performed SetAnimationOptionsAction triggers updateComponents, which has an empty body here.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetAnimationOptionsAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class AnimationMemberEditor extends Editor
{
	/**
	 * A LockedException from performing the action is caught and ignored, so callers get no signal
	 * of it.
	 */
	public static void setAnimationSettings(DocumentEditor docEditor, boolean newLoop, boolean newShowControls,
	                                        boolean newAutoplay)
	{
		try
		{
			SetAnimationOptionsAction action = new SetAnimationOptionsAction(docEditor, newLoop, newShowControls,
			                                                                 newAutoplay);
			docEditor.getActionManager().perform(action);
		}
		catch(com.t4l.action.LockedException e)
		{
			;
		}
	}

	public AnimationMemberEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		// actionListener is already assigned here because field initializers run before the
		// constructor body.
		getDocumentManager().addActionListener(actionListener);
	}

	ActionListener	actionListener	= new ActionListener()
												{
													public void actionPerformed(ActionEvent e)
													{
														if(e.getSource() instanceof SetAnimationOptionsAction)
														{
															updateComponents();
														}
													}
												};

	public JComponent[][] getComponents()
	{
		return new JComponent[][]
		{ new JComponent[0] };
	}

	public void updateComponents()
	{
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		return ((obj instanceof VisualAnimationMember) && (!(obj instanceof VisualGIFAnimationMember)));
	}

	public boolean acceptsSelection()
	{
		return acceptsAllObjects(getSelectionModel().getLeafObjects(), true);
	}

	/**
	 * Prefers the leading selection, then the first matching entry in selection order, and returns
	 * null when no non-GIF animation member is selected.
	 */
	public VisualAnimationMember getAnimation()
	{
		Object obj = selectionModel.getLeadingSelection();
		if((obj instanceof VisualAnimationMember) && (!(obj instanceof VisualGIFAnimationMember)))
		{
			return (VisualAnimationMember) obj;
		}
		Object[] t = selectionModel.getSelection();
		for(int a = 0; a < t.length; a++)
		{
			if((t[a] instanceof VisualAnimationMember) && (!(t[a] instanceof VisualGIFAnimationMember)))
			{
				return (VisualAnimationMember) t[a];
			}
		}
		return null;
	}
}
