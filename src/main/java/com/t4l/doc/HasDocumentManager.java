/*
 * Gives access to a DocumentManager through a single getter.
 */
package com.t4l.doc;

public interface HasDocumentManager {
	public DocumentManager getDocumentManager();
}
