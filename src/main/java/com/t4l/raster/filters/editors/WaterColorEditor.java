package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.WaterColor;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @see com.t4l.raster.filters.WaterColor
 */

//TODO: Localize.
public class WaterColorEditor extends ImageFilterEditor {
	//TODO: Localize.
	String AMOUNT_LABEL = "Amount:";
	
	WaterColor filter;
	
	SimplePanel simplePanel;
	
	public WaterColorEditor(WaterColor filter) {
		super(filter);
		
		this.filter = filter;
		
		simplePanel = new SimplePanel();
	}
	
	
	/**
	 * This flag is turned on whenever we are supposed to be ignoring
	 * changes to the controls.  We don't want to have the controls
	 * trigger filter settings changes if we modify them programmatically.
	 */
	boolean adjustingControls = false;
	
	/**
	 * One row holds the label and the amount slider, and a filler row below takes the spare
	 * height.
	 */
	class SimplePanel extends JPanel{
		FloatSlider amountSlider;
	
		public SimplePanel() {
			super(new GridBagLayout());
			
			// The amount runs from 0 to 1.
			amountSlider = new FloatSlider(0.0f, 1.0f);
			// changeListener is a field initializer, so it is already assigned here.
			amountSlider.addChangeListener(changeListener);
				
			//Initialize the layout.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;

			//First set up the AMOUNT
			add(new JLabel(AMOUNT_LABEL), c);
			c.gridx++; // now do column 2.
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(amountSlider, c);

			
			//Filler that takes up the remaining vertical space.
			c.gridy++; c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);
		}
		
		/**
		 * The callback fielding changes to the controls (buttons, sliders, etc.)
		 */
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingControls)
					return;
				adjustingControls = true;
				
				Object obj = e.getSource();
				if (obj == amountSlider) {
					filter.setAmount(amountSlider.getFloatValue());
				}
				
				//Notify listeners that something has happened.
				fireChangeListener(e);
				adjustingControls = false;
			}
		};
		
		public void updatePanel(){
			// Raising the flag keeps the event from setFloatValue from writing back into the
			// filter or notifying listeners.
			adjustingControls = true;
			amountSlider.setFloatValue(filter.getAmount());
			adjustingControls = false;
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
	
	public void setImageFilter(ImageFilter filter) {
		// A null filter fails instanceof and then throws NullPointerException from getName.
		if (filter instanceof WaterColor)
			this.filter = (WaterColor) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
