/*
 * Removes red casts across the whole image by lowering each pixel's red channel to at most the
 * smaller of its green and blue values, keeping alpha, green and blue. Pixels pass through an int
 * array from Closet and are written back to the same raster.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class RedEyeReduction extends SourceFilter {

    public RedEyeReduction() {
    }

    public String getName() {
        return "fxRedEyeReduction";
    }

    @Override
    public void filterSource(BufferedImage bi) {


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

            // red is limited to the weaker of green and blue
            r = Math.min(r, Math.min(g,b));

            // A pixel with red 200, green 80 and blue 60 comes out with red 60, green 80 and blue
            // 60.
            int rgb = alpha << 24 | r << 16 | g << 8 | b << 0;
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }

    public Object clone() {
        return new RedEyeReduction();
    }
}
