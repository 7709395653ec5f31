/*
 * Copies the current canvas's background fill to every other unlocked canvas in the root canvas
 * group. SimplePanel holds a single button, and updatePanel recomputes its enabled state from the
 * selection. Pressing the button runs the shared actionListener, which builds and performs one
 * SetFillAction.
 */
package com.t4l.frames.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Canvas background apply to all editor
 * 
 */
public class FRCanvasApplyToAllEditor extends Editor
{
   SimplePanel simplePanel;
   FRWindow frame;
   
   /**
    * Returns the AudioEntry stored under AudioUtilities.KEY_AUDIO on the component, or null when
    * nothing is stored there.
    */
   public AudioEntry getAudioEntry(VisualComponent c)
   {
      Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
      
      if (obj != null) {
         return (AudioEntry) obj;
      }
      
      return null;
   }
   
   public FRCanvasApplyToAllEditor(FRWindow frame)
   {
      super(frame);

      this.frame = frame;

      simplePanel = new SimplePanel();
   }
   
   /**
    * Never shown in capture mode; otherwise defers to acceptsAllInSelection(true).
    */
   public boolean acceptsSelection()
   {
      if (frame.isCaptureMode())
         return false;

      return acceptsAllInSelection(true);
   }

   /**
    * Only canvases are accepted, and transition canvases are excluded because they are tested
    * before the general VisualCanvas case.
    */
   public boolean acceptsObject(DocumentNode obj)
   {
      if (obj instanceof TransitionCanvas)
         return false;
      
      if (obj instanceof VisualCanvas)
         return true;
      
      return false;
   }
   
   class SimplePanel extends JPanel
   {
      LocalizedButton applyToAllButton = new LocalizedButton("Frames.addToAllEditorApplyToAllButton");

      /**
       * Disables the button while the leading text box, or the text box inside a leading scroll
       * pane, is being edited. It is also disabled when there is no root group or the group holds
       * exactly one canvas, leaving no other canvas to copy to.
       */
      public void updatePanel()
      {
         Object obj = frame.getSelectionModel().getLeadingSelection();
         
         if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);
         
         boolean enabled = true;
         
         if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox) obj;
            
            enabled = !t.isEditing();
         }
         
         if (enabled) {
            VisualCanvasGroup group = frame.visualRoot;
            
            if (group == null || group.getCanvasCount() == 1) {
               enabled = false;
            }
         }
         
         applyToAllButton.setEnabled(enabled);
      } 

      public SimplePanel()
      {
         super(new GridBagLayout());

         GridBagConstraints c = new GridBagConstraints();

         c.fill = GridBagConstraints.NONE;
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1.0;
         c.weighty = 0.0;
         c.anchor = GridBagConstraints.CENTER;
         c.insets = normalInsets;

         add(applyToAllButton, c);

         applyToAllButton.addActionListener(actionListener);

         applyToAllButton.setToolTipText(Strings.DEFAULT,
            "Frames.addToAllEditorApplyToAllTooltip");
      }
   }

   ActionListener actionListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         // Gathers every canvas in the root group except the current one and any locked one. If
         // none remain, for example with two canvases where the second is locked, a
         // RuntimeException with a localized message is thrown before the fill is even read.
         VisualCanvasGroup group = frame.visualRoot;
         int c = group.getCanvasCount();
         VisualCanvas curCanvas = frame.getCanvas();
         Vector v = new Vector();

         for (int i = 0; i < c; i++) {
            VisualCanvas nc = group.getCanvas(i);

            if (curCanvas != nc &&
                !nc.isLocked()) {
               v.add(nc);
            }
         }
         
         DocumentNode[] canvases = (DocumentNode[]) 
            v.toArray(new DocumentNode[v.size()]);
         
         if (canvases.length == 0)
            throw new RuntimeException(
               Strings.Get("Frames.addToAllEditorCanvasLockedError"));
         
         Paint newPaint = curCanvas.getFill();
         
         // Determine whether or not the fill is active
         boolean active = curCanvas.isFillActive();

         // A null fill leaves every canvas unchanged.
         if (newPaint == null)
            return;
         
         // Create the editing SetFillAction
         try {
            SetFillAction fillaction = new SetFillAction(frame.getDocumentEditor(),
                  canvases, newPaint, active, null);

            // Keeps the selection as it was before the action once the action completes.
            fillaction.setSelectionAfterAction(
               fillaction.getSelectionBeforeAction());
            
            frame.getActionManager().perform(fillaction);
         } catch (Exception e2) {
            e2.printStackTrace();
         }
      } 
   };

   public JComponent[][] getComponents()
   {
      return new JComponent[][] { { simplePanel }, };
   } 

   public void updateComponents()
   {
      simplePanel.updatePanel();
   }
   protected boolean postEvent(HasText[] array){
      return false;
   }
}
