/*
 * Lists each movie type of each exporter that could be built, and shows the chosen type's video
 * and audio description. It lets the user edit that type's settings and choose an output size,
 * then writes the file. The types vector holds one {type, exporter} pair per combo box item in the
 * same order, so the selected index finds both. One PreferenceManager is shared by the
 * description, the settings editor and the export. Export asks for a destination, hides the
 * dialog, then scales, writes and saves preferences on a separate thread.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The full export dialog: every type of every exporter, its settings and their description, and
 * the size of the export. Export asks for a file and writes it on its own thread.
 */
public class AnimationExportDialog extends FakeModalDialog {
	JFrame host;
	Window parent;
	Animation animation;
	int mode;
	/**
	 * Read for the description and the settings editor, and handed to the exporter. It is written
	 * to its backups only after an export returns normally.
	 */
	PreferenceManager preferences = new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties());
	Vector exporters = new Vector();
	/**
	 * Each element is an Object[] of {original-case type, its AnimationExporter}. Element i
	 * matches combo box item i.
	 */
	Vector types = new Vector();
	JComboBox typeBox = new JComboBox();
	JLabel videoLabel = new JLabel();
	JLabel audioLabel = new JLabel();
	JButton settingsButton = new JButton(Strings.Get("ExpertSettings"));
	JButton exportButton = new JButton(Strings.Get("Export"));
	JButton cancelButton = new JButton(Strings.Get("Cancel"));
	JSpinner widthSpinner;
	JSpinner heightSpinner;

	public AnimationExportDialog(JFrame host, Animation animation) {
		this(host, animation, null);
	}

	/**
	 * @param parent the dialog this one was opened from, shown again on cancel
	 */
	public AnimationExportDialog(JFrame host, Animation animation, Window parent) {
		super(host, Strings.Get("SimpleExportAnimationTitle"));
		this.host = host;
		this.parent = parent;
		this.animation = animation;
		// Adds the roaming preferences as a backup, which is where saveToBackups writes after an
		// export.
		preferences.addBackup(PreferenceManager.roaming);
		// Any Throwable while building the QuickTime or Flash exporter just leaves it out, along
		// with its types. The GIF exporter is always added.
		try {
			exporters.add(new QTAnimationExporter());
		} catch (Throwable t) {
		}
		exporters.add(new GifAnimationExporter());
		try {
			exporters.add(new NewSWFAnimationExporter());
		} catch (Throwable t) {
		}
		// The box shows each type in upper case, while types keeps the exporter's own spelling for
		// later calls.
		for (int i = 0; i < exporters.size(); i++) {
			String[] t = ((AnimationExporter) exporters.get(i)).getMovieTypes();
			for (int j = 0; j < t.length; j++) {
				types.add(new Object[] { t[j], exporters.get(i) });
				typeBox.addItem(t[j].toUpperCase());
			}
		}
		// Both spinners start at the animation's size and allow 16 to 4000 pixels.
		// SpinnerNumberModel throws IllegalArgumentException if that starting size lies outside
		// the range.
		widthSpinner = new JSpinner(new SpinnerNumberModel(animation.getWidth(), 16, 4000, 1));
		heightSpinner = new JSpinner(new SpinnerNumberModel(animation.getHeight(), 16, 4000, 1));

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		p.add(typeBox, c);
		c.gridx = 1;
		p.add(settingsButton, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		p.add(videoLabel, c);
		c.gridy++;
		p.add(audioLabel, c);
		c.gridy++;
		JPanel size = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		size.add(widthSpinner);
		size.add(new JLabel("x"));
		size.add(heightSpinner);
		p.add(size, c);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(exportButton);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateDescription();
			}
		});
		settingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The labels are refreshed only when the exporter reports that the settings may
				// have changed.
				if (getExporter().editMovieType(getFileType(), AnimationExportDialog.this.host, AnimationExportDialog.this.animation,
						preferences))
					updateDescription();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				if (AnimationExportDialog.this.parent != null)
					AnimationExportDialog.this.parent.setVisible(true);
			}
		});
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The suggested name is the animation's name, and the type is passed in upper
				// case. A null result means the user backed out, and the dialog stays open.
				final File dest = MiscFileDialog.saveFileDialog(null, AnimationExportDialog.this, Strings.Get("SaveMovieAs"),
						AnimationExportDialog.this.animation.getName(), getFileType().toUpperCase());
				if (dest == null)
					return;
				// The dialog is hidden before the thread starts. The export reads the spinners and
				// the selected type from that thread.
				setVisible(false);
				new Thread("export-thread") {
					public void run() {
						export(dest);
					}
				}.start();
			}
		});
		updateDescription();
		pack();
		setLocationRelativeTo(null);
	}

	/** The dialog's mode, set by the dialog that opens it. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	String getFileType() {
		// getSelectedIndex is -1 when nothing is selected, so Math.max falls back to the first
		// type. With no types at all this lookup would fail, which is why updateDescription checks
		// first.
		return (String) ((Object[]) types.get(Math.max(0, typeBox.getSelectedIndex())))[0];
	}

	AnimationExporter getExporter() {
		return (AnimationExporter) ((Object[]) types.get(Math.max(0, typeBox.getSelectedIndex())))[1];
	}

	void updateDescription() {
		// No exporter could be built, so there is nothing to describe.
		if (types.size() == 0)
			return;
		AnimationExporter exporter = getExporter();
		settingsButton.setEnabled(exporter.isMovieTypeEditable(getFileType()));
		Object[] description = exporter.getMovieTypeDescription(getFileType(), preferences);
		// A null video or audio description clears its label rather than showing "null".
		videoLabel.setText(description[0] == null ? "" : description[0].toString());
		audioLabel.setText(description[1] == null ? "" : description[1].toString());
	}

	/**
	 * Exports at the chosen size, scaling when it differs from the animation's.
	 */
	File export(File dest) {
		int w = ((Number) widthSpinner.getValue()).intValue();
		int h = ((Number) heightSpinner.getValue()).intValue();
		Animation a = animation;
		// The animation is wrapped only when a dimension changed. For example, 640x480 exported at
		// 320x240 is scaled, while 640x480 left as is goes out unwrapped.
		if (w != animation.getWidth() || h != animation.getHeight()) {
			// the Flash exporter takes its frames from a Bric-aware animation
			if (animation instanceof BricAwareAnimation)
				a = new ScaledBricAwareAnimation((BricAwareAnimation) animation, true, w, h, true);
			else
				a = new ScaledAnimation(animation, true, w, h, true);
		}
		FeedbackMonitor monitor;
		// An ApplicationFrame host supplies its own monitor; otherwise a standalone panel with a 0
		// to 100 range is used.
		if (host instanceof ApplicationFrame)
			monitor = ((ApplicationFrame) host).showFeedbackMonitor(0, Strings.Get("Exporting..."), Strings.Get("Exporting"));
		else
			monitor = new FeedbackPanel(Strings.Get("Exporting"), 0, 100);
		try {
			// No settings string is passed, so the exporter works from the preferences. A
			// UserCancelledException returns null without saving preferences, and the finally
			// block finishes the monitor on every path.
			File f = getExporter().exportMovie(a, null, monitor, dest, preferences);
			preferences.saveToBackups();
			return f;
		} catch (UserCancelledException e) {
			return null;
		} finally {
			monitor.finish();
		}
	}
}
