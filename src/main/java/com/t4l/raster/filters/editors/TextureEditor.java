/*
 * Builds a Swing panel that edits a Texture filter. A combo box picks one of six bundled texture
 * images, a slider sets the amount and an angle control sets the angle. Each control writes
 * straight into the filter and then notifies listeners through fireChangeListener. The shared
 * adjustingControls flag makes every handler return early while another handler or updatePanel is
 * running, so values set in code are not written back into the filter and fire no extra
 * notifications.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Texture;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * @see com.t4l.raster.filters.Texture
 */

//TODO: Localize.
public class TextureEditor extends ImageFilterEditor {
	//TODO: Localize.
	String AMOUNT_LABEL = "Height:";
	String TEXTURE_LABEL = "Textures:";
	String CHOOSERBUTTONTEXT = "Select...";
	String ANGLE_LABEL = "Angle:";


	//TODO: Localize.
	String BRICKS1 = "Bricks 1";
	/**
	 * These names are both the combo box items and the strings the action listener matches with
	 * equals to choose an image, so each one must stay distinct.
	 */
	String BRICKS2 = "Bricks 2";
	String BURLAP = "Burlap";
	String METALSKID = "Metal Skid";
	String STUCCO = "Stucco";
	String WOODGRAIN = "Woodgrain";
	
	
	Texture filter;
	
	SimplePanel simplePanel;
	
	public TextureEditor(Texture filter) {
		super(filter);
		
		this.filter = filter;
		
		// The new controls start at their own defaults rather than the filter's values;
		// updatePanel copies the amount and angle in.
		simplePanel = new SimplePanel();
	}
	
	
	/**
	 * This flag is turned on whenever we are supposed to be ignoring
	 * changes to the controls.  We don't want to have the controls
	 * trigger filter settings changes if we modify them programmatically.
	 */
	boolean adjustingControls = false;
	
	class SimplePanel extends JPanel{
		JComboBox texturesBox;
		FloatSlider amountSlider;
		AnglePanel anglePanel;
	
		public SimplePanel() {
			super(new GridBagLayout());
			
			
			//Initialize the combo box.
			String[] textureList = {BRICKS1, BRICKS2, BURLAP, METALSKID, STUCCO, WOODGRAIN};
			texturesBox = new JComboBox(textureList);
			// The selection is made before the listener is attached, so it fires no action and
			// leaves the filter's texture unchanged.
			texturesBox.setSelectedIndex(0);
			texturesBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if (adjustingControls)
						return;
					adjustingControls = true;
					
					String sel = (String) texturesBox.getSelectedItem();
					
					// The URL stays null when no name matches or getResource finds no image; the
					// check below then skips the update.
					URL url = null;
					if (sel.equals(BRICKS1)) {
						// Class.getResource resolves these relative paths against the package of
						// Texture, not this editor.
						url = Texture.class.getResource("resources/textures/bricks1.gif");
					} else if (sel.equals(BRICKS2)) {
						url = Texture.class.getResource("resources/textures/bricks2.gif");
					} else if (sel.equals(BURLAP)) {
						url = Texture.class.getResource("resources/textures/burlap.gif");
					} else if (sel.equals(METALSKID)) {
						url = Texture.class.getResource("resources/textures/metalskid.gif");
					} else if (sel.equals(STUCCO)) {
						url = Texture.class.getResource("resources/textures/stucco.gif");
					} else if (sel.equals(WOODGRAIN)) {
						url = Texture.class.getResource("resources/textures/woodgrain.gif");
					}
					
					// Picking the entry whose URL the filter already holds changes nothing and
					// notifies no one.
					if (url!= null && !url.equals(filter.getTexture())) {
						filter.setTexture(url);
						fireChangeListener(new ChangeEvent(e.getSource()));
					}
					adjustingControls = false;
				}
			});

			// Amounts run from 0.0 to 1.0.
			amountSlider = new FloatSlider(0.0f, 1.0f);
			amountSlider.addChangeListener(changeListener);

			anglePanel = new AnglePanel(true);
			anglePanel.setEditingDisplacement(false);
            anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(changeListener);
			
			// define cell-independent constraints
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;

			
			//First set up the texture label.
			add(new JLabel(TEXTURE_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(texturesBox, c);


			//next the amount.
			c.gridy++;
			// The constraints object is reused, so each row resets the label-column settings
			// before adding its label and its widened control.
			c.gridx = 0; c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(AMOUNT_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(amountSlider, c);

			//Now handle the angle
			c.gridy++;
			c.gridx = 0; c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(ANGLE_LABEL), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(anglePanel, c);

			
			//Filler that takes up the remaining vertical space.
			c.gridy++;
			// This filler spans every column and takes all extra height, which keeps the rows
			// packed at the top.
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
				// Unlike the texture box, these controls notify listeners on every event, even
				// when the value has not changed.
				if (obj == amountSlider) {
					 filter.setAmount(amountSlider.getFloatValue());
				} else if (obj == anglePanel) {
					filter.setAngle(anglePanel.getAngle());
				}
				
				//Notify listeners that something has happened.
				fireChangeListener(e);
				adjustingControls = false;
			}
		};
		
		public void updatePanel(){
			// Setting the flag first makes the change events from the two setters below return at
			// once.
			adjustingControls = true;
            // The amount and the angle are refreshed; the texture selection keeps what the
            // control last held.
            amountSlider.setFloatValue(filter.getAmount());
            anglePanel.setAngle(filter.getAngle());
			adjustingControls = false;
		}
	}
	
	//=====================================
	// Hooks for the controlling editor
	
	public JPanel getPanel() {
		// The same panel instance is returned on every call.
		return simplePanel;
	}
	
	public void updatePanel() {
		simplePanel.updatePanel();
	}
	
	/**
	 * The controls are not refreshed here; call updatePanel afterwards. A null argument fails
	 * instanceof and then throws NullPointerException while the message is built.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Texture)
			this.filter = (Texture) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
