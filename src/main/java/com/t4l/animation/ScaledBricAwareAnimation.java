/*
 * Wraps a brick-aware animation so that each brick animation it hands out matches this scaled
 * animation's size. For each brick, getBricAnimation picks one of two ways to scale. When the
 * brick uses in-memory images and both sides shrink, getImages resizes the raw frames. Otherwise
 * the drawing is wrapped in a fixed scale transform and the images pass through unchanged.
 */
package com.t4l.animation;

import com.t4l.image.ImageUtilities;
import com.t4l.text.effects.BricAnimationGenerator;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.StaticTransformAnimation2D;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

public class ScaledBricAwareAnimation extends ScaledAnimation implements BricAwareAnimation {

	public ScaledBricAwareAnimation(BricAwareAnimation anim, boolean renderFullSize, int newWidth, int newHeight, boolean forceDimensions) {
		super(anim, renderFullSize, newWidth, newHeight, forceDimensions);
	}

	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int index) {
		final BricAnimationGenerator.BricAnimation2DInstance originalAnimation = ((BricAwareAnimation) anim).getBricAnimation(index);
		// These are the ratios of this size to the wrapped size; for example, 320x240 over 640x480
		// gives 0.5 and 0.5.
		final double xScale = (double) this.getWidth()  / (double) anim.getWidth();
		final double yScale = (double) this.getHeight() / (double) anim.getHeight();
		
		final boolean scalingRawImages;
		// Raw images are resized only when the brick does not use files and both width and height
		// get smaller, as in the 0.5 example; any enlargement or file-based brick takes the
		// transform path instead.
		if (!originalAnimation.useFiles() && this.getWidth() < anim.getWidth() && this.getHeight() < anim.getHeight()) {
			scalingRawImages = true;
		} else {
			scalingRawImages = false;
		}
		
		Animation2D animation2DToUse = originalAnimation.getAnimation2D();
		if (!scalingRawImages) {
			animation2DToUse = new StaticTransformAnimation2D(originalAnimation.getAnimation2D(), AffineTransform.getScaleInstance(xScale, yScale));
		}
		
		return new BricAnimationGenerator.BricAnimation2DInstance(animation2DToUse, originalAnimation.getDuration(), originalAnimation.useFiles()) {
			BufferedImage[] myImages = null;
			
			public File[] getFiles() {
				return originalAnimation.getFiles();
			}
	
			// Each call builds a fresh scaled array and keeps it in myImages, so dispose checks in
			// the images from the latest call; an image 200 wide at scale 0.5 comes out 100 wide,
			// with the int cast truncating.
			public BufferedImage[] getImages() {
				BufferedImage[] images = originalAnimation.getImages();
				if (scalingRawImages) {
					myImages = new BufferedImage[images.length];
					for (int i = 0; i < myImages.length; i++) {
						BufferedImage image = images[i];
						myImages[i] = ImageUtilities.createScaledImage(image, (int) (xScale * image.getWidth()), (int) (yScale * image.getHeight()), false, false);
					}
					images = myImages;
				}
				return images;
			}
	
			public void dispose() {
				originalAnimation.dispose();
				if (myImages != null) {
					for (int i = 0; i < myImages.length; i++) {
						ImageUtilities.checkinImage(myImages[i]);
					}
				}
			}
		};
	}

	public int getBricAnimationCount() {
		return ((BricAwareAnimation) anim).getBricAnimationCount();
	}
}
