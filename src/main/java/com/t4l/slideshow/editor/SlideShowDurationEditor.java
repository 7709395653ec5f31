/*
 * Edits how long each slide is shown and whether the show repeats. A single slider runs from 250
 * to 11000 ms, and its top stop stands for manual advancing, stored as the -1000 marker. update
 * writes slider and checkbox changes into the slide sorter's settings, and updateComponents writes
 * the settings back into the slider, label and checkbox. File output allows neither manual
 * advancing nor repeating: the top stop is mapped to the longest timed duration and the repeat box
 * is hidden.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.BetterSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SlideShowDurationEditor extends BasicEditor {
	private static final int MAX_SLIDER_VALUE = 11000;
	/**
	 * Longest timed duration, 11000 - 1000 = 10000 ms, used in place of manual advancing for file
	 * output.
	 */
	private static final int MAX_AUTOMATIC_SLIDER_VALUE = MAX_SLIDER_VALUE - 1000;
	private static final int MIN_SLIDER_VALUE = 250;
	/**
	 * A negative marker, so durationToString, which tests duration > 0, shows it as "manually".
	 */
	private static final int MANUAL_DURATION_MARKER = -1000;

	SlideSorter slideSorter;

	LocalizedLabel changePicturesLabel = new LocalizedLabel(Strings.getDefaultStrings(),
			"SlideShow.ChangePictures");
	LocalizedLabel durationLabel = new LocalizedLabel();
	LocalizedCheckBox repeatCheckBox = new LocalizedCheckBox(Strings.getDefaultStrings(),
			"SlideShow.Repeat");
	BetterSlider durationSlider = new BetterSlider(MIN_SLIDER_VALUE, MAX_SLIDER_VALUE);

	/**
	 * Only the top stop changes meaning: 11000 returns -1000, and any other value, for example
	 * 5000, is already a duration in ms.
	 */
	private int sliderValueToDuration(int sliderValue) {
		if (sliderValue == MAX_SLIDER_VALUE) {
			return MANUAL_DURATION_MARKER;
		} else {
			return sliderValue;
		}
	}

	/**
	 * Inverse of sliderValueToDuration: -1000 returns 11000, and other durations pass through
	 * unchanged.
	 */
	private int durationToSliderValue(int duration) {
		if (duration == MANUAL_DURATION_MARKER) {
			return MAX_SLIDER_VALUE;
		} else {
			return duration;
		}
	}

	/**
	 * Shared handler for all three listeners, dispatched on the event source: the checkbox sets
	 * looping, and the slider sets either manual advancing or a timed duration.
	 */
	protected void update(Object source) {
		if (source == repeatCheckBox) {
			slideSorter.getSlideShowSettings().setLooping(repeatCheckBox.isSelected());
		}
		if (source == durationSlider) {
			int duration = sliderValueToDuration(durationSlider.getValue());
			// File output cannot change manually, so the top stop becomes 10000 ms, the longest
			// automatic duration.
			if (slideSorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT 
					&& duration == MANUAL_DURATION_MARKER) {
				// manual changing is not allowed for this output format
				duration = sliderValueToDuration(MAX_AUTOMATIC_SLIDER_VALUE);
			}
			// Manual advancing sets only the flag and leaves the stored default duration alone; a
			// timed value clears the flag and stores the duration in ms.
			if (duration == MANUAL_DURATION_MARKER) {
				slideSorter.getSlideShowSettings().setChangingManually(true);
			} else {
				slideSorter.getSlideShowSettings().setChangingManually(false);
				slideSorter.getSlideShowSettings().setDefaultSlideDurationInMillis(duration);
			}
		}
	}

	ActionListener durationListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			update(e.getSource());
		}
	};
	ChangeListener durationChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			update(e.getSource());
		}
	};
	ItemListener durationItemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			update(e.getSource());
		}
	};

	LocalizedString manuallyString = new LocalizedString.Basic(Strings.getDefaultStrings(),
			"SlideShowDurationEditor.Manually");
	LocalizedString afterString = new LocalizedString.Basic(Strings.getDefaultStrings(),
			"SlideShowDurationEditor.After");
	LocalizedString secondString = new LocalizedString.Basic(Strings.getDefaultStrings(),
			"SlideShowDurationEditor.Second");
	LocalizedString secondsString = new LocalizedString.Basic(Strings.getDefaultStrings(),
			"SlideShowDurationEditor.Seconds");

	/**
	 * Builds the label text. Values below 500 show as "0.25" and values below 1000 as "0.5"; all
	 * others use whole seconds by integer division, so 2500 shows "2". The singular unit is used
	 * only when duration / 1000 == 1, so 1500 reads "1 second" while 500 reads "0.5 seconds".
	 * Values of zero or less give the manual text.
	 */
	private LocalizedString durationToString(int duration) {
		if (duration > 0) {
			String durString = "";
			if (duration < 500) {
				durString = "0.25";
			} else if (duration < 1000) {
				durString = "0.5";
			} else {
				durString = Integer.toString(duration / 1000);
			}
			return (new LocalizedString.Complex()).append(afterString).append(" ").append(
					durString).append(" ").append(
					duration / 1000 == 1 ? secondString : secondsString);
		} else {
			return manuallyString;
		}
	}

	public SlideShowDurationEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
		super(frame);

		slideSorter = s;

		// A small preferred width lets the horizontal fill and weight decide the slider's actual
		// width.
		durationSlider.setPreferredSize(new Dimension(10, durationSlider.getPreferredSize().height));

		simplePanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		simplePanel.add(changePicturesLabel, gbc);

		// The slider row uses zero insets, unlike the label beside it.
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.LINE_START;
		simplePanel.add(durationSlider, gbc);

		gbc.insets = normalInsets;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		simplePanel.add(durationLabel, gbc);

		// The repeat checkbox goes in row 3 across two columns.
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		simplePanel.add(repeatCheckBox, gbc);

		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.LINE_START;
		// The spacer takes the extra width and height through its weights, and its height matches
		// the checkbox so the row keeps its size.
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(1, repeatCheckBox.getPreferredSize().height));
		simplePanel.add(spacer, gbc);

		// Listeners are attached after layout, and updateEditorLocale then sets the initial slider
		// tooltip.
		durationSlider.addChangeListener(durationChangeListener);
		repeatCheckBox.addActionListener(durationListener);

		updateEditorLocale(null);
	}
	
	
	/**
	 * Offered only in slide mode and never for web output.
	 */
	public boolean acceptsSelection() {
		return (appFrame.getMode() != null
				&& appFrame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE")
				&& slideSorter.getSlideShowSettings().getOutputFormat() != VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return true;
	}

	/**
	 * Shows the stored default duration when slides change automatically and the manual marker
	 * otherwise, then sets the label and the slider position from that value.
	 */
	public void updateComponents() {
		float duration;
		if (slideSorter.getSlideShowSettings().isChangingAutomatically() == true) {
			duration = slideSorter.getSlideShowSettings().getDefaultSlideDurationInMillis();
		} else {
			duration = MANUAL_DURATION_MARKER;
		}
		durationLabel.setText(durationToString((int) duration).getLocalizedText());
		durationSlider.setValue(durationToSliderValue((int) duration));

		// File output has no looping option, so the repeat box is hidden and disabled.
		if (slideSorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.FILE_OUTPUT_FORMAT) {
			repeatCheckBox.setEnabled(false);
			repeatCheckBox.setVisible(false);
			// For file output a stored manual setting is shown as 10000 ms, with the slider at
			// that stop and the label reading "After 10 seconds"; this method does not change the
			// settings.
			if (duration == MANUAL_DURATION_MARKER) {
				// manual changing is not allowed for this output format
				durationSlider.setValue(MAX_AUTOMATIC_SLIDER_VALUE);
				durationLabel.setText(durationToString(
						sliderValueToDuration(MAX_AUTOMATIC_SLIDER_VALUE)).getLocalizedText());
			}
		} else {
			repeatCheckBox.setEnabled(true);
			repeatCheckBox.setVisible(true);
		}
		repeatCheckBox.setSelected(slideSorter.getSlideShowSettings().isLooping());
	}
	
	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		durationSlider.setToolTipText(Strings.Get("SlideShow.DurationSliderTip"));
	}
}
