/*
 * Wraps an animation and paints its frames at another size, passing name, frame count, timing and
 * audio straight through. The size is fixed in the constructor, either as given or fitted to keep
 * the original's aspect ratio. paint either scales the drawing itself or draws the frame at full
 * size into a reused buffer and then scales that picture.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Shows another animation at another size. Timing and audio are the original's.
 */
public class ScaledAnimation implements Animation {
	protected Animation anim;
	boolean renderFullSize;
	int width;
	int height;
	/**
	 * Buffer for renderFullSize painting. It is made on first use and reused for every frame.
	 */
	BufferedImage fullSizeImage;

	/**
	 * @param renderFullSize paint each frame at the original size first and scale the picture
	 *            (smoother), rather than painting scaled.
	 * @param forceDimensions use newWidth x newHeight as given; otherwise the original's aspect
	 *            ratio is kept, fitting inside newWidth x newHeight.
	 */
	public ScaledAnimation(Animation anim, boolean renderFullSize, int newWidth, int newHeight, boolean forceDimensions) {
		this.anim = anim;
		this.renderFullSize = renderFullSize;
		// A size of zero or less gives no aspect ratio to keep, so the given size is used.
		if (forceDimensions || anim.getWidth() <= 0 || anim.getHeight() <= 0) {
			width = newWidth;
			height = newHeight;
		} else {
			double scale = Math.min(((double) newWidth) / anim.getWidth(), ((double) newHeight) / anim.getHeight());
			// Rounded to the nearest pixel and kept at least 1. For 640x480 fitted into 200x200,
			// scale is min(0.3125, 0.4167) = 0.3125, giving 200x150. For 1000x1 into 100x100, the
			// height rounds to 0 and becomes 1.
			width = Math.max(1, (int) (anim.getWidth() * scale + .5));
			height = Math.max(1, (int) (anim.getHeight() * scale + .5));
		}
	}

	public String getName() {
		return anim.getName();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return anim.getFrameCount();
	}

	public void paint(Graphics2D g, int index) {
		double sx = ((double) width) / anim.getWidth();
		double sy = ((double) height) / anim.getHeight();
		if (renderFullSize) {
			BufferedImage bi;
			// The lock keeps two paints from drawing into the shared buffer at once. The final
			// drawImage stays inside it because the buffer could otherwise be overwritten first.
			synchronized (this) {
				if (fullSizeImage == null)
					fullSizeImage = new BufferedImage(anim.getWidth(), anim.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bi = fullSizeImage;
				Graphics2D g2 = bi.createGraphics();
				// Clearing to transparent first stops transparent parts of this frame from showing
				// the previous frame left in the buffer.
				g2.setComposite(java.awt.AlphaComposite.Clear);
				g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
				g2.setComposite(java.awt.AlphaComposite.SrcOver);
				anim.paint(g2, index);
				g2.dispose();
				// A copy of the caller's graphics keeps these hints off g.
				Graphics2D g3 = (Graphics2D) g.create();
				g3.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g3.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g3.drawImage(bi, 0, 0, width, height, null);
				g3.dispose();
			}
		} else {
			// The scale goes on a copy, so the original paints in its own coordinates and the
			// caller's transform is left unchanged.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.scale(sx, sy);
			anim.paint(g2, index);
			g2.dispose();
		}
	}

	public int getFrameLength(int index, int timeScale) {
		return anim.getFrameLength(index, timeScale);
	}

	public int getPreferredTimeScale() {
		return anim.getPreferredTimeScale();
	}

	public float getLength() {
		return anim.getLength();
	}

	public int getAudioTrackCount() {
		return anim.getAudioTrackCount();
	}

	public AudioTrack getAudioTrack(int index) {
		return anim.getAudioTrack(index);
	}

	public File[] getAudioFiles() {
		return anim.getAudioFiles();
	}
}
