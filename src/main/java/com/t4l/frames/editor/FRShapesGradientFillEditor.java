/*
 * Gradient fill editor for VisualShape objects in the frame window. It is shown only in freehand,
 * polygon and shape modes, and not when the shape tool's current shape reports itself as a line.
 * getLeadFillable picks the fill target in this order: a finished selected shape, then the shape
 * being drawn in one of those modes, then the recorded paint container. getPaint and isFillActive
 * read the finished shape when there is one and otherwise the recorded container.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;

/**
 * A specialized Gradient Fill Editor for a VisualShape or other shapes in FRWindow.
 *
 */
public class FRShapesGradientFillEditor extends BasicGradientFillableEditor
{
   public FRShapesGradientFillEditor( ApplicationFrame appFrame )
   {
      super( appFrame, true, true );
   }

   /**
    * A missing window or canvas panel yields NO_MODE instead of failing.
    */
   public int getMode()
   {
      if(appFrame == null|| appFrame.getVisualCanvasPanel() == null )
         return VisualCanvasPanel.NO_MODE;
      return appFrame.getVisualCanvasPanel().getMode();
   }

   @Override
   public boolean acceptsObject(DocumentNode obj)
   {
      return obj instanceof VisualShape;
   }

   public boolean shouldShow()
   {
      // Capture mode or a missing canvas panel hides the editor before any mode test runs.
      if( appFrame.isCaptureMode() || appFrame.getVisualCanvasPanel() == null)
         return false;
      if( appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE ) {
         // In shape mode with a shape that implements IsLine, visibility is the negation of
         // isLine(): a line hides the editor, while a rectangle or any other non-line shape shows
         // it.
         if( appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE &&
             appFrame.getVisualCanvasPanel().getShape() instanceof IsLine ) {
            return !appFrame.getVisualCanvasPanel().getShape().isLine();
         }
         return true;
      }
      return false;
   }

   public boolean chooseTexturePaintFile()
   {
      return chooseTexturePaintFile( true );
   }

   // BasicGradientFillableEditor

   public com.t4l.awt.Fillable getLeadFillable()
   {
      Object obj = super.getLeadFillable();
      // An unfinished selected shape falls through to the mode-based choice below.
      if(obj instanceof VisualShape && ((VisualShape)obj).isFinished())
      {
         return (com.t4l.awt.Fillable)obj;
      }
      // The braced block is the body of the inner mode test, so it runs only when the window and
      // canvas panel exist and one of the three drawing modes is active.
      if( appFrame != null && appFrame.getVisualCanvasPanel() != null)
         if( appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
         appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)
      {
      com.t4l.visual.VisualMember shape;
      shape = appFrame.getVisualCanvasPanel().getModeShape();
      // A mode shape that is null or not Fillable falls through to the recorded paint container.
      if(shape instanceof com.t4l.awt.Fillable )
         return (com.t4l.awt.Fillable)shape;
      }

      return getRecordedPaintContainer();
   }

   public java.awt.Paint getPaint()
   {
      // With no selected document editor, black is returned.
      DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
      if(docEditor == null)
         return Color.black;

      Object obj = getLeadFillable();
      if(obj instanceof VisualShape && ((VisualShape)obj).isFinished())
         return ((VisualShape)obj).getFill();
      // When the lead is an in-progress mode shape, the paint still comes from the recorded
      // container, not from that shape.
      HasOptionalFill hof = getRecordedPaintContainer();
      return hof.getFill();
   }

   public boolean isFillActive()
   {
      Object obj = getLeadFillable();
      if( obj instanceof VisualShape && ((VisualShape)obj).isFinished())
         return ((VisualShape)obj).isFillActive();
      HasOptionalFill hof = getRecordedPaintContainer();
      return hof.isFillActive();
   }

   public void updateComponents()
   {
      // actionUpdate runs before the parent refreshes its components.
      actionUpdate();
      super.updateComponents();
   }
}
