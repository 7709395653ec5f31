package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * Box blurs on packed ARGB images, across and then down, with running sums.
 */
public class FastBlur {

    /**
     * Blurs the alpha of src by blurX pixels across and blurY pixels down, and writes it into dst
     * (which may be src) in the colour red, green, blue.
     *
     * @return dst
     */
    public static BufferedImage alphaBlur(BufferedImage src, BufferedImage dst, int blurX, int blurY,
            int red, int green, int blue) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        int[] alpha = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            alpha[i] = pixels[i] >>> 24;
        }
        blur(alpha, w, h, blurX, blurY);
        int rgb = (red << 16) | (green << 8) | blue;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (alpha[i] << 24) | rgb;
        }
        dst.setRGB(0, 0, w, h, pixels, 0, w);
        return dst;
    }

    /**
     * Blurs one channel of values in place.
     */
    public static void blur(int[] values, int w, int h, int blurX, int blurY) {
        int[] line = new int[Math.max(w, h)];
        if (blurX > 0) {
            for (int y = 0; y < h; y++) {
                blurLine(values, y * w, 1, w, blurX, line);
            }
        }
        if (blurY > 0) {
            for (int x = 0; x < w; x++) {
                blurLine(values, x, w, h, blurY, line);
            }
        }
    }

    private static void blurLine(int[] values, int start, int step, int length, int radius, int[] line) {
        for (int i = 0; i < length; i++) {
            line[i] = values[start + i * step];
        }
        // the window reaches past the ends, where the values count as 0
        int span = 2 * radius + 1;
        int sum = 0;
        for (int j = 0; j <= radius && j < length; j++) {
            sum += line[j];
        }
        for (int i = 0; i < length; i++) {
            values[start + i * step] = sum / span;
            int in = i + radius + 1;
            int out = i - radius;
            if (in < length)
                sum += line[in];
            if (out >= 0)
                sum -= line[out];
        }
    }
}
