/*
 * Edits the slideshow background sound through two panels: a simple panel with an on/off checkbox,
 * the current sound's name and an edit button, and a detailed panel with a sound library list, a
 * volume slider and a search panel. The detailed panel is registered with the EditingPanel, and
 * the edit button shows it. Checkbox, library selection and volume changes are written into the
 * slide sorter's settings. A shared property listener on three of those settings re-checks whether
 * the chosen audio can be exported, shows a warning or an error, and turns export on or off.
 * updateComponents copies the settings back into the simple panel.
 */
package com.t4l.slideshow.editor;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.NewSWFAnimationExporter;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.slideshow.SlideShowSoundLibraryPanel;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SlideShowAudioEditor extends BasicEditor {
	private static final String DETAILED_PANEL_KEY = "SlideShow.AudioEditorDetailedPanel";

	SlideSorter slideSorter;

	/**
	 * Stops any preview when the detailed panel is hidden: it clears previewing on the selected
	 * label, then halts all ResourceLabel playback so no sound keeps playing. Showing the panel
	 * needs no work.
	 */
	protected class DetailedPanel extends JPanel implements EditingPanel.RegisteredPanel {
		public void hidePanel() {
			Object selected = soundLibrary.getList().getSelectedValue();
			if (selected instanceof ResourceLabel) {
				((ResourceLabel) selected).setPreviewing(false);
			}

			ResourceLabel.stopAllPlayback();
		}

		public void showPanel() {
		}
	}

	DetailedPanel detailedPanel = new DetailedPanel();

	SlideShowOutputFormatEditor formatEditor;

	/**
	 * Recomputes the whole warning state from the current settings and never reads its event, so
	 * it can be called with a null event as the initial check does. Only three outcomes exist: no
	 * message, a blocking error, or a non-blocking warning.
	 */
	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			int format = slideSorter.getSlideShowSettings().getOutputFormat();
			String warningString = "";
			boolean warning = false;
			// Screen output skips the audio check, so warningString stays empty and any earlier
			// warning is cleared below.
			if (format != VisualCanvasSlideShowSettings.SCREEN_OUTPUT_FORMAT) {
				// check flash audio support
				File audio = slideSorter.getSlideShowSettings().getBackgroundSoundFile();
				// The suffix stays empty when there is no usable audio, so neither the
				// protected-audio branch nor the unsupported-audio branch can fire.
				String suffix = "";
				// An unchecked sound box counts as no audio even when a file is still stored, so a
				// stale file raises no warning.
				if (!slideSorter.getSlideShowSettings().isUsingBackgroundSound()) {
					audio = null;
				}
				if (audio != null) {
					suffix = MiscIO.getFileType(audio, true);
				}
				// Protected formats (m4p, m4b) set warning to false, which below selects the error
				// icon and disables export; the suffix is shown upper-cased in the message.
				if (suffix.equals("m4p") || suffix.equals("m4b")) {
					warningString = Strings.Get("movie.export.protectedAudio", suffix.toUpperCase());
					warning = false;
				} else {
					// Any other file that the SWF exporter rejects gives a warning that still
					// leaves export enabled.
					if (audio != null && !NewSWFAnimationExporter.isAudioFileSupported(audio)) {
						warningString = Strings.Get("flash.export.unsupportedAudio");
						warning = true;
					}
				}
			}

			// even if there is no warning, still set the tool tips and visible
			// invisible
			// for the case when user changes output format
			if (warningString.length() != 0) {
				// warning == false means a blocking error here, so export is turned off and only
				// the error icon is shown.
				if (warning == false) {
					slideSorter.getSlideShowSettings().setExportEnabled(false);
					warningIconLabel.setVisible(false);
					errorIconLabel.setVisible(true);
				} else {
					slideSorter.getSlideShowSettings().setExportEnabled(true);
					warningIconLabel.setVisible(true);
					errorIconLabel.setVisible(false);
				}

				// In low-resolution mode the icons sit in currentSoundPanel, so the message goes
				// into its tooltip; otherwise the separate warning panel shows the text.
				if (Application.LOW_RESOLUTION_MODE) {
					currentSoundPanel.setToolTipText(warningString);
				} else {
					warningPanel.setVisible(true);
					warningText.setText(warningString);
				}
			} else {
				warningIconLabel.setVisible(false);
				errorIconLabel.setVisible(false);
				slideSorter.getSlideShowSettings().setExportEnabled(true);
				if (Application.LOW_RESOLUTION_MODE) {
					currentSoundPanel.setToolTipText(null);
				} else {
					warningPanel.setVisible(false);
				}
			}
			
			// Icon and panel visibility changes alter the layout, so the containers are
			// revalidated.
			revalidateAll();
		}
	};

	/**
	 * Walks up the parents of simplePanel looking for an EditingPanel ancestor; if none is found
	 * the panel is not on screen and nothing is done. Otherwise it invalidates and revalidates
	 * each component from simplePanel upward, stopping at the first one whose parent is not a
	 * JComponent, and that component itself is skipped.
	 */
	private void revalidateAll() {
		
		JComponent c = simplePanel;
		EditingPanel p = null;
		while (p == null && c != null) {
			if (c instanceof EditingPanel) {
				p = (EditingPanel) c;
			}
			if (c.getParent() instanceof JComponent) {
				c = (JComponent) c.getParent();
			} else {
				c = null;
			}
		}
		if (p == null) {
			// not shown inside an EditingPanel
			return;
		}
		
		c = simplePanel;
		while (c.getParent() instanceof JComponent) {
			c.invalidate();
			c.revalidate();
			c = (JComponent) c.getParent();
		}
	}

	EditingPanel editingPanel;

	public SlideShowAudioEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
		super(frame);

		editingPanel = ep;
		slideSorter = s;

		initializeSimplePanel();
		initializeDetailedPanel();

		// When preferences change, the sound library is refreshed and its list rebuilt.
		frame.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("preferences.updated")) {
					soundLibrary.update();
					soundLibrary.populateList(null, true);
				}
			}
		});

		// All three properties that affect exportability share one listener, so a change of
		// format, file or on/off state re-runs the audio check.
		s.getSlideShowSettings().addPropertyChangeListener("OUTPUT_FORMAT", propertyListener);
		s.getSlideShowSettings().addPropertyChangeListener("BACKGROUND_SOUND_FILE", propertyListener);
		s.getSlideShowSettings().addPropertyChangeListener("IS_USING_BACKGROUND_SOUND", propertyListener);

		// Sets the checkbox tooltip for the initial locale once the components exist.
		updateEditorLocale(null);
	}
	
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		usingBackgroundSoundBox.setToolTipText(Strings.Get("SlideShow.SoundTip"));
	}
	

	JLabel currentSoundLabel = new AbbreviatedLabel(30);
	LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(), "SlideShow.EditSound");
	LocalizedCheckBox usingBackgroundSoundBox = new LocalizedCheckBox(Strings.getDefaultStrings(), "SlideShow.Sound");

	/**
	 * In normal mode this panel holds both icons beside the message text; in low-resolution mode
	 * the icons move next to the sound name instead.
	 */
	JPanel warningPanel = new JPanel(new GridBagLayout());
	JLabel warningIconLabel = new JLabel(Tech4Learning.getIcon("resources/warning.gif"));
	JLabel errorIconLabel = new JLabel(Tech4Learning.getIcon("resources/error.gif"));
	SimpleTextBoxComponent warningText = new SimpleTextBoxComponent(".");

	/**
	 * Lays out row 0 with the checkbox at column 0 and the edit button at column 1, row 1 with the
	 * current-sound row across all columns, and in normal mode row 2 with the warning panel.
	 */
	private void initializeSimplePanel() {
		simplePanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;

		editButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.EditSoundTip"));

		usingBackgroundSoundBox.addActionListener(simpleListener);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.LINE_START;
		simplePanel.add(usingBackgroundSoundBox, gbc);

		gbc.insets = indentInsets;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1;
		
		currentSoundPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		// Low-resolution mode places both icons, hidden at first, before the sound name so that
		// the warning needs no extra row.
		if (Application.LOW_RESOLUTION_MODE) {
			warningIconLabel.setVisible(false);
			errorIconLabel.setVisible(false);
			currentSoundPanel.add(warningIconLabel);
			currentSoundPanel.add(errorIconLabel);
		}
		currentSoundLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		currentSoundPanel.add(currentSoundLabel);
		
		simplePanel.add(currentSoundPanel, gbc);

		if (OSTricks.usingMac) {
			editButton.setUI(new PadButtonUI());
			editButton.setBorder(null);
		}
		editButton.addActionListener(simpleListener);

		gbc.insets = normalInsets;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.LINE_END;
		gbc.weightx = 0;
		simplePanel.add(editButton, gbc);

		if (!Application.LOW_RESOLUTION_MODE) {
			// gridy moves from 0 to 2, the row below the sound name.
			gbc.gridy += 2;
			gbc.gridx = 0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			simplePanel.add(warningPanel, gbc);
			
			warningText.setAlignment(0);
			warningPanel.setVisible(false);
			// The same constraints object is reused for the warning panel's own grid: the two
			// icons are stacked in column 0 (rows 0 and 1) and the text fills column 1 across all
			// rows. Only one icon is ever visible at a time.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			gbc.weighty = 1;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.fill = GridBagConstraints.NONE;
			warningPanel.add(warningIconLabel, gbc);
			gbc.gridy++;
			warningPanel.add(errorIconLabel, gbc);
	
			gbc.gridx++;
			gbc.gridheight = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy = 0;
			warningPanel.add(warningText, gbc);
		}
		
		// apply the initial warning state on the event dispatch thread
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				// Runs the check once so the warning state matches the settings before any
				// property has changed.
				propertyListener.propertyChange(null);
			}
		});
	}

	/**
	 * The edit button loads the stored volume into the slider and the library's preview volume,
	 * then shows the detailed panel by its registration key. The checkbox writes its state into
	 * the settings.
	 */
	ActionListener simpleListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				volumeSlider
						.setFloatValue(slideSorter.getSlideShowSettings().getBackgroundSoundVolume());
				soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
				editingPanel.showPanel(detailedPanel, DETAILED_PANEL_KEY);
			} else if (e.getSource() == usingBackgroundSoundBox) {
				slideSorter.getSlideShowSettings().setUsingBackgroundSound(
						usingBackgroundSoundBox.isSelected());
			}
		}
	};

	SlideShowSoundLibraryPanel soundLibrary;

	LocalizedFloatSlider volumeSlider;
	LocalizedLabel volumeLabel;

	/**
	 * Builds the detailed panel with the library in row 0 across two columns, taking all extra
	 * space, the volume label and slider in row 1, and the search panel in row 2. It then
	 * registers the panel under DETAILED_PANEL_KEY, the key the edit button later uses to show it.
	 */
	private void initializeDetailedPanel() {
		soundLibrary = new SlideShowSoundLibraryPanel(appFrame, slideSorter, editingPanel);

		soundLibrary.getList().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object v = soundLibrary.getList().getSelectedValue();
				if (v instanceof LibraryFileLabel) {
					LibraryFileLabel l = (LibraryFileLabel) v;


					File file = l.getFile();
					// Null files and directories are ignored, so browsing folders in the list
					// leaves the current sound unchanged. Choosing a real file also turns the
					// sound on.
					if (file != null && !file.isDirectory()) {
						slideSorter.getSlideShowSettings().setUsingBackgroundSound(true);
						slideSorter.getSlideShowSettings().setBackgroundSoundFile(l.getFile(), l.getText());
					}
				}
			}
		});

		JPanel searchPanel = soundLibrary.makeSearchPanel();

		volumeLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.Volume");
		volumeSlider = new LocalizedFloatSlider(0, 1, "SlideShow.VolumeSliderTip");
		// A preferred width of 1 leaves the slider's width to the layout's weightx instead of its
		// own preferred size.
		volumeSlider.setPreferredSize(new Dimension(1, volumeSlider.getPreferredSize().height));
		// Each slider move updates both the stored background volume and the volume of library
		// previews, keeping them equal.
		volumeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				slideSorter.getSlideShowSettings().setBackgroundSoundVolume(
						volumeSlider.getFloatValue());
				soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
			}
		});

		detailedPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		detailedPanel.add(soundLibrary, gbc);
		gbc.gridy++;

		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		detailedPanel.add(volumeLabel, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		detailedPanel.add(volumeSlider, gbc);
		gbc.gridy++;

		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		detailedPanel.add(searchPanel, gbc);

		editingPanel.registerPanel(detailedPanel, DETAILED_PANEL_KEY, DETAILED_PANEL_KEY, true);
	}

	ActionListener detailedListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		}
	};

	private JPanel currentSoundPanel;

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
	 * A null or empty stored file name shows the localized "no sound" text.
	 */
	public void updateComponents() {
		usingBackgroundSoundBox.setSelected(slideSorter.getSlideShowSettings().isUsingBackgroundSound());
		String selectedFileName = slideSorter.getSlideShowSettings().getBackgroundSoundFileName();
		if (selectedFileName != null && selectedFileName.length() > 0) {
			currentSoundLabel.setText(selectedFileName);
		} else {
			currentSoundLabel.setText(Strings.Get("SlideShow.NoSound"));
		}
	}
}
