/*
 * Shows a small dialog of one-click export presets for an animation: podcast, web, presentation,
 * Flash and GIF. The constructor checks the animation against the Flash and GIF exporters' limits,
 * then disables or flags the preset buttons. A click on a preset picks a format and target size,
 * asks the user to confirm any warning, hides the dialog and starts a background thread. That
 * thread asks for a destination file on the event dispatch thread and swaps in a progress monitor.
 * It then scales the animation if needed, hands it to the first exporter whose movie types match,
 * and finally offers to open the result. The shared exportInProgress flag stops a second export
 * from starting while one is running.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The host frame decides the progress display: an ApplicationFrame host supplies its own feedback
 * monitor during export, and any other host gets a FeedbackPanel created by this dialog.
 */
public class SimpleAnimationExportDialog extends FakeModalDialog {

	protected static final float SMALL_FONT_SIZE = 11;

	// default directory for the "save movie" file dialog
	static {
		// Runs once when the class loads and keys the default directory to the "SaveMovieAs"
		// title, the same title that export gives the save dialog for every type except GIF.
		MiscFileDialog.setDefaultDirectory(
				Strings.getDefaultStrings().get("SaveMovieAs"),
				new File(SystemConfiguration.myvideos));
	}

	/**
	 * These preferences are passed to the Flash frame-rate check and to every exporter, and they
	 * are written back to their backups after each export that returns normally.
	 */
	PreferenceManager preferences = new PreferenceManager(
	Strings.Get("ExportDialogPreferencesTitle"), new Properties());
	LocalizedButton cancelButton = new LocalizedButton(Strings
			.getDefaultStrings(), "AnimationExport.Cancel");
	/**
	 * The field order matters: cancelButton is declared above this field, so it already exists
	 * when the SimplePanel constructor adds it to the layout.
	 */
	SimplePanel simplePanel = new SimplePanel();
	Animation animation;
	JFrame host;
	/**
	 * Holds a value only for non-ApplicationFrame hosts; in that case the cancel button and the
	 * window-closed handler both cancel it.
	 */
	FeedbackMonitor feedbackMonitor;

	/**
	 * Flags filled in once by the constructor and read by the button listener before export; each
	 * flag starts true and is only ever cleared.
	 */
	boolean flashSizeFine = true;
	boolean flashSizeFineWithWarning = true;
	boolean flashAudioFine = true;
	boolean gifSizeFine = true;
	boolean gifAudioFine = true;
	boolean flashFine = true;
	
	public SimpleAnimationExportDialog(JFrame container, Animation animation) {
		super(container, Strings.Get("SimpleExportAnimationTitle"));
		host = container;
		// Stored first because SimplePanel.export and the advanced dialog read the animation field
		// later.
		setAnimation(animation);
		// Load in backup preferences as needed
		preferences.addBackup(PreferenceManager.roaming);
		setResizable(false);

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 5);

		getContentPane().add(simplePanel);

		if (QTMiddleMan.isQTJavaWorking()) {
		}

		// Cancelling stops any export being tracked by the dialog's own monitor as well as hiding
		// the dialog.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
				setVisible(false);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (feedbackMonitor != null)
					feedbackMonitor.cancel();
			}
		});

		// For an ApplicationFrame host this stays null, and export asks the host for a monitor
		// once a file has been chosen.
		if (!(host instanceof ApplicationFrame))
			feedbackMonitor = new FeedbackPanel(Strings.Get("Exporting"),
					0, 100);

		// The NewSWFAnimationExporter encapsulates these logic checks nicely 
		if (!NewSWFAnimationExporter.isFrameRateSupported(animation,
				preferences)) {
			// Animation length is checked only after the frame-rate check fails, so
			// flashSizeFineWithWarning stays true whenever the frame rate is supported.
			flashSizeFine = false;
			flashSizeFineWithWarning = NewSWFAnimationExporter
					.isAnimationLengthSupported(animation);
		}
		File[] audioFiles = animation.getAudioFiles();
		// The loop stops at the first audio file the Flash exporter rejects, because
		// flashAudioFine is part of the loop condition.
		for (int i = 0; i < audioFiles.length && flashAudioFine; i++)
			if (!NewSWFAnimationExporter.isAudioFileSupported(audioFiles[i]))
				flashAudioFine = false;

		// Any attached audio, supported or not, makes GIF a warned choice rather than a disabled
		// one.
		if (audioFiles.length > 0)
			gifAudioFine = false;
		// The check uses the animation's own width and height, which are the sizes the GIF preset
		// exports at.
		if (!GifAnimationExporter.canExport(animation, animation.getWidth(),
				animation.getHeight()))
			gifSizeFine = false;

		// Only one Flash problem is shown as a tooltip, in this priority: unsupported length
		// disables all Flash buttons, then a frame-rate warning, then an audio warning. The click
		// handler still asks about both frame rate and audio.
		if (!flashSizeFineWithWarning) {
			// disable flash buttons
			simplePanel.flashButton.setEnabled(false);
			simplePanel.webFlashButton.setEnabled(false);
			simplePanel.presentationFlashButton.setEnabled(false);
			// show tooltip warning
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeError"));
			simplePanel.webFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeError"));
			simplePanel.presentationFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeError"));

		} else if (!flashSizeFine) {
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeWarning"));
			simplePanel.webFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeWarning"));
			simplePanel.presentationFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedSizeWarning"));
		} else if (!flashAudioFine) {
			simplePanel.flashIcon.setShowDecoration(true);
			simplePanel.webFlashIcon.setShowDecoration(true);
			simplePanel.presentationFlashIcon.setShowDecoration(true);
			simplePanel.flashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedAudioTip"));
			simplePanel.webFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedAudioTip"));
			simplePanel.presentationFlashButton.setToolTipText(Strings
					.Get("flash.export.unsupportedAudioTip"));
		}
		// The GIF decoration goes on the disabled icon when size fails and on the normal icon when
		// only audio is the concern, so the visible icon always carries the flag.
		simplePanel.gifButton.setEnabled(gifSizeFine);
		if (!gifSizeFine) {
			simplePanel.gifDisabledIcon.setShowDecoration(true);
			simplePanel.gifButton.setToolTipText(Strings
					.Get("gif.export.unsupportedGifTip"));
		} else if (!gifAudioFine)

		{
			simplePanel.gifIcon.setShowDecoration(true);
			simplePanel.gifButton.setToolTipText(Strings
					.Get("gif.export.audioInGifTip"));
		}
		// Passing null to setLocationRelativeTo centres the packed dialog on the screen.
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * The export thread writes this flag and the button listener reads it on the event dispatch
	 * thread to ignore clicks while an export runs.
	 */
	boolean exportInProgress = false;

	/**
	 * Carries a preset's format, options and size from the button listener to the export thread.
	 */
	private class ExportRunnable implements Runnable {
		String type;
		String options;
		int width;
		int height;

		public ExportRunnable(String type, String options, int width, int height) {
			this.type = type;
			this.options = options;
			this.width = width;
			this.height = height;
		}

		public void run() {
			exportInProgress = true;
			try {
				boolean scale = true;
				// A width of -1 means the preset keeps the animation's own size, so no scaled
				// wrapper is made; the height is not checked. For example, the presentation preset
				// passes -1 and -1.
				if (width == -1)
					scale = false;
				export(type, options, scale, width, height);
			} finally {
				// The flag is cleared even when export throws, for example the
				// UserCancelledException raised when no file is chosen.
				exportInProgress = false;
			}
		}
	}

	/**
	 * Sleep for the given amount of time. Any thrown exceptions are ignored,
	 * so the caller cannot tell whether the wait was interrupted.
	 */
	private void sleep(long time) {
		// Waits by elapsed wall-clock time, so the total pause is at least the requested time even
		// if some of the one-millisecond sleeps are interrupted.
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < time) {
			long remaining = time - (System.currentTimeMillis() - start);
			if (remaining < 1)
				remaining = 1;
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
		}
	}

	AnimationExporter exporters[];
	int currentMode;

	/**
	 * Runs on the export thread. The steps are: choose the destination file, replace this dialog
	 * with a monitor, export, save preferences, then offer to open the file.
	 */
	public void export(String type, String typeOptions, boolean scale,
			int width, int height) {
		FeedbackMonitor monitor = feedbackMonitor;
		boolean savingMovie = false;
		String fileType = type;
		savingMovie = fileType != "GIF";
		final String f_fileType = fileType;
		final boolean f_savingMovie = savingMovie;
		// A one-element array lets the anonymous Runnable pass the chosen file back out of the
		// event-dispatch-thread call.
		final File[] dest = new File[1];
		// select a file to save to
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				String title = Strings.Get("SaveAs");
				if (f_savingMovie)
					title = Strings.Get("SaveMovieAs");
				dest[0] = MiscFileDialog.saveFileDialog(null,
						SimpleAnimationExportDialog.this, title, animation
								.getName(), f_fileType);
			}
		});
		// A null result means the save dialog was dismissed; the exception ends the export before
		// any monitor or exporter is involved.
		if (dest[0] == null)
			throw new UserCancelledException();

		// hide this dialog and display a feedback monitor here in it's place
		if (host instanceof ApplicationFrame) {
			// The dialog is hidden on the event dispatch thread, and the short pause that follows
			// lets it disappear before the host's monitor appears.
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					setVisible(false);
				}
			});
			// wait a bit to ensure the monitor appears after this dialog
			// disappears
			sleep(250);
			// Replaces any dialog-owned monitor with the host's, so finish and the cancellation
			// check below apply to the monitor that was actually shown.
			monitor = ((ApplicationFrame) host).showFeedbackMonitor(0,
					Strings.Get("Exporting..."), Strings
							.Get("Exporting"));
		}

		File exportedFile = null;
		long startTime = System.currentTimeMillis();
		try {
			// The finally block finishes the monitor and hides the dialog even if the exporter
			// throws, then logs the duration in seconds; for example, 4500 ms prints 4.5.
			exportedFile = simplePanel.export(monitor, dest[0], type,
					typeOptions, scale, width, height);
		} finally {
			if (monitor != null)
				monitor.finish();
			setVisible(false);
			System.out.println("export took "
					+ (System.currentTimeMillis() - startTime) / 1000.0
					+ " seconds");
		}

		// The completion dialog appears only when the exporter returned a file and the monitor, if
		// any, was not cancelled.
		boolean launch = (exportedFile != null);
		// Save preferences out to backup
		preferences.saveToBackups();

		// finish by offering to launch the movie that was just exported
		if (exportedFile != null
				&& (monitor == null || !monitor.isCancelled())) {
			String options[];
			String text;
			if (launch) {
				options = new String[] { Strings.Get("Launch"),
						Strings.Get("OK") };
				text = Strings.Get("FinishedMessage");
			} else {
				options = new String[] { Strings.Get("OK") };
				text = Strings.Get("FinishedMessageNoLaunch");
			}
			// The returned choice is the index into options, so 0 is the first button, "Launch".
			int choice = MessageDialog.showDialog(host, Strings
					.Get("FinishedExportingDialogTitle"),
					MessageDialog.INFORMATION_ICON, text, null, options, null,
					null, null, true);
			if (choice == 0 && launch) {
				// A failure to open the file is only written to standard error; the export is
				// still complete.
				boolean success = com.t4l.OSTricks.openFile(exportedFile);
				if (!success)
					System.err.println(Strings.Get("OpenError", exportedFile
							.getAbsolutePath()));
			}
		}
	}

	/**
	 * Builds the list once and caches it. The QuickTime and SWF exporters are wrapped in catch
	 * Throwable, so if either fails to construct it is simply left out, while the GIF exporter is
	 * always present. The list order sets priority for getAnimationExporter.
	 */
	protected AnimationExporter[] getAnimationExporters() {
		if (exporters == null) {
			Vector list = new Vector();
			try {
				list.add(new QTAnimationExporter());
			} catch (Throwable t) {
			}
			// add simple animation exporter
			list.add(new GifAnimationExporter());
			// add flash animation exporter
			try {
				list.add(new NewSWFAnimationExporter());
			} catch (Throwable e) {
			}
			exporters = (AnimationExporter[]) list
					.toArray(new AnimationExporter[list.size()]);
		}
		return exporters;
	}

	/**
	 * Compares movie types case-insensitively and returns the first exporter in list order that
	 * lists the type, or null when none does.
	 */
	protected AnimationExporter getAnimationExporter(String fileType) {
		AnimationExporter[] exporterList = getAnimationExporters();
		for (int i = 0; i < exporterList.length; i++) {
			String[] movieTypes = exporterList[i].getMovieTypes();
			for (int j = 0; j < movieTypes.length; j++) {
				if (movieTypes[j].equalsIgnoreCase(fileType)) {
					return exporterList[i];
				}
			}
		}
		return null;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public int getMode() {
		return currentMode;
	}

	/**
	 * Holds the preset buttons, the advanced-settings button and the cancel button, and performs
	 * the actual scaling and export call.
	 */
	class SimplePanel extends JPanel {

		/**
		 * The outer constructor turns these icons' warning decorations on according to its checks.
		 */
		WarningIcon gifIcon;
		WarningIcon gifDisabledIcon;
		WarningIcon flashIcon;
		WarningIcon webFlashIcon;
		WarningIcon presentationFlashIcon;

		/**
		 * One listener serves every preset button and maps the clicked source to a format, an
		 * options string and a target size, where -1 keeps the original size.
		 */
		ActionListener exportListener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				boolean big = true;
				String format = "";
				String options = "";
				int width = -1;
				int height = -1;
				if (event.getSource() == podcastButton) {
					// The podcast preset uses M4V on a Mac and MOV elsewhere, at 320 by 240.
					format = OSTricks.usingMac ? "M4V" : "MOV";
					options = "podcast";
					if (big) {
						width = 320;
						height = 240;
					} else {
						width = 160;
						height = 120;
					}
				} else if (event.getSource() == webButton) {
					format = OSTricks.usingMac ? "MP4" : "MOV";
					options = "web";
					if (big) {
						width = 480;
						height = 360;
					} else {
						width = 320;
						height = 240;
					}
				} else if (event.getSource() == presentationButton) {
					// The presentation format comes from roaming preferences and falls back to MOV
					// when the key is absent.
					format = PreferenceManager.roaming.getString("Presentation.Format", "MOV");
					options = "presentation";
					if (big) {
						width = -1;
						height = -1;
					} else {
						width = 640;
						height = 480;
					}
				} else if (event.getSource() == flashButton || event.getSource() == presentationFlashButton) {
					format = "SWF";
					if (big) {
						width = -1;
						height = -1;
					} else {
						width = 640;
						height = 480;
					}
				} else if (event.getSource() == gifButton) {
					format = "GIF";
					if (big) {
						width = -1;
						height = -1;
					} else {
						width = 640;
						height = 480;
					}
				} else if (event.getSource() == webFlashButton) {
					format = "SWF";
					if (big) {
						width = 480;
						height = 360;
					} else {
						width = 320;
						height = 240;
					}

				}
				// Clicks made while an export is running are ignored.
				if (!exportInProgress) {
					if (format.equals("SWF")) {
						// alert the user if the frame rate or audio is unsupported
						if (!flashSizeFine) {
							boolean confirmed = MessageDialog
									.showWarningDialog(host, Strings
											.Get(
													"flash.export.unsupportedFrameRateQuestion"),
													true);
							if (!confirmed)
								return;
						}
						if (!flashAudioFine) {
							boolean confirmed = MessageDialog
									.showWarningDialog(host, Strings
											.Get(
													"flash.export.unsupportedAudioQuestion"),
													true);
							if (!confirmed)
								return;
						}
					}
					if (!gifAudioFine && format.equals("GIF")) {
						boolean confirmed = MessageDialog
								.showWarningDialog(host, Strings
										.Get("gif.export.audioInGifQuestion"),
										true); 
						if (!confirmed)
							return;
					}
					// The dialog is hidden before the thread starts. The export then runs off the
					// event dispatch thread and returns to it only for the file dialog and hiding.
					SimpleAnimationExportDialog.this.setVisible(false);
					Thread thread = new Thread(new ExportRunnable(format,
							options, width, height), "export-thread");
					thread.start();
				}
			}
		};

		LocalizedButton advancedButton = new LocalizedButton(Strings
				.getDefaultStrings(), "ExpertSettings");
		LocalizedToolbarButton podcastButton = new LocalizedToolbarButton(
				"animation/export/ipod_button.png", "", "", 5,
				false, false, Strings.getDefaultStrings(),
				"AnimationExport.Podcast");
		LocalizedToolbarButton webButton = new LocalizedToolbarButton(
				"animation/export/web_button.png", "", "", 5,
				false, false, Strings.getDefaultStrings(),
				"AnimationExport.Web");
		LocalizedToolbarButton presentationButton = new LocalizedToolbarButton(
				"animation/export/presentation_button.png", "", "",
				5, false, false, Strings.getDefaultStrings(),
				"AnimationExport.Presentation");
		LocalizedToolbarButton flashButton = new LocalizedToolbarButton(
				"animation/export/flash_button.png", "", "", 5,
				false, false, Strings.getDefaultStrings(),
				"AnimationExport.Flash");
		LocalizedToolbarButton gifButton = new LocalizedToolbarButton(
				"animation/export/gif_button.png", "", "", 5,
				false, false, Strings.getDefaultStrings(),
				"AnimationExport.Gif");
		LocalizedToolbarButton webFlashButton = new LocalizedToolbarButton(
				"animation/export/web_flash_button.png", "", "",
				5, false, false, Strings.getDefaultStrings(),
				"AnimationExport.WebFlash");
		LocalizedToolbarButton presentationFlashButton = new LocalizedToolbarButton(
				"animation/export/presentation_flash_button.png", "", "",
				5, false, false, Strings.getDefaultStrings(),
				"AnimationExport.PresentationFlash");

		public SimplePanel() {
			super(new GridBagLayout());

			// Grouping makes the preset buttons mutually exclusive as a selection.
			ButtonGroup formatButtons = new ButtonGroup();
			formatButtons.add(podcastButton);
			formatButtons.add(webButton);
			formatButtons.add(presentationButton);
			formatButtons.add(flashButton);
			formatButtons.add(gifButton);
			formatButtons.add(webFlashButton);
			formatButtons.add(presentationFlashButton);

			podcastButton.addActionListener(exportListener);
			podcastButton.setOpaque(false);
			podcastButton.setRolloverEnabled(true);

			webButton.addActionListener(exportListener);
			webButton.setOpaque(false);
			webButton.setRolloverEnabled(true);

			presentationButton.addActionListener(exportListener);
			presentationButton.setOpaque(false);
			presentationButton.setRolloverEnabled(true);

			// The cast requires Tech4Learning.getIcon to return an ImageIcon for this path,
			// because the disabled image is derived from it.
			Icon basicGifIcon = Tech4Learning
			.getIcon("animation/export/gif_button.png");
			gifIcon = new WarningIcon(basicGifIcon);
			gifButton.setIcon(gifIcon);
			gifDisabledIcon = new WarningIcon(MiscAWT
					.getDisabledIcon((ImageIcon) basicGifIcon));
			gifButton.setDisabledIcon(gifDisabledIcon);

			gifButton.addActionListener(exportListener);
			gifButton.setOpaque(false);
			gifButton.setRolloverEnabled(true);

			flashIcon = new WarningIcon(Tech4Learning
					.getIcon("animation/export/flash_button.png"));
			flashButton.setIcon(flashIcon);
			flashButton.addActionListener(exportListener);
			flashButton.setOpaque(false);
			flashButton.setRolloverEnabled(true);

			webFlashIcon = new WarningIcon(Tech4Learning
					.getIcon("animation/export/web_flash_button.png"));
			webFlashButton.setIcon(webFlashIcon);
			webFlashButton.addActionListener(exportListener);
			webFlashButton.setOpaque(false);
			webFlashButton.setRolloverEnabled(true);

			presentationFlashIcon = new WarningIcon(Tech4Learning
					.getIcon("animation/export/presentation_flash_button.png"));
			presentationFlashButton.setIcon(presentationFlashIcon);
			presentationFlashButton.addActionListener(exportListener);
			presentationFlashButton.setOpaque(false);
			presentationFlashButton.setRolloverEnabled(true);

			// One darkened colour is used for both the rounded border and the panel tint, so the
			// two match.
			Color bg = MiscAWT.getDarkenedBackgroundColor();

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(new com.t4l.border.RoundedBorder(bg));
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.BOTH;
			// When QuickTime is working, five presets are laid out in one row; otherwise only web
			// Flash, presentation Flash and GIF appear. The other buttons are created and wired
			// either way.
			if (QTMiddleMan.isQTJavaWorking()) {
				p.add(podcastButton, c);
				c.gridx++;
				p.add(webButton, c);
				c.gridx++;
				p.add(presentationButton, c);
				c.gridx++;
				p.add(flashButton, c);
				c.gridx++;
				p.add(gifButton, c);
			} else {
				p.add(webFlashButton, c);
				c.gridx++;
				p.add(presentationFlashButton, c);
				c.gridx++;
				p.add(gifButton, c);
			}

			com.t4l.awt.MiscAWT.tintPanel(p, bg);
			// Spanning six columns places the advanced button at column 0 and the cancel button at
			// column 5 at opposite ends of the row below.
			c.gridwidth = 6;
			c.gridx = 0;
			add(p, c);

			c.insets = new Insets(3, 3, 3, 3);
			c.fill = GridBagConstraints.NONE;

			c.gridy = 1;
			c.gridx = 0;
			c.gridwidth = 1;
			add(advancedButton, c);

			c.gridx = 5;
			c.anchor = GridBagConstraints.EAST;
			add(cancelButton, c);

			// Hides this dialog, opens the full export dialog with this one passed as its third
			// argument, and hides again once show returns.
			advancedButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SimpleAnimationExportDialog.this.setVisible(false);
					AnimationExportDialog dialog = new AnimationExportDialog(
							host, animation, SimpleAnimationExportDialog.this);
					dialog.setMode(44);
					dialog.pack();
					dialog.show();
					SimpleAnimationExportDialog.this.setVisible(false);
				}
			});
		}

		/**
		 * This method takes the export settings provided and exports a file.
		 * 
		 * @return the exported file
		 */
		public File export(FeedbackMonitor monitor, File dest, String type,
				String typeOptions, boolean scale, int width, int height) {
			// Exports the original animation unless scale is set, in which case it is wrapped at
			// the requested size; a BricAwareAnimation gets the Bric-aware wrapper so that it
			// keeps that type.
			Animation exportAnimation = animation;

			File returnValue = null;
			if (scale) {
				if (animation instanceof BricAwareAnimation) {
					exportAnimation = new ScaledBricAwareAnimation(
							(BricAwareAnimation) animation, true, width,
							height, false);
				} else {
					exportAnimation = new ScaledAnimation(animation, true,
							width, height, false);
				}
			}
			// The exporter is chosen only by the type string, and whatever file it returns becomes
			// this method's result.
			AnimationExporter exporter = getAnimationExporter(type);
			returnValue = exporter.exportMovie(exportAnimation, typeOptions,
					monitor, dest, preferences);

			return returnValue;

		}
	}
}
