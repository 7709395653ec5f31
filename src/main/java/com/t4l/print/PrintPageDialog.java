/*
 * The constructor fills every control from the roaming ".dialog" keys, lays out a two-column grid
 * of labels and controls, and adds a Print and Cancel footer. Pressing Print runs
 * storePreferences, hides the dialog and hands the owner frame and paintables to
 * Print.printPaintable, so the print job sees the values just written. The mode decides both
 * whether the scale row appears and whether the user's fit and scale choices are stored at all.
 */
package com.t4l.print;

import com.obberex.swing.DialogFooter;
import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how the given paintables are laid out on paper (layout, orientation and, in
 * <code>Mode.PAGE_SCALE</code>, the scale), stores the answers in the print preferences that
 * <code>Print</code> reads, and starts the print job.
 * <p>Each choice is also kept under its key plus ".dialog", which <code>Print.resetPrefs()</code>
 * leaves in place, so the dialog opens with the last choices.
 */
public class PrintPageDialog extends LocalizedDialog {

  /**
   * Fixed for the life of a dialog; it changes both the layout and what storePreferences writes.
   */
  public static enum Mode {
    /** Only layout and orientation are offered. */
    NONE,
    /** The scale is offered too: fit to the page, or a percentage of the actual size. */
    PAGE_SCALE
  }

  /**
   * The layouts in the order of the combo box; the index is the Print.PRINT_* value.
   */
  static final String[] LAYOUT_KEYS = {
    "PrintPageDialog.LayoutNormal", "PrintPageDialog.LayoutTableTent",
    "PrintPageDialog.LayoutGreetingCard", "PrintPageDialog.LayoutBooklet",
    "PrintPageDialog.LayoutComicBook4", "PrintPageDialog.LayoutComicBook6",
    "PrintPageDialog.LayoutTradingCards", "PrintPageDialog.LayoutThumbnails"
  };

  final ApplicationFrame owner;
  final Paintable[] paintables;
  final Mode mode;

  LocalizedComboBox layoutComboBox = new LocalizedComboBox();
  LocalizedRadioButton landscape = new LocalizedRadioButton("WBPrintDialog.LandscapeButton");
  LocalizedRadioButton portrait = new LocalizedRadioButton("WBPrintDialog.PortraitButton");
  LocalizedCheckBox fitToPage = new LocalizedCheckBox("PrintPageDialog.FitToPage");
  /**
   * A percentage of actual size, from 1 to 1000 in steps of 5.
   */
  JSpinner scaleSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 5));
  LocalizedButton printButton = new LocalizedButton("WBPrintDialog.PrintButton");
  LocalizedButton cancelButton = new LocalizedButton("WBPrintDialog.CancelButton");

  public PrintPageDialog(ApplicationFrame owner, Paintable[] paintables, Mode mode) {
    super(owner, Strings.getDefaultStrings(), "PrintPageDialog.Title", true);
    this.owner = owner;
    this.paintables = paintables;
    this.mode = mode;

    for (int i = 0; i < LAYOUT_KEYS.length; i++) {
      layoutComboBox.addItem(new LocalizedString.Basic(LAYOUT_KEYS[i]));
    }
    int layout = PreferenceManager.roaming.getInt(Print.PRINT_MODE + ".dialog", Print.PRINT_NORMAL);
    // A stored index outside the list falls back to the normal layout instead of reaching
    // setSelectedIndex out of range.
    if (layout < 0 || layout >= LAYOUT_KEYS.length) {
      layout = Print.PRINT_NORMAL;
    }
    layoutComboBox.setSelectedIndex(layout);

    ButtonGroup orientationGroup = new ButtonGroup();
    orientationGroup.add(landscape);
    orientationGroup.add(portrait);
    // Landscape is the default; only a stored PORTRAIT selects portrait.
    if (PreferenceManager.roaming.getInt(Print.ORIENTATION + ".dialog", PageFormat.LANDSCAPE) == PageFormat.PORTRAIT) {
      portrait.setSelected(true);
    } else {
      landscape.setSelected(true);
    }

    fitToPage.setSelected(PreferenceManager.roaming.getBoolean(Print.SCALETOFITPAGE + ".dialog", true));
    // The store keeps a fraction and the spinner a percentage, rounded to the nearest whole
    // number: 0.75 gives (int)(75 + 0.5) = 75, and the default 1 gives 100.
    scaleSpinner.setValue(new Integer((int) (100 * PreferenceManager.roaming.getFloat(Print.SCALE + ".dialog", 1) + .5f)));
    // The spinner can be edited only while fit-to-page is off, and the listener keeps it that way.
    scaleSpinner.setEnabled(!fitToPage.isSelected());
    fitToPage.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        scaleSpinner.setEnabled(!fitToPage.isSelected());
      }
    });

    JPanel controls = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);
    // Column 0 holds right-aligned labels; the controls start in column 1, left-aligned.
    c.anchor = GridBagConstraints.EAST;
    controls.add(new LocalizedLabel("WBPrintDialog.LayoutLabel"), c);
    c.gridy++;
    controls.add(new LocalizedLabel("WBPrintDialog.OrientationLabel"), c);
    if (mode == Mode.PAGE_SCALE) {
      c.gridy++;
      controls.add(new LocalizedLabel("PrintPageDialog.ScaleLabel"), c);
    }

    c.gridx = 1;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    // The combo box spans the two columns that the radio buttons, and the fit box and spinner,
    // share below it.
    c.gridwidth = 2;
    controls.add(layoutComboBox, c);
    c.gridy++;
    c.gridwidth = 1;
    controls.add(landscape, c);
    c.gridx++;
    controls.add(portrait, c);
    if (mode == Mode.PAGE_SCALE) {
      c.gridy++;
      c.gridx = 1;
      controls.add(fitToPage, c);
      c.gridx++;
      controls.add(scaleSpinner, c);
    }

    DialogFooter footer = new DialogFooter(new JComponent[] {}, new JComponent[] {printButton, cancelButton}, true, printButton);
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Stored before printing because the print job reads these keys; the dialog is hidden
        // first, and a failure is reported through ErrorManager without reopening it.
        storePreferences();
        setVisible(false);
        try {
          Print.printPaintable(PrintPageDialog.this.owner, PrintPageDialog.this.paintables, false);
        } catch (Exception ex) {
          ErrorManager.showErrorDialog(ex, false, true);
        }
      }
    });

    getContentPane().setLayout(new GridBagLayout());
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.insets = new Insets(8, 8, 8, 8);
    // The control grid takes all the spare space; the footer below only stretches sideways.
    c.fill = GridBagConstraints.BOTH;
    getContentPane().add(controls, c);
    c.gridy++;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(footer, c);
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Writes the choices under the keys Print reads, and again under the ".dialog" keys. Without
   * Mode.PAGE_SCALE each paintable is fitted into its cell.
   */
  void storePreferences() {
    int layout = layoutComboBox.getSelectedIndex();
    int orientation = portrait.isSelected() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE;
    // Without PAGE_SCALE the check box is not shown, so fit is always true whatever it holds.
    boolean fit = mode != Mode.PAGE_SCALE || fitToPage.isSelected();
    // Converts the spinner's percentage to a fraction: 75 becomes 0.75.
    float scale = ((Number) scaleSpinner.getValue()).floatValue() / 100f;

    PreferenceManager.roaming.setInt(Print.PRINT_MODE, layout);
    PreferenceManager.roaming.setInt(Print.ORIENTATION, orientation);
    PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE, fit);
    // SCALING is always written as the opposite of SCALETOFITPAGE.
    PreferenceManager.roaming.setBoolean(Print.SCALING, !fit);
    // When fitting, Print.SCALE keeps whatever value it had.
    if (!fit) {
      PreferenceManager.roaming.setFloat(Print.SCALE, scale);
    }

    PreferenceManager.roaming.setInt(Print.PRINT_MODE + ".dialog", layout);
    PreferenceManager.roaming.setInt(Print.ORIENTATION + ".dialog", orientation);
    // In NONE mode the ".dialog" fit and scale keys stay untouched, so a later PAGE_SCALE dialog
    // still opens with the last scale the user chose there.
    if (mode == Mode.PAGE_SCALE) {
      PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE + ".dialog", fit);
      PreferenceManager.roaming.setFloat(Print.SCALE + ".dialog", scale);
    }
  }
}
