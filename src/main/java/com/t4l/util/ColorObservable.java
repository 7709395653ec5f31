package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Observable;

/**
 * Holds a current color and tells its observers when it changes. The event key set before a
 * change is handed to the observers with it.
 */
public class ColorObservable extends Observable {
  /**
   * Shared by the color wells and palettes that follow every pick at once (eyedropper, palette
   * clicks).
   */
  public static final ColorObservable immediate = new ColorObservable();

  private Paint color = Color.black;
  private Object eventKey;

  public Paint getColor() {
    return color;
  }

  public void setColor(Paint p) {
    color = p;
    setChanged();
    notifyObservers(eventKey);
  }

  public void setEventKey(Object key) {
    eventKey = key;
  }
}
