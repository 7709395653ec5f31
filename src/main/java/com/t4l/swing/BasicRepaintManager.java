/*
 * A RepaintManager wrapper that forwards every call to the manager captured at construction,
 * changing behaviour only in addDirtyRegion. It also uses the wrapped manager's equality, hash and
 * paint cycle. paintDirtyRegions clears the timestamp table before delegating, so each paint pass
 * starts a new timing window.
 */
package com.t4l.swing;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Delegates everything to the RepaintManager current at construction. After the first paint, a
 * dirty region added on the event dispatch thread to a child of a VisualCanvasPanel forces an
 * immediate paint if that panel was first marked dirty more than threshold ms ago.
 */
public class BasicRepaintManager extends RepaintManager {
  RepaintManager original;

  public BasicRepaintManager(Component c) {
    this.original = RepaintManager.currentManager(c);
  }

  /**
   * Overload for JComponent arguments; both overloads capture the same manager.
   */
  public BasicRepaintManager(javax.swing.JComponent c) {
    this.original = RepaintManager.currentManager(c);
  }

  /**
   * In milliseconds; static, so shared by every instance.
   */
  static long threshold = 50;
  /**
   * Maps a parent container to the time it was first marked dirty since the last paint.
   */
  Hashtable table = new Hashtable();
  boolean paintedYet = false;

  public void addDirtyRegion(JComponent c, int x, int y, int width, int height) {
    original.addDirtyRegion(c, x, y, width, height);
    java.awt.Container container = c.getParent();
    if (container instanceof com.t4l.visual.swing.VisualCanvasPanel && paintedYet) {
      long current = System.currentTimeMillis();
      Long lastPainted = (Long)table.get(container);
      if (lastPainted == null) {
        table.put(container, new Long(current));
      } else if (current - lastPainted > threshold && javax.swing.SwingUtilities.isEventDispatchThread()) {
        paintDirtyRegions();
      }
    }
  }

  public void addInvalidComponent(JComponent c) {
    original.addInvalidComponent(c);
  }

  /**
   * Delegates to the wrapped manager, so a wrapper compares equal to its original.
   */
  public boolean equals(Object o) {
    return original.equals(o);
  }

  public java.awt.Rectangle getDirtyRegion(JComponent c) {
    return original.getDirtyRegion(c);
  }

  public java.awt.Dimension getDoubleBufferMaximumSize() {
    return original.getDoubleBufferMaximumSize();
  }

  public java.awt.Image getOffscreenBuffer(java.awt.Component c, int proposedWidth, int proposedHeight) {
    return original.getOffscreenBuffer(c, proposedWidth, proposedHeight);
  }

  public java.awt.Image getVolatileOffscreenBuffer(java.awt.Component c, int proposedWidth, int proposedHeight) {
    return original.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
  }

  public int hashCode() {
    return original.hashCode();
  }

  public boolean isCompletelyDirty(JComponent c) {
    return original.isCompletelyDirty(c);
  }

  public boolean isDoubleBufferingEnabled() {
    return original.isDoubleBufferingEnabled();
  }

  public void markCompletelyClean(JComponent c) {
    original.markCompletelyClean(c);
  }

  public void markCompletelyDirty(JComponent c) {
    original.markCompletelyDirty(c);
  }

  public void paintDirtyRegions() {
    table.clear();
    paintedYet = true;
    original.paintDirtyRegions();
  }

  public void removeInvalidComponent(JComponent c) {
    original.removeInvalidComponent(c);
  }

  public void setDoubleBufferingEnabled(boolean d) {
    original.setDoubleBufferingEnabled(d);
  }

  public void setDoubleBufferMaximumSize(java.awt.Dimension d) {
    original.setDoubleBufferMaximumSize(d);
  }

  public String toString() {
    return "BasicRepaintManager[ original=" + original.toString() + "]";
  }

  public void validateInvalidComponents() {
    original.validateInvalidComponents();
  }

}
