/*
 * Drives a Windows webcam through WinJNI on a background thread. startUpdateThread opens the
 * camera on that thread and blocks the caller until the open has been tried. The thread then reads
 * frames into internalImg and notifies change listeners; after a failed read it darkens the last
 * frame and retries opening every 50 ms. getPlaythroughImage copies internalImg into handoutImg
 * under a lock on internalImg. Writing WEBCAM_PROBABLY_UNPLUGGED into mode ends the loop and
 * closes the camera, and dispose, stopPreviewing and changeSettings all do this before joining the
 * thread.
 */
package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class implements a very small amount of VideoCapture on top of
 * the native webcam calls in WinJNI.
 *
 */
public class WindowsVideoCapture extends AbstractVideoCapture {
	int imageWidth = -1;
	int imageHeight = -1;

	/**
	 * These buffers are static, so every instance shares them; ensureCorrectBufferSizes
	 * reallocates them when the camera size changes.
	 */
	static byte[] frameBytes = null;
	static volatile BufferedImage internalImg = null;
	static BufferedImage handoutImg = null;
	
	Thread updateThread = null;
	/**
	 * Run flag for the update loop: the loop continues only while it equals READING_WEBCAM, so any
	 * other value, including the starting 2, stops it.
	 */
	volatile int mode = 2;
	
	/*
	 * This class uses an internal BufferedImage called `internalImg` which is
	 * used by the update thread. The actual image we hand out is `handoutImg`.
	 * The idea is that getPlaythroughImage() should block as little as possible.
	 */
	
	boolean internalImageEmpty = true; 
	
	/**
	 * Values for updateMode, which chooses between reading frames and waiting for the camera to
	 * return; the same numbers also serve as mode's run and stop values.
	 */
	final int READING_WEBCAM = 1;
	final int WEBCAM_PROBABLY_UNPLUGGED = 2;
	int updateMode = READING_WEBCAM;
	
	void ensureCorrectBufferSizes() {
		imageWidth  = WinJNI.getImageWidth();
		imageHeight = WinJNI.getImageHeight();
		// Three bytes per pixel to match TYPE_3BYTE_BGR; a 640x480 camera needs 921,600 bytes.
		if (frameBytes == null || (frameBytes.length != (imageWidth * imageHeight * 3)) ) {
			frameBytes = new byte[imageWidth * imageHeight * 3];
		}
		if (internalImg == null || internalImg.getWidth() != imageWidth || internalImg.getHeight() != imageHeight) {
			internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
		}
		
		if (handoutImg == null || handoutImg.getWidth() != imageWidth || handoutImg.getHeight() != imageHeight) {
			handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
		}
	}
	
	volatile boolean webcamInitAttempted = false;
	volatile boolean webcamInitSucceeded = false;
	/**
	 * Returns 0 if the camera opened and -1 if it did not; both flags are cleared first so the
	 * wait below cannot see a result left by an earlier thread.
	 */
	int startUpdateThread() {
		webcamInitAttempted = false;
		webcamInitSucceeded = false;
		
		Runnable updateRunnable = new Runnable() {
			public void run() {
				int status = WinJNI.openWebcam();
				if (status == -1) {
					webcamInitSucceeded = false;
				}
				else {
					webcamInitSucceeded = true;
				}
				// Written after the success flag, so by the time the waiting caller sees this, the
				// success flag already holds this attempt's result.
				webcamInitAttempted = true;
				if (status == -1) {
					return;
				}
				
				mode = READING_WEBCAM;
				
				ensureCorrectBufferSizes();
				
				// Reading a frame blocks, so a stop request takes effect only after the current
				// frame arrives or the read fails.
				while (mode == READING_WEBCAM) {
					if (updateMode == READING_WEBCAM) {
						readFrameFromWebcam();
						fireChangeListeners();
					}
					else if (updateMode == WEBCAM_PROBABLY_UNPLUGGED) {
						tryToSleep(50);
						// Reopening is retried every 50 ms; a successful reopen may report a new
						// size, so the buffers are resized before reading resumes.
						int retVal = WinJNI.openWebcam();
						if (retVal != -1) {
							// webcam plugged back in
							ensureCorrectBufferSizes();
							updateMode = READING_WEBCAM;
						}
					}
				}
				
				WinJNI.closeWebcam();
			}
		};

		updateThread = new Thread(updateRunnable, "WindowsVideoCapture update thread");
		// The caller then polls every millisecond until the thread reports whether the camera
		// opened.
		updateThread.start();
		
		//wait until we know the webcam status
		while (!webcamInitAttempted) tryToSleep(1);
		if (webcamInitSucceeded) {
			return 0;
		}
		else {
			return -1;
		}
	}
	
	public String getSetupError(java.awt.Dimension d) { 
		int initializeStatus = startUpdateThread();
		if (initializeStatus == -1) {
			return "Error initializing webcam";
		}
		return null;
	}
	public void dispose() {  // stop the update thread, which closes the webcam
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		if (updateThread != null) try { updateThread.join(); } catch (InterruptedException ex) {}
	}
	
	/**
	 * Spins until the first frame or the unplugged image exists. The copy holds the same lock the
	 * writer uses, and the same handoutImg object is returned on every call and overwritten by the
	 * next one.
	 */
	public BufferedImage getPlaythroughImage() {
		while (internalImageEmpty) tryToSleep(1) ;
		synchronized (internalImg) {
			Graphics2D g = handoutImg.createGraphics();
			g.drawImage(internalImg, 0,0,null);
			g.dispose();
		}
		return handoutImg;
	}
	
	private void tryToSleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}	
	private void showWebcamUnpluggedImage() {
		synchronized (internalImg) {
			byte[] bytes = new byte[imageWidth * imageHeight * 3];
			WritableRaster raster = internalImg.getRaster();
			raster.getDataElements(0,0, imageWidth, imageHeight, bytes);
			for (int ctr = 0; ctr < bytes.length; ctr++) {
				// The mask turns the signed byte into a value from 0 to 255 before halving, so 200
				// becomes 100; without it, the stored byte -56 would give -28.
				int val = bytes[ctr] & 0xff;
				val /= 2;
				bytes[ctr] = (byte) val;
			}  
			raster.setDataElements(0,0, imageWidth, imageHeight, bytes);
		}
	}
	/**
	 * Places s so its measured width is centred on centerX; a string 80 wide centred at 160 starts
	 * at x = 120.
	 */
	private void centerText(Graphics2D g, String s, int centerX, int baselineY) {
		java.awt.font.FontRenderContext frc = g.getFontRenderContext();
		Rectangle2D bounds = g.getFont().getStringBounds(s, frc);
		int width = (int)bounds.getWidth();
		g.drawString(s, centerX - width/2, baselineY);



	}
	
	private void readFrameFromWebcam() {
		int camstatus = WinJNI.readWebcamFrame(frameBytes); //blocks for a video frame
		// Any non-zero status is treated as the camera going away. The camera is closed, the loop
		// switches to reconnect attempts, and the image is marked non-empty so getPlaythroughImage
		// callers do not wait forever.
		if (camstatus != 0) {
			WinJNI.closeWebcam();
			updateMode = WEBCAM_PROBABLY_UNPLUGGED;
			showWebcamUnpluggedImage();
			internalImageEmpty = false;
			return;
		}
		
		synchronized (internalImg) {
			WritableRaster raster = internalImg.getRaster();
			raster.setDataElements(0,0, internalImg.getWidth(), internalImg.getHeight(), frameBytes);
		}
		internalImageEmpty = false;
	}
	
	public void startPreviewing() throws Exception {
		// Starts a new update thread only when an earlier one existed and has ended.
		if (updateThread != null && !updateThread.isAlive()) startUpdateThread();
		mode = READING_WEBCAM;
	}
	
	public void stopPreviewing() throws Exception {
		// stop the capture Thread and make sure that it's actually dead.
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		try { updateThread.join(); } catch (InterruptedException ex) {}
	}
	
	public void changeSettings(JFrame jFrame) {
		// stop the capture Thread and make sure that it's actually dead.
		mode = WEBCAM_PROBABLY_UNPLUGGED;
		try { updateThread.join(); } catch (InterruptedException ex) {}
		
		
		// The native source dialog opens only after the thread has closed the camera, and a new
		// thread reopens it afterwards; a failed reopen is shown as a localized message.
		WinJNI.showVideoSourceDialog();


		//restart capture Thread, since it's stopped.
		int initializeStatus = startUpdateThread();
		if (initializeStatus == -1) {
			String errMsg = Strings.Get("Frames.changingSettingsError");
			JOptionPane.showMessageDialog(null, errMsg);
		}
  }}
