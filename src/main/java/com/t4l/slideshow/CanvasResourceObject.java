/*
 * Presents a VisualCanvas as a single library resource. A private ResourceLabel subclass forwards
 * its name, preview and update queries back to the owning object. Previews are thumbnails made
 * from the canvas on request at the label's icon size. Previews always count as up to date, and
 * updating them does nothing but return true.
 */
package com.t4l.slideshow;

import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.visual.VisualCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

class CanvasResourceObject
  extends AbstractSingleResourceObject
{
  ResourceLabel canvasResourceLabel;
  private VisualCanvas canvas;

  /**
   * The label's icon is a placeholder that only reports the label's icon size and paints nothing;
   * the picture comes from getPreview, which delegates to the owner's canvas thumbnail.
   */
  private static class CanvasResourceLabel
    extends ResourceLabel
  {
    CanvasResourceObject sourceObject;

    public CanvasResourceLabel(CanvasResourceObject o)
    {
      sourceObject = o;
    }

    Icon dummyIcon = new Icon() {

      public int getIconHeight()
      {
        return getIconSize().height;
      }

      public int getIconWidth()
      {
        return getIconSize().width;
      }

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
      }
    };

    public Icon getIcon()
    {
      return dummyIcon;
    }

    public Object getObject()
    {
      return sourceObject;
    }

    public BufferedImage getPreview()
    {
      return sourceObject.getPreview();
    }

    public String getText()
    {
      if(sourceObject == null)
        return null;
      return sourceObject.getName();
    }

    protected boolean _isContainer()
    {
      return false;
    }

    public boolean isUpdated()
    {
      return sourceObject.isPreviewUpToDate();
    }

    public boolean updateIcon()
    {
      return sourceObject.updatePreview();
    }
  }

  public String getName()
  {
    return getCanvas().getName();
  }

  public VisualCanvas getCanvas()
  {
    return canvas;
  }

  public Object getObject()
  {
    return getCanvas();
  }

  public boolean isPreviewUpToDate()
  {
    return true;
  }

  public boolean updatePreview()
  {
    return true;
  }

  /**
   * Reads the size from the label, which exists only once the constructor has run.
   */
  protected Dimension getIconSize()
  {
    return canvasResourceLabel.getIconSize();
  }

  protected BufferedImage getPreview()
  {
    // Asks the canvas for a thumbnail at the current icon size without forcing those exact
    // dimensions.
    return getThumbnail(getIconSize(), false);
  }

  protected final BufferedImage getThumbnail(Dimension size, boolean forceDimensions)
  {
    BufferedImage thumbnail = getCanvas().getThumbnail(null, size, forceDimensions);

    return thumbnail;
  }

  public ResourceLabel getResourceLabel()
  {
    return canvasResourceLabel;
  }

  /**
   * The label stores a back-reference to this object, and its preview and name queries reach the
   * canvas through it.
   */
  public CanvasResourceObject(VisualCanvas c)
  {
    canvas = c;

    canvasResourceLabel = new CanvasResourceLabel(this);
  }
}
