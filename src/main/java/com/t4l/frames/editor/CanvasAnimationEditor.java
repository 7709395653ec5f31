/*
 * Edits the pan-and-zoom animation of selected visual canvases, excluding transition canvases.
 * SimplePanel's checkbox only toggles the active flag through setAnimationActive. Its Edit button
 * switches the canvas panel into pan-and-zoom mode, registers rectangleChangeListener once and
 * shows DetailedPanel. In DetailedPanel the radio buttons and rectangle drags both lead to
 * updatePreview, which first writes the chosen effect to the document through applyEffect and then
 * rebuilds a cached, scaled preview. The target rectangle being edited lives on the current canvas
 * as a transient value under CURRENT_TARGET; each panel's adjusting counter keeps load from
 * feeding its own widget changes back into the document.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.TrivialAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.swing.AnimationPanel;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.text.effects.CanvasAnimationEffectAnimation;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CanvasAnimationEditor extends Editor
{
     SimplePanel        simplePanel   = new SimplePanel();
     DetailedPanel      detailedPanel = null;

     public CanvasAnimationEditor(FRWindow w)
     {
          // The three canvas-panel modes are handed to Editor's constructor; PAN_AND_ZOOM_MODE is
          // the one the Edit button switches to.
          super(w, new int [] { VisualCanvasPanel.NO_MODE, VisualCanvasPanel.CROPPING_MODE, VisualCanvasPanel.PAN_AND_ZOOM_MODE });
          detailedPanel = new DetailedPanel();
          // Every action event from the document manager reloads both panels, so the widgets
          // follow undo, redo and other edits made elsewhere.
          appFrame.getDocumentManager().addActionListener(new ActionListener()
          {
               public void actionPerformed(ActionEvent e)
               {
                    updateComponents();
               }
          });
     }

     public boolean acceptsObject(DocumentNode obj)
     {
          // A TransitionCanvas is a VisualCanvas but is refused, so only plain canvases reach this
          // editor.
          return (obj instanceof VisualCanvas)   && !(obj instanceof TransitionCanvas);
     }

     public JComponent [][] getComponents()
     {
          // Only the simple panel is returned; the detailed panel is reached through showSubpanel
          // from the Edit button.
          return new JComponent [][] { new JComponent [] { simplePanel } };
     }

     public boolean acceptsSelection()
     {
          // In capture mode the editor declines any selection; otherwise every selected node must
          // pass acceptsObject.
          if(appFrame.isCaptureMode()) return false;
          return acceptsAllObjects(appFrame.getSelectionModel().getSelection(),true);
     }

     public void updateComponents()
     {
          simplePanel.load();
          detailedPanel.load();
     }

     public void setAnimationActive(boolean active)
     {
          DocumentNode selection[] = getSelection();
          try
          {
               // The action is created over the whole selection before any canvas is changed and
               // performed afterwards. If creating it throws LockedException, no canvas has been
               // touched yet.
               Action setAnimationActiveAction = new ChangeObjectsAction(appFrame.getDocumentEditor(),selection);
               for(int i = 0; i < selection.length; i++)
               {
                    if(selection[i] instanceof VisualCanvas)
                    {
                         VisualCanvas c = (VisualCanvas) selection[i];
                         // Turning animation on for a canvas without one installs a zoom-in to a
                         // copy of the default rectangle. Because it is a clone, later edits never
                         // reach the shared constant. Turning it off keeps any existing animation
                         // and only clears the active flag.
                         if(!c.hasCanvasAnimation())
                         {
                              // If the canvas doesn't have one yet, set a default one.
                              Rectangle2D defaultTarget = (Rectangle2D) BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE.clone();
                              c.setCanvasAnimation(new ManagedCanvasAnimation(c,BasicCanvasEffects.ZOOM,BasicCanvasEffects.IN,defaultTarget));
                         }
                         ((VisualCanvas) selection[i]).setCanvasAnimationActive(active);
                    }
               }
               appFrame.getActionManager().perform(setAnimationActiveAction);
          }
          catch(LockedException e)
          {
               // A locked document is only reported; nothing is retried and the checkbox is not
               // reset.
               ErrorManager.println(e);
          }
     }

     ChangeListener changeListener = new ChangeListener()
     {
          public void stateChanged(ChangeEvent e)
          {
               // Runs for every model change of the four radio buttons, which Swing fires for
               // arming and pressing as well as selection, so one click can reach updatePreview
               // more than once. Repeats are cheap because applyEffect and getAnimation skip
               // unchanged states.
               MiscAWT.setEnabled(detailedPanel,
                    detailedPanel.onButton.isSelected(),
                    new Component []
                    {
                        detailedPanel.animateLabel,
                        detailedPanel.onButton,
                        detailedPanel.offButton
                    });
               // updatePreview also applies the effect, so every radio-button change outside load
               // can write to the document.
               if(detailedPanel.adjusting > 0) return;
               detailedPanel.updatePreview();
          }
     };

     /**
      * Transient-value key for the rectangle being edited on the current canvas. load,
      * rectangleChangeListener and applyEffect write it; getTargetRectangle reads it.
      */
     final static String CURRENT_TARGET = "CanvasAnimationEditor.CurrentTarget";

     protected class SimplePanel extends JPanel
     {
          /**
           * Raised while load sets the checkbox, so the item listener does not turn that update
           * into a document change.
           */
          int adjusting = 0;

          private LocalizedCheckBox animateCheckBox = new LocalizedCheckBox("CanvasAnimationEditor.Animate");
          private LocalizedButton   editButton      = null;
          private boolean           rectangleListenerAdded = false;

          public SimplePanel()
          {
               super(new GridBagLayout());

               animateCheckBox.setToolTipText(Strings.Get("Frames.panZoomCheckboxTip"));
               editButton = new LocalizedButton("CanvasAnimationEditor.Edit");
               editButton.setToolTipText(Strings.Get("Frames.panZoomEditTip"));

               GridBagConstraints c = new GridBagConstraints();
               c.fill = GridBagConstraints.NONE; c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 1;
               c.anchor = GridBagConstraints.WEST; c.insets = normalInsets;
               add(animateCheckBox,c);
               c.gridx++; c.anchor = GridBagConstraints.EAST; c.fill = GridBagConstraints.NONE;
               add(editButton,c);
               animateCheckBox.addItemListener(new ItemListener()
               {
                    public void itemStateChanged(ItemEvent e)
                    {
                         // Ignores the selection change load makes and acts only on user clicks.
                         if(adjusting > 0) return;
                         setAnimationActive(animateCheckBox.isSelected());
                    }
               });
               editButton.addActionListener(new ActionListener()
               {
                    public void actionPerformed(ActionEvent e)
                    {
                         appFrame.getVisualCanvasPanel().setMode(VisualCanvasPanel.PAN_AND_ZOOM_MODE);
                         // The listener is added at most once for the life of this editor; without
                         // the flag each Edit click would add another copy, and each drag would
                         // apply the effect repeatedly.
                         if(!rectangleListenerAdded)
                         {
                              appFrame.getVisualCanvasPanel().panAndZoomListener.addPropertyChangeListener(rectangleChangeListener);
                              rectangleListenerAdded = true;
                         }
                         appFrame.repaint();
                         showSubpanel(detailedPanel,"CanvasAnimationEditor.Animate");
                    }
               });
          }

          /**
           * Only the first selected node sets the checkbox. With an empty selection, or a first
           * node that is not a VisualCanvas, the checkbox keeps its previous state.
           */
          protected void load()
          {
               DocumentNode selection[] = getSelection();
               adjusting++;
               if(selection.length > 0 && selection[0] instanceof VisualCanvas)
               {
                    VisualCanvas canvas = (VisualCanvas) selection[0];
                    animateCheckBox.setSelected(canvas.isCanvasAnimationActive());
               }
               adjusting--;
          }
     }

     PropertyChangeListener rectangleChangeListener = new PropertyChangeListener()
     {
          public void propertyChange(PropertyChangeEvent e)
          {
               // Skips events raised while DetailedPanel.load is pushing the stored rectangle into
               // the pan-and-zoom listener, so loading does not count as a user edit.
               if(detailedPanel.adjusting > 0) return;
               Rectangle2D targetRectangle = (Rectangle2D) e.getNewValue();
               // Update target value to match.
               VisualCanvas canvas = appFrame.getCanvas();
               // With no current canvas the rectangle is dropped, but the preview and canvas panel
               // are still refreshed.
               if(canvas != null) {
                  canvas.setTransientValue(CURRENT_TARGET,targetRectangle);
                  // Selecting onButton fires changeListener with adjusting at zero, which already
                  // calls updatePreview and applies the effect with the new rectangle.
                  if((! canvas.isCanvasAnimationActive()))
                   {
                       // Turn on animation immediately.
                       detailedPanel.onButton.setSelected(true);
                  }
               }
               // The preview is rebuilt only while the detailed panel is on screen. When hidden,
               // the rectangle stays in CURRENT_TARGET until the next applyEffect.
               if(detailedPanel.isShowing()) {
                   detailedPanel.updatePreview();
               }
               appFrame.getVisualCanvasPanel().repaint();
          }
     };

     /**
      * Behaves like ChangeObjectsAction except that isVisual answers false; applyEffect uses it
      * for each animation change and removal.
      */
     public static class ChangeCanvasAnimationAction extends ChangeObjectsAction
     {
          public ChangeCanvasAnimationAction(DocumentEditor d, DocumentNode [] t) throws LockedException
          {
               super(d,t);
          }

          public ChangeCanvasAnimationAction(DocumentEditor d) throws LockedException
          {
               super(d);
          }

          public boolean isVisual()
          {
               return false;
          }
     }

     protected class DetailedPanel extends JPanel
     {
          int adjusting = 0;
          public void load()
          {
               // Returns before raising adjusting, so a missing canvas leaves the counter balanced
               // and the widgets unchanged.
               if(appFrame.getCanvas() == null) return;
               adjusting++;
               boolean enabled = appFrame.getCanvas().isCanvasAnimationActive();
               boolean zoomOut = false;
               Rectangle2D target = null;
               ManagedCanvasAnimation a = appFrame.getCanvas().getCanvasAnimation();
               if(a != null)
               {
                    // A stored OUT option selects outButton; any other option, or no animation,
                    // selects inButton.
                    zoomOut = StringUtils.equals(a.getOption(),BasicCanvasEffects.OUT);
                    // The target is only taken from animation data that is a Rectangle2D;
                    // otherwise CURRENT_TARGET is cleared to null.
                    if(a.getData() instanceof Rectangle2D)
                    {
                         target = a.getData();
                    }
               }
               // Each setSelected here fires changeListener, which skips updatePreview while the
               // adjusting count is raised. The preview is refreshed below once CURRENT_TARGET is set.
               if(enabled) onButton.setSelected(true); else offButton.setSelected(true);
               if(zoomOut) outButton.setSelected(true); else inButton.setSelected(true);
               
               appFrame.getCanvas().setTransientValue(CURRENT_TARGET,target);
               // The pan-and-zoom listener gets the same rectangle and is active only when the
               // animation is, so applyEffect's off branch later sees an inactive listener and
               // writes nothing.
               appFrame.getVisualCanvasPanel().panAndZoomListener.setTargetRectangle(target);
               appFrame.getVisualCanvasPanel().panAndZoomListener.setActive(enabled);

               // updatePreview is called directly, so the adjusting guard does not stop its
               // applyEffect. When the loaded widgets match the canvas, no change is detected. An
               // active animation whose data is not a rectangle does get the default rectangle
               // written back.
               updatePreview();

               adjusting--;
          }

          AnimationPanel     preview      = new AnimationPanel(null,true,false);
          LocalizedLabel     animateLabel = new LocalizedLabel("CanvasAnimateLabel");
          LocalizedRadioButton onButton       = new LocalizedRadioButton("CanvasAnimateOn");
          LocalizedRadioButton offButton      = new LocalizedRadioButton("CanvasAnimateOff");

          LocalizedLabel     zoomLabel    = new LocalizedLabel("CanvasAnimateZoomLabel");
          LocalizedRadioButton inButton       = new LocalizedRadioButton("CanvasAnimateZoomIn");
          LocalizedRadioButton outButton       = new LocalizedRadioButton("CanvasAnimateZoomOut");
          
          LocalizedLabel     previewLabel = new LocalizedLabel("TextEffectPreviewLabel");

          Insets             normalInsets      = new Insets(3,3,3,3);
          JPanel             previewPanel      = new JPanel();

          Insets             indentInsets = new Insets(3,10,3,3);

          public DetailedPanel()
          {
               setLayout(new GridBagLayout());

               CanvasAnimationManager.initialize();

               GridBagConstraints c = new GridBagConstraints();

               Insets leftInsets = new Insets(normalInsets.top + 4,normalInsets.left,normalInsets.bottom,normalInsets.right);  // Fudge to line up text on left

               c.gridx = 0; c.gridy = 0; c.weightx = 0; c.anchor = GridBagConstraints.WEST; c.gridwidth = 1;    c.weighty = 0;           
               c.insets = normalInsets; c.insets = leftInsets;  add(animateLabel,c); c.gridx++; c.insets = new Insets(normalInsets.top,0,normalInsets.bottom,0);
               add(onButton,c); c.gridx++; c.fill = GridBagConstraints.HORIZONTAL; add(offButton,c);
               c.fill = GridBagConstraints.NONE; c.gridwidth = 1; c.gridx = 0; c.gridy++; c.insets = leftInsets; add(zoomLabel,c); c.insets = new Insets(normalInsets.top,0,normalInsets.bottom,0); c.gridx++;
               add(inButton,c); c.gridx++; c.fill = GridBagConstraints.HORIZONTAL; add(outButton,c);
               // Each group makes its pair exclusive, so selecting one button deselects the other
               // and both fire changeListener.
               ButtonGroup onOffGroup  = new ButtonGroup(); onOffGroup.add(onButton); onOffGroup.add(offButton);
               ButtonGroup inOutGroup  = new ButtonGroup(); inOutGroup.add(inButton); inOutGroup.add(outButton);

               onButton.addChangeListener(changeListener);
               offButton.addChangeListener(changeListener);
               
               inButton.addChangeListener(changeListener);
               outButton.addChangeListener(changeListener);
               
               c.gridwidth = 1;  c.gridy++; c.gridx = 0;  c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.NONE;
               c.insets = leftInsets; add(previewLabel,c);
               c.gridx++; c.anchor = GridBagConstraints.NORTHWEST; c.insets = normalInsets;
               c.anchor = GridBagConstraints.CENTER; c.fill = GridBagConstraints.BOTH; c.gridwidth = 2; add(previewPanel,c);
               c.gridx++;
               // An empty, non-opaque component with weightx 1 takes the leftover width, keeping
               // the controls packed on the left.
               JComponent fluff = new JComponent() {};fluff.setOpaque(false);c.weightx = 1; add(fluff,c);
               previewPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
               previewPanel.setLayout(new GridBagLayout());
               c.insets = new Insets(0,0,0,0);
               c.fill = GridBagConstraints.NONE; c.weightx = 1; c.weighty = 1; c.anchor = GridBagConstraints.CENTER;
               // The preview sits centred in the lowered bevel panel at its own size, since fill
               // is NONE.
               previewPanel.add(preview,c);

               // Any selection change marks the preview stale; updatePreview clears the mark once
               // it installs a new animation.
               getSelectionModel().addChangeListener(new ChangeListener()
               {
                    public void stateChanged(ChangeEvent e)
                    {
                         dirtySelection = true;
                    }
               });

          }

          boolean dirtySelection = false;

          public void applyEffect() {
               // The target is the frame's current canvas, not the selection, so nothing happens
               // when no canvas is shown.
               VisualCanvas target = getTargetCanvas();
               if(target == null) return;
               String effect = null;
               String option = null;
               if(onButton.isSelected())
               {
                    effect = BasicCanvasEffects.ZOOM;
                    option = BasicCanvasEffects.IN;
                    if(outButton.isSelected()) option = BasicCanvasEffects.OUT;
                    appFrame.getVisualCanvasPanel().panAndZoomListener.setActive(true);
                    // A new effect gets the default target, as the simple checkbox gives it.
                    if(getTargetRectangle() == null)
                    {
                         target.setTransientValue(CURRENT_TARGET,BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE.clone());
                         appFrame.getVisualCanvasPanel().panAndZoomListener.setTargetRectangle(getTargetRectangle());
                    }
                    // An action is created only when the canvas has no animation or its name,
                    // option or rectangle differs. ObjectUtils.equals treats two null rectangles
                    // as equal, so repeated preview refreshes with the same settings add no undo
                    // steps.
                    if((effect == null && target.getCanvasAnimation() != null)
                    || (effect != null && target.getCanvasAnimation() == null)
                    || (effect != null && !StringUtils.equals(effect,target.getCanvasAnimation().getName()))
                    || (effect != null && !StringUtils.equals(option,target.getCanvasAnimation().getOption()))
                    || (effect != null && !ObjectUtils.equals(getTargetRectangle(),target.getCanvasAnimation().getData())))
                    {
                         try
                         {
                              Action setAnimationAction = new ChangeCanvasAnimationAction(appFrame.getDocumentEditor(),new VisualCanvas [] { target });
                              // The current selection is restored after the action, so undo or
                              // redo returns to the same nodes.
                              setAnimationAction.setSelectionAfterAction(getSelection());
                              target.setCanvasAnimationActive(effect != null);
                              target.setCanvasAnimation(new ManagedCanvasAnimation(target,effect,option,getTargetRectangle()));
                              appFrame.getActionManager().perform(setAnimationAction);
                         }
                         catch(LockedException e)
                         {
                              ErrorManager.println(e);
                         }
                    }
               }
               else if(appFrame.getVisualCanvasPanel().panAndZoomListener.isActive())
               {
                    appFrame.getVisualCanvasPanel().panAndZoomListener.setActive(false);
                    try
                    {
                         Action setAnimationAction = new ChangeCanvasAnimationAction(appFrame.getDocumentEditor(),new VisualCanvas [] { target });
                         setAnimationAction.setSelectionAfterAction(getSelection());
                         target.setCanvasAnimationActive(false);
                         // The detailed off choice removes the animation entirely, unlike the
                         // simple checkbox, which keeps it and only clears the active flag.
                         target.setCanvasAnimation(null);
                         appFrame.getActionManager().perform(setAnimationAction);
                    }
                    catch(LockedException e)
                    {
                         ErrorManager.println(e);
                    }
               }
          }

          private String lastKey = "";
          private void updatePreview()
          {
               // The effect is applied first, so the preview shows what the document now holds.
               applyEffect();
               VisualCanvas target = getTargetCanvas();
               if(target == null) return;
               int maxWidth = 100;
               int maxHeight = 75;
               FRWindow w = (FRWindow) appFrame;
               // Height-to-width ratio of the visual root; the preview fits inside 100 by 75 with
               // that shape. For 1000 by 500 the ratio is 0.5 and 0.5 × 100 = 50 < 75, giving 100
               // by 50. For 800 by 600 it is 0.75 and 75 is not below 75, so the height is 75 and
               // the width (int)(75 / 0.75 + .5) = 100.
               float widthRatio = (float) (w.visualRoot.getHeight()) / w.visualRoot.getWidth();
               Dimension d = new Dimension();
               if(widthRatio * maxWidth < maxHeight)
               {
                    d.width = maxWidth; d.height = (int)(maxWidth * widthRatio + .5);
               }
               else
               {
                    d.height = maxHeight; d.width = (int)(maxHeight / widthRatio + .5);
               }
               Animation animation = getAnimation(d);
               // A null result means the cached animation still fits, so the running preview is
               // kept and dirtySelection stays as it was.
               if(animation == null) return;
               preview.setAnimation(animation);
               preview.start();
               dirtySelection = false;
          }

          public VisualCanvas getTargetCanvas()
          {
               return appFrame.getCanvas();
          }

          private float lastBaseCanvasDuration = -1;
          private VisualCanvas lastBaseCanvas = null;
          private Animation lastBaseAnimation = null;
          private Rectangle2D lastBaseRectangle = null;

          protected ScaledAnimation getAnimation(Dimension size)
          {
               VisualCanvas animatedCanvas = getTargetCanvas();
               if(animatedCanvas == null) return null;

               // Map from object coordinate space into preview space.

               FRWindow w = (FRWindow) appFrame;
               Dimension canvasSize = new Dimension(w.visualRoot.getWidth(),w.visualRoot.getHeight());

               // Per-axis scale from canvas to preview size; a 1000 by 500 root in a 100 by 50
               // preview gives 0.1 on both axes.
               float xScale = (float)size.width / canvasSize.width;
               float yScale = (float)size.height / canvasSize.height;
               
               AffineTransform at = new AffineTransform(new double [] { xScale, 0, 0, yScale, 0, 0 });

               Animation a = null;

               if(onButton.isSelected())
               {
                    // A new effect animation is built only if the cached one has another type,
                    // canvas or duration, or its effect, option or rectangle differs from the
                    // current widgets and CURRENT_TARGET.
                    if(lastBaseAnimation == null
                    || !(lastBaseAnimation  instanceof CanvasAnimationEffectAnimation)
                    || lastBaseCanvas != animatedCanvas
                    || lastBaseCanvasDuration != animatedCanvas.getDuration()
                    || !StringUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getName(),getEffect())
                    || !StringUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getOption(),getOption())
                    || !ObjectUtils.equals(((CanvasAnimationEffectAnimation) lastBaseAnimation).getAnimation().getData(),getTargetRectangle()))
                    {
                         a = new CanvasAnimationEffectAnimation(animatedCanvas,new ManagedCanvasAnimation(animatedCanvas,getEffect(),getOption(),getTargetRectangle()));
                    }
               }
               else
               {
                    // When animation is off, a TrivialAnimation of the canvas is built, and it is
                    // reused until the canvas changes.
                    if(lastBaseAnimation == null
                    || !(lastBaseAnimation  instanceof TrivialAnimation)
                    || lastBaseCanvas != animatedCanvas)
                    {
                         a = new TrivialAnimation(animatedCanvas);
                    }
               }

               // Nothing new was built, so the caller keeps the preview it already has.
               if(a == null) return null;

               lastBaseCanvas = animatedCanvas;
               lastBaseAnimation = a;
               // Duration is stored so that a change in the canvas's length alone forces a rebuild
               // on the next call.
               lastBaseCanvasDuration = lastBaseCanvas.getDuration();
               
               // Only a freshly built base animation is wrapped, at the preview size computed by
               // updatePreview.
               return new com.t4l.animation.ScaledAnimation(a,false,size.width,size.height,true);
          }

          protected Rectangle2D getTargetRectangle()
          {
               // Null when there is no current canvas, or when nothing has been stored under
               // CURRENT_TARGET.
               if(appFrame.getCanvas() != null)
               {
                    return (Rectangle2D) appFrame.getCanvas().getTransientValue(CURRENT_TARGET);
               }
               return null;
          }

          protected String getEffect()
          {
               // Only zoom is offered; the effect name is null whenever animation is switched off.
               if(onButton.isSelected()) return BasicCanvasEffects.ZOOM;
               return null;
          }

          protected String getOption()
          {
               // The option follows the in/out pair only while animation is on; any state other
               // than in gives OUT, and off gives null.
               if(onButton.isSelected())
               {
                    if(inButton.isSelected()) return BasicCanvasEffects.IN;
                    return BasicCanvasEffects.OUT;
               }
               return null;
          }
     }
}
