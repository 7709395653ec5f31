/*
 * Posterizes an image in place by keeping only the top bits of each red, green and blue byte and
 * clearing the rest, with alpha left unchanged. Pixels are read from the raster as packed ints
 * into an array from Closet.getIntArray, rewritten and stored back, and the array is then passed
 * to Closet.putIntArray.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Poster extends SourceFilter {

    public Poster(float amount) {
        this.amount = amount;
    }

    public Poster() {
        this(DEFAULT_AMOUNT);
    }

    public String getName() {
        return "fxPoster";
    }

    @Override
    public void filterSource(BufferedImage bi) {

        // amount sets how many high bits survive. 0.5 gives 4, so a channel of 183 (0xB7) becomes
        // 176 (0xB0) after shifting right and back left by 8 - 4.
        int bits = (int) (8f * amount);
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);

        for (int i = 0; i < savePixels.length; i++) {
            int pixel = savePixels[i];

            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;

            r = (r >> (8 - bits)) << (8 - bits);
            g = (g >> (8 - bits)) << (8 - bits);
            b = (b >> (8 - bits)) << (8 - bits);

            int rgb = alpha << 24 | r << 16 | g << 8 | b << 0;
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }
    transient float amount;
    public static float DEFAULT_AMOUNT = 0.5f;

    public Object clone() {
        return new Poster(amount);
    }
}
