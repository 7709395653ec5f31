/*
 * An undoable action that replaces an image's contents in the document. The constructor snapshots
 * the image to a file. The first doWork saves the image and snapshots the result, later runs read
 * that result back, and undoWork reads the original snapshot back. The selection before and after
 * the action is the same.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;

class ReplaceImageAction
  extends Action
{
  public static final long serialVersionUID=-825719350;
  
  File originalFile;
  File newFile;
  
  
  public ReplaceImageAction(DocumentEditor docEditor, VisualImage vi, ImageSelection is)
    throws LockedException
  {
    // The selection is the ImageSelection only when it has a shape and belongs to this image;
    // otherwise it is the image itself.
    super(docEditor, new DocumentNode[] { vi }, 
      (is!=null && is.getShape()!=null && is.getParent()==vi)?new DocumentNode[] {is} : new DocumentNode[] {vi},
      new DocumentNode[] {vi});
    originalFile=writeObject(vi);
    setSelectionAfterAction(getSelectionBeforeAction());
    
    // An empty changed list means the image was not accepted as changed. Diagnostics are printed,
    // and construction fails.
    if (getChangedObjects().length==0)
    {
        System.err.println("vi==null: "+(vi==null));
        if (vi!=null)
        {
            System.err.println("vi.isLocked(): "+vi.isLocked());
            TreePosition.println(vi.getDocument(),System.err);
        }
        throw new RuntimeException("Missing image.");
    }
  }
  
  
  
  /**
   * Never merges with an earlier action.
   */
  public boolean concatenateAfter(Action a)
  { return false; }
  
  
  /**
   * On the first run, saves the image and records its new state;
   * on later runs, restores that recorded state.
   */
  public void doWork()
  {
    setActionMode(VisualCanvasPanel.MARQUEE_MODE);
    VisualImage vi=(VisualImage)getChangedObjects()[0];
    // A null newFile marks the first run; redo after undo restores the saved result instead of
    // saving again.
    if (newFile==null)
    {
      vi.save(true);
      newFile=writeObject(vi);
    }
    else
    {
      vi.assign(readObject(newFile));
    }
    
  }
  
  
  /**
   * On undo, restore the image to its original state.
   */
  public void undoWork()
  {
    VisualImage vi=(VisualImage)getChangedObjects()[0];
    VisualImage original=(VisualImage)readObject(originalFile);
    vi.assign(original);
  }
}
