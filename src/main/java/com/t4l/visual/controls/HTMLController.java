/*
 * Links an HTML text box on a visual canvas to the HTML pane's controller, so the pane can map
 * screen points into the box, repaint screen regions, check focus and use the canvas's input
 * context. The constructor registers listeners that recompute caret visibility when the canvas
 * content panel gains or loses focus, or when the box's "text.box.editing" property changes. Each
 * recomputation walks the whole canvas tree, updating every text box it reaches, not just this
 * one.
 */
package com.t4l.visual.controls;

import com.t4l.swing.html.HTMLPaneController;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputContext;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

class HTMLController
  implements HTMLPaneController
{
  final VisualHTMLTextBox b;
  final VisualCanvasPanel vcp;
  final VisualHTMLTextControls controls;
  
  public HTMLController(VisualHTMLTextControls controls,
    VisualHTMLTextBox tb, VisualCanvasPanel theVcp)
  {
    b=tb;
    this.controls=controls;
    vcp=theVcp;
    
      // Focus is tracked on the content panel, and the caret test below also reads that panel's
      // focus.
      vcp.getContentPanel().addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e)
      { updateCaretVisibility(); }
      
      public void focusLost(FocusEvent e)
      { updateCaretVisibility(); }
    });
      
      b.addPropertyChangeListener(new PropertyChangeListener()
      {
          public void propertyChange(PropertyChangeEvent evt)
          {
              String name=evt.getPropertyName();
              if (name.equals("text.box.editing"))
              {
                  updateCaretVisibility();
              }
          }
      });
  }
  
  
  
  public InputContext getInputContext()
  { return vcp.getInputContext(); }
  
  
  protected void updateCaretVisibility()
  {
    VisualCanvas canvas=vcp.getCanvas();
    updateCaretVisibility(canvas, controls);
  }
  
  
  /**
   * Meant to update the visibility of carets whenever the
   * canvas gains or loses focus.
   */
  protected static void updateCaretVisibility(DocumentNode node, VisualHTMLTextControls controls)
  {
    // A text box ends the search on its branch; its children are not visited.
    if (node instanceof VisualHTMLTextBox)
    {
      VisualHTMLTextBox t=(VisualHTMLTextBox) node;
      // The caret shows only for the focused box, while the panel has focus and the box is
      // editing.
      boolean visible= (
        t==controls.getFocusedTextBox()
        && controls.vcp.getContentPanel().hasFocus()
        && t.isEditing()
      );
      t.getHTMLPane().getCaret().setVisible(visible);
    }
    else
    {
      for (int i=0; i<node.getChildCount(); i++)
        updateCaretVisibility(node.getChildAt(i), controls);
    }
  }
  
  
  public AffineTransform getTransformFromScreen()
  {
    AffineTransform transform=new AffineTransform();
    
    //Add up the offsets within the swing component hierarchy.
    Container c=vcp;
    int 
      dx=0,
      dy=0;
    // The outermost window's x and y are its screen position, so this sum places vcp on screen.
    while (c!=null)
    {
      dx+=c.getX();
      dy+=c.getY();
      c=c.getParent();
    }
    // Each preConcatenate applies its transform after those already added.
      //First add up the transformations of the text box and its ancestors, as painting applies them
      VisualMember m=b;
      while (m!=null)
      {
          // preConcatenate applies ancestor transforms after the box's own, matching the order
          // painting uses from the box outward.
          transform.preConcatenate(m.getTransform());
          if (m.getParent() instanceof VisualMember)
              m=(VisualMember) m.getParent();
          else
              m=null;
      }
      
    transform.preConcatenate(vcp.getRendererTransform());
      transform.preConcatenate(AffineTransform.getTranslateInstance(dx,dy));
      
      
    try
    {
      Rectangle2D r=b.getUntransformedBounds();
      // translate applies before everything added so far, so box-local coordinates are measured
      // from the untransformed bounds' top-left.
      transform.translate(r.getX(),r.getY());
      // The forward transform maps box-local points to screen, so its inverse maps screen points
      // into the box.
      return transform.createInverse();
    }
    catch (NoninvertibleTransformException e)
    { 
        // The checked exception is wrapped because the interface method declares none.
        RuntimeException e2=new RuntimeException(e);
        throw e2;
    }
  }
  
  
  public boolean hasFocus()
  { return vcp.hasFocus(); }
  
  
  public void repaintScreenRect(Rectangle screenRect)
  {
    Point p1=new Point(screenRect.x,screenRect.y);
    Point p2=new Point(screenRect.x+screenRect.width, screenRect.y+screenRect.height);
    // Both corners are converted separately, and the rectangle is rebuilt from them in vcp
    // coordinates.
    SwingUtilities.convertPointFromScreen(p1,vcp);
    SwingUtilities.convertPointFromScreen(p2,vcp);
    Rectangle vcpRect=new Rectangle(p1);
    vcpRect.add(p2);
    vcp.repaint(vcpRect);
  }
}
