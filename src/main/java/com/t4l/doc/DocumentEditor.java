/*
 * Declares what every editor of one Document exposes: its selection, action, preference, repaint
 * and document-manager collaborators, its root frame, generic get/set on editor objects, and the
 * reset and release lifecycle calls.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.util.Nameable;

/**
 * A basic implementation of a DocumentEditor is available in SimpleDocumentEditor.
 */
public interface DocumentEditor extends Nameable, Saveable {
  public SelectionModel getSelectionModel();
  public ActionManager getActionManager();
  public PreferenceManager getPreferenceManager();
  public Repaintable getRepaintable();
  public DocumentManager getDocumentManager();
  public javax.swing.JFrame getRootFrame();
  public Object get(Object editorObject, Object arg);
  public boolean set(Object editorObject, Object value);
  public void reset();
  public void release();
  public Document getDocument();
}
