/*
 * Edits a Ripple filter on five sliders, all from 0 to 1: centre x, centre y, diameter, wavelength
 * and amplitude, in that order. Each move is written into the filter, and updatePanel reads the
 * values back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Ripple;

import javax.swing.JPanel;

/**
 * @see com.t4l.raster.filters.Ripple
 */
public class RippleEditor extends ImageFilterEditor {
	/**
	 * These are lookup keys for LocalizedLabel, not display text.
	 */
	static final String[] LABEL_KEYS = { "Ripple.X", "Ripple.Y", "Ripple.Diameter", "Ripple.Wavelength", "Ripple.Amplitude" };

	Ripple filter;

	SliderPanel simplePanel;

	public RippleEditor(Ripple filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SliderPanel(LABEL_KEYS, 0f, 1f);
	}

	/**
	 * The switch index follows LABEL_KEYS; an index outside 0..4 throws here but is ignored by
	 * setSliderValue.
	 */
	protected float getSliderValue(int i) {
		switch (i) {
		case 0: return filter.getCx();
		case 1: return filter.getCy();
		case 2: return filter.getDiameter();
		case 3: return filter.getWavelength();
		case 4: return filter.getAmplitude();
		}
		throw new IllegalArgumentException("slider " + i);
	}

	protected void setSliderValue(int i, float value) {
		switch (i) {
		case 0: filter.setCx(value); break;
		case 1: filter.setCy(value); break;
		case 2: filter.setDiameter(value); break;
		case 3: filter.setWavelength(value); break;
		case 4: filter.setAmplitude(value); break;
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
	 * Only the typed field changes; call updatePanel to show the new filter's values.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Ripple)
			this.filter = (Ripple) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
