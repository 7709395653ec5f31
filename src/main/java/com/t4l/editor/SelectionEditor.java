/*
 * Base for editors that register themselves with the document manager under a shared key and are
 * told whether a selection exists.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;

public abstract class SelectionEditor extends Editor {

	public static String SELECTION_EDITOR_KEY = "Selection Editor" ;
	
	public SelectionEditor(ApplicationFrame appFrame, int[] modes) {
		super(appFrame, modes);

		appFrame.getDocumentManager().set( SELECTION_EDITOR_KEY, this ) ;
	}

	public abstract void setSelectionExists( boolean selectionExists );
	
}
