/*
 * Builds a tabbed slide show options dialog with source, settings and music tabs, then starts a
 * slide show or an export from the choices. Each tab is a SaveablePanel that loads its state from
 * roaming preferences when it is built and writes it back when the remember checkbox is ticked at
 * start time. Pressing show runs a worker thread that resolves the slides (open documents or the
 * image files of a chosen folder), sorts them, copies the tab choices into a
 * VisualCanvasSlideShowSettings, hides the dialog and starts a SlideShow. The music tab owns a
 * preview audio player, and cancel, show, a tab switch and hide all click its stop button first so
 * preview sound stops.
 */
package com.t4l.slideshow;

import com.t4l.animation.export.AnimationExportDialog;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.UnsupportedFileException;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.editor.TransitionComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The three tabs are inner classes that read each other's controls directly, so the order in which
 * the constructor creates them matters.
 */
public class VCSSDialog extends FakeModalDialog {

	/**
	 * Returned by SettingsTab.getMode when the change box's first entry, Automatically, is
	 * selected; the values are the reverse of the combo indices, since Automatically is index 0
	 * but this constant is 1.
	 */
	public static final int AUTO_SLIDESHOW_MODE = 1;

	public static final int MANUAL_SLIDESHOW_MODE = 0;

	LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Cancel");

	LocalizedButton show = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Show");

	/**
	 * Checked by default; when checked at show time, all three tabs write their state to
	 * preferences before the slides are loaded.
	 */
	LocalizedCheckBox checkbox = new LocalizedCheckBox(Strings.getDefaultStrings(),
			"VisualCanvasSlideShow.RememberSettings", true);

	LocalizedTabbedPane tabs = new LocalizedTabbedPane(Strings.getDefaultStrings());

	SourceTab sourceTab;

	SettingsTab settingsTab;

	MusicTab musicTab;

	/**
	 * Owner frame that error dialogs and the SlideShow are attached to.
	 */
	JFrame host;

	/**
	 * Documents used as slides when the source tab uses open documents; must not be null, because
	 * the constructor reads its length.
	 */
	VisualCanvas[] openDocs;

	VisualPackageImageToolkit vpit = new VisualPackageImageToolkit();
	LocalizedButton export = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Export");

	/**
	 * Set by startSlideShow and cleared by the worker on most exits; the show button ignores
	 * presses while this thread is alive.
	 */
	Thread startSlideShowThread;

	/**
	 * Lays out the tab pane above one row holding the remember checkbox, cancel and show, then
	 * builds and adds the tabs and restores the last shown tab.
	 */
	public VCSSDialog(final JFrame host, final String title, final VisualCanvas[] openDocs, final boolean allowOpenDocs) {
		super(host);
		if (title != null) {
			setTitle(title);
		} else {
			setTitle(Strings.Get("VisualCanvasSlideShow.SlideShowOptions"));
		}
		this.host = host;
		this.openDocs = openDocs;
		getContentPane().setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the tab pane spans the whole first
		// row.
		c.gridwidth = 0;
		c.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(tabs, c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		getContentPane().add(checkbox, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(cancel, c);
		c.gridx++;
		getContentPane().add(show, c);
		// sourceTab must be created before settingsTab, because the SettingsTab constructor adds
		// listeners to sourceTab's radio buttons.
		sourceTab = new SourceTab(allowOpenDocs);
		settingsTab = new SettingsTab();
		musicTab = new MusicTab();
		checkbox.setToolTipText(Strings.Get("pictureView.rememberSettings"));
		tabs.add(sourceTab, "VisualCanvasSlideShow.Source");
		tabs.add(settingsTab, "VisualCanvasSlideShow.Settings");
		tabs.add(musicTab, "VisualCanvasSlideShow.Music");
		// Any tab switch stops the sound preview, so music started on the music tab does not keep
		// playing behind another tab.
		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				musicTab.stopButton.doClick();
			}
		});
		show.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				musicTab.stopButton.doClick();
				// Checking isAlive as well as null means a worker that ended without clearing the
				// field, for example by throwing, does not block later starts.
				if ((startSlideShowThread != null) && startSlideShowThread.isAlive()) {
					return;
				}
				startSlideShow();
			}
		});
		export.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				exportSlideShow();
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				musicTab.stopButton.doClick();
				hide();
			}
		});
		// The stored index is clamped to the tab range; a stored 5 with three tabs becomes 0.
		int i = PreferenceManager.roaming.getInt("slideshow.lastTabShown", 0);
		if ((i < 0) || (i >= tabs.getTabCount())) {
			i = 0;
		}
		tabs.setSelectedIndex(i);
		show.setDefaultCapable(true);
		// With no open documents the source tab is forced onto the folder option.
		if (openDocs.length == 0) {
			sourceTab.disableDocButton();
		}
		getRootPane().setDefaultButton(show);
	}

	/**
	 * Builds an 800 by 600 animation from openDocs and opens an AnimationExportDialog on it;
	 * unlike a start it ignores the source tab, the order and the change mode, and always applies
	 * the slide duration.
	 */
	public void exportSlideShow() {
		setVisible(false);
		// A looping show is given a null initial color, a non-looping one black.
		Color initialColor = (settingsTab.isLooping()) ? null : Color.black;
		VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings();
		// getDuration is in milliseconds, so 2500 becomes 2.5 seconds.
		settings.setDefaultSlideDurationInSecs(settingsTab.getDuration() / 1000f);
		settings.setWaitingForSound(true);
		settings.setTransitionName(settingsTab.getTransitionName());
		settings.setTransitionOption(settingsTab.getTransitionOption());
		File audioFile = musicTab.getFile();
		// The chosen track is attached only if background sound is enabled on the music tab.
		if (!musicTab.isActive()) {
			audioFile = null;
		}
		settings.setBackgroundSoundFile(audioFile);
		final SlideShowAnimation animation = new SlideShowAnimation(new Dimension(800, 600), openDocs, settings,
				initialColor, false);
		// getParent() must be an ApplicationFrame, or this cast throws ClassCastException.
		final AnimationExportDialog d = new AnimationExportDialog((ApplicationFrame) getParent(), animation);
		d.show();
	}

	/**
	 * Replaces the documents used by later starts and exports; it does not re-enable the open
	 * documents option if the constructor disabled it.
	 */
	public void setOpenDocs(final VisualCanvas[] openDocs) {
		this.openDocs = openDocs;
	}

	@Override
	public void hide() {
		PreferenceManager.roaming.setInt("slideshow.lastTabShown", tabs.getSelectedIndex());
		musicTab.stopButton.doClick();
		super.hide();
	}

	/**
	 * Each press of show gets a fresh worker, since a Thread can be started only once.
	 */
	private Thread createStartThread() {
		return new Thread("startSlideShowThread") {
			Comparator stringComparator = new NaturalStringComparator(false);
			Comparator alphabetical = new Comparator() {
				Comparator base = new NaturalStringComparator();

				@Override
				public int compare(final Object obj1, final Object obj2) {
					Slide vc1 = (Slide) obj1;
					Slide vc2 = (Slide) obj2;
					return stringComparator.compare(vc1.getName(), vc2.getName());
				}
			};
			Comparator alphabeticalInverse = new Comparator() {
				@Override
				public int compare(final Object obj1, final Object obj2) {
					Slide vc1 = (Slide) obj1;
					Slide vc2 = (Slide) obj2;
					return stringComparator.compare(vc2.getName(), vc1.getName());
				}
			};

			@Override
			public void run() {
				// With the folder option selected but no folder chosen yet, the folder dialog
				// opens here; closing it without a choice abandons the start.
				if (sourceTab.folderButton.isSelected() && (sourceTab.getFile() == null)) {
					sourceTab.chooseFolder();
					if (sourceTab.getFile() == null) {
						return;
					}
				}
				// Preferences are written before the slides are checked, so the settings are
				// remembered even if the start then stops for lack of images.
				if (checkbox.isSelected()) {
					sourceTab.save();
					musicTab.save();
					settingsTab.save();
				}
				File musicFile = null;
				if (musicTab.isActive()) {
					musicFile = musicTab.getFile();
				}
				// The default display mode supplies both the size passed to getSlides and the
				// display mode of the show.
				DisplayMode dm = SlideShow.getDefaultDisplayMode();
				Dimension d = new Dimension(dm.getWidth(), dm.getHeight());
				// canvases refers to the openDocs array itself, so the sorts below reorder
				// openDocs in place.
				Slide[] canvases = openDocs;
				// Open documents are used unless a folder is chosen and the folder option is
				// selected; the empty branch keeps openDocs.
				if ((sourceTab.getFile() == null) || !sourceTab.useFolder()) {
				} else {
					canvases = getSlides(sourceTab.getFile(), d);
					// A folder that has files but none accepted as images gives an empty array and
					// this message; an empty or unreadable folder makes getSlides throw instead.
					if (canvases.length == 0) {
						startSlideShowThread = null;
						MessageDialog.showErrorDialog(host,
								new StringBuffer().append(
										Strings.getDefaultStrings().getString("VisualCanvasSlideShow.NoSupportedImages"))
										.append(sourceTab.getFile().getName()).append("\"").toString());

						return;
					}
				}
				// Reached when open documents are the source and there are none.
				if (canvases.length == 0) {
					startSlideShowThread = null;
					MessageDialog.showErrorDialog(host,
							Strings.getDefaultStrings().getString("VisualCanvasSlideShow.NoOpenDocuments"));
					return;
				}
				// Only the two name orders are sorted here; random order is handed to the show
				// through setOrderRandom, and document order leaves the array as it is.
				if (settingsTab.isAlphabetical()) {
					Arrays.sort(canvases, alphabetical);
				} else if (settingsTab.isInverseAlphabetical()) {
					Arrays.sort(canvases, alphabeticalInverse);
				}
				VisualCanvasSlideShowSettings settings = new VisualCanvasSlideShowSettings();
				settings.setTransitionName(settingsTab.getTransitionName());
				settings.setTransitionOption(settingsTab.getTransitionOption());
				settings.setOrderRandom(settingsTab.isOrderRandom());
				settings.setDisplayMode(dm);
				settings.setLooping(settingsTab.isLooping());
				settings.setWaitingForSound(true);
				settings.setBackgroundSoundFile(musicFile);
				settings.setUsingBackgroundSound(musicFile != null);
				// Only automatic mode sets a slide duration, converted from milliseconds, so 5000
				// becomes 5.0 seconds; manual mode sets changing manually instead.
				if (settingsTab.getMode() == AUTO_SLIDESHOW_MODE) {
					settings.setDefaultSlideDurationInSecs((float) settingsTab.getDuration() / 1000f);
				}
				settings.setChangingManually(settingsTab.getMode() != AUTO_SLIDESHOW_MODE);
				// Hiding before the show starts also stores the current tab and stops preview
				// sound.
				hide();
				SlideShow vcss = new SlideShow(host, canvases, settings);
				try {
					vcss.start();
				} catch (Exception e) {
					ErrorManager.println(e);
					// A failure to start is logged and rethrown on this worker with a localized
					// message wrapped around the cause's text, so startSlideShowThread is not
					// cleared on this path.
					throw new RuntimeException(
							new StringBuffer().append(Strings.Get("VisualCanvasSlideShow.UnableToStart1"))
									.append(e.getLocalizedMessage())
									.append(Strings.Get("VisualCanvasSlideShow.UnableToStart2")).toString());
				}
				startSlideShowThread = null;
			}
		};
	}

	/**
	 * Runs the start on a new thread, so image loading happens outside the show button's event
	 * handling; chooseFolder moves its dialog back onto the event thread.
	 */
	public void startSlideShow() {
		startSlideShowThread = createStartThread();
		startSlideShowThread.start();
	}

	/**
	 * Lists the directory, sorts the entries with NaturalFileComparator, skips subdirectories, and
	 * wraps each file accepted by VisualPackageImageToolkit or ImageUtilities in an
	 * ImageFileSlide, calling cache on it as it is added. A listing that is null, as for a path
	 * that is not a readable directory, or empty throws UnsupportedFileException, while a folder
	 * holding only unaccepted files returns an empty array.
	 */
	public static Slide[] getSlides(final File directory, final Dimension d) {
		File[] children = directory.listFiles();
		if ((children == null) || (children.length == 0)) {
			throw new UnsupportedFileException(Strings.Get("VisualCanvasSlideShow.NoSupportedFilesDirectory"));
		}
		Arrays.sort(children, new NaturalFileComparator(true));
		Vector v = new Vector();
		for (int a = 0; a < children.length; a++) {
			if (children[a].isDirectory()) {
				continue;
			} else if (VisualPackageImageToolkit.accepts(children[a])
					|| (ImageUtilities.accepts(children[a]))) {
				ImageFileSlide vc = new ImageFileSlide(children[a]);
				v.add(vc);
				vc.cache();
			}
		}
		return (Slide[]) v.toArray(new Slide[v.size()]);
	}

	/**
	 * Chooses between the open documents and a folder of images; the chosen folder is held in
	 * selectedFolder and shown in folderLabel.
	 */
	class SourceTab extends SaveablePanel {
		/**
		 * Selects the folder option once the open documents option is disabled, then updates the
		 * folder controls to match.
		 */
		protected void disableDocButton() {
			openDocButton.setEnabled(false);
			if (!openDocButton.isEnabled()) {
				folderButton.setSelected(true);
			}
			updateEnabledState();
		}

		LocalizedRadioButton openDocButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.UsingOpenDocuments");

		LocalizedRadioButton folderButton = new LocalizedRadioButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.UsingFolder");

		LocalizedButton selectFolder = new LocalizedButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.ChangeFolder");

		LocalizedLabel folderLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.SelectedFolderNone");

		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.SelectPicturesForSlideShow");

		File selectedFolder;

		/**
		 * When open documents are not allowed, the radio buttons are never added and the folder
		 * option stays selected.
		 */
		public SourceTab(final boolean allowOpenDocs) {
			setLayout(new GridBagLayout());
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			add(label, c);
			if (allowOpenDocs) {
				c.gridy++;
				add(openDocButton, c);
				c.gridy++;
				add(folderButton, c);
			} else {
				folderButton.setSelected(true);
				// Writing false here makes the load() call at the end of the constructor keep the
				// folder option instead of restoring the default of open documents.
				PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", false);
			}
			c.gridy++;
			// The folder label and change button are indented 25 pixels under the radio buttons.
			c.insets = new Insets(5, 25, 5, 5);
			add(folderLabel, c);
			c.gridy++;
			add(selectFolder, c);
			c.gridy++;
			// The empty panel takes the spare vertical space so the controls stay at the top.
			c.weighty = 1;
			JPanel fluff = new JPanel();
			add(fluff, c);
			// buttons
			ButtonGroup g = new ButtonGroup();
			// The group makes the two options mutually exclusive.
			g.add(folderButton);
			g.add(openDocButton);
			selectFolder.setToolTipText(Strings.Get("pictureViewer.changeFolder"));
			// Picking the folder option with no folder opens the folder dialog; if the dialog
			// leaves no folder, the selection falls back to open documents.
			folderButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					updateEnabledState();
					if (getFile() == null) {
						selectFolder.doClick();
						if (getFile() == null) {
							openDocButton.doClick();
						}
					}
				}
			});
			openDocButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					updateEnabledState();
				}
			});
			updateEnabledState();
			selectFolder.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					chooseFolder();
				}
			});
			setOpaque(false);
			openDocButton.setOpaque(false);
			folderButton.setOpaque(false);
			selectFolder.setOpaque(false);
			fluff.setOpaque(false);
			load();
		}

		/**
		 * Shows the folder dialog starting at the current folder and keeps the result only if it
		 * is an existing directory. On the event thread the dialog runs directly; from another
		 * thread, such as the start worker, invokeAndWait runs it on the event thread and blocks
		 * the caller until it closes, and its failures are only printed.
		 */
		public void chooseFolder() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					File folder = MiscFileDialog.openFolderDialog(getFile(), VCSSDialog.this,
							Strings.Get("VisualCanvasSlideShow.SelectFolder"));
					if ((folder != null) && folder.isDirectory()) {
						setFile(folder);
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean isDirty() {
			return false;
		}

		@Override
		public void load() {
			// Open documents are the default source; the saved folder is restored only if it still
			// exists, so a deleted folder leaves none selected.
			openDocButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.useOpenDocuments", true));
			folderButton.setSelected(!openDocButton.isSelected());
			String s = PreferenceManager.roaming.getString("slideshow.folder", null);
			if (s != null) {
				File f = new File(s);
				if (f.exists()) {
					setFile(f);
				}
			}
			updateEnabledState();
		}

		@Override
		public boolean save() {
			// The folder path is written only when a folder is set, so an earlier saved path is
			// otherwise kept.
			PreferenceManager.roaming.setBoolean("slideshow.useOpenDocuments", openDocButton.isSelected());
			File f = getFile();
			if (f != null) {
				PreferenceManager.roaming.setString("slideshow.folder", f.getAbsolutePath());
			}
			return true;
		}

		public File getFile() {
			return selectedFolder;
		}

		public boolean useFolder() {
			return folderButton.isSelected();
		}

		/**
		 * f must not be null, since its name is appended to the label text.
		 */
		public void setFile(final File f) {
			selectedFolder = f;
			folderLabel.setText(new StringBuffer().append(Strings.Get("VisualCanvasSlideShow.SelectedFolder"))
					.append(f.getName()).toString());
		}

		/**
		 * The folder label and change button are enabled only while the folder option is selected.
		 */
		private void updateEnabledState() {
			final boolean b = folderButton.isSelected();
			folderLabel.setEnabled(b);
			selectFolder.setEnabled(b);
		}
	}

	/**
	 * Holds the change mode, picture order, repeat, transition and option choices and the
	 * duration, plus an animated preview of the chosen transition.
	 */
	class SettingsTab extends SaveablePanel {
		LocalizedLabel changeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.ChangePicture");

		LocalizedLabel orderLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.PictureOrder");

		LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.TransitionType");

		LocalizedLabel transitionOptionLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.Options");

		LocalizedLabel durationLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.Duration");

		LocalizedLabel previewLabel = new LocalizedLabel(Strings.getDefaultStrings(), "VisualCanvasSlideShow.Preview");

		LocalizedComboBox changeBox = new LocalizedComboBox(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.ChangeBox");

		LocalizedComboBox orderBox = new LocalizedComboBox(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.OrderBox");

		JPanel previewContainer;

		LocalizedComboBox transitionNameBox = new LocalizedComboBox();

		LocalizedComboBox transitionOptionBox = new LocalizedComboBox();

		LocalizedCheckBox repeatCheckbox = new LocalizedCheckBox(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.RepeatSlideShow");

		FloatPanel durationSpinner = new FloatPanel(2, 1, 10, 5f, 0.5f);

		JPanel previewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);

		/**
		 * Transitions offered in transitionNameBox, sorted and with duplicates removed by
		 * TransitionComparator.
		 */
		Transition[] transitions;

		/**
		 * Repaints the preview about every 50 ms for as long as the dialog is visible, then ends;
		 * an interrupted sleep only yields and the loop goes on.
		 */
		Runnable transitionPainterRunnable = new Runnable() {
			@Override
			public void run() {
				while (VCSSDialog.this.isVisible()) {
					try {
						Thread.sleep(50);
					} catch (Exception ex) {
						Thread.yield();
					}
					previewPanel.repaint();
				}
			}
		};

		public SettingsTab() {
			setLayout(new GridBagLayout());
			Insets normal = new Insets(5, 5, 5, 5);
			Insets verticalIndent = new Insets(20, 5, 5, 5);
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = normal;
			c.anchor = GridBagConstraints.EAST;
			add(changeLabel);
			c.gridy++;
			c.insets = verticalIndent;
			add(orderLabel, c);
			c.gridy += 2;
			add(transitionNameLabel, c);
			c.gridy++;
			c.insets = normal;
			add(transitionOptionLabel, c);
			// The duration shows at most two decimals with English symbols, so 2.5 reads 2.5 and
			// never 2,5.
			durationSpinner.setNumberFormat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH)));
			durationSpinner.setToolTipText(Strings.Get("pictureViewer.durationTip"));
			changeBox.setToolTipText(Strings.Get("pictureViewer.changeTip"));
			orderBox.setToolTipText(Strings.Get("pictureViewer.orderTip"));
			transitionNameBox.setToolTipText(Strings.Get("pictureViewer.transitionNameTip"));
			transitionOptionBox.setToolTipText(Strings.Get("pictureViewer.transitionOptionTip"));
			repeatCheckbox.setToolTipText(Strings.Get("pictureViewer.repeatTip"));
			// The items are key strings; save stores the selected key and load selects by it, so
			// stored values do not depend on the display language.
			changeBox.addItem("VisualCanvasSlideShow.Automatically");
			changeBox.addItem("VisualCanvasSlideShow.Manually");
			// Order indices are fixed: 0 alphabetical, 1 inverse, 2 random, 3 document order; the
			// order tests and updateOrderOptions rely on these positions.
			orderBox.addItem("VisualCanvasSlideShow.Alphabetical");
			orderBox.addItem("VisualCanvasSlideShow.InverseAlphabetical");
			orderBox.addItem("VisualCanvasSlideShow.Random");
			orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
			transitions = TransitionManager.getTransitions(true, false, new int[] { 0 });
			TreeSet set = new TreeSet(new TransitionComparator());
			// Null entries are skipped and each transition is localized before insertion; the
			// TreeSet drops any that the comparator treats as equal and sets the list order.
			for (int a = 0; a < transitions.length; a++) {
				if (transitions[a] == null) {
					continue;
				}
				transitions[a].updateLocale(Strings.GetLocale());
				set.add(transitions[a]);
			}
			transitions = (Transition[]) set.toArray(new Transition[set.size()]);
			for (int a = 0; a < transitions.length; a++) {
				transitionNameBox.addItem(transitions[a]);
			}
			// Fills the option box for the initially selected transition; the listener below
			// refreshes it on each change, printing any failure.
			SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);
			c.gridy = 0;
			c.gridx = 1;
			c.insets = normal;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			add(changeBox, c);
			c.gridy++;
			c.insets = verticalIndent;
			add(orderBox, c);
			c.gridy++;
			c.insets = normal;
			add(repeatCheckbox, c);
			c.gridy++;
			c.insets = verticalIndent;
			add(transitionNameBox, c);
			c.gridy++;
			c.insets = normal;
			add(transitionOptionBox, c);
			c.gridy++;
			JPanel fluff = new JPanel();
			add(fluff, c);
			c.gridx = 2;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			c.insets = normal;
			add(durationLabel, c);
			c.gridy += 3;
			c.insets = verticalIndent;
			add(previewLabel, c);
			c.gridx = 3;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normal;
			c.fill = GridBagConstraints.NONE;
			add(durationSpinner, c);
			c.gridy += 3;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = verticalIndent;
			// A gridheight of 0 is GridBagConstraints.REMAINDER, so the preview container is the
			// last cell of its column and takes the rows below.
			c.gridheight = 0;
			previewContainer = new JPanel(new GridBagLayout());
			add(previewContainer, c);
			previewContainer.setBorder(new RoundedBorder());
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(2, 2, 2, 2);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridheight = GridBagConstraints.REMAINDER;
			previewContainer.add(previewPanel, c);
			// The preview is held at 90 by 90 pixels.
			previewPanel.setPreferredSize(new Dimension(90, 90));
			previewPanel.setMinimumSize(new Dimension(90, 90));
			// The duration applies only to automatic change, so its controls are enabled only
			// while index 0 is selected.
			changeBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					boolean b = changeBox.getSelectedIndex() == 0;
					durationLabel.setEnabled(b);
					durationSpinner.setEnabled(b);
				}
			});
			transitionNameBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					try {
						SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(),
								transitionOptionBox);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			});
			// Each activation of the window starts a new preview painter unless the previous one
			// is still running, so the preview resumes after the dialog is shown again.
			addWindowListener(new WindowAdapter() {
				Thread transitionPainter;

				@Override
				public void windowActivated(final WindowEvent e) {
					if ((transitionPainter == null) || !transitionPainter.isAlive()) {
						transitionPainter = new Thread(transitionPainterRunnable);
						transitionPainter.start();
					}
				}
			});
			setOpaque(false);
			fluff.setOpaque(false);
			transitionNameBox.setOpaque(false);
			transitionOptionBox.setOpaque(false);
			durationSpinner.setOpaque(false);
			orderBox.setOpaque(false);
			changeBox.setOpaque(false);
			repeatCheckbox.setOpaque(false);
			previewContainer.setOpaque(false);
			// Switching the source adds or removes the document order entry.
			sourceTab.openDocButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					updateOrderOptions();
				}
			});
			sourceTab.folderButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					updateOrderOptions();
				}
			});
			load();
		}

		public boolean isInverseAlphabetical() {
			return orderBox.getSelectedIndex() == 1;
		}

		public boolean isAlphabetical() {
			return orderBox.getSelectedIndex() == 0;
		}

		/**
		 * Document order is offered only with open documents as source; the box holds 4 items with
		 * it and 3 without, and these counts keep the entry from being added or removed twice.
		 */
		private void updateOrderOptions() {
			boolean showDocumentOrder = sourceTab.openDocButton.isSelected();
			if (showDocumentOrder) {
				if (orderBox.getItemCount() == 4) {
					return;
				}
				orderBox.addItem("VisualCanvasSlideShow.DocumentOrder");
			} else {
				if (orderBox.getItemCount() == 3) {
					return;
				}
				orderBox.removeItemAt(3);
			}
		}

		@Override
		public boolean isDirty() {
			return false;
		}

		/**
		 * Maps the change box to a mode: index 0 gives AUTO_SLIDESHOW_MODE (1), index 1 gives
		 * MANUAL_SLIDESHOW_MODE (0).
		 */
		public int getMode() {
			if (changeBox.getSelectedIndex() == 0) {
				return AUTO_SLIDESHOW_MODE;
			}
			return MANUAL_SLIDESHOW_MODE;
		}

		/**
		 * Converts the spinner's seconds to milliseconds, truncating, so 2.5 gives 2500.
		 */
		public long getDuration() {
			float f = durationSpinner.getFloat();
			return (long) (f * 1000);
		}

		public boolean isOrderRandom() {
			return orderBox.getSelectedIndex() == 2;
		}

		public boolean isLooping() {
			return repeatCheckbox.isSelected();
		}

		public Transition getTransitionName() {
			return (Transition) transitionNameBox.getSelectedItem();
		}

		public TransitionOption getTransitionOption() {
			return (TransitionOption) transitionOptionBox.getSelectedItem();
		}

		@Override
		public void load() {
			try {
				int oldIndex = transitionNameBox.getSelectedIndex();
				if (oldIndex == -1) {
					oldIndex = 0;
				}
				// A Transition carrying only the saved name, Random by default, is used as the
				// item to select.
				transitionNameBox.setSelectedItem(new Transition(null, PreferenceManager.roaming.getString(
						"slideshow.transitionName", "Random"), null));
				if (transitionNameBox.getSelectedIndex() == -1) {
					transitionNameBox.setSelectedIndex(oldIndex);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				int oldIndex = transitionOptionBox.getSelectedIndex();
				if (oldIndex == -1) {
					oldIndex = 0;
				}
				transitionOptionBox.setSelectedItem(new TransitionOption(null, PreferenceManager.roaming.getString(
						"slideshow.transitionOption", "")));
				if (transitionOptionBox.getSelectedIndex() == -1) {
					transitionOptionBox.setSelectedIndex(oldIndex);
				}
			} catch (Exception e) {
			}
			try {
				int oldIndex = orderBox.getSelectedIndex();
				if (oldIndex == -1) {
					oldIndex = 0;
				}
				orderBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.order", null));
				if (orderBox.getSelectedIndex() == -1) {
					orderBox.setSelectedIndex(oldIndex);
				}
			} catch (Exception e) {
			}
			try {
				int oldIndex = changeBox.getSelectedIndex();
				if (oldIndex == -1) {
					oldIndex = 0;
				}
				changeBox.setSelectedItem(PreferenceManager.roaming.getString("slideshow.change", null));
				if (changeBox.getSelectedIndex() == -1) {
					changeBox.setSelectedIndex(oldIndex);
				}
			} catch (Exception e) {
			}
			repeatCheckbox.setSelected(PreferenceManager.roaming.getBoolean("slideshow.repeating", false));
			try {
				durationSpinner.setFloat(PreferenceManager.roaming.getFloat("slideshow.duration", 5));
			} catch (Exception e) {
			}
			// Called last so the document order entry matches the source tab, which loaded before
			// this tab was built.
			updateOrderOptions();
		}

		@Override
		public boolean save() {
			// A transition must be selected, since getName is called on it without a null check;
			// the option is saved only when one is selected.
			PreferenceManager.roaming.setString("slideshow.transitionName", ((Transition) transitionNameBox
					.getSelectedItem()).getName());
			if (transitionOptionBox.getSelectedItem() != null) {
				PreferenceManager.roaming.setString("slideshow.transitionOption", ((TransitionOption) transitionOptionBox
						.getSelectedItem()).getName());
			}
			PreferenceManager.roaming.setString("slideshow.order", (String) orderBox.getSelectedItem());
			PreferenceManager.roaming.setString("slideshow.change", (String) changeBox.getSelectedItem());
			PreferenceManager.roaming.setBoolean("slideshow.repeating", repeatCheckbox.isSelected());
			PreferenceManager.roaming.setFloat("slideshow.duration", durationSpinner.getFloat());
			return true;
		}
	}

	/**
	 * Picks an optional background track from the bundled music list or any readable audio file,
	 * and previews it through a SimpleAudioPlayer that is made on first play and reused when it
	 * supports the next file.
	 */
	class MusicTab extends SaveablePanel {
		LocalizedCheckBox includeButton = new LocalizedCheckBox(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.PlayBackgroundSound");

		JList list = new JList();

		LocalizedButton chooseButton = new LocalizedButton(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.UseAFile");

		LocalizedButton playButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.PlaySound");

		LocalizedButton stopButton = new LocalizedButton(Strings.getDefaultStrings(), "VisualCanvasSlideShow.StopSound");

		JScrollPane scroll = new JScrollPane(list);

		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(),
				"VisualCanvasSlideShow.SelectedAudioTrackNone");

		File selectedFile = null;

		SlideShow.MusicList musicList = new SlideShow.MusicList();

		SimpleAudioPlayer sap;

		public MusicTab() {
			setLayout(new GridBagLayout());
			list.setListData(musicList.getMusicFiles());
			list.setCellRenderer(new ListCellRendererUI(true, 1));
			list.setVisibleRowCount(8);
			final GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			c.weighty = 0;
			c.gridwidth = 2;
			add(includeButton, c);
			c.gridy++;
			c.insets = new Insets(5, 25, 5, 55);
			c.gridy++;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			// With no bundled music, a read-only explanatory text takes the list's place.
			if (musicList.getMusicFiles().isEmpty()) {
				LocalizedTextArea text = new LocalizedTextArea(Strings.getDefaultStrings(),
						"VisualCanvasSlideShow.SlideShowMusicNotFound");
				text.setFont(label.getFont());
				text.setLineWrap(true);
				text.setOpaque(false);
				text.setWrapStyleWord(true);
				text.setEditable(false);
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTHWEST;
				add(text, c);
			} else {
				c.weightx = 1;
				c.fill = GridBagConstraints.BOTH;
				add(scroll, c);
			}
			// label
			c.anchor = GridBagConstraints.WEST;
			c.gridy++;
			c.weighty = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = 1;
			c.insets = new Insets(5, 25, 5, 5);
			// A preferred width of 4 keeps long track names from widening the layout; the
			// horizontal fill then gives the label its width.
			label.setPreferredSize(new Dimension(4, label.getPreferredSize().height));
			add(label, c);
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(5, 5, 5, 55);
			// Play and stop share one cell and only one is visible at a time; stop starts hidden.
			add(playButton, c);
			add(stopButton, c);
			// buttons
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = 2;
			c.gridx = 0;
			c.insets = new Insets(5, 25, 5, 55);
			add(chooseButton, c);
			// Opens the file dialog at the current track unless it is a bundled one, and accepts
			// the file only if AudioUtilities can read its detected type; otherwise an error names
			// the file.
			chooseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					File file = getDialogFile();
					Window window = SwingUtilities.getWindowAncestor(chooseButton);
					file = MiscFileDialog.openFileDialog(file, window, SimpleAudioPlayer.getFileFilter(),
							Strings.Get("VisualCanvasSlideShow.SupportedAudioFiles"));
					if (file != null) {
						if (AudioUtilities.supportsReadingFileType(MiscIO.getFileType(file, true))) {
							setSelectedFile(file, null);
						} else {
							MessageDialog.showErrorDialog(host,
									new StringBuffer().append(Strings.Get("VisualCanvasSlideShow.CouldNotRead1"))
											.append(file.getName()).append(Strings.Get("VisualCanvasSlideShow.CouldNotRead2"))
											.toString());
						}
					}
				}
			});
			playButton.setToolTipText(Strings.Get("pictureViewer.previewSoundTip"));
			stopButton.setToolTipText(Strings.Get("pictureViewer.stopSoundTip"));
			chooseButton.setToolTipText(Strings.Get("pictureViewer.useFileButtonTip"));
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(final ListSelectionEvent e) {
					// A list pick passes its display text as the name, so setSelectedFile does not
					// search the list again.
					FileLabel l = (FileLabel) list.getSelectedValue();
					if (l != null) {
						setSelectedFile(l.getFile(), l.getText());
					}
				}
			});
			includeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					updateEnabledState();
				}
			});
			playButton.addActionListener(soundActionListener);
			stopButton.addActionListener(soundActionListener);
			MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			updateEnabledState();
			setOpaque(false);
			chooseButton.setOpaque(false);
			includeButton.setOpaque(false);
			playButton.setOpaque(false);
			stopButton.setOpaque(false);
			stopButton.setVisible(false);
			MiscAWT.equalizeButtons(new JComponent[] { playButton, stopButton });
			load();
		}

		/**
		 * Counts active runs of soundActionListener; while above zero, change events from the
		 * player are ignored and the action listener sets button visibility itself when it
		 * finishes.
		 */
		int adjustingControls = 0;

		/**
		 * Keeps play and stop visibility in step with the player when it reports a change outside
		 * a button action.
		 */
		ChangeListener sapChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				if (adjustingControls > 0) {
					return;
				}
				if (sap == null) {
					return;
				}
				playButton.setVisible(!sap.isPlaying());
				stopButton.setVisible(sap.isPlaying());
			}
		};

		/**
		 * Play reuses the existing player when SimpleAudioPlayer supports the file, stopping it
		 * and switching files; otherwise it makes a player for the file and registers
		 * sapChangeListener. A failure in either path skips the start, and errors from start and
		 * stop are ignored.
		 */
		ActionListener soundActionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				adjustingControls++;
				if (e.getSource() == playButton) {
					if (getFile() != null) {
						boolean ready = true;
						if ((sap != null) && SimpleAudioPlayer.supportsFile(getFile())) {
							try {
								sap.stop();
								sap.setFile(getFile());
							} catch (Exception e1) {
								ErrorManager.println(e1);
								ready = false;
							}
						} else {
							try {
								sap = SimpleAudioPlayer.getAudioPlayer(getFile());
								sap.addChangeListener(sapChangeListener);
							} catch (Throwable de) {
								de.printStackTrace();
								ready = false;
							}
						}
						if (ready) {
							try {
								sap.start();
							} catch (Exception e1) {
							}
						}
					}
				} else if (e.getSource() == stopButton) {
					if (sap != null) {
						try {
							sap.stop();
						} catch (Exception e1) {
						}
					}
				}
				// Visibility follows the player's state after the action, not the button pressed.
				if (sap != null) {
					playButton.setVisible(!sap.isPlaying());
					stopButton.setVisible(sap.isPlaying());
				}
				adjustingControls--;
			}
		};

		/**
		 * The track controls follow the include checkbox; play also needs a selected file, and
		 * unchecking stops any preview.
		 */
		private void updateEnabledState() {
			final boolean b = includeButton.isSelected();
			list.setEnabled(b);
			scroll.setEnabled(b);
			label.setEnabled(b);
			chooseButton.setEnabled(b);
			playButton.setEnabled(b && (getFile() != null));
			if (!b && (sap != null)) {
				try {
					sap.stop();
				} catch (Exception e) {
				}
			}
		}

		public File getFile() {
			return selectedFile;
		}

		public boolean isActive() {
			return includeButton.isSelected();
		}

		/**
		 * Stops any preview, then records the file. With a null name it searches the list for an
		 * entry with an equal file, takes its text and selects that row; the selection fires the
		 * list listener, which calls back with a non-null name and so does not search again. With
		 * no match the file's own name is used, so file must not be null in that case.
		 */
		public void setSelectedFile(final File file, String name) {
			stopButton.doClick();
			selectedFile = file;
			if (name == null) {
				for (int a = 0; a < list.getModel().getSize(); a++) {
					FileLabel l = (FileLabel) list.getModel().getElementAt(a);
					if (l.getFile().equals(file)) {
						name = l.getText();
						if (list.getSelectedIndex() != a) {
							list.setSelectedIndex(a);
						}
					}
				}
				if (name == null) {
					name = selectedFile.getName();
				}
			}
			// The label's maximum size is pinned to its size before the text changes.
			Dimension d = label.getPreferredSize();
			label.setText(Strings.Get("VisualCanvasSlideShow.SelectedAudioTrack", name));
			label.setMaximumSize(d);
			playButton.setEnabled(getFile() != null);
		}

		@Override
		public boolean isDirty() {
			return false;
		}

		@Override
		public boolean save() {
			// The track path is written only when a file is selected, so an earlier path is
			// otherwise kept.
			PreferenceManager.roaming.setBoolean("slideshow.audioOn", includeButton.isSelected());
			final File file = getFile();
			if (file != null) {
				final String s = file.getAbsolutePath();
				PreferenceManager.roaming.setString("slideshow.audioFile", s);
			}
			return true;
		}

		@Override
		public void load() {
			includeButton.setSelected(PreferenceManager.roaming.getBoolean("slideshow.audioOn", false));
			String s = PreferenceManager.roaming.getString("slideshow.audioFile", null);
			if (s != null) {
				File f = new File(s);
				if (f.exists()) {
					setSelectedFile(f, null);
				}
			}
			// Runs after the file is restored because setSelectedFile enables play for any file,
			// and this makes play also respect the include checkbox.
			updateEnabledState();
		}

		// Files from the bundled music folder are not used as the file dialog's starting point.
		private File getDialogFile() {
			File file = getFile();
			if (file == null) {
				return null;
			}
			// The match is a substring test on absolute paths; with no bundled directory the
			// current file is always returned.
			if ((musicList == null) || (musicList.getDirectory() == null)) {
			} else if (file.getAbsolutePath().indexOf(musicList.getDirectory().getAbsolutePath()) != -1) {
				return null;
			}
			return file;
		}
	}

}
