/*
 * Edits a RemoveNoise filter with a combo box whose selected index is the filter type and one
 * slider from 1 to 9 for its size. Both controls write into the filter and fire a change event
 * only when the value differs from the filter's.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedComboBox;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.RemoveNoise;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * The kind of neighbourhood operation in a combo box, and the size of the neighbourhood on a
 * slider.
 * @see com.t4l.raster.filters.RemoveNoise
 */
public class RemoveNoiseEditor extends ImageFilterEditor {
	/**
	 * Lookup keys, in the order of the filter's TYPE_ constants.
	 */
	static final String[] TYPE_KEYS = { "RemoveNoise.Mean", "RemoveNoise.Median", "RemoveNoise.Max",
			"RemoveNoise.Min", "RemoveNoise.Erode" };

	RemoveNoise filter;

	SliderPanel sizePanel;
	/**
	 * The combo box index is taken as the type number, so the order of TYPE_KEYS must match the
	 * type constants.
	 */
	LocalizedComboBox typeBox = new LocalizedComboBox(Strings.DEFAULT, "RemoveNoise.Type", TYPE_KEYS);
	JPanel panel = new JPanel(new BorderLayout());
	/**
	 * Raised while updatePanel sets the selection, so that the action event this causes is not
	 * written back.
	 */
	boolean adjustingType = false;

	public RemoveNoiseEditor(RemoveNoise filter) {
		super(filter);
		this.filter = filter;
		sizePanel = new SliderPanel(new String[] { "RemoveNoise.Size" }, 1, 9);
		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the field rather than the constructor argument, so a filter set later by
				// setImageFilter is the one edited.
				if (adjustingType || typeBox.getSelectedIndex() == RemoveNoiseEditor.this.filter.getType())
					return;
				RemoveNoiseEditor.this.filter.setType(typeBox.getSelectedIndex());
				fireChangeListener(new ChangeEvent(typeBox));
			}
		});
		panel.add(typeBox, BorderLayout.NORTH);
		panel.add(sizePanel, BorderLayout.CENTER);
	}

	/**
	 * There is only one slider, so the index is ignored.
	 */
	protected float getSliderValue(int i) {
		return filter.getSize();
	}

	protected void setSliderValue(int i, float value) {
		// Sizes are whole numbers: a slider value of 3.6 sets size 4.
		filter.setSize(Math.round(value));
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		adjustingType = true;
		typeBox.setSelectedIndex(filter.getType());
		adjustingType = false;
		// The type box is set before the slider panel, each under its own guard.
		sizePanel.updatePanel();
	}

	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof RemoveNoise)
			this.filter = (RemoveNoise) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
