/*
 * Turns scroll-bar visibility requests for the selected scroll panes into ChangeScrollPaneAction
 * objects that are performed through the document's action manager. The visibility queries look
 * only at the leading selection and resolve a text box to its parent. Subclasses supply the
 * components, which are refreshed whenever a scroll-pane action is performed.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Keeps track of which scrollpane is selected and supplies commands to change
 * scrollpane options.
 * 
 *  
 */
public abstract class ScrollPaneEditor extends Editor {

	/**
	 * Refreshes only for scroll-pane actions; all other actions are ignored here.
	 */
	public ScrollPaneEditor(ApplicationFrame appFrame) {
		super(appFrame);
		getDocumentManager().addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof ChangeScrollPaneAction)
					ScrollPaneEditor.this.updateComponents();
			}
		} );

	}

	/**
	 * Does nothing without a document editor; any exception from building or performing the action
	 * is printed and dropped.
	 */
	public void setVerticalScrollBarVisible( boolean b ) {
		DocumentEditor docEditor = getDocumentEditor() ;
		if ( docEditor == null ) return ;
		try {
			Action action = getSetVerticalScrollBarVisibleAction( getDocumentEditor(), b ) ;
			docEditor.getActionManager().perform( action ) ;
		}  catch ( Exception e ) {
			e.printStackTrace() ;
		}

	}
	
	/**
	 * The action covers the whole current selection; a null editor gives null. Being static, it
	 * can be called without an editor instance.
	 */
	public static Action getSetVerticalScrollBarVisibleAction( DocumentEditor docEditor, boolean b ) throws LockedException {
		if ( docEditor == null ) return null ;		
		return new ChangeScrollPaneAction( docEditor, docEditor.getSelectionModel().getSelection() , ChangeScrollPaneAction.VERTICAL, b ) ;
	}

	/**
	 * Same as the vertical setter, except that the action is built inline.
	 */
	public void setHorizontalScrollBarVisible( boolean b ) {
		DocumentEditor docEditor = getDocumentEditor() ;
		if ( docEditor == null ) return ;
		try {
			ChangeScrollPaneAction action = new ChangeScrollPaneAction( docEditor, docEditor.getSelectionModel().getSelection() , ChangeScrollPaneAction.HORIZONTAL, b ) ;
			docEditor.getActionManager().perform( action ) ;
		}  catch ( Exception e ) {
			e.printStackTrace() ;
		}

	}

	public boolean isVerticalScrollBarVisible() {
		DocumentEditor docEditor = getDocumentEditor();
		return isVerticalScrollBarVisible( docEditor ) ;
	}

	/**
	 * Reads only the leading selection; a text box is resolved to its parent, and anything that is
	 * not a pane gives false.
	 */
	public static boolean isVerticalScrollBarVisible( DocumentEditor docEditor ) {

		if ( docEditor == null )
			return false;

		SelectionModel m = docEditor.getSelectionModel();
		Object obj = m.getLeadingSelection();
		
		if ( obj instanceof VisualTextBox )
			obj = ( (VisualTextBox) obj ).getParent();
		
		if ( obj instanceof VisualScrollPane )
			return ( (VisualScrollPane) obj ).isVerticalScrollBarVisible();

		return false;
	}

	public boolean isHorizontalScrollBarVisible() {
		DocumentEditor docEditor = getDocumentEditor();
		return isHorizontalScrollBarVisible( docEditor );
	}

	public static boolean isHorizontalScrollBarVisible( DocumentEditor docEditor ) {

		if ( docEditor == null )
			return false;

		SelectionModel m = docEditor.getSelectionModel();
		Object obj = m.getLeadingSelection();
		// A selected text box is resolved to its parent, so the enclosing pane's setting is
		// reported; anything else that is not a pane gives false.
		if ( obj instanceof VisualTextBox )
			obj = ( (VisualTextBox) obj ).getParent();
		if ( obj instanceof VisualScrollPane )
			return ( (VisualScrollPane) obj ).isHorizontalScrollBarVisible();

		return false;
	}

	/**
	 * Every leaf must be a scroll pane or have one as its direct parent, and one failure rejects
	 * the selection; an empty selection is accepted.
	 */
	public boolean acceptsSelection() {
		Object[] obj = getSelectionModel().getLeafObjects();
		boolean found = false ;
		for ( int i = 0 ; i < obj.length ; i++ ) {

			DocumentNode node = (DocumentNode) obj[i] ;
			DocumentNode parent = node.getParent() ;

			found = acceptsObject( node )
			        || ( parent != null && acceptsObject( parent ) ) ;
			if ( !found )
				return false;

		}

		return true;
	}

	/**
	 * Accepts only scroll panes.
	 */
	public boolean acceptsObject(DocumentNode obj) {

		DocumentNode scrollPane = null ;
		if ( obj instanceof VisualScrollPane ) {
			scrollPane = obj ;
		} 
		else
			return false ;

		return true;
	}

	public abstract void updateComponents();

	public abstract JComponent[][] getComponents();

}
