/*
 * Gives access to a DocumentEditor through a single getter.
 */
package com.t4l.doc;

public interface HasDocumentEditor {
	public DocumentEditor getDocumentEditor();
}
