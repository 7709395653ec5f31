/*
 * Edits the amount of a Scatter filter on a single slider from 0 to 1, writing slider moves into
 * the filter and reading the amount back in updatePanel.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Scatter;

import javax.swing.JPanel;

/**
 * @see com.t4l.raster.filters.Scatter
 */
public class ScatterEditor extends ImageFilterEditor {
	/**
	 * These are lookup keys for LocalizedLabel, not display text.
	 */
	static final String[] LABEL_KEYS = { "Scatter.Amount" };

	Scatter filter;

	SliderPanel simplePanel;

	public ScatterEditor(Scatter filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SliderPanel(LABEL_KEYS, 0f, 1f);
	}

	/**
	 * Index 0 is the only slider; any other index throws here, while setSliderValue ignores it.
	 */
	protected float getSliderValue(int i) {
		switch (i) {
		case 0: return filter.getAmount();
		}
		throw new IllegalArgumentException("slider " + i);
	}

	protected void setSliderValue(int i, float value) {
		switch (i) {
		case 0: filter.setAmount(value); break;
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
	 * The slider keeps its old position until updatePanel is called.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Scatter)
			this.filter = (Scatter) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
