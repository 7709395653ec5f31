package com.t4l.editor.gui;

import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * A JPanel that displays the current color of the underlying ColorObservable.
 * 
 */
class EditorColorWell extends JPanel {

  private static final long serialVersionUID = 1L;

  boolean clickable = false;

  Paint myColor;

  ColorObservable observable;

  /**
   * Creates the ColorWell, which follows the color of the given ColorObservable.
   * 
   * @param c the initial color this color well should reflect
   * @param observable the underlying ColorObservable
   */
  public EditorColorWell(Paint c, ColorObservable observable) {
    super();

    this.observable = observable;
    // A null initial color falls back to the observable's current color, which is then published
    // back to it.
    if (c == null) {
      c = observable.getColor();
    }
    myColor = c;

    observable.setColor(c);
    observable.addObserver(new Observer() {
      public void update(Observable observable, Object obj) {
        Paint c = ((ColorObservable) observable).getColor();
        // Other Paint types leave myColor unchanged.
        if (c instanceof Color) {
          EditorColorWell.this.setColor((Color) c);
        }
      }
    });
  }

  /**
   * Sets the current color of the colorwell. A repaint is done.
   * 
   * @param c the new color to use.
   */
  public void setColor(Color c) {
    myColor = c;
    repaint();
  }

  public Paint getColor() {
    return myColor;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    int w = getWidth();
    int h = getHeight();

    // The fill and outline share one rectangle with a 1 pixel margin. For a width of 20, the
    // rectangle is x=1 with width 17, and drawRect covers columns 1 through 18.
    Insets i = new Insets(1, 1, 1, 1);
    Graphics2D g2 = (Graphics2D) g;
    Composite oldComposite = g2.getComposite();

    g2.setPaint(getColor());
    g2.fillRect(i.left, i.top, w - 1 - i.left - i.right, h - 1 - i.top - i.bottom);

    g2.setColor(Color.darkGray);
    g2.drawRect(i.left, i.top, w - 1 - i.left - i.right, h - 1 - i.top - i.bottom);

    g2.setComposite(oldComposite);
  }

  /**
   * Pushes the well's paint to the observable, which may be a non-Color Paint given to the
   * constructor.
   */
  public void commit() {
    observable.setColor(getColor());
  }
}
