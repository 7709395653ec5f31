package com.t4l.util;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.util.Vector;

/**
 * A list of copied objects that can also be pasted as a picture: it paints every Paintable
 * element in order.
 */
public class PaintableVector extends Vector implements Paintable {
  /** The element that led the selection it was copied from. */
  public final Object lead;

  public PaintableVector(Object[] elements, Object lead) {
    for (int i = 0; i < elements.length; i++)
      add(elements[i]);
    this.lead = lead;
  }

  public int getWidth() {
    int w = 0;
    for (int i = 0; i < size(); i++) {
      if (get(i) instanceof Paintable)
        w = Math.max(w, ((Paintable)get(i)).getWidth());
    }
    return w;
  }

  public int getHeight() {
    int h = 0;
    for (int i = 0; i < size(); i++) {
      if (get(i) instanceof Paintable)
        h = Math.max(h, ((Paintable)get(i)).getHeight());
    }
    return h;
  }

  public void paint(Graphics g, boolean topleft) {
    for (int i = 0; i < size(); i++) {
      if (get(i) instanceof Paintable)
        ((Paintable)get(i)).paint(g, topleft);
    }
  }
}
