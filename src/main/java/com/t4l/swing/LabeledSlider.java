package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider for float values with a label that shows the current value and a suffix (such as
 * "pt"). Change listeners hear the changes of the slider, with this panel as the source.
 */
public class LabeledSlider extends JPanel {
	FloatSlider slider;
	JLabel label = new JLabel();
	LocalizedString suffix;
	boolean showDecimals;
	Vector listeners = new Vector();

	/**
	 * @param showDecimals whether the label shows one decimal, or rounds the value to an integer.
	 */
	public LabeledSlider(float min, float max, boolean showDecimals) {
		super(new BorderLayout(3, 3));
		this.showDecimals = showDecimals;
		slider = new FloatSlider(min, max);
		slider.setOpaque(false);
		setOpaque(false);
		add(slider, BorderLayout.CENTER);
		add(label, getLabelConstraints());
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateLabel();
				ChangeEvent e2 = new ChangeEvent(LabeledSlider.this);
				for (int a = 0; a < listeners.size(); a++) {
					((ChangeListener) listeners.get(a)).stateChanged(e2);
				}
			}
		});
		updateLabel();
	}

	/**
	 * @return where the label is, as a SwingConstants value: BOTTOM, TOP, LEFT or RIGHT.
	 */
	protected int labelOrientation() {
		return SwingConstants.BOTTOM;
	}

	private String getLabelConstraints() {
		switch (labelOrientation()) {
		case SwingConstants.TOP:
			return BorderLayout.NORTH;
		case SwingConstants.LEFT:
			return BorderLayout.WEST;
		case SwingConstants.RIGHT:
			return BorderLayout.EAST;
		default:
			return BorderLayout.SOUTH;
		}
	}

	void updateLabel() {
		float f = slider.getFloatValue();
		String s = showDecimals ? String.valueOf(FloatSlider.round(f, 1)) : String.valueOf(Math.round(f));
		if (suffix != null)
			s = s + " " + suffix.getLocalizedText();
		label.setText(s);
	}

	public JLabel getLabel() {
		return label;
	}

	public FloatSlider getSlider() {
		return slider;
	}

	public float getFloatValue() {
		return slider.getFloatValue();
	}

	public float getFloatMinimum() {
		return slider.getFloatMinimum();
	}

	/**
	 * Sets the value, kept within the slider's range, without telling the listeners.
	 */
	public void setFloatValueSafely(float f) {
		slider.setFloatValueSafely(f);
		updateLabel();
	}

	public void setSuffix(LocalizedString s) {
		suffix = s;
		updateLabel();
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void setToolTipText(LocalizedString s) {
		String text = s == null ? null : s.getLocalizedText();
		setToolTipText(text);
		slider.setToolTipText(text);
		label.setToolTipText(text);
	}
}
