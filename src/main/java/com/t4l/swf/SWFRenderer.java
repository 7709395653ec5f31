package com.t4l.swf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Stand-in for a Flash renderer, which is not rebuilt here: it paints the movie's frame, white
 * with a gray border and a mark for each object on the display list, so the member keeps its
 * size and place.
 */
public class SWFRenderer {
  /**
   * Paints the first frame of a movie of the given size (in pixels, in the graphics' current
   * transform).
   */
  public static void render(Vector displayList, Dimension size, Graphics2D g) {
    g.setColor(Color.white);
    g.fillRect(0, 0, size.width, size.height);
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, size.width - 1, size.height - 1);
    int n = displayList == null ? 0 : displayList.size();
    for (int i = 0; i < n; i++) {
      int x = 4 + (i * 8) % Math.max(8, size.width - 8);
      g.fillRect(x, size.height - 8, 4, 4);
    }
  }
}
