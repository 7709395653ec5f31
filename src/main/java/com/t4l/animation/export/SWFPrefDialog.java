/*
 * Modal dialog for the two Flash export settings: whether pictures use PNG, and the JPEG quality.
 * It reads both preference keys once at construction, using the exporter's defaults when a key is
 * unset. OK writes both keys and hides the dialog. Cancel only hides it, leaving the preferences
 * unchanged.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Flash export settings: PNG (lossless) or JPEG pictures, and the JPEG quality. OK stores
 * them in the preferences.
 */
class SWFPrefDialog extends JDialog {
	PreferenceManager prefs;
	JCheckBox pngBox = new JCheckBox(Strings.Get("PNGImageEncoding"));
	JSlider qualitySlider = new JSlider(0, 100);
	JLabel qualityLabel = new JLabel(Strings.Get("JPEGImageCompression"));

	public SWFPrefDialog(JFrame host, PreferenceManager prefs) {
		// Modal, so making it visible blocks the caller until OK or Cancel hides it.
		super(host, Strings.Get("SettingsDialogName"), true);
		this.prefs = prefs;
		pngBox.setSelected(prefs.getBoolean("swf.export.usePNG", NewSWFAnimationExporter.DEFAULT_USE_PNG));
		// The stored quality is a fraction from 0 to 1 and the slider runs from 0 to 100. A stored
		// 0.8 becomes 80, and the int cast truncates any further digits.
		qualitySlider.setValue((int) (100 * prefs.getFloat("swf.export.jpegQuality",
				NewSWFAnimationExporter.DEFAULT_JPEG_QUALITY)));
		JPanel settings = new JPanel(new GridLayout(3, 1, 5, 5));
		settings.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		settings.add(pngBox);
		settings.add(qualityLabel);
		settings.add(qualitySlider);
		// While PNG is checked, the JPEG quality controls are disabled because they don't apply.
		pngBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				qualitySlider.setEnabled(!pngBox.isSelected());
				qualityLabel.setEnabled(!pngBox.isSelected());
			}
		});
		// Sets the initial enabled state, since the listener runs only when the box changes.
		qualitySlider.setEnabled(!pngBox.isSelected());
		qualityLabel.setEnabled(!pngBox.isSelected());

		JButton ok = new JButton(Strings.Get("OK"));
		JButton cancel = new JButton(Strings.Get("Cancel"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SWFPrefDialog.this.prefs.setBoolean("swf.export.usePNG", pngBox.isSelected());
				// Converts the slider back to a fraction, so 75 is stored as 0.75.
				SWFPrefDialog.this.prefs.setFloat("swf.export.jpegQuality", qualitySlider.getValue() / 100f);
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(settings, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(host);
	}
}
