package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls of one ImageFilter. Subclasses build the panel, write the control values into the
 * filter and call fireChangeListener when a value really changed.
 */
public abstract class ImageFilterEditor {
	protected static final Insets normalInsets = Editor.normalInsets;

	protected ImageFilter imageFilter;

	Vector changeListeners = new Vector();

	public ImageFilterEditor(ImageFilter filter) {
		this.imageFilter = filter;
	}

	public abstract JPanel getPanel();

	public abstract void updatePanel();

	public void setImageFilter(ImageFilter filter) {
		this.imageFilter = filter;
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListener(ChangeEvent e) {
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener) changeListeners.get(a)).stateChanged(e);
		}
	}

	/**
	 * The value of the setting behind slider i of a SliderPanel.
	 */
	protected float getSliderValue(int i) {
		throw new UnsupportedOperationException();
	}

	protected void setSliderValue(int i, float value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A label and a slider in each row, with a filler below. A slider writes its value into the
	 * filter through setSliderValue, and updatePanel reads them back through getSliderValue.
	 */
	protected class SliderPanel extends JPanel {
		FloatSlider[] sliders;

		/**
		 * Raised while the controls are set from the filter, so that those changes are not
		 * written back.
		 */
		boolean adjustingControls = false;

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				for (int a = 0; a < sliders.length; a++) {
					if (e.getSource() == sliders[a] && getSliderValue(a) != sliders[a].getFloatValue()) {
						setSliderValue(a, sliders[a].getFloatValue());
						fireChangeListener(e);
					}
				}
				adjustingControls = false;
			}
		};

		public SliderPanel(String[] labelKeys, float min, float max) {
			super(new GridBagLayout());
			sliders = new FloatSlider[labelKeys.length];
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0; c.weighty = 0.0;
			c.insets = normalInsets;
			for (int a = 0; a < sliders.length; a++) {
				sliders[a] = new FloatSlider(min, max);
				sliders[a].addChangeListener(changeListener);
				LocalizedLabel lbl = new LocalizedLabel(labelKeys[a]);
				lbl.setFont(Editor.defaultFont);
				c.gridx = 0; c.weightx = 0.0;
				c.anchor = GridBagConstraints.EAST;
				c.fill = GridBagConstraints.NONE;
				add(lbl, c);
				c.gridx = 1; c.weightx = 1.0;
				c.anchor = GridBagConstraints.WEST;
				c.fill = GridBagConstraints.BOTH;
				add(sliders[a], c);
				c.gridy++;
			}
			//Filler that takes up the remaining vertical space.
			c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);
		}

		public void updatePanel() {
			adjustingControls = true;
			for (int a = 0; a < sliders.length; a++) {
				sliders[a].setFloatValue(getSliderValue(a));
			}
			adjustingControls = false;
		}
	}
}
