/*
 * Undoes and redoes arbitrary changes to document nodes by storing their serialized state before
 * and after. The constructor narrows the nodes with isolate and writes each one, keyed by node ID.
 * The first doWork runs the optional runnable, which makes the change (without one the change must
 * already be made), then writes the after state; later doWork and undoWork read the stored state
 * back and assign it to each node, which must implement Assignable. These actions never merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.File;
import java.util.Hashtable;

/**
 * Change properties of a DocumentNode for use in an UndoManager.
 */
public class ChangeObjectsAction extends Action
{
   /**
    * Node ID (as Long) to the writeObject result for that node before the change; read back as a
    * File.
    */
   Hashtable before = new Hashtable();
   /**
    * Null until the first doWork; its presence marks later runs as redo.
    */
   Hashtable after;
   Runnable runnable;


   /**
    * Uses the editor's current selection.
    */
   public ChangeObjectsAction( DocumentEditor d) throws LockedException
   {
      this( d, d.getSelectionModel().getSelection());
   }


   public ChangeObjectsAction( DocumentEditor d, DocumentNode t) throws LockedException
   {
      this( d, new DocumentNode[] { t}, null);
   }


   public ChangeObjectsAction( DocumentEditor d, DocumentNode[] t) throws LockedException
   {
      this( d, t, null);
   }


   public ChangeObjectsAction( DocumentEditor d, DocumentNode[] t, Runnable runnable) throws LockedException
   {
      super( d, isolate( t));

      DocumentNode[] obj = this.getChangedObjects();
      for ( int index=0; index<obj.length; index++)
      {
         DocumentNode m = obj[index];
         before.put( new Long( m.getID()), writeObject( m));
      }

      this.runnable = runnable;
   }


   /**
    * Serializable nodes are kept first, then nodes whose parent is also present are dropped, so
    * each subtree is stored once.
    */
   static public DocumentNode[] isolate( DocumentNode[] obj)
   {
      // Keep only nodes that can be serialized
      obj = DocumentNodeUtils.isolateInstancesOf( obj, java.io.Serializable.class);

      // Filter out children selected with their parents
      obj = DocumentNodeUtils.filterRootObjects( obj);

      return obj;
   }


   protected boolean concatenateAfter( Action earlierAction)
   {
      return false;
   }


   protected void doWork() throws Exception
   {
      DocumentNode[] obj = this.getChangedObjects();

      if ( after == null)
      {
         if ( runnable != null)
         {
            // The change runs here, before the after snapshot, so the snapshot includes its
            // effects.
            runnable.run();
         }

         after = new Hashtable();
         for (int index=0; index<obj.length; index++)
         {
            DocumentNode m = obj[index];
            after.put( new Long( m.getID()), writeObject( m));
         }
      }
      else
      {
         for (int index=0; index<obj.length; index++)
         {
            DocumentNode m = obj[index];
            // Redo replaces each node's state with the after snapshot taken on the first run.
            File file = (File)after.get( new Long( m.getID()));
            ((Assignable)m).assign( readObject( file));
         }
      }
   }


   protected void undoWork() throws Exception
   {
      DocumentNode[] obj = this.getChangedObjects();

      for (int index=0; index<obj.length; index++)
      {
         DocumentNode m = obj[index];

         File file = (File)before.get( new Long( m.getID()));
         ((Assignable)m).assign( readObject( file));
      }
   }
}
