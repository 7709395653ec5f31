/*
 * Edits the playback duration of the canvases and canvas groups tied to the current selection.
 * getCanvasOrCanvasGroup picks a lead target, and getCanvasesOrCanvasGroups gathers every target
 * from the selection. setDuration turns those targets into a flat list of canvases with a parallel
 * array of durations, then performs one SetDurationAction when any value differs. A listener on
 * the document manager refreshes the components whenever a SetDurationAction fires. The
 * VisualCanvas and VisualCanvasGroup Class objects are loaded lazily into static fields shared by
 * all instances.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingConstants;

/**
 * My superclass for canvas duration editors
 */
abstract class CanvasDurationEditor extends Editor
{
   ApplicationFrame f;

   /**
    * Registers a listener on the document manager that calls updateComponents whenever the event
    * source is a SetDurationAction, including the actions this editor performs itself.
    */
   public CanvasDurationEditor(ApplicationFrame f)
   {
      super(f);

      this.f = f;
      
      f.getDocumentManager().addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            if (e.getSource() instanceof SetDurationAction) {
               updateComponents();
            }
         }
      });
   }

   /**
    * Cached Class objects, filled by loadClass the first time each is needed and reused
    * afterwards; every use site repeats the same null check before loading.
    */
   static Class visualCanvasClass;
   static Class visualCanvasGroupClass;
   
   /**
    * Accepts a canvas, a canvas group, or any node that has a VisualCanvas among its ancestors.
    */
   public boolean acceptsObject(DocumentNode obj)
   {
      return obj instanceof VisualCanvas ||
             obj instanceof VisualCanvasGroup ||
         obj.isDescendantOf(
                visualCanvasClass == null
             ?
                  (
                     visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                  )
             :
                  visualCanvasClass);
   }

   /**
    * First requires acceptsAllInSelection(false). It then accepts a selection made only of
    * canvases, and an empty selection counts because both lengths are zero. It rejects a mix of
    * canvases and other nodes, and otherwise requires every selected node to sit under one common
    * canvas.
    */
   public boolean acceptsSelection()
   {
      boolean allOK = acceptsAllInSelection(false);

      if (!allOK)
         return false;

      DocumentNode[] selection = getSelection();
      DocumentNode[] canvases =
         DocumentNodeUtils.isolateInstancesOf(selection,
            visualCanvasClass == null
         ?
              (
                 visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
              )
         :
              visualCanvasClass);

      if (canvases.length == selection.length)
         return true;

      if (canvases.length > 0)
         return false;

      VisualCanvas parentCanvas = null;

      if (canvases.length > 0)
         parentCanvas = (VisualCanvas) canvases[0];

      // The first pass takes the canvas ancestor of the first selected node as the shared parent,
      // and fails if there is none; later nodes must be that canvas or have it as their ancestor.
      // Example: two shapes on canvas A pass, while one shape on A and one on B fail.
      for (int i = 0; i < selection.length; i++) {
         if (parentCanvas == null) {
            VisualCanvas firstParent = (VisualCanvas)
               selection[0].getAncestor(
                  visualCanvasClass == null
               ?
                    (
                       visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                    )
               :
                    visualCanvasClass);

            if (firstParent == null) {
               return false;
            }

            parentCanvas = firstParent;
         } else {
            if (selection[i] != parentCanvas &&
                selection[i].getAncestor(
                  visualCanvasClass == null
               ?
                    (
                       visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                    )
               :
                    visualCanvasClass) != parentCanvas)
            {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Returns 0.5 when no target is found, the canvas's own duration for a canvas, the group's
    * duration for a non-empty group, and -1 for a group with no children.
    */
   public float getDuration()
   {
      DocumentNode c = getCanvasOrCanvasGroup();

      if (c == null)
         return .5f;

      if (c instanceof VisualCanvas) {
         return ((VisualCanvas) c).getDuration();
      }

      VisualCanvasGroup vcg = (VisualCanvasGroup) c;

      if (vcg.getChildCount() > 0) {
         return (float) vcg.getDuration();
      }

      return -1;
   }

   /**
    * Collects the lead target plus, for each selected node, either the node itself if it is a
    * canvas or group, or else its canvas ancestor. The HashSet drops duplicates, so three shapes
    * on one canvas yield that canvas once; the result then passes through filterRootObjects.
    */
   public DocumentNode[] getCanvasesOrCanvasGroups()
   {
      DocumentNode[] selection = f.getSelectionModel().getSelection();

      Set parents = new HashSet();
      DocumentNode lead = getCanvasOrCanvasGroup();

      if (lead != null)
         parents.add(lead);

      for (int i = 0; i < selection.length; i++) {
         DocumentNode selected = selection[i];

         if (selected instanceof VisualCanvas ||
             selected instanceof VisualCanvasGroup) {
            parents.add(selected);
         } else {
            DocumentNode ancestorCanvas =
               selected.getAncestor(
                  visualCanvasClass == null
               ?
                    (
                       visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                    )
               :
                    visualCanvasClass);

            if (ancestorCanvas != null)
               parents.add(ancestorCanvas);
         }
      }

      DocumentNode[] parentArray = DocumentNodeUtils.toDocumentNodeArray(
         parents);

      parentArray = DocumentNodeUtils.filterRootObjects(parentArray);

      return parentArray;
   }

   /**
    * Tries these sources in order: the leading selection if it is a canvas or group, then that
    * node's canvas ancestor, then the canvas shown in the visual canvas panel, and finally the
    * first VisualCanvas in the selection.
    */
   public DocumentNode getCanvasOrCanvasGroup()
   {
      DocumentNode target = null;
      DocumentNode obj = f.getSelectionModel().getLeadingSelection();

      if (obj instanceof VisualCanvas ||
          obj instanceof VisualCanvasGroup) {
         target = obj;
      }

      if (target == null && obj != null) {
         VisualCanvas c = (VisualCanvas) obj.getAncestor(
               visualCanvasClass == null
            ?
                 (
                    visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                 )
            :
                 visualCanvasClass);

         if (c != null)
            target = c;
      }

      if (target == null && f.getVisualCanvasPanel() != null) {
         VisualCanvas c = f.getVisualCanvasPanel().getCanvas();

         if (c != null)
            target = c;
      }

      if (target == null) {
         Object[] t = f.getSelectionModel().getSelection();

         for (int i = 0; i < t.length; i++) {
            if (t[i] instanceof VisualCanvas) {
               target = (VisualCanvas) t[i];

               break;
            }
         }
      }

      // Walks every ancestor of the chosen target and keeps the outermost one that is also
      // selected, so a canvas whose group is selected resolves to the group.
      if (target != null) {
         DocumentNode parent = target.getParent();

         while (parent != null) {
            if (getSelectionModel().contains(parent)) {
               target = parent;
            }

            parent = parent.getParent();
         }
      }

      return target;
   }

   /**
    * Plain canvases receive v, while each selected group spreads v evenly over all its canvases,
    * with each share again held at the 1/24 floor. For example, v = 2 over a group of 4 gives 0.5
    * each, while over a group of 100 it gives 0.02, which is raised to 1/24. Nothing is performed
    * when every canvas already has its target duration. Otherwise one action applies all the
    * values and restores the old selection afterwards.
    */
   public void setDuration(float v, Object eventKey)
   throws LockedException
   {
      // don't allow durations of less than 1/24 seconds!

      if (v < (1f / 24.0f)) {
         v = (1f / 24.0f);
      }

      getCanvasOrCanvasGroup();
      DocumentNode[] oldSelection = getSelection();
      DocumentNode[] targets = getCanvasesOrCanvasGroups();
      ArrayList canvases = new ArrayList();
      float[] durations = null;

      canvases.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(
               targets,
               visualCanvasClass == null
            ?
                 (
                    visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                 )
            :
                 visualCanvasClass)));
      // Plain canvases are added to the list before any group children, and each addFloats call
      // appends the matching number of durations, so index i of durations belongs to index i of
      // the canvas list.
      durations = addFloats(durations, v, canvases.size());

      VisualCanvasGroup[] groups =
         (VisualCanvasGroup[]) DocumentNodeUtils.isolateInstancesOf(
               targets,
               visualCanvasGroupClass == null
            ?
                 (
                    visualCanvasGroupClass =
                        loadClass("com.t4l.visual.VisualCanvasGroup")
                 )
            :
                 visualCanvasGroupClass);

      for (int i = 0; i < groups.length; i++) {
         VisualCanvas[] children = groups[i].getAllCanvases();
         if (children == null)
            continue;

         float myV = (v / (float) children.length);

         if (myV < (1f / 24.0f)) {
            myV = (1f / 24.0f);
         }

         canvases.addAll(Arrays.asList(children));
         durations = addFloats(durations, myV, children.length);
      }

      VisualCanvas[] canvasArray = (VisualCanvas[])
         DocumentNodeUtils.toDocumentNodeArray(canvases, 
               visualCanvasClass == null
            ?
                 (
                    visualCanvasClass = loadClass("com.t4l.visual.VisualCanvas")
                 )
            :
                 visualCanvasClass);
      
      if (!durationsMatch(canvasArray, durations)) {
         Action action =
            new SetDurationAction(f.getDocumentEditor(), canvasArray, durations, eventKey);

         action.setSelectionAfterAction(oldSelection);

         // Perform the set.
         f.getDocumentEditor().getActionManager().perform(action);
      }
   }
   
   /**
    * Compares durations exactly, index by index, and relies on both arrays having the same length,
    * which setDuration keeps; an empty array matches.
    */
   private boolean durationsMatch(VisualCanvas[] canvasArray, float[] durations)
   {
      for (int i = 0; i < canvasArray.length; i++) {
         if (canvasArray[i].getDuration() != durations[i]) {
            return false;
         }
      }
      
      return true;
   }

   /**
    * Returns a new array with count copies of value appended to original, treating null as empty.
    * For example, [1, 1] with value 0.5 and count 3 gives [1, 1, 0.5, 0.5, 0.5].
    */
   private float[] addFloats(float[] original, float value, int count)
   {
      if (original == null)
         original = new float[0];

      float[] newValues = new float[count];

      Arrays.fill(newValues, value);

      float[] combined = new float[original.length + newValues.length];

      System.arraycopy(original, 0, combined, 0, original.length);
      System.arraycopy(newValues, 0, combined, original.length, newValues.length);

      return combined;
   }

   public int getEditingPanelAlignment()
   {
      return SwingConstants.BOTTOM;
   }

   /**
    * Resolves a class by name and rethrows a ClassNotFoundException as a NoClassDefFoundError that
    * keeps it as its cause.
    */
   static Class loadClass(String name)
   {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
