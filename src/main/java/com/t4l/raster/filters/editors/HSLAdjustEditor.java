/*
 * Shows the hue, saturation and lightness of an HSLAdjust filter on three sliders from -1 to 1. It
 * writes slider moves into the filter and reads the filter's values back when updatePanel is
 * called.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.HSLAdjust;

import javax.swing.JPanel;

/**
 * @see com.t4l.raster.filters.HSLAdjust
 */
public class HSLAdjustEditor extends ImageFilterEditor {
	/**
	 * These are lookup keys for LocalizedLabel, not display text.
	 */
	static final String[] LABEL_KEYS = { "HSLAdjust.Hue", "HSLAdjust.Saturation", "HSLAdjust.Lightness" };

	HSLAdjust filter;

	SliderPanel simplePanel;

	public HSLAdjustEditor(HSLAdjust filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SliderPanel(LABEL_KEYS, -1f, 1f);
	}

	/**
	 * Slider index 0 is hue, 1 is saturation and 2 is lightness; SliderPanel reads through here,
	 * and any other index throws.
	 */
	protected float getSliderValue(int i) {
		switch (i) {
		case 0: return filter.getHue();
		case 1: return filter.getSat();
		case 2: return filter.getLig();
		}
		throw new IllegalArgumentException("slider " + i);
	}

	protected void setSliderValue(int i, float value) {
		switch (i) {
		case 0: filter.setHue(value); break;
		case 1: filter.setSat(value); break;
		case 2: filter.setLig(value); break;
		}
	}

	//=====================================
	// Hooks for the controlling editor

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * The sliders are not refreshed here; updatePanel shows the new filter's values.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof HSLAdjust)
			this.filter = (HSLAdjust) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
