/*
 * A spinner number editor whose text field parses and formats with the US number format. Input is
 * limited to the spinner model's minimum, maximum and value class.
 */
package com.t4l.swing;

import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.NumberFormatter;

public class BoundedSpinnerNumberEditor extends JSpinner.NumberEditor {
  public BoundedSpinnerNumberEditor(JSpinner spinner) {
    super(spinner);
    init(spinner);
  }

  private void init(final JSpinner spinner) {
    getTextField().setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
      NumberFormatter formatter = new NumberFormatter(NumberFormat.getInstance(Locale.US));

      // Rereads the model on every request, so later changes to its bounds apply; one formatter is
      // reused. The model must be a SpinnerNumberModel.
      public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField ftf) {
        SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
        formatter.setValueClass(model.getValue().getClass());
        formatter.setMinimum(model.getMinimum());
        formatter.setMaximum(model.getMaximum());
        return formatter;
      }
    });
  }
}
