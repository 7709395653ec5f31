/*
 * Shows a fixed grid of color swatches and keeps its selection in step with a shared
 * ColorObservable in both directions. A color picked in the grid arrives through the action
 * listener and goes to setColor, which updates the grid and then writes the grid's color to the
 * observable. Changes made to the observable come back through an observer that calls the same
 * setColor. A mouse press on the grid first stamps the observable with the press time as its event
 * key, and change listeners and getColor are passed straight to the grid.
 */
package com.t4l.editor.gui;

import com.t4l.Application;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ColorGrid;
import com.t4l.swing.ColorPalette;
import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * A JPanel that provides a color palette for color editing, backed by a ColorGrid and kept in sync
 * with a ColorObservable.
 * 
 */
class EditorColorPalette extends JPanel implements ColorPalette {

  private static final long serialVersionUID = 1L;

  /**
   * Preferred and minimum width in pixels; the height below is 120 in low resolution mode and 133
   * otherwise.
   */
  static int _defaultWidth = 180;

  static int _defaultHeight = Application.LOW_RESOLUTION_MODE ? 120 : 133;

  ColorObservable observable;

  ColorGrid grid;

  /**
   * Only mousePressed does anything, recording the event's timestamp on the observable as its
   * event key; the other callbacks are empty.
   */
  MouseListener mouseListener = new MouseListener() {
    public void mouseReleased(MouseEvent event) {

    }

    public void mouseClicked(MouseEvent event) {}

    public void mousePressed(MouseEvent e) {
      observable.setEventKey(new Long(e.getWhen()));
    }

    public void mouseEntered(MouseEvent event) {}

    public void mouseExited(MouseEvent event) {}

  };

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      // The cast assumes the source is a ColorGrid, which holds because this listener is only
      // added to the grid.
      ColorGrid cg = (ColorGrid) e.getSource();
      setColor(cg.getColor());
    }
  };

  /**
   * Creates the palette. The grid holds seven hue columns at seven brightness levels, followed by a
   * row of browns and a row of grays.
   * 
   */
  @SuppressWarnings("serial")
  public EditorColorPalette(ColorObservable observable) {
    super(new GridBagLayout());
    // Hues are fractions of the color wheel, as Color.HSBtoRGB takes them, so 0.3333 is a third of
    // the way round.
    float[] hues = { 0F, .0800F, .16F, .3333F, .5F, .666F, .83F };

    // Nine inner arrays of seven colors: the first seven are filled below, one per hue, and the
    // last two are fixed brown and gray ramps.
    Color[][] colors = { { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { null, null, null, null, null, null, null },
        { new Color(0xff, 0xf2, 0xd5), new Color(0xff, 0xe4, 0xa6), new Color(0xf8, 0xd4, 0x83),
            new Color(0xdb, 0xaf, 0x59), new Color(0xb4, 0x89, 0x3e), new Color(0x8d, 0x64, 0x27),
            new Color(0x66, 0x42, 0x16) },
        { new Color(0xff, 0xff, 0xff), new Color(0xda, 0xda, 0xda), new Color(0xb6, 0xb6, 0xb6),
            new Color(0x91, 0x91, 0x91), new Color(0x6d, 0x6d, 0x6d), new Color(0x48, 0x48, 0x48),
            new Color(0x00, 0x00, 0x00) } };

    // Each call gives saturation at index 0 and brightness at index 1 for a position from 0 to 1,
    // sampled here in sixths to get seven levels.
    float[] sb1 = ColorGrid.getSBForY(0F);
    float[] sb2 = ColorGrid.getSBForY(1F / 6F);
    float[] sb3 = ColorGrid.getSBForY(1F / 3F);
    float[] sb4 = ColorGrid.getSBForY(1F / 2F);
    float[] sb5 = ColorGrid.getSBForY(2F / 3F);
    float[] sb6 = ColorGrid.getSBForY(5F / 6F);
    float[] sb7 = ColorGrid.getSBForY(1F);
    for (int i = 0; i < hues.length; i++) {
      colors[i][0] = new Color(Color.HSBtoRGB(hues[i], sb1[0], sb1[1]));
      colors[i][1] = new Color(Color.HSBtoRGB(hues[i], sb2[0], sb2[1]));
      colors[i][2] = new Color(Color.HSBtoRGB(hues[i], sb3[0], sb3[1]));
      colors[i][3] = new Color(Color.HSBtoRGB(hues[i], sb4[0], sb4[1]));
      colors[i][4] = new Color(Color.HSBtoRGB(hues[i], sb5[0], sb5[1]));
      colors[i][5] = new Color(Color.HSBtoRGB(hues[i], sb6[0], sb6[1]));
      colors[i][6] = new Color(Color.HSBtoRGB(hues[i], sb7[0], sb7[1]));
    }
    grid = new ColorGrid(colors, 10, 10) {
      // Refuses keyboard focus while the enclosing ApplicationFrame has a text box in editing
      // mode; in any other window it defers to the normal rule.
      @Override
      public boolean isFocusable() {
        // disable focus when in text editing mode
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof ApplicationFrame && ((ApplicationFrame) w).isTextBoxInEditingMode()) {
          return false;
        }
        return super.isFocusable();
      }
    };
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    // The grid is the only child, so with fill BOTH and a positive weight it takes all spare space
    // in both directions.
    c.weightx = hues.length;
    c.weighty = 1D;
    c.fill = GridBagConstraints.BOTH;
    add(grid, c);

    this.observable = observable;
    Dimension d = new Dimension(_defaultWidth, _defaultHeight);
    setPreferredSize(d);
    setMinimumSize(d);
    grid.addMouseListener(mouseListener);
    // Non-Color paints are ignored because the grid only holds plain colors.
    observable.addObserver(new Observer() {
      public void update(Observable observable, Object obj) {
        Paint c = EditorColorPalette.this.observable.getColor();
        if (c instanceof Color) {
          EditorColorPalette.this.setColor((Color) c);
        }
      }
    });
    grid.addActionListener(actionListener);
  }

  /**
   * Pass-through addChangeListener for the color grid
   */
  @Override
  public void addChangeListener(ChangeListener l) {
    grid.addChangeListener(l);
  }

  /**
   * Pass-through getColor for the color grid
   */
  @Override
  public Color getColor() {
    return grid.getColor();
  }

  /**
   * Pass-through removeChangeListener for the color grid
   */
  @Override
  public void removeChangeListener(ChangeListener l) {
    grid.removeChangeListener(l);
  }

  /**
   * Pass-through setColor for the color grid
   */
  @Override
  public void setColor(Color c) {
    // The observable receives the grid's reported color rather than c itself, so it matches what
    // the grid shows.
    grid.setColor(c);
    observable.setColor(getColor());

  }
}
