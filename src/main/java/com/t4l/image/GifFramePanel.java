/*
 * A settings panel for exporting GIF frames, with three exclusive palette choices, a color-count
 * slider from 4 to 256 and a diffusion checkbox, all persisted in PreferenceManager.roaming under
 * keys prefixed by settingsName. Clicking a radio button runs buttonListener, which enables the
 * count controls and calls changeListener to relabel them, while moving the slider runs
 * changeListener directly. load pushes stored values into the controls and then replays
 * buttonListener, and setSettings switches the key prefix and reloads.
 */
package com.t4l.image;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SettingsPanel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifFramePanel extends SettingsPanel {
	String settingsName;
	
    JRadioButton grays;
    JRadioButton basic;
    JRadioButton optimized;
    FloatSlider colorSlider;
    JCheckBox diffusion;
    JLabel colorLabel;
    JPanel flow;
    
    /**
     * Enables the label and slider only for the grayscale and optimized palettes, relabels them
     * because the wording depends on the palette, and enables the flow panel only for the
     * optimized palette. The event may be null because load calls this directly.
     */
    ActionListener buttonListener = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
				colorLabel.setEnabled(optimized.isSelected()||grays.isSelected());
				colorSlider.setEnabled(optimized.isSelected()||grays.isSelected());
				changeListener.stateChanged(null);
				flow.setEnabled(optimized.isSelected());
    		}
    };
    
    /**
     * Keeps the label's preferred size at the largest width and height it has ever had, so the
     * slider does not shift as the number changes; once "Colors: (256) " has been measured, the
     * narrower "Colors: (8) " keeps that width.
     */
    ChangeListener changeListener = new ChangeListener() {
    		int w = 0;
    		int h = 0;
    		public void stateChanged(ChangeEvent e) {
				if (grays.isSelected()) {
					colorLabel.setText("Grays: ("+colorSlider.getValue()+") ");
				} else {
					colorLabel.setText("Colors: ("+colorSlider.getValue()+") ");
				}
				
				w = Math.max(w, colorLabel.getWidth());
				w = Math.max(w, colorLabel.getPreferredSize().width);
				h = Math.max(h, colorLabel.getHeight());
				h = Math.max(h, colorLabel.getPreferredSize().height);
				
				if (w > 0) {
					colorLabel.setPreferredSize(new Dimension(w, h));
				}
    		}
    };
    
    public GifFramePanel() {
    		colorSlider = new FloatSlider(4.0F, 256.0F);
    	
    		setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			Insets defaultInsets = new Insets(2, 5, 2, 5);
			c.gridx = 0;
			c.gridy = 0;
			c.insets = defaultInsets;
			c.anchor = GridBagConstraints.WEST;

			ButtonGroup group = new ButtonGroup();
			grays = new JRadioButton("Grayscale Palette", false);
			group.add(grays);
			c.gridy++;
			add(grays, c);

			basic = new JRadioButton("Basic Palette", false);
			group.add(basic);
			c.gridy++;
			add(basic, c);

			optimized = new JRadioButton("Optimized Palette", true);
			group.add(optimized);
			c.gridy++;
			add(optimized, c);

			flow = new JPanel(new FlowLayout());
			
			colorLabel = new JLabel(" ");
			colorSlider.setMinorTickSpacing(4);
			colorSlider.setSnapToTicks(true);
			// The listener is attached before setValue so that call can already set the label
			// text.
			colorSlider.addChangeListener(changeListener);
			colorSlider.setValue(256);
			
			flow.add(colorLabel);
			flow.add(colorSlider);
			
			c.gridy++;
			add(flow, c);

			c.gridy++;
			diffusion = new JCheckBox("Use Diffusion", false);
			add(diffusion, c);
			

			grays.addActionListener(buttonListener);
			basic.addActionListener(buttonListener);
			optimized.addActionListener(buttonListener);
			
    		// settingsName is still null here, so the keys read begin with "null." until
    		// setSettings supplies a name.
    		load();
    }
    
	/**
	 * Reports changes unconditionally rather than comparing the controls with stored values.
	 */
	public boolean isDirty() {
		return true;
	}

	public boolean save() {
		PreferenceManager.roaming.setBoolean(settingsName+".gifFrameExport.grays", grays.isSelected());
		PreferenceManager.roaming.setBoolean(settingsName+".gifFrameExport.basic", basic.isSelected());
		PreferenceManager.roaming.setBoolean(settingsName+".gifFrameExport.optimized", optimized.isSelected());
		PreferenceManager.roaming.setInt(settingsName+".gifFrameExport.colors", colorSlider.getValue());
		PreferenceManager.roaming.setBoolean(settingsName+".gifFrameExport.diffusion", diffusion.isSelected());
		
		return true;
	}

	public void load() {
		grays.setSelected(PreferenceManager.roaming.getBoolean(settingsName+".gifFrameExport.grays", false));
		basic.setSelected(PreferenceManager.roaming.getBoolean(settingsName+".gifFrameExport.basic", false));
		optimized.setSelected(PreferenceManager.roaming.getBoolean(settingsName+".gifFrameExport.optimized", true));
		colorSlider.setValue(PreferenceManager.roaming.getInt(settingsName+".gifFrameExport.colors", 256));
		diffusion.setSelected(PreferenceManager.roaming.getBoolean(settingsName+".gifFrameExport.diffusion", false));

		
		// setSelected on the buttons fires no action events, so the listener is run by hand to
		// match the enabled states and label text to the loaded values.
		buttonListener.actionPerformed(null);
	}

	public void setSettings(String name) {
		settingsName = name; 
		load();
	}
	
	public String getSettings() {
		return settingsName;
	}
}
