/*
 * A JSlider that forces a refresh by flipping paint-track twice whenever it is moved, resized or
 * shown. It caps its default preferred width at 40, and on Vista or later it installs
 * VistaSliderUI.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Dimension;

import javax.swing.JSlider;

/** A component listener turns paint track off and on every time
 *  the slider is moved, resized or shown, so that the slider is refreshed.
 */
public class BetterSlider extends javax.swing.JSlider {
  /**
   * One listener instance is shared by all sliders and acts on whichever slider sent the event.
   */
  static java.awt.event.ComponentListener componentListener = new java.awt.event.ComponentListener() {
    public void componentHidden(java.awt.event.ComponentEvent ce) {}
    public void componentMoved(java.awt.event.ComponentEvent ce) {
      Object obj = ce.getSource();
      if (obj instanceof JSlider) {
        JSlider slider = (JSlider) obj;
        // Each flip is a real property change, so the slider repaints, while the two flips leave
        // the setting as it was.
        slider.setPaintTrack(!slider.getPaintTrack());
        slider.setPaintTrack(!slider.getPaintTrack());
      }
    }
    public void componentResized(java.awt.event.ComponentEvent ce) {
      componentMoved(ce);
    }
    public void componentShown(java.awt.event.ComponentEvent ce) {
      componentMoved(ce);
    }
  };
  private boolean addedListener = false;
  
  /** <code>BetterSlider</code> polices the preferred size so it doesn't get too big. */
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Dimension systemPreferredSize = super.getPreferredSize();
    // The first call stores this size as set, so later calls return the stored value and keep the
    // width at 40 even for vertical sliders.
    systemPreferredSize.width = 40;
    setPreferredSize(systemPreferredSize);
    return systemPreferredSize;
  }
  
  /** Same as JSlider() */
  public BetterSlider() {
    super();
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
    if (OSTricks.usingVistaOrLater) {
      setUI(new com.t4l.plaf.windows.VistaSliderUI(this));
    }
  }
  
  /** Same as JSlider(BoundedRangeModel) */
  public BetterSlider(javax.swing.BoundedRangeModel brm) {
    super(brm);
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
    if (OSTricks.usingVistaOrLater) {
      setUI(new com.t4l.plaf.windows.VistaSliderUI(this));
    }
  }
  
  /** Same as JSlider(int) */
  public BetterSlider(int orientation) {
    super(orientation);
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
    if (OSTricks.usingVistaOrLater) {
      setUI(new com.t4l.plaf.windows.VistaSliderUI(this));
    }
  }
  
  /** Same as JSlider(int,int) */
  public BetterSlider(int min, int max) {
    // The default value is the truncated midpoint; for example (0, 100) gives 50. The delegated
    // constructor has already added the listener and set the UI, so the flag check skips a second
    // add.
    this(min, max, (min + max) / 2);
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
  }
  
  /** Same as JSlider(int,int,int) */
  public BetterSlider(int min, int max, int value) {
    super(min, max, value);
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
    if (OSTricks.usingVistaOrLater) {
      setUI(new com.t4l.plaf.windows.VistaSliderUI(this));
    }
  }
  
  /** Same as JSlider(int,int,int,int) */
  public BetterSlider(int orientation, int min, int max, int value) {
    super(orientation, min, max, value);
    if (!addedListener) {
      addedListener = true;
      addComponentListener(componentListener);
    }
    if (OSTricks.usingVistaOrLater) {
      setUI(new com.t4l.plaf.windows.VistaSliderUI(this));
    }
  }
}
