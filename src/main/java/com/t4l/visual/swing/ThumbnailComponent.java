package com.t4l.visual.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component that draws a thumbnail image from the VisualCanvasGroup
 * or VisualCanvas specified.  The drawing process might be done in
 * a second thread.
 */
class ThumbnailComponent extends JComponent {
  
  private final VCGList list;
  int lastTextOffset = -1;
  VisualDocumentEditor docEditor;

  public ThumbnailComponent(VisualDocumentEditor docEditor, VCGList list) {
    super();
    this.list = list;
    this.docEditor = docEditor;
  }

  DocumentNode n;
  boolean selected = false;
  boolean focused = false;

  /**
   * Sets the object that this component should draw when it's asked
   * to draw it.
   * @param node the object to render
   */
  public void setObject(DocumentNode node) {
    n = node;
    // Placeholder size; the renderer overwrites it with its own preferred size on every call.
    setPreferredSize(new Dimension(5, 5));
    // Groups are shown by their first descendant that is not a group, following child 0 at each
    // level.
    while (node instanceof VisualCanvasGroup)
      node = node.getChildAt(0);
    if (node instanceof VisualCanvas) {
      VisualCanvas vc = (VisualCanvas) node;
      if (!vc.hasThumbnail())
        // make sure there is a job that will render this canvas,
        // at low priority.
        RenderThumbnailJob.guaranteeJobFor(
            list.frame,
            vc,
            VisualCanvas.DEFAULT_TICK,
            0,
            null,
            null,
            list.myImageFactory);
    }
  }

  /**
   * Sets whether or not this component is drawing itself selected.
   * <i>This does not affect whether or not this component is actually
   * selected.</i>
   */
  public void setSelected(boolean b) {
    selected = b;
  }

  /**
   * Sets whether or not this component is drawing itself focused.
   * <i>This does not affect whether or not this component is actually
   * focused.</i>
   */
  public void setFocused(boolean b) {
    focused = b;
  }

  /**
   * Listens for state changes in RenderThumbnailJobs we're interested
   * in.  When that happens, we need to schedule the repaint code to be run
   * in the event dispatching thread.
   */
  ChangeListener repaintThumbJobListener = new ChangeListener() {
    // Jobs may report progress off the event thread, so the repaint is handed to invokeLater
    // instead of touching the list here.
    public void stateChanged(ChangeEvent e) {
      RenderThumbnailJob j = (RenderThumbnailJob) e.getSource();
      VisualCanvas vc = j.getCanvas();
      SwingUtilities.invokeLater(new RepaintCanvas(vc));
    }
  };

  /**
   * Sets off a request to repaint the thumbnail image for the
   * specified canvas.  This must be run in the event dispatching thread.
   */
  class RepaintCanvas implements Runnable {

    VisualCanvas vc;

    public RepaintCanvas(VisualCanvas vc) {
      this.vc = vc;
    }

    /**
     * Repaints only the first row whose node descends to this canvas, then stops; if no row
     * matches, nothing is repainted.
     */
    public void run() {
      ListModel model = list.getModel();
      for (int i=0; i < model.getSize(); i++) {
          DocumentNode obj = (DocumentNode) model.getElementAt(i);
          while (obj instanceof VisualCanvasGroup)
            obj = obj.getChildAt(0);
          if (obj == vc) {
            Rectangle r = list.getCellBounds(i, i);
            list.repaint(r);
            return;
          }
      }
    }
  }

  /**
   * Checks all visible thumbnails in this JList for RenderThumbnailJobs
   * and sets them to high priority, so that they're rendered sooner.
   */
  private void reprioritizeRenderJobs() {
    // The job snapshot is taken first so that every job not matched to a visible row is left in
    // the array and demoted below.
    int firstIndex = list.getFirstVisibleIndex();
    int lastIndex = list.getLastVisibleIndex();
    RenderThumbnailJob[] jobs = RenderThumbnailJob.getJobs(list.frame);
    for (int i = firstIndex; i <= lastIndex; i++) {
      DocumentNode v = (DocumentNode) list.getModel().getElementAt(i);
      while (v instanceof VisualCanvasGroup)
        v = v.getChildAt(0);
      if (v instanceof VisualCanvas) {
        VisualCanvas vc = (VisualCanvas) v;
        RenderThumbnailJob j = RenderThumbnailJob.getJob(list.frame, vc, 0);
        if (j == null)
          continue;
        j.addChangeListener(repaintThumbJobListener);
        j.setPriority(100);
        for (int k = 0; k < jobs.length; k++) {
          // Clearing the matched entry spares this job from the demotion pass that follows.
          if (jobs[k] != null && jobs[k].getCanvas() == vc)
            jobs[k] = null;
        }
      }
    }
    // we must now set any jobs still in this array to low priority
    for (int i = 0; i < jobs.length; i++) {
      if (jobs[i] != null) {
          jobs[i].setPriority(0);
      }
    }
  }

  /**
   * Returns an array of all VisualCanvas objects within the specified
   * array of VisualComponents.
   */
  private static VisualCanvas[] getCanvases(VisualComponent vc[]) {
    // Two passes, counting then filling, size the array exactly and keep the canvases in page
    // order.
    int ctr = 0;
    for (int i=0; i<vc.length; i++)
      if (vc[i] instanceof VisualCanvas)
        ctr++;
    VisualCanvas[] r = new VisualCanvas[ctr];
    ctr = 0;
    for (int i=0; i<vc.length; i++)
      if (vc[i] instanceof VisualCanvas)
        r[ctr++] = (VisualCanvas) vc[i];
    return r;
  }

  /**
   * Returns an array of BufferedImages that should be drawn over
   * each other in order to create the thumbnail.  Most of the time
   * there will be a single-element array.  In the case where this
   * ThumbnailComponent represents the second VisualCanvas on a page
   * with exactly 3 total VisualCanvas objects, this function will
   * return three images, one for each canvas on that page.  The 0th
   * index should go on the bottom of the rendering stack.
   */
  protected BufferedImage[] getThumbnailImages(Dimension imageSize) {
    // descend through any groups to the first VisualCanvas represented
    // by this ThumbnailComponent.
    Vector list = new Vector();
    DocumentNode t = n;
    while (t instanceof VisualCanvasGroup)
      t = t.getChildAt(0);
    if (t instanceof VisualCanvas) {
      VisualCanvas vc = (VisualCanvas) t;
      // The cache state is recorded so that it can be restored after the thumbnail calls below.
      boolean wasCached = vc.isCached();
      boolean renderThumbnail = vc.isDirty();
      // A dirty canvas is re-rendered, unless its last child is a VisualShape that is not
      // finished; then the previous thumbnail is reused.
      int cc = vc.getChildCount();
      if (vc.getChildAt(cc - 1) instanceof VisualShape)
        renderThumbnail = ((VisualShape) vc.getChildAt(cc - 1)).isFinished();
      int[] pageIndex = docEditor.getPageIndexForComponent(vc);
      boolean foundLayers = false;
      if (pageIndex.length > 0) {
        VisualComponent[] components = docEditor.getPage(pageIndex[0]);
        VisualCanvas[] canvases = getCanvases(components);
        // Only the middle canvas of a page holding exactly three canvases is drawn as a stack of
        // all three, bottom first.
        if ((canvases.length == 3) && (vc == canvases[1])) {
          foundLayers = true;
          for (int i = 0; i < canvases.length; i++) {
            if (renderThumbnail)
              list.add(canvases[i].getThumbnail(null, null, false));
            else
              list.add(canvases[i].getLastThumbnail(null, null, false, null));
          }
        }
      }
      if (!foundLayers) {
        if (renderThumbnail)
          list.add(vc.getThumbnail(null, null, false));
        else
          list.add(vc.getLastThumbnail(null, null, false, null));
      }
      // Restores caching if producing the thumbnail dropped it.
      if (!vc.isCached() && wasCached)
        vc.cache();
    } else {
      // A node that never reaches a canvas gets an empty group image of the requested size.
      list.add(
          this.list.createEmptyGroupThumbnail(
              new Dimension(imageSize.width, imageSize.height)));
    }
    return (BufferedImage[]) list.toArray(new BufferedImage[list.size()]);
  }

  Color selectedColor =
    MiscAWT.getColor(SystemColor.textHighlight, Color.white);

  /**
   * The TextBox used to draw the name below the thumbnail.
   */
  SimpleTextBox stb = new SimpleTextBox("Default", 11, "Text", Color.black, true);

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (n == null) {
      return;
    }
    Graphics2D g2 = (Graphics2D) g;
    Rectangle bounds = getBounds();
    // The height leaves room below the thumbnail for the label. With pads of 4 and a height of
    // 120: 120 - 2*(4+4) - 1 = 103.
    Rectangle cellBounds =
      new Rectangle(
        list.pad.left,
        list.pad.top,
        bounds.width - list.pad.left - list.pad.right,
        bounds.height - 2 * (list.pad.bottom + list.pad.top) - 1);
    Dimension d = list.getThumbnailSize(n, cellBounds);
    Rectangle thumbnailBounds = new Rectangle(
        (int)cellBounds.getCenterX() - d.width/2, (int)cellBounds.getCenterY() - d.height/2,
        d.width, d.height);
    if (d.width > 0 && d.height > 0) {
      BufferedImage[] bi = getThumbnailImages(d);
      // draw a soft outline around the image, or the focus ring when selected
      if (!selected) {
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(0, 0, 0, 20));
        g2.setStroke(new BasicStroke(2));
        g2.draw(
          new RoundRectangle2D.Float(
            thumbnailBounds.x - 2,
            thumbnailBounds.y - 1,
            d.width + 3,
            d.height + 2,
            3.0f,
            3.0f));
        g2.setColor(new Color(0, 0, 0, 30));
        g2.setStroke(new BasicStroke(1));
        g2.draw(
          new RoundRectangle2D.Float(
            thumbnailBounds.x - 1,
            thumbnailBounds.y,
            d.width + 1,
            d.height + 0,
            3.0f,
            3.0f));
      } else {
        MiscAWT.paintFocus(
          g2,
          new RoundRectangle2D.Float(
            thumbnailBounds.x - 1,
            thumbnailBounds.y,
            thumbnailBounds.width + 1,
            thumbnailBounds.height + 0,
            3.0f,
            3.0f));
      }
      // fill in white
      g.setColor(Color.white);
      g.fillRect(thumbnailBounds.x, thumbnailBounds.y, thumbnailBounds.width, thumbnailBounds.height);
      if (bi != null) {
        for (int i=0; i<bi.length; i++) {
          // Scales each image to the thumbnail size, e.g. a 400-pixel-wide image in an 80-pixel
          // box gives 0.2.
          float scaleX = (float) d.width / (float) bi[i].getWidth();
          float scaleY = (float) d.height / (float) bi[i].getHeight();
          int offX = cellBounds.width/2 - d.width/2 + cellBounds.x;
          int offY = cellBounds.height/2 - d.height/2 + cellBounds.y;
          g2.translate(offX, offY);
          g2.scale(scaleX, scaleY);
          g2.setRenderingHints(VisualCanvas.qualityHints);
          g2.drawImage(bi[i], 0, 0, null);
          // The scale and then the translation are undone in reverse order, so each layer starts
          // from the same transform.
          g2.scale(1.0f / scaleX, 1.0f / scaleY);
          g2.translate(-offX, -offY);
          // Each image is checked back into the factory once it is drawn, and its slot is cleared.
          if (list.myImageFactory != null)
            list.myImageFactory.checkinImage(bi[i]);
          bi[i] = null;
        }
      }
      // shorten the label until it fits.
      String s = n.getName();
      // An empty name is replaced by a space so that the label still has text to measure.
      if (s.length() == 0)
        s = " ";
      stb.setText(s);
      float height = stb.getHeight(g2, list.getWidth());
      float width = stb.getWidth(g2);
      // Ends at "..." at the latest. "Blue Sky Page" gives "Blue Sky...", then "Blue...", then
      // "Blu...".
      while (width >= cellBounds.width && !s.equals("...")) {
        // first remove from the last space to the end, unless there's no such space,
        // in which case, cut off the last 4 characters.
        if (s.indexOf(' ') != -1) {
          s = s.substring(0, s.lastIndexOf(' ')) + "...";
        } else {
          if (s.length() > 5) {
            s = s.substring(0, s.length() - 4) + "...";
          } else {
            s = "...";
          }
        }
        stb.setText(s);
        width = stb.getWidth(g2);
      }
      // draw the text centered.
      lastTextOffset = d.height + 3 + list.pad.top;
      stb.setBounds(
             list.pad.left - 5,
             list.pad.top + cellBounds.height + 3,
             cellBounds.width + 10,
             height);
      stb.setHorizontalAlignment(0.5f);
      stb.setVerticalAlignment(0.0f);
      stb.draw(g2, false, false);
      // draw the text highlight rectangle
      if (!list.isOpaque()) {
        g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle2D textBounds = stb.getBounds();
        Shape textBackground = new RoundRectangle2D.Float(
                 (float) textBounds.getX() - 3,
                 (float) textBounds.getY() - 3,
                 (float) textBounds.getWidth() + 6,
                 (float) textBounds.getHeight() + 6,
                 8f,
                 8f);
        // DstOver paints the highlight behind the text already drawn; the composite is reset to
        // SrcOver afterwards.
        g2.setComposite(AlphaComposite.DstOver);
        g2.setColor(new Color(0, 0, 0, 50));
        g2.draw(textBackground);
        g2.setColor(SystemColor.textHighlight);
        g2.fill(textBackground);
        g2.setComposite(AlphaComposite.SrcOver);
      }
      // draw the decorations
      Rectangle decorationBounds = new Rectangle(list.pad.left, list.pad.top, cellBounds.width, cellBounds.height);
      list.paintDecorations(g2, list, n, decorationBounds, stb.getBounds());
      // while dragging to reorder in an opaque list, cover the cells
      // being dragged with a translucent white overlay.
      if (list.isOpaque() && list.isDraggingNow() && list.getIndicatedPosition() != -1) {
        Object[] dragging = list.getDraggingObjects();
        for (int i=0; i<dragging.length; i++)
          if (n == dragging[i]) {
            g2.setColor(new Color(255, 255, 255, 200));
            g2.fillRect(0, 0, list.getWidth(), list.getHeight());
          }
      }
    }
    if (Debugger.getMask(Debugger.REPAINT_MASK)) {
      // In repaint debugging each paint tints the cell a different hue, stepping by 0.27 and
      // wrapping to 0 once past 1.0, so that successive repaints can be told apart.
      VCGList.hue += 0.27f;
      if (VCGList.hue > 1.0f)
        VCGList.hue = 0.0f;
      Color c = Color.getHSBColor(VCGList.hue, 1f, 1f);
      c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
      g.setColor(c);
      g.fillRect(0, 0, list.getWidth(), list.getHeight());
    }
  }

}
