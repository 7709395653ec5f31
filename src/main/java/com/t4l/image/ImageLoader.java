package com.t4l.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Turns an AWT image into an ARGB BufferedImage by grabbing its pixels, waiting until the image
 * has been produced.
 */
public class ImageLoader {

    /**
     * @throws IllegalArgumentException when the image could not be produced.
     */
    public static BufferedImage createImage(Image image) throws InterruptedException {
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        if (!grabber.grabPixels() || (grabber.getStatus() & java.awt.image.ImageObserver.ABORT) != 0)
            throw new IllegalArgumentException("The image could not be loaded.");
        int w = grabber.getWidth();
        int h = grabber.getHeight();
        if (w <= 0 || h <= 0)
            throw new IllegalArgumentException("The image has no size.");
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
        return bi;
    }
}
