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
	 * Starts showing the camera, or the reason it can't be used.
	 */
	public void startPreviewing() {
		if (previewing)
			return;
		SharedVideoCapture c = getCapture(frame);
		String error = c.getSetupError(size);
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
		try {
			c.share();
			c.addChangeListener(captureListener);
			c.startPreviewing();
			previewing = true;
			setMode("capture_panel");
		} catch (Exception e) {
			ErrorManager.println(e);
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
	 * The frozen image, or else what the camera sees now, mirrored when the preference says so
	 * unless raw is true; null without a camera image.
	 */
	public BufferedImage getCaptureImage(boolean raw) {
		BufferedImage bi = frozenImage != null ? frozenImage : getCurrentImage();
		if (bi == null || raw || !isMirroring())
			return bi;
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
