package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Stipple;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * @see com.t4l.raster.filters.Stipple
 */

//TODO: Localize.
public class StippleEditor extends ImageFilterEditor {
	//TODO: Localize.
	String PATTERN_LABEL = "Style:";
	String PATTERN_STIPPLE = "Stipple";
	String PATTERN_SCRIBBLE = "Scribble";
	String PATTERN_CROSSHATCH = "Crosshatch";

	//TODO: Localize.
	String PRESERVECOLOR_LABEL = "Preserve Color";

	
	Stipple filter;
	
	SimplePanel simplePanel;
	
	/**
	 * Only the filter reference is stored here; nothing is read from it while the panel is built,
	 * so a later setImageFilter simply redirects the listeners.
	 */
	public StippleEditor(Stipple filter) {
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
	 * Labels go right-aligned in column 0 and controls stretch in column 1. A filler row then
	 * takes the leftover height so the rows stay at the top.
	 */
	class SimplePanel extends JPanel{
		JComboBox patternBox;
		JCheckBox colorCheck;
	
		public SimplePanel() {
			super(new GridBagLayout());
			
			//Initialize the combo box.
			patternBox = new JComboBox();
			patternBox.addItem(PATTERN_STIPPLE);
			patternBox.addItem(PATTERN_SCRIBBLE);
			patternBox.addItem(PATTERN_CROSSHATCH);
			
			// itemListener is a field initializer, so it is already assigned when this constructor
			// body runs.
			patternBox.addItemListener(itemListener);
			
			//Initialize the color checkbox.
			colorCheck = new JCheckBox(PRESERVECOLOR_LABEL);
			colorCheck.addItemListener(itemListener);
				
			//Initialize the layout.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0; c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;

			//First give room for the PATTERN.
			add(new JLabel(PATTERN_LABEL), c);
			c.gridy++;
			// An empty panel holds row 1 of the label column.
			add(new JPanel(), c);
			

			c.gridy = 0; c.gridx++; // now do column 2.
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			add(patternBox, c);
			c.gridy++;
			add(colorCheck, c);
			c.gridy++;
			

			//Filler that takes up the remaining vertical space.
			c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);
		}
		
		/**
		 * The callback fielding changes to the controls (buttons, sliders, etc.)
		 */
		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {

				// The flag is raised before the filter is touched. Any control changed by a
				// listener during fireChangeListener is then ignored instead of writing back into
				// the filter.
				if (adjustingControls)
					return;
				adjustingControls = true;
				
				
				if (e.getSource().equals(patternBox)) {
					String str = (String) patternBox.getSelectedItem();
					// A combo box with no selection returns null, and that case is treated as the
					// stipple pattern.
					if (str==null) str = PATTERN_STIPPLE;
					// Matching is by display string, so these labels must stay distinct. A string
					// that matches none leaves the pattern unchanged but still fires a change.
					if (str.equals(PATTERN_STIPPLE))
						filter.setPattern(Stipple.PATTERN_STIPPLE);
					else if (str.equals(PATTERN_SCRIBBLE))
						filter.setPattern(Stipple.PATTERN_SCRIBBLE);
					else if (str.equals(PATTERN_CROSSHATCH))
						filter.setPattern(Stipple.PATTERN_CROSSHATCH);
				} else if (e.getSource().equals(colorCheck)) {
					filter.setPreservecolor(colorCheck.isSelected());
				}
				// Every item event fires, and JComboBox reports both the deselected and the
				// selected item, so one pick notifies twice.
				fireChangeListener(new ChangeEvent(e.getSource()));
				
				adjustingControls = false;
			}
			
		};
		
		public void updatePanel(){
			//Nothing yet.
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
	 * A null filter fails instanceof and then throws NullPointerException from getName, not
	 * IllegalArgumentException.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Stipple)
			this.filter = (Stipple) filter;
		else
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}
}
