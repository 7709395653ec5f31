/*
 * Plain stand-in for the camera on Linux. Java reaches no camera driver here, so this camera
 * films a moving test picture: colour bars, a ball crossing them and the number of the picture,
 * at the size it is set up for, about twelve pictures a second while it previews.
 */
package com.t4l.animation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class LinuxVideoCapture extends AbstractVideoCapture {
	static final Color[] BARS = { Color.white, Color.yellow, Color.cyan, Color.green, Color.magenta, Color.red, Color.blue };

	Dimension size = new Dimension(320, 240);
	volatile BufferedImage image;
	int pictureCount = 0;
	volatile Thread updateThread;

	public String getSetupError(Dimension size) {
		if (size != null)
			this.size = new Dimension(size);
		nextPicture();
		return null;
	}

	/** Films the next picture of the test pattern. */
	void nextPicture() {
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		for (int i = 0; i < BARS.length; i++) {
			g.setColor(BARS[i]);
			g.fillRect(i * size.width / BARS.length, 0, size.width / BARS.length + 1, size.height);
		}
		int d = size.height / 4;
		int x = (pictureCount * 4) % (size.width + d) - d;
		g.setColor(Color.black);
		g.fillOval(x, size.height / 2 - d / 2, d, d);
		g.setFont(new Font("SansSerif", Font.BOLD, Math.max(10, size.height / 8)));
		g.drawString("Camera " + pictureCount, size.width / 20, size.height - size.height / 10);
		g.dispose();
		pictureCount++;
		image = bi;
	}

	public void startPreviewing() throws Exception {
		if (updateThread != null)
			return;
		updateThread = new Thread("LinuxVideoCapture test picture") {
			public void run() {
				while (updateThread == this) {
					nextPicture();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							fireChangeListeners();
						}
					});
					try {
						Thread.sleep(80);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		updateThread.setDaemon(true);
		updateThread.start();
	}

	public void stopPreviewing() throws Exception {
		updateThread = null;
	}

	public BufferedImage getPlaythroughImage() {
		return image;
	}

	/** The test picture has no settings to change. */
	public void changeSettings(JFrame jFrame) {
	}

	public void dispose() {
		updateThread = null;
		listeners.clear();
	}
}
