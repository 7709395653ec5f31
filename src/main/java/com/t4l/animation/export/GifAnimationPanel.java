/*
 * Builds a Swing settings form for GIF animation export and copies it to and from a
 * PreferenceManager. The form holds a palette choice (grayscale, basic or optimized), a
 * color-count slider, a choice of how many frames to gather colors from, a diffusion checkbox and
 * looping options. Every preference key starts with settingsName followed by
 * ".gifAnimationExport.", so load() and save() must build matching keys. The constructor lays out
 * the widgets and wires the listeners, then calls load(). load() ends by running buttonListener so
 * that enabled states and the label text match the loaded values.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.SettingsPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifAnimationPanel extends SettingsPanel {
	String settingsName;

	JRadioButton grays;

	JRadioButton basic;

	JRadioButton optimized;

	JSlider colorSlider = new BetterSlider(32, 256);

	JCheckBox diffusion;

	JRadioButton loopOnce;

	JRadioButton loopButton;

	JRadioButton loopForever;

	/**
	 * Counts run from 1 to 0xFFFF in steps of 1. Because save() also writes 0xFFFF for loop
	 * forever, a spinner count of 0xFFFF is read back by load() as loop forever.
	 */
	JSpinner loopCount = new JSpinner(new SpinnerNumberModel(1, 1, 0xFFFF, 1));

	JLabel colorLabel;

	JPanel flow;

	JComboBox comboBox;

	/**
	 * The label and slider are enabled only for the optimized or grayscale palettes. The
	 * gather-colors row is enabled only for optimized. Calling stateChanged(null) switches the
	 * label between its gray and color wording.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
			colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
			changeListener.stateChanged(null);
			flow.setEnabled(optimized.isSelected());
		}
	};

	/**
	 * w and h keep the largest width and height the label has had, so the label's preferred size
	 * only ever grows as its text changes.
	 */
	ChangeListener changeListener = new ChangeListener() {
		int w = 0;
		int h = 0;

		public void stateChanged(ChangeEvent e) {
			if (grays.isSelected())
				colorLabel.setText(Strings.Get("GraysSliderLabel", colorSlider.getValue()));
			else
				colorLabel.setText(Strings.Get("ColorsSliderLabel", colorSlider.getValue()));
			w = Math.max(w, colorLabel.getWidth());
			w = Math.max(w, colorLabel.getPreferredSize().width);
			h = Math.max(h, colorLabel.getHeight());
			h = Math.max(h, colorLabel.getPreferredSize().height);

			// No size is pinned while no width is known, so a zero size is never fixed on the
			// label.
			if (w > 0) {
				colorLabel.setPreferredSize(new Dimension(w, h));
			}
		}
	};

	PreferenceManager prefs;

	public GifAnimationPanel(PreferenceManager prefs) {
		this.prefs = prefs;

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		Insets defaultInsets = new Insets(2, 5, 2, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.insets = defaultInsets;
		c.anchor = GridBagConstraints.WEST;

		ButtonGroup group = new ButtonGroup();
		grays = new JRadioButton(Strings.Get("GrayscalePalette"), false);
		group.add(grays);
		c.gridy++;
		add(grays, c);

		basic = new JRadioButton(Strings.Get("BasicPalette"), false);
		group.add(basic);
		c.gridy++;
		add(basic, c);

		optimized = new JRadioButton(Strings.Get("OptimizedPalette"), true);
		group.add(optimized);
		c.gridy++;
		add(optimized, c);

		flow = new JPanel(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		colorLabel = new JLabel(" ");
		colorSlider.setSnapToTicks(true);
		// The listener is attached before setValue so that the change can set the label text.
		// colorLabel and grays must already exist, because stateChanged reads both.
		colorSlider.addChangeListener(changeListener);
		colorSlider.setValue(256);
		c2.gridx = 0;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.NONE;
		c2.anchor = GridBagConstraints.WEST;
		flow.add(colorLabel, c2);
		c2.gridx = 1;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		flow.add(colorSlider, c2);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		add(flow, c);

		c.fill = GridBagConstraints.NONE;
		c.gridy++;

		// flow is reassigned here. From now on the field, and buttonListener's flow.setEnabled
		// call, refer to this gather-colors row, not to the slider panel. setEnabled is overridden
		// to pass the flag on to each child JComponent.
		flow = new JPanel(new FlowLayout()) {
			public void setEnabled(boolean b) {
				Component[] components = getComponents();
				for (int i = 0; i < components.length; i++) {
					if (components[i] instanceof JComponent)
						((JComponent)components[i]).setEnabled(b);
				}
			}
		};

		String s = Strings.Get("GatherColors1") + " ";
		flow.add(new JLabel(s));

		// Item order matters: save() and load() map indexes 0 to 5 to frame counts 1, 2, 3, 4, 5
		// and 10.
		comboBox = new JComboBox();
		comboBox.addItem(Strings.Get("GatherColorsSingle"));
		comboBox.addItem(Strings.Get("GatherColorsSecond"));
		comboBox.addItem(Strings.Get("GatherColorsThird"));
		comboBox.addItem(Strings.Get("GatherColorsFourth"));
		comboBox.addItem(Strings.Get("GatherColorsFifth"));
		comboBox.addItem(Strings.Get("GatherColorsTenth"));

		flow.add(comboBox);

		flow.add(new JLabel(Strings.Get("GatherColors2")));
		add(flow, c);
		c.gridy++;


		diffusion = new JCheckBox(Strings.Get("UseDiffusionCheckbox"), false);
		add(diffusion, c);
		c.gridy++;

		add(new JSeparator(SwingConstants.HORIZONTAL), c);

		// Set up loop pane

		loopForever = new JRadioButton(Strings.Get("LoopForeverButton"));
		loopOnce = new JRadioButton(Strings.Get("LoopOnceButton"));
		loopButton = new JRadioButton(Strings.Get("Loop1") + " ");
		ButtonGroup bg = new ButtonGroup();
		bg.add(loopForever);
		bg.add(loopOnce);
		bg.add(loopButton);
		JPanel loopFlow1 = new JPanel(new FlowLayout());
		JPanel loopFlow2 = new JPanel(new FlowLayout());

		c.gridy++;
		add(new JLabel(Strings.Get("LoopingOptions")), c);
		c.gridy++;
		add(loopFlow1, c);
		c.gridy++;
		add(loopFlow2, c);

		loopFlow1.add(loopOnce);
		loopFlow1.add(loopForever);
		loopFlow2.add(loopButton);
		loopFlow2.add(loopCount);
		loopFlow2.add(new JLabel(" " + Strings.Get("Loop2")));

		grays.addActionListener(buttonListener);
		basic.addActionListener(buttonListener);
		optimized.addActionListener(buttonListener);

		// The prefix must be set before load(), since every key is built from it, for example
		// "default.gifAnimationExport.grays".
		settingsName = "default";
		load();
	}

	protected String getRevertText() {
		return null;
	}

	public boolean isDirty() {
		return true;
	}

	public boolean save() {
		prefs.setBoolean(settingsName + ".gifAnimationExport.grays", grays.isSelected());
		prefs.setBoolean(settingsName + ".gifAnimationExport.basic", basic.isSelected());
		prefs.setBoolean(settingsName + ".gifAnimationExport.optimized", optimized.isSelected());
		prefs.setInt(settingsName + ".gifAnimationExport.colors", colorSlider.getValue());
		prefs.setBoolean(settingsName + ".gifAnimationExport.diffusion", diffusion.isSelected());
		// The loop count is stored as 1 for once, 0xFFFF for forever, and otherwise the spinner's
		// value. If no loop button is selected, no loop key is written.
		if (loopButton.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", ((Number)loopCount.getValue()).intValue());
		}
		else if (loopOnce.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", 1);
		}
		else if (loopForever.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", 0xFFFF);
		}

				// The selected combo index becomes a frame count. For example, index 5 stores 10.
				// Index -1 (no selection) keeps 1.
				int frames = 1;
				if (comboBox.getSelectedIndex() == 0)
					frames = 1;
				if (comboBox.getSelectedIndex() == 1)
					frames = 2;
				if (comboBox.getSelectedIndex() == 2)
					frames = 3;
				if (comboBox.getSelectedIndex() == 3)
					frames = 4;
				if (comboBox.getSelectedIndex() == 4)
					frames = 5;
				if (comboBox.getSelectedIndex() == 5)
					frames = 10;

				prefs.setInt(settingsName + ".gifAnimationExport.colorFromFrames", frames);

		return true;
	}

	public void load() {
		// In a ButtonGroup, a true value selects that button and drops the others, while false
		// leaves the selection unchanged. Only optimized defaults to true.
		grays.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.grays", false));
		basic.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.basic", false));
		optimized.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.optimized", true));
		colorSlider.setValue(prefs.getInt(settingsName + ".gifAnimationExport.colors", 256));
		diffusion.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.diffusion", false));
		// The default 0xFFFF selects loop forever. A stored 3 selects loopButton and puts 3 in the
		// spinner.
		int i = prefs.getInt(settingsName + ".gifAnimationExport.loop", 0xFFFF);
		if (i == 1)
			loopOnce.setSelected(true);
		else if (i == 0xFFFF)
			loopForever.setSelected(true);
		else {
			loopButton.setSelected(true);
			loopCount.setValue(new Integer(i));
		}

		// This reverses the mapping used in save(). A stored value with no matching entry, such as
		// 7, falls back to index 0.
		int colorFromFrames = prefs.getInt(settingsName + ".gifAnimationExport.colorFromFrames", 1);
		int comboIndex = 0;
		if (colorFromFrames == 1)
			comboIndex = 0;
		if (colorFromFrames == 2)
			comboIndex = 1;
		if (colorFromFrames == 3)
			comboIndex = 2;
		if (colorFromFrames == 4)
			comboIndex = 3;
		if (colorFromFrames == 5)
			comboIndex = 4;
		if (colorFromFrames == 10)
			comboIndex = 5;

		comboBox.setSelectedIndex(comboIndex);

		// setSelected fires no ActionEvent, so the listener is called directly. It ignores its
		// event argument, so null is accepted.
		buttonListener.actionPerformed(null);
	}

	/**
	 * Switching the prefix reloads every widget from the new keys, which replaces any edits that
	 * have not been saved.
	 */
	public void setSettings(String name) {
		settingsName = name;
		load();
	}

	public String getSettings() {
		return settingsName;
	}


}
