/*
 * Draws each table cell as a small thumbnail of a VisualComponent into one reusable ARGB image,
 * which the label's icon wraps. getTableCellRendererComponent redraws that image through
 * updatePreview on every call and then picks the colors: blue with white text when the component
 * or one of its children is selected, and otherwise the component's "indicated" color or white.
 * Because every cell shares the one preview buffer, each render overwrites the last thumbnail. The
 * label therefore has to be painted before the next render call.
 */
package com.t4l.plaf.table;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that shows a small preview icon of a visual component.
 */
public class IconFormatCellRenderer extends JLabel implements TableCellRenderer
{
  /**
   * The single image that every rendered cell draws into. The ImageIcon set in the constructor
   * wraps it, so changing its pixels changes what the label paints.
   */
  BufferedImage preview;

  /**
   * Loaded on the first text-box or scroll-pane preview and reused after that.
   */
  BufferedImage textIcon;

  boolean textLayerAdded = false;

  /**
   * With these 35x35 defaults, updatePreview fits the content into a 29x35 area that starts at
   * x=4, so the square side z is 29.
   */
  int previewWidth = 35;

  int previewHeight = 35;

  Color shadow = new Color(200, 200, 200);

  Color selshadow = new Color(150, 150, 150);

  protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

  public static final Color MID_BLUE = new Color(152, 184, 254);

  public static int WIDTH = 41;

  public IconFormatCellRenderer()
  {
    super();
    setOpaque(true);
    setBorder(noFocusBorder);
    // Allocated once here; updatePreview clears and redraws this image instead of making a new one
    // for each cell.
    preview = new BufferedImage(previewWidth, previewHeight,
        BufferedImage.TYPE_INT_ARGB);
    setIcon(new ImageIcon(preview));
  }

  /**
   * Returns this JLabel. If the component has an "indicated" color, the
   * background of the cell is set to this color.
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean selected, boolean hasFocus, int row, int column)
  {
    VisualComponent vc = (VisualComponent) value;
    // Replaces the table's selection flag, so highlighting follows the component's own state
    // (selected, or parent of a selected component) rather than the row selection.
    selected = vc.isSelected() || vc.isParentOfSelected();
    updatePreview(vc);
    if (selected)
    {
      setBackground(MID_BLUE);
      setForeground(Color.WHITE);
    }
    else
    {
      if (vc.getValue("indicated") == null)
      {
        setBackground(Color.WHITE);
      }
      else
      {
        // use the component's indicator color
        setBackground((Color) vc.getValue("indicated"));
      }
      setForeground(Color.BLACK);
    }
    return this;
  }

  /**
   * Synchronized because every call draws into the same shared preview buffer.
   */
  private synchronized void updatePreview(VisualComponent vc)
  {
    boolean isText = (vc instanceof VisualTextBox)
        || (vc instanceof VisualScrollPane);
    // A null component returns before clearing, which leaves the previous thumbnail in the buffer.
    if (vc == null)
      return;
    Graphics2D g = preview.createGraphics();

    // First clear the image to transparent
    Composite c = g.getComposite();
    // DstOut with an opaque fill removes the destination alpha wherever it paints, so the whole
    // buffer becomes fully transparent before the new thumbnail is drawn.
    g.setComposite(AlphaComposite.DstOut);
    g.fillRect(0, 0, preview.getWidth(), preview.getHeight());
    g.setComposite(c);

    g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
        VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
    int zx = previewWidth - 6;
    int zy = previewHeight;
    int x = 4;
    int y = 0;
    // z is the side of the square the content is scaled into; with the defaults, zx=29 and zy=35
    // give z=29.
    int z = Math.min(zx, zy);
    Rectangle r = new Rectangle(x, y, zx, zy);
    try
    {
      AffineTransform oldT = g.getTransform();
      AffineTransform t = new AffineTransform();
      Rectangle2D r2 = vc.getCanvas().getBounds();
      if (isText)
      {
        // Text layers use a square of the larger side (height one less) so the icon is not
        // stretched; for example, 100x40 bounds become 100x99, shifted right by 1.
        double b = Math.max(r2.getWidth(), r2.getHeight());
        r2 = new Rectangle2D.Double(r2.getX() + 1, r2.getY(), b, b - 1);
      }
      // Scales the larger side to z; for example, 200x100 bounds give ratio 29/200 = 0.145, so the
      // content becomes 29x14.5.
      double ratio = (double) z / Math.max(r2.getWidth(), r2.getHeight());
      // Centers the scaled content in r: for 29x14.5, x = 4 - (29-29)/2 = 4 and y = 0 -
      // (14.5-35)/2 = 10.25.
      t.translate(r.x - (ratio * r2.getWidth() - r.width) / 2, r.y
          - (ratio * r2.getHeight() - r.height) / 2);
      t.scale(ratio, ratio);
      // Applied first to each point, so the bounds' origin moves to 0,0 before scaling and
      // centering.
      t.translate(-r2.getX(), -r2.getY());
      AffineTransform t2 = new AffineTransform(oldT);
      t2.concatenate(t);
      g.setTransform(oldT);
      // Mapping r2 through the full device transform t2 and back through the inverse of oldT gives
      // the outline in oldT's user space, so it can be filled and stroked with oldT in place.
      Shape shape = t2.createTransformedShape(r2);
      shape = oldT.createInverse().createTransformedShape(shape);
      if (isText)
      {
        // The resource is looked up relative to LinkedCellRenderer's package.
        if (textIcon == null)
          textIcon = ImageUtilities
              .createBufferedImage(LinkedCellRenderer.class
                  .getResource("resources/textLayerIcon.png"));
        g.setColor(Color.white);
        g.fill(shape);
        Rectangle2D r3 = shape.getBounds2D();
        // Stretches the icon over the outline's bounds, truncating each value to an int.
        g.drawImage(textIcon, (int) r3.getX(), (int) r3.getY(), (int) r3
            .getWidth(), (int) r3.getHeight(), null);
      }
      else if (vc instanceof VisualCanvas)
      { //in this case, shape is a scaled copy of the canvas' shape
        g.setTransform(oldT); // change back to
                              // normal
        VisualCanvas canvas = (VisualCanvas) vc;
        // Rounds the thumbnail size to the nearest pixel: 200 * 0.145 + 0.5 = 29.5, which becomes
        // 29.
        Dimension d = new Dimension((int) ((canvas.getWidth() * ratio) + 0.5),
            (int) ((canvas.getHeight() * ratio) + 0.5));
        BufferedImage bi = canvas.getThumbnail(null, d, false);
        Point2D p = new Point2D.Float(0, 0);
        // Mapping the origin through t finds where the canvas's top-left lands in the preview.
        t.transform(p, p);
        g.translate(p.getX(), p.getY());
        // These factors stretch the thumbnail to d in case getThumbnail returns an image of
        // another size.
        float scaleX = (float) d.getWidth() / bi.getWidth();
        float scaleY = (float) d.getHeight() / bi.getHeight();
        g.scale(scaleX, scaleY);
        g.drawImage(bi, 0, 0, null);
        g.setTransform(oldT);
        ImageUtilities.checkinImage(bi);
      }
      else
      {
        // Anything that is not a text layer or a canvas must be a VisualMember, or this cast
        // throws ClassCastException.
        VisualMember m = (VisualMember) vc;
        g.setTransform(oldT); // change back to normal
        g.setColor(Color.white);
        g.fill(shape);
        // The member paints in canvas coordinates under t2, and the clip r2 is set in those same
        // coordinates, so content outside the canvas bounds is cut off.
        g.setTransform(t2); // temporarily change transform while painting
        g.setClip(r2);
        m.paint(g, false, true, true);
        g.setTransform(oldT); // change back to normal
      }

      // Draw the black border
      g.setClip(null);
      g.setColor(Color.black);
      // On Mac the border is the outline's integer bounding rectangle rather than the transformed
      // shape.
      if (OSTricks.usingMac)
      {
        Rectangle sr = shape.getBounds();
        g.drawRect(sr.x, sr.y, sr.width, sr.height);
      }
      else
        g.draw(shape);
      g.dispose();
    }
    catch (NoninvertibleTransformException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Overridden for performance reasons.
   */
  public void validate()
  {
  }

  /**
   * Overridden for performance reasons.
   */
  public void revalidate()
  {
  }

  /**
   * Overridden for performance reasons.
   */
  protected void firePropertyChange(String propertyName, Object oldValue,
      Object newValue)
  {
  }

  /**
   * Overridden for performance reasons.
   */
  public void firePropertyChange(String propertyName, boolean oldValue,
      boolean newValue)
  {
  }

}
