/*
 * Applies the transition, transition option and background fill chosen in the library panel to
 * each selected TransitionCanvas that differs from them. The changes are wrapped in a
 * ChangeObjectsAction that is performed through the window's action manager. The panel is created
 * after TransitionManager.initialize and is reloaded on updateComponents. Only TransitionCanvas
 * nodes are accepted, and the editor refuses the selection in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.action.ChangeObjectsAction;

import java.util.ArrayList;

import javax.swing.JComponent;

import org.apache.commons.lang.ObjectUtils;

public class FramesTransitionEditor extends BasicTransitionEditor
{
	
	FRWindow w;
	
	public FramesTransitionEditor(FRWindow w)
	{
		super(w);
		this.w = w;
		TransitionManager.initialize();
		libraryPanel = new TransitionLibraryPanel();
		
	}
	
	
	public JComponent[][] getComponents()
	{
		return new JComponent[][] {{libraryPanel}};
	}

	public boolean getEditingPanelVerticalFill()
	{
		return true;
	}
	public double getEditingPanelVerticalWeight()
	{
		return 3.0;
	}
	public void updateComponents()
	{	
		libraryPanel.loadSettings();
	}
	
	
	// --------------------------------------------------------------------------
	// ---- EDITING -------------------------------------------------------------
	// --------------------------------------------------------------------------
	
	
	public void applyTransition()
	{
		// getSelectedCanvases returns null rather than an empty array when no canvases are
		// selected, hence both checks.
		TransitionCanvas[] tcs = getSelectedCanvases();
		if ((tcs == null) || (tcs.length == 0)) 
		{
			return;
		}
		
		getUITransitionLibraryObject().setTransitionCanvas(tcs[0]);
		
		// figure out which ones are actually changing, so
		// what the action is
		ArrayList toChange = new ArrayList();
		// A canvas changes if its transition or option differs (compared null-safely) or its
		// background activity differs; the color counts only when the button is selected, so an
		// inactive fill with another color is left alone.
		for (int i=0;i<tcs.length;i++)
		{
			if (!ObjectUtils.equals(tcs[i].getTransition(), getUITransition()) ||
				!ObjectUtils.equals(tcs[i].getTransitionOption(), getUITransitionOption()) ||
				(tcs[i].isBackgroundFillActive() != libraryPanel.backgroundButton.isSelected()) ||
				(libraryPanel.backgroundButton.isSelected() && 
						!ObjectUtils.equals(tcs[i].getBackgroundFill(), libraryPanel.background.getColor())))
			{
				toChange.add(tcs[i]);
			}
		}
			
		try
		{
			TransitionCanvas[] changedTCs = (TransitionCanvas[])DocumentNodeUtils.toDocumentNodeArray(toChange, TransitionCanvas.class);
			// The action is built from the canvases before their setters run; when nothing
			// differs, the array is empty and the action is still performed.
			Action setTransitionAction = new ChangeObjectsAction(w.getDocumentEditor(), changedTCs);
			for (int i=0;i<changedTCs.length;i++)
			{
				changedTCs[i].setTransition(getUITransition());
				changedTCs[i].setTransitionOption(getUITransitionOption());
				changedTCs[i].setBackgroundFillActive(libraryPanel.backgroundButton.isSelected());
				// The panel's color is written even when background fill is being turned off.
				changedTCs[i].setBackgroundFill(libraryPanel.background.getColor());
			}
			setTransitionAction.setSelectionAfterAction(getSelection());
			
			// now broadcast the action
			w.getActionManager().perform(setTransitionAction);
		}
		catch (Exception err)
		{
			// A failure is only logged; the action is not performed, and any canvases already
			// modified keep their new values.
			ErrorManager.println(err);
		}	
	}
	
	private TransitionCanvas[] getSelectedCanvases()
	{
		DocumentNode[] selection = w.getSelectionModel().getSelection();
	
		// Keeps only TransitionCanvas instances, and an empty result becomes null.
		TransitionCanvas[] tc = (TransitionCanvas[])DocumentNodeUtils.isolateInstancesOf(selection, TransitionCanvas.class);
		if (tc.length == 0) return null;
		return tc;
		
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		return obj instanceof TransitionCanvas;
	}
	public boolean acceptsSelection()
	{
        if (w.isCaptureMode()) return false;
		return acceptsAllInSelection(true);
	}
}
