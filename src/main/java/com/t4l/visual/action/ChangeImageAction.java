/*
 * Keeps a before and after snapshot of a VisualImage (its transient cache-path values, bounds and
 * transform) so an edit can be undone and redone. The constructor saves the image and captures the
 * old state. The first doWork only captures the current state as the new state through prep, so
 * the edit must already be on the image by then; later doWork calls reinstall the new state and
 * undoWork reinstalls the old one. The image is always found by ID from the document root. Actions
 * with equal non-null keys merge, the later one taking over the earlier one's old state and cache
 * files, which finalize deletes.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Change properties of a VisualImage for use in an UndoManager.
 */
public class ChangeImageAction extends Action
{
   Object oldCachedImage;
   Object newCachedImage;
   Object oldResampledCachedImage;
   Object newResampledCachedImage;
   /**
    * Merge key; null means this action never merges.
    */
   Object key;
   /**
    * Held so the image can be found again by ID even if the node instance changes.
    */
   DocumentNode root;
   Rectangle2D oldBounds, newBounds;
   AffineTransform oldTransform, newTransform;
   long  id;


   public ChangeImageAction( DocumentEditor docEditor, VisualImage image)
                             throws LockedException
   {
      this( docEditor, image, null);
   }


   public ChangeImageAction( DocumentEditor docEditor, VisualImage image,
                             Object eventKey) throws LockedException
   {
      super( docEditor, new DocumentNode[]{image});

      image.save( true);
      this.key = eventKey;

      this.oldCachedImage = image.getTransientValue( "cached image path");
      this.oldResampledCachedImage = image.getTransientValue( "RESAMPLED CACHED IMAGE PATH");

      this.id = image.getID();
      this.root = image.getDocument().getRoot();
      this.oldBounds = image.getBounds();
      this.oldTransform = image.getTransform();
   }


   /**
    * Resolves the node by ID on each call, so the action works on whichever node holds that ID now
    * rather than the instance given to the constructor.
    */
   @Override
  public DocumentNode[] getChangedObjects()
   {
      // Look the image up by its ID in the current document.
      DocumentNode child = root.getDocument().getObjectID( id);
      return new DocumentNode[]{ child};
   }


   @Override
   protected void doWork() throws Exception
   {
      VisualImage image = (VisualImage)this.getChangedObjects()[0];

      // A null new cache value marks the first run: nothing is applied, only the current state is
      // recorded.
      if (this.newCachedImage == null)
      {
         prep();
         return;
      }

      // Cache new content.
      image.cache();
      image.setTransientValue( "cached image path", this.newCachedImage);
      image.setTransientValue( "RESAMPLED CACHED IMAGE PATH", this.newResampledCachedImage);
      image.setBounds( this.newBounds);
      image.setTransform( this.newTransform);
      image.uncache();

      return;
   }


   /**
    * Captures the image as it is now as the state that redo reinstalls.
    */
   public void prep()
   {
      VisualImage image = (VisualImage)this.getChangedObjects()[0];
      image.save( true);
      this.newCachedImage = image.getTransientValue( "cached image path");
      this.newResampledCachedImage = image.getTransientValue( "RESAMPLED CACHED IMAGE PATH");
      this.newBounds = image.getBounds();
      this.newTransform = image.getTransform();
   }


   @Override
   protected void undoWork() throws Exception
   {
      VisualImage image = (VisualImage)this.getChangedObjects()[0];

      // Recache old content
      image.cache();
      image.cacheResampled();
      image.setTransientValue( "cached image path", this.oldCachedImage);
      image.setTransientValue( "RESAMPLED CACHED IMAGE PATH", this.oldResampledCachedImage);
      image.setBounds( this.oldBounds);
      image.setTransform( this.oldTransform);
      // The image's originalFile transient value is cleared when going back to the old content.
      image.setTransientValue( "originalFile", null, true);
      image.uncache();

      ImageUtilities.prepImageForTiger( image.getBufferedImage(), false);

      return;
   }


   @Override
   protected boolean concatenateAfter(Action earlierAction)
   {
      ChangeImageAction earlier = (ChangeImageAction)earlierAction;

      if (this.key==null || earlier.key == null)
         return false;

      if (!this.key.equals( earlier.key) )
         return false;

      // The merged action undoes to the state before the earlier edit, while its new state stays
      // its own.
      this.oldBounds = earlier.oldBounds;
      this.oldTransform = earlier.oldTransform;
      this.oldCachedImage = earlier.oldCachedImage;
      this.oldResampledCachedImage = earlier.oldResampledCachedImage;
      // The old cache files now belong to this action alone.
      earlier.oldCachedImage = null;
      earlier.oldResampledCachedImage = null;

      return true;
   }


   @Override
   protected void finalize()
   {
      // Deletes the old cache files when this action is collected; nulling them in
      // concatenateAfter keeps the merged-away action from deleting files the survivor still
      // needs.
      super.finalize();

      // Delete any cached image
      try
      {
         if (this.oldCachedImage!=null)
         {
            java.io.File f = new java.io.File( this.oldCachedImage.toString());
            f.delete();
         }

         if (this.oldResampledCachedImage!=null)
         {
            java.io.File f = new java.io.File( this.oldResampledCachedImage.toString());
            f.delete();
         }
      }
      catch ( Throwable t){}
   }
}
