/*
 * Makes the photographic negative of the image in place, reading all pixels at once and writing
 * them back.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Inverts each colour channel and leaves alpha unchanged.
 */
public class Negative extends SourceFilter {

    public String getName() {
        return ImageFilterUtilities.fxNegative;
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < pixels.length; i++) {
            // XOR with 0x00ffffff turns each colour byte c into 255 - c and leaves alpha alone, so
            // 0x80102030 becomes 0x80efdfcf.
            pixels[i] = pixels[i] ^ 0x00ffffff;
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public Object clone() {
        return new Negative();
    }
}
