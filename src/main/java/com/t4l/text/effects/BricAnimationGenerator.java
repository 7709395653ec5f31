package com.t4l.text.effects;

import com.welvovo.animation2d.Animation2D;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Turns animations into Bric (Animation2D) form for Flash export: each piece is an Animation2D
 * over a set of images, with its duration.
 */
public class BricAnimationGenerator {

	/**
	 * One Animation2D with the images it draws, kept in memory or in files, and how long it plays.
	 */
	public static abstract class BricAnimation2DInstance {
		Animation2D animation;
		float duration;
		boolean useFiles;

		/**
		 * @param duration the length in seconds
		 * @param useFiles whether the images are kept in files rather than in memory
		 */
		public BricAnimation2DInstance(Animation2D animation, float duration, boolean useFiles) {
			this.animation = animation;
			this.duration = duration;
			this.useFiles = useFiles;
		}

		public Animation2D getAnimation2D() {
			return animation;
		}

		public float getDuration() {
			return duration;
		}

		public boolean useFiles() {
			return useFiles;
		}

		/** The image files, when useFiles() is true. */
		public abstract File[] getFiles();

		/** The images, when useFiles() is false. */
		public abstract BufferedImage[] getImages();

		/** Releases the images. */
		public abstract void dispose();
	}
}
