package com.t4l.animation;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows what the camera sees, optionally mirrored, with snapshot and freeze buttons. All panels
 * share one capture. A "mode change" property change tells whether the camera preview
 * ("capture_panel") or the setup message ("message") is shown.
 */
public abstract class DVCapturePanel extends JPanel {
	static SharedVideoCapture capture;

	ApplicationFrame frame;
	Dimension size;
	JLabel messageLabel = new JLabel("", SwingConstants.CENTER);
	JButton snapshotButton = new JButton(Strings.Get("DVCapturePanel.Snapshot"));
	JToggleButton freezeButton = new JToggleButton(Strings.Get("DVCapturePanel.Freeze"));
	BufferedImage frozenImage;
	boolean previewing = false;
	String mode;
	/** The reason the camera can't be used, once it was asked. */
	String setupError;
	boolean tested = false;

	/** The sizes the camera can be asked to capture at, one button each. */
	static final Dimension[] CAPTURE_SIZES = { new Dimension(160, 120), new Dimension(320, 240), new Dimension(640, 480) };
	public JPanel sizeToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
	public JButton changeSettingsButton = new JButton(Strings.Get("DVCapturePanel.Settings"));

	JComponent view = new JComponent() {
		protected void paintComponent(Graphics g) {
			BufferedImage bi = getCaptureImage(false);
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (bi == null)
				return;
			double scale = Math.min(((double) getWidth()) / bi.getWidth(), ((double) getHeight()) / bi.getHeight());
			int w = (int) (bi.getWidth() * scale);
			int h = (int) (bi.getHeight() * scale);
			g.drawImage(bi, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	};

	ChangeListener captureListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			view.repaint();
		}
	};

	public DVCapturePanel(ApplicationFrame frame, Dimension d, boolean showSnapshot, boolean showFreeze) {
		super(new BorderLayout());
		this.frame = frame;
		this.size = d;
		view.setPreferredSize(d);
		add(view, BorderLayout.CENTER);
		if (showSnapshot || showFreeze) {
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
			if (showSnapshot)
				buttons.add(snapshotButton);
			if (showFreeze)
				buttons.add(freezeButton);
			add(buttons, BorderLayout.SOUTH);
		}
		snapshotButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSnapshot();
			}
		});
		javax.swing.ButtonGroup sizes = new javax.swing.ButtonGroup();
		for (int i = 0; i < CAPTURE_SIZES.length; i++) {
			final Dimension captureSize = CAPTURE_SIZES[i];
			JToggleButton b = new JToggleButton(captureSize.width + "x" + captureSize.height, captureSize.equals(d));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCaptureSize(captureSize);
				}
			});
			sizes.add(b);
			sizeToolbar.add(b);
		}
		changeSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getCapture(DVCapturePanel.this.frame).changeSettings(DVCapturePanel.this.frame);
			}
		});
		freezeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frozenImage = freezeButton.isSelected() ? copy(getCurrentImage()) : null;
				view.repaint();
			}
		});
	}

	/**
	 * Called by the snapshot button.
	 */
	public abstract void doSnapshot();

	static synchronized SharedVideoCapture getCapture(ApplicationFrame frame) {
		if (capture == null)
			capture = new SharedVideoCapture(frame);
		return capture;
	}

	void setMode(String newMode) {
		String oldMode = mode;
		mode = newMode;
		firePropertyChange("mode change", oldMode, newMode);
	}

	/**
	 * Asks the camera for pictures of another size, starting again if it was showing.
	 */
	void setCaptureSize(Dimension d) {
		boolean wasPreviewing = previewing;
		stopPreviewing();
		size = d;
		tested = false;
		if (wasPreviewing)
			startPreviewing();
	}

	/**
	 * The camera's own controls, or null when it has none.
	 */
	public JPanel getControls() {
		return getCapture(frame).getControls();
	}

	/**
	 * Tells l each time the camera has a new picture.
	 */
	public void addCaptureChangeListener(ChangeListener l) {
		SharedVideoCapture c = getCapture(frame);
		c.removeChangeListener(l);
		c.addChangeListener(l);
	}

	/**
	 * Whether the camera was found missing or unusable the last time it was asked.
	 */
	public boolean isMissing() {
		return tested && setupError != null;
	}

	/**
	 * Whether the camera has been asked for yet.
	 */
	public boolean isTested() {
		return tested;
	}

	/**
	 * Starts showing the camera, or the reason it can't be used.
	 */
	public void startPreviewing() {
		if (previewing)
			return;
		SharedVideoCapture c = getCapture(frame);
		String error = c.getSetupError(size);
		setupError = error;
		tested = true;
		if (error != null) {
			messageLabel.setText(error);
			remove(view);
			add(messageLabel, BorderLayout.CENTER);
			revalidate();
			repaint();
			setMode("message");
			return;
		}
		remove(messageLabel);
		add(view, BorderLayout.CENTER);
		revalidate();
		boolean shared = false;
		try {
			c.share();
			shared = true;
			c.addChangeListener(captureListener);
			c.startPreviewing();
			previewing = true;
			setMode("capture_panel");
		} catch (Exception e) {
			ErrorManager.println(e);
			if (shared) {
				c.removeChangeListener(captureListener);
				c.dispose();
			}
		}
	}

	public void stopPreviewing() {
		if (!previewing)
			return;
		previewing = false;
		try {
			capture.removeChangeListener(captureListener);
			capture.stopPreviewing();
			capture.dispose();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public boolean isMirroring() {
		return PreferenceManager.roaming.getBoolean("dvcamera.mirror", false);
	}

	BufferedImage getCurrentImage() {
		if (capture == null)
			return null;
		return capture.getSnapshotImage();
	}

	static BufferedImage copy(BufferedImage bi) {
		if (bi == null)
			return null;
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}

	/**
	 * The frozen image, or else what the camera sees now, mirrored when the preference says so;
	 * a copy of its own when the caller changes it (copy is true); null without a camera image.
	 */
	public BufferedImage getCaptureImage(boolean copy) {
		BufferedImage bi = frozenImage != null ? frozenImage : getCurrentImage();
		if (bi == null || !isMirroring())
			return copy ? copy(bi) : bi;
		BufferedImage mirrored = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mirrored.createGraphics();
		g.drawImage(bi, bi.getWidth(), 0, -bi.getWidth(), bi.getHeight(), null);
		g.dispose();
		return mirrored;
	}

	/**
	 * Writes the capture image to a new PNG file; null without an image.
	 */
	public File getCaptureFile() {
		BufferedImage bi = getCaptureImage(false);
		if (bi == null)
			return null;
		try {
			File f = FileManager.createTempFile(-1, null, "snapshot", "png", true);
			ImageIO.write(bi, "png", f);
			return f;
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Puts the capture image on the system clipboard.
	 */
	public void doCopyCamera() {
		final BufferedImage bi = getCaptureImage(false);
		if (bi == null)
			return;
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return bi;
			}
		};
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
	}
}
