/*
 * Builds a preference page for the default frame size and moves that size between two integer
 * fields and the roaming preference key "Frames.frameDimension". The constructor lays out a
 * heading row, then a width row and a height row, each with a label and a field, then a filler
 * below them. load fills the fields from the stored dimension, and save checks both values before
 * writing them back.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MoviePreference extends Preference {
  public static PreferenceGroup MOVIE_PREF = new PreferenceGroup(Strings.getDefaultStrings(), "MoviePreference.MovieOptionsGroup");
  JPanel panel;
  JLabel customSize = new JLabel(Strings.Get("MoviePreference.DefaultSizeLabel"));
  JLabel widthLabel = new JLabel(Strings.Get("MoviePreference.WidthLabel"));
  JLabel heightLabel = new JLabel(Strings.Get("MoviePreference.HeightLabel"));
  /**
   * Both fields are built with 16 and 1280, the same bounds that save checks against.
   */
  IntegerPanel widthField = new IntegerPanel(16, 1280);
  IntegerPanel heightField = new IntegerPanel(16, 1280);
  
  public MoviePreference() {
    super(Strings.Get("MoviePreference.MovieSettingsLabel"), MOVIE_PREF); 
    panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.NONE;
    panel.add(customSize, c);
    c.gridy++;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 1.0;
    panel.add(widthLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    // The label column has weightx 1 and the field column 7, so spare width is split 1:7; for
    // example, 80 extra pixels give 10 to the labels and 70 to the fields.
    c.weightx = 7.0;
    panel.add(widthField, c);
    c.gridy++;
    c.gridx = 0;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 1.0;
    panel.add(heightLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 7.0;
    panel.add(heightField, c);
    c.gridx = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridy++;
    c.weightx = 1.0;
    c.gridy++;
    // This empty panel spans every column and is the only component with weighty above zero, so it
    // takes all spare height and keeps the rows pinned to the top.
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1.0;
    panel.add(new JPanel(), c);
    
  }
  
  public JPanel getPanel() {
    return panel;
  }

  public void load() throws Exception {
    // Falls back to 800x600 when nothing is stored yet.
    Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
    widthField.setInt(d.width);
    heightField.setInt(d.height);
  }

  public void updatePreferenceLocale(Locale l) {
  }


  public boolean isDirty() {
    return false;
  }

  public boolean save() throws Exception {
    int w = widthField.getInt();
    int h = heightField.getInt();
    // Messages are appended so that both problems appear in one exception; for example, w = 10 and
    // h = 2000 yield the width message followed by the height message.
    String errors = "";
    if (w < 16 || w > 1280) {
      errors += Strings.Get("MoviePreference.WidthError");
    }
    if (h < 16 || h > 1280) {
      errors += Strings.Get("MoviePreference.HeightError");
    }
    if (errors.length() > 0) {
      // Throwing here, before setDimension, leaves the stored size unchanged when either value is
      // out of range.
      throw new IllegalArgumentException(errors);
    }
    Dimension d = null;
    if (w > -1 && h > -1) {
      d = new Dimension(w, h);
    }
    PreferenceManager.roaming.setDimension("Frames.frameDimension", d);
    return false;
  }

}
