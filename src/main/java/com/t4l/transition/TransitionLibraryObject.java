/*
 * Supplies library entries for transitions: a Folder listing those returned by TransitionManager
 * for speeds 0 to 2, except the one keyed "none", and one TransitionObject per transition. Each
 * object's label paints a static preview by blending two generated example frames at the
 * transition's preview progress. Without a canvas, that preview is cached to a temp file keyed by
 * name. While a label is selected and the callback can render it, one shared AnimatorThread
 * repaints it every 100 ms and hands a finished copy to the callback. The static animator and
 * cache table are shared by all instances, and the animator's target fields are guarded by the
 * AnimatorThread class lock.
 */
package com.t4l.transition;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.swing.RendererCallback;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;

/** Resource objects for the transition
  * folder in the library.
  */
public class TransitionLibraryObject
{
	/**
	 * Wraps one Transition as a draggable library resource; its label is made on first request and
	 * reused after that.
	 */
	public static class TransitionObject extends AbstractSingleResourceObject
	{
		/**
		 * When set, previews use this canvas's transition and option instead of the wrapped
		 * transition and its default option.
		 */
		TransitionCanvas transitionCanvas= null;
		Transition transition;
		
		public TransitionObject(Transition transition)
		{
			this.transition= transition;
		}
		
		public String getName()
		{
			return transition.getLocalizedName();
		}
		
		public Object getObject()
		{
			return transition;
		}
		
		/**
		 * Drops the label's static preview back into the ImageUtilities pool so the next
		 * getPreview() repaints with the new canvas; the temp-file cache is bypassed whenever a
		 * canvas is set, so it needs no clearing here.
		 */
		public void setTransitionCanvas(TransitionCanvas transitionCanvas)
		{
			this.transitionCanvas = transitionCanvas;
			if (label != null)
			{
				ImageUtilities.checkinImage(label.bi3);
				label.bi3= null;
			}
		}
		
		/**
		 * The animator reads this label's images directly, so an object is animated only after its
		 * label exists, which holds because animation starts from the label's own
		 * getPreview(callback).
		 */
		TransitionObjectResourceLabel label= null;
		public ResourceLabel getResourceLabel()
		{
			if (label == null)
			{
				label= new TransitionObjectResourceLabel();
			}
			
			return label;
		}
		
		/** Draw transition example */
		class TransitionObjectResourceLabel extends ResourceLabel
			implements LibraryResourceLabel
		{
			public TransitionObjectResourceLabel()
			{
				super();
				setText(TransitionObject.this.getName());
				setToolTipText(TransitionObject.this.getName());
			}
			
			protected boolean _isContainer()
			{
				return false;
			}
			
			public Object getObject()
			{
				return TransitionObject.this;
			}
			
			public boolean isDraggable()
			{
				return true;
			}
			
			/**
			 * The animator reads this size to know how much of the working image to clear each
			 * frame.
			 */
			Dimension targetDimension= new Dimension(100, 100);
			boolean animating= false;
			
			/**
			 * Animates only when the label is selected and the callback says it can render. The
			 * two frame images are checked out if missing or not 100x100. The shared animator is
			 * then retargeted, or a new one started. The buffer image returned is the one the
			 * animator fills, so on the first call it may not hold a frame yet.
			 */
			public BufferedImage getPreview(RendererCallback callback)
			{
				if (isSelected() && callback != null && callback.isRenderable(this))
				{
					Dimension targetDimension= new Dimension(100, 100);
					this.targetDimension= targetDimension;
					if (transitionImage != null && (
						transitionImage.getWidth() != targetDimension.width ||
						transitionImage.getHeight() != targetDimension.height))
					{
						ImageUtilities.checkinImage(transitionImage);
						ImageUtilities.checkinImage(transitionImageBuffer);
						transitionImage= null;
						transitionImageBuffer= null;
					}
					
					if (transitionImage == null)
					{
						transitionImage= ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
						transitionImageBuffer= ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
					}
					
					// The check shares the lock with the animator's exit step, so a thread that
					// has just cleared its target and is leaving is never handed new work; a fresh
					// thread is started instead.
					synchronized (AnimatorThread.class)
					{
						if (animator != null && animator.isAlive() && animator.transitionObject != null)
						{
							animator.setTransitionObject(TransitionObject.this, callback);
						}
						else
						{
							animator= new AnimatorThread();
							animator.setTransitionObject(TransitionObject.this, callback);
							animator.start();
						}
					}
					
					return transitionImageBuffer;
				}
				else {
					return super.getPreview(callback);
				}
			}
			
			/**
			 * bi3 is the static preview, transitionImage the frame being painted,
			 * transitionImageBuffer the finished copy shown, and bi1 and bi2 the from and to
			 * example frames.
			 */
			BufferedImage bi3, transitionImage, transitionImageBuffer, bi1, bi2;
			
			/**
			 * Returns bi3 once built; otherwise tries the temp-file cache (only without a canvas),
			 * and on a load failure or a miss paints the transition at getPreviewProgress() on a
			 * white background.
			 */
			public BufferedImage getPreview()
			{
				if (bi3 != null)
				{
					return bi3;
				}
				
				// The cache is static and keyed by localized name, so every TransitionObject with
				// the same name shares one cached image.
				if (transitionCanvas == null && cacheTable.get(TransitionObject.this.getName()) != null)
				{
					File f= (File)cacheTable.get(TransitionObject.this.getName());
					try
					{
						bi3= MiscAWT.uncache(null, f, null);
						return bi3;
					}
					catch(IOException ex)
					{
						ErrorManager.println(ex);
					}
				}
				
				initialize();
				
				Dimension targetDimension= new Dimension(100, 100);
				bi3 = ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
				
				Graphics2D g= bi3.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, targetDimension.width, targetDimension.height);
				g.setRenderingHints(ImageUtilities.qualityHints);
				
				TransitionManager.paintTransition(g,
					bi1, bi2,
					transitionCanvas != null ? transitionCanvas.getTransition() : transition,
					transitionCanvas != null ? transitionCanvas.getTransitionOption() : transition.getDefaultOption(),
					transition.getPreviewProgress(), true);
				
				g.dispose();
				
				if (transitionCanvas == null)
				{
					// don't cache the option...
					try
					{
						File cacheFile= FileManager.createTempFile(-1, null, "tran", "img", true);
						MiscAWT.cache(bi3, cacheFile);
						cacheTable.put(TransitionObject.this.getName(), cacheFile);
					}
					catch(IOException ex)
					{
						ErrorManager.println(ex);
					}
				}
				
				return bi3;
			}
			
			/**
			 * A selected label reports itself out of date so it keeps being refreshed while the
			 * animator runs.
			 */
			public boolean isUpdated()
			{
				if (isSelected() == true)
				{
					return false;
				}
				else {
					return true;
				}
			}
			
			public boolean updateIcon()
			{
				return false;
			}
			
			public void dispatchEvent(MouseEvent me)
			{
			}
			
			public LocalizedMenuItem[] getContextualMenuItems()
			{
				return null;
			}
			
			public ResourceObject getLibraryObject()
			{
				return TransitionObject.this;
			}
			
			/**
			 * Builds the two 100x100 example frames once; a non-null bi1 marks them done, so both
			 * exist before any painting. One text box draws on both, and only the gradient and
			 * text change.
			 */
			private void initialize()
			{
				if (bi1 != null)
				{
					return;
				}
				
				bi1= ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
				bi2= ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
				
				Color exampleTextColor= Color.black;
				SimpleTextBox t= new SimpleTextBox("Default", 72, Strings.Get("VisualCanvasSlideShow.ExampleA"), exampleTextColor, true);
				t.setVerticalAlignment(0.5f);
				
				Graphics2D g= bi1.createGraphics();
				g.setPaint(new GradientPaint(
					0, 0, Color.red, bi1.getWidth(), bi1.getHeight(), Color.yellow));
				g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
				t.setBounds(0, 0, bi1.getWidth(), bi1.getHeight());
				t.draw(g, false, false);
				g.dispose();
				
				// bi2 is filled using bi1's size, which is the same 100x100 here.
				g= bi2.createGraphics();
				g.setPaint(new GradientPaint(
					0, bi1.getHeight(), Color.green, bi1.getWidth(), 0, Color.blue));
				g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
				t.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
				t.draw(g, false, false);
				g.dispose();
			}
		}
	}
	
	/**
	 * Maps a transition's localized name to the temp file holding its default-option preview;
	 * entries are added but this code never removes them.
	 */
	private static Hashtable cacheTable= new Hashtable();
	
	public static class Folder implements ResourceObject
	{
		/**
		 * The class used for the icon lookup is resolved once through loadClass and kept in
		 * framesClass.
		 */
		public static final BufferedImage icon= ImageUtilities.createBufferedImage(
			(framesClass == null ? (framesClass = loadClass("com.t4l.frames.Frames")) : framesClass).getResource("resources/blend.png"));
		
		public Folder()
		{
		}
		
		public String getName()
		{
			return Strings.Get("FramesTransitionLibraryObject.FolderName");
		}
		
		public Object getObject()
		{
			return null;
		}
		
		/**
		 * Shared by listChildren and getChildCount so both ask TransitionManager for the same set.
		 */
		int[] speeds= new int[]{ 0, 1, 2 };
		
		/**
		 * Creates new TransitionObjects on every call, so labels and their images are not shared
		 * between listings; only the name-keyed file cache carries over. The model and cancellable
		 * arguments are not used.
		 */
		public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancelable)
		{
			List toReturn= new ArrayList();
			Transition allTransitions[] = TransitionManager.getTransitions(false, true, speeds);
			for(int i = 0; i < allTransitions.length; i++)
			{
				Transition t= allTransitions[i];
				// we do *not* want a "none" object...
				if (!t.getKey().equals("none"))
				{
					TransitionObject o = new TransitionObject(t);
					toReturn.add(o);
				}
			}
			
			return (ResourceObject[])toReturn.toArray(new ResourceObject[toReturn.size()]);
		}
		
		public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
		{
			return null;
		}
		
		public ResourceLabel getResourceLabel()
		{
			return new FolderResourceLabel();
		}
		
		/** Custom resource label for this folder... */
		public class FolderResourceLabel extends ResourceLabel
			implements LibraryResourceLabel
		{
			public FolderResourceLabel()
			{
				super();
				setText(Folder.this.getName());
				setToolTipText(Folder.this.getName());
			}
			
			protected boolean _isContainer()
			{
				return true;
			}
			
			public Object getObject()
			{
				return Folder.this;
			}
			
			public BufferedImage getPreview()
			{
				return icon;
			}
			
			public boolean isUpdated()
			{
				return true;
			}
			
			public boolean updateIcon()
			{
				return false;
			}
			
			public void dispatchEvent(MouseEvent me)
			{
			}
			
			public LocalizedMenuItem[] getContextualMenuItems()
			{
				return null;
			}
			
			public ResourceObject getLibraryObject()
			{
				return Folder.this;
			}
			
			public boolean isDraggable()
			{
				return false;
			}
		}
		
		public ResourceObject getParentObject()
		{
			return null;
		}
		
		public boolean isResourceContainer()
		{
			return true;
		}
		
		/**
		 * Applies the same "none" filter as listChildren without creating objects; the two must
		 * stay in step or the count will not match the listed children.
		 */
		public int getChildCount()
		{
			Transition allTransitions[] = TransitionManager.getTransitions(false, true, speeds);
			int count= 0;
			for(int i = 0; i < allTransitions.length; i++)
			{
				if (!allTransitions[i].getKey().equals("none"))
				{
					count++;
				}
			}
			return count;
		}
		
		public Comparator getSortOrderForChildren()
		{
			return null;
		}
		
		int weight= 5;
		
		public void setWeight(int weight)
		{
			this.weight= weight;
		}
		
		public boolean isMissing()
		{
			return false;
		}
		
		public int getWeight()
		{
			return weight;
		}
		
		public JPanel getPanel()
		{
			return null;
		}
	}
	
    /*package*/ static Class loadClass(String className)
    {
        // Turns a missing class into an unchecked NoClassDefFoundError with the original exception
        // as its cause, so the static icon initializer needs no checked handling.
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(cnfe);
            throw ncdfe;
        }
    }
	
	/**
	 * The single shared animator, read and replaced only under the AnimatorThread class lock; it
	 * is replaced once the old thread has died or given up its target.
	 */
	private static AnimatorThread animator;
	
	/**
	 * Animates one TransitionObject's label at a time, and its target can be swapped while it
	 * runs.
	 */
	private static class AnimatorThread extends Thread
	{
		TransitionObject transitionObject;
		RendererCallback callback;
		
		AnimatorThread()
		{
			super("TransitionsPreviewAnimator");
		}
		
		public void setTransitionObject(TransitionObject t, RendererCallback callback)
		{
			synchronized (AnimatorThread.class)
			{
				this.transitionObject= t;
				this.callback= callback;
			}
		}
		
		/**
		 * Does nothing itself; it is passed to MiscAWT.runInEventDispatchThread at the end of each
		 * frame.
		 */
		Runnable breather= new Runnable()
		{
			public void run()
			{
			}
		};
		
		/**
		 * Each pass copies the target and callback under the lock, so a retarget takes effect on
		 * the next frame; progress is not reset on a retarget.
		 */
		public void run()
		{
			float amount= 0;
			while (transitionObject != null)
			{
				TransitionObject transitionObject;
				RendererCallback callback;
				synchronized (AnimatorThread.class)
				{
					transitionObject= this.transitionObject;
					callback= this.callback;
				}
				
				// 1. Compute the transition preview for this frame.
				transitionObject.label.initialize();
				
				// The canvas's transition and option take priority, matching how the static
				// preview chooses them.
				if (transitionObject.transitionCanvas != null)
				{
					Graphics2D g= transitionObject.label.transitionImage.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
					g.setRenderingHints(ImageUtilities.previewHints);
					
					TransitionManager.paintTransition(g,
						transitionObject.label.bi1, transitionObject.label.bi2,
						transitionObject.transitionCanvas.getTransition(), transitionObject.transitionCanvas.getTransitionOption(), amount, true);
					
					g.dispose();
				}
				else {
					Graphics2D g= transitionObject.label.transitionImage.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
					g.setRenderingHints(ImageUtilities.previewHints);
					
					TransitionManager.paintTransition(g,
						transitionObject.label.bi1, transitionObject.label.bi2,
						transitionObject.transition, transitionObject.transition.getDefaultOption(), amount, true);
					
					g.dispose();
				}
				
				// 2. Draw this frame into our "buffered" image, the one which won't be altered
				// while it's being transmitted to the interface.  If we write into the interface's
				// buffer, then we will see obnoxious tearing.
				Graphics2D g= transitionObject.label.transitionImageBuffer.createGraphics();
				g.drawImage(transitionObject.label.transitionImage, 0, 0, null);
				g.dispose();
				
				// 3. Notify anyone who's listening
				if (callback != null)
				{
					callback.update(transitionObject.label);
				}
				
				// 4. Increment our progress
				amount+= .1;
				if (amount > 1)
				{
					amount= 0;
				}
				
				// 5. take a five.
				try 
				{
					Thread.sleep(100);
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
				// if the label is no longer selected, we should exit.
				boolean done= !transitionObject.label.isSelected() || !callback.isRenderable(transitionObject.label);
				synchronized (AnimatorThread.class)
				{
					if (done && this.transitionObject == transitionObject)
					{
						this.transitionObject= null;
						break;
					}
				}
				
				MiscAWT.runInEventDispatchThread(true, breather);
			}
		}
	}

	/**
	 * Filled the first time Folder's icon initializer needs the class for its resource lookup.
	 */
	static Class framesClass;
}
