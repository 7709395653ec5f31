/*
 * Offers horizontal and vertical flip commands for the selected document objects, through optional
 * object-menu items and contextual-menu items that are built on first use. Both menu paths end in
 * flipHorizontal or flipVertical. These first replace each selected image holding a shaped
 * ImageSelection with that selection, then let the VisualTransformControls stored in the document
 * editor take the flip. Otherwise they perform a FlipAction on the selection's leaf objects
 * through the action manager. The contextual items share contextualArray: updateContextualMenu
 * sets it, and their listener selects it before flipping. Subclasses decide whether a separator
 * goes before the contextual items.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Flippable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public abstract class FlippableEditor extends Editor {

	/**
	 * When false, the object-menu items are never created, so flipHorizontalItem and
	 * flipVerticalItem stay null and updateObjectMenu adds nothing.
	 */
	public final boolean			includeMenuItems;
	
	LocalizedMenuItem flipHorizontalItem;
	LocalizedMenuItem flipVerticalItem;

	ActionListener actionListener = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				Object src = e.getSource();
				// Any source other than flipVerticalItem flips horizontally.
				if( src == flipVerticalItem )
					FlippableEditor.this.flipVertical();
				else
					FlippableEditor.this.flipHorizontal();
			}
		};
	
	LocalizedMenuItem horizontalContextualItem;
	LocalizedMenuItem verticalContextualItem;
	
	protected VisualTransformControls getVisualTransformControls() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return null;
		
		// Looked up by key with a null default, so this returns null when nothing is stored under
		// that key.
		return (VisualTransformControls) docEditor.get("visualTransformControls", null );
	}

	/** Replaces selected images that hold a shaped image selection by that selection. */
	private void proofSelection() {
		DocumentNode[] selection = getSelectionModel().getSelection();
		// Only the image's first child is checked, and the array is changed in place before being
		// set back as the selection.
		for (int i = 0; i < selection.length; i++)
			if (selection[i] instanceof VisualImage )
				if (((VisualImage)selection[i]).getChildAt(0) instanceof ImageSelection ) {
					ImageSelection is = (ImageSelection) ((VisualImage)selection[i]).getChildAt(0);
					if (is.hasShape())
						selection[i] = is;
				}
		getSelectionModel().setSelection(selection);
	}

	public void flipHorizontal() {
		proofSelection();
		
		VisualTransformControls vtc = getVisualTransformControls();
		// When the transform controls report true, the FlipAction below is skipped, so the flip is
		// not applied a second time.
		if (vtc != null)
			if (vtc.flipHorizontal()) return; // handled by the transform controls
		// A LockedException from performing the action is swallowed, so a locked target makes the
		// command do nothing, with no message.
		try {
			DocumentEditor	docEditor = getDocumentEditor();
			// The boolean picks the axis: true here for horizontal, false in flipVertical.
			FlipAction action = new FlipAction( docEditor, selectionModel.getLeafObjects(), true);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	public void flipVertical() {
		proofSelection();
		
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null)
			if (vtc.flipVertical()) return; // handled by the transform controls
		
		try {
			DocumentEditor	docEditor = getDocumentEditor();
			FlipAction action = new FlipAction( docEditor, selectionModel.getLeafObjects(), false);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	public	FlippableEditor(
		final ApplicationFrame	appFrame,
		final boolean			includeMenuItems )
	{
		// Passes NO_MODE and MARQUEE_MODE to the superclass as this editor's canvas modes.
		super(appFrame, new int[] {VisualCanvasPanel.NO_MODE, VisualCanvasPanel.MARQUEE_MODE});
		this.includeMenuItems = includeMenuItems;
		if( includeMenuItems ) {
			flipHorizontalItem = new LocalizedMenuItem( Strings.getDefaultStrings(), "FlippableEditor.Horizontal" );
			flipVerticalItem   = new LocalizedMenuItem( Strings.getDefaultStrings(), "FlippableEditor.Vertical" );

			flipHorizontalItem.addActionListener( actionListener );
			flipVerticalItem.addActionListener( actionListener );
		}
	}

	public void updateObjectMenu( JMenu objectMenu ) {
		if( !includeMenuItems ) return;

		// A separator is added only when the menu already has items, so the menu never starts with
		// one.
		if( objectMenu.getItemCount() > 0 )
			objectMenu.addSeparator();

		objectMenu.add( flipHorizontalItem );
		objectMenu.add( flipVerticalItem );
	}
	

	public void updateComponents() {
	}

	public JComponent[][] getComponents() {
		// One empty row, meaning this editor contributes no components.
		return new JComponent[][] {{}};
	}

	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if( vcp != null ) {
			int mode = vcp.getMode();
			// In marquee mode the editor declines any selection, whatever its contents.
			if( mode == VisualCanvasPanel.MARQUEE_MODE )
				return false;
		}
		return acceptsAllInSelection(false);
	}

	public boolean acceptsObject( DocumentNode obj ) {
		return obj instanceof Flippable;
	}

	/**
	 * Shared between updateContextualMenu, which replaces it on every popup, and the contextual
	 * listener, which reads it when an item is chosen.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
	public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D location ) {
		contextualArray = new DocumentNode[] {clickedObject};
		// The contextual items and their listener are built on the first popup and reused
		// afterwards.
		if( horizontalContextualItem == null ) {
			horizontalContextualItem = new LocalizedMenuItem( Strings.getDefaultStrings(), "FlippableEditor.Horizontal" );
			verticalContextualItem  = new LocalizedMenuItem( Strings.getDefaultStrings(), "FlippableEditor.Vertical" );

			ActionListener actionListener =	new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					Object src = e.getSource();
					// The clicked targets are selected first because both flip methods work from
					// the selection model.
					FlippableEditor.this.select( contextualArray, true );
					if( src == horizontalContextualItem )
						FlippableEditor.this.flipHorizontal();
					else
					if( src == verticalContextualItem )
						FlippableEditor.this.flipVertical();
				}
			};

			horizontalContextualItem.addActionListener( actionListener );
			verticalContextualItem.addActionListener( actionListener );
		}

		SelectionModel s = getSelectionModel();
		boolean shouldShow;
		// If the click lies inside the current selection, the whole selection becomes the target,
		// and the items show when any selected object is Flippable. Otherwise only the clicked
		// object counts, and the canvas itself is excluded.
		if( s.contains( contextualArray )) {
			contextualArray = s.getSelection();
			shouldShow = false;
			for( int i = 0; i < contextualArray.length; i++ ) {
				Object obj = contextualArray[i];
				if( obj instanceof Flippable ) {
					shouldShow = true;
				}
			}
		} else {
			shouldShow = clickedObject instanceof Flippable &&
							  !(clickedObject instanceof VisualCanvas );
		}
							  
		if( shouldShow ) {
			if( menu.getComponentCount() > 0 &&
				isIncludingContextualMenuSeparator() ) menu.addSeparator();

			// The items are enabled when at least one target is an unlocked VisualComponent. For
			// example, with one locked and one unlocked component, both items are enabled.
			boolean enabled = false;
			for( int i = 0; i < contextualArray.length; i++ ) {
				if( contextualArray[i] instanceof VisualComponent ) {
					VisualComponent vc = (VisualComponent) contextualArray[i];
					if( !vc.isLocked() )
						enabled = true;
				}
			}
			horizontalContextualItem.setEnabled( enabled );
			verticalContextualItem.setEnabled( enabled );

			menu.add( horizontalContextualItem );
			menu.add( verticalContextualItem );
		}
	}

	public void updateEditorLocale( Locale locale ) {
		// Each pair of items may not exist yet, hence the null checks.
		if( horizontalContextualItem != null ) {
			horizontalContextualItem.updateLocale( locale );
			verticalContextualItem.updateLocale( locale );
		}
		if( flipHorizontalItem != null ) {
			flipHorizontalItem.updateLocale( locale );
			flipVerticalItem.updateLocale( locale );
		}
	}

	abstract public boolean isIncludingContextualMenuSeparator();
}
