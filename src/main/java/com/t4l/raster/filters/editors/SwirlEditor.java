package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Swirl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @see com.t4l.raster.filters.Swirl
 */

public class SwirlEditor extends ImageFilterEditor {
	/**
	 * These are lookup keys for LocalizedLabel and LocalizedFloatSlider, not display text.
	 */
	String DIAMETER_LABEL_KEY = "Swirl.Diameter";
	String ANGLE_LABEL_KEY = "Swirl.Direction";

	String ANGLE_TIP_KEY = "Swirl.DirectionTip";
	String DIAMETER_TIP_KEY = "Swirl.DiameterTip";
		
	Swirl filter;
	
	SimplePanel simplePanel;
	
	public SwirlEditor(Swirl filter) {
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
	 * Diameter and angle sit in rows 0 and 1, labels in column 0 and sliders in column 1, with a
	 * filler below.
	 */
	class SimplePanel extends JPanel{
		LocalizedFloatSlider diameterSlider;
		LocalizedFloatSlider angleSlider;

		
		public SimplePanel() {
			super(new GridBagLayout());
			
			// Both sliders run from 0 to 1.
			angleSlider = 
				new LocalizedFloatSlider(0.0f, 1.0f, ANGLE_TIP_KEY);
			diameterSlider = 
				new LocalizedFloatSlider(0.0f, 1.0f, DIAMETER_TIP_KEY);
			
			// changeListener is a field initializer, so it is non-null by the time the constructor
			// body runs.
			angleSlider.addChangeListener(changeListener);
			diameterSlider.addChangeListener(changeListener);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;

			//First the diameter label, then the angle label.
			LocalizedLabel lbl = new LocalizedLabel(DIAMETER_LABEL_KEY);
			lbl.setFont(Editor.defaultFont);
			add(lbl, c);
			c.gridy++;
			
			lbl = new LocalizedLabel(ANGLE_LABEL_KEY);
			lbl.setFont(Editor.defaultFont);
			add(lbl, c);
			
			c.gridy = 0; c.gridx++; // now do column 2.
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(diameterSlider, c);
			c.gridy++;
			add(angleSlider, c);
			c.gridy++;
			

			//Filler that takes up the remaining vertical space.
			c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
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
				// Listeners are notified only when the slider value differs exactly from the
				// filter's value. A repeat of the current value still calls the setter but fires
				// nothing.
				boolean fireChanges = false;
				
				if (obj == angleSlider) {
					if (filter.getAngle() !=  angleSlider.getFloatValue())
						fireChanges = true;
					filter.setAngle(angleSlider.getFloatValue());
				} else if (obj == diameterSlider) {
					if (filter.getDiameter() !=  diameterSlider.getFloatValue())
						fireChanges = true;
					filter.setDiameter(diameterSlider.getFloatValue());
				}
				
				//Notify listeners that something has happened.
				if (fireChanges)
					fireChangeListener(e);
				adjustingControls = false;
			}
		};
		
		public void updatePanel(){
			// Raising the flag keeps the change events caused by setFloatValue from writing back
			// into the filter or notifying listeners.
			adjustingControls = true;
			angleSlider.setFloatValue(filter.getAngle());
			diameterSlider.setFloatValue(filter.getDiameter());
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
		if (filter instanceof Swirl)
			this.filter = (Swirl) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
