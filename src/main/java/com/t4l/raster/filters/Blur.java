/*
 * Blurs an image in place. It reads the pixels as packed ARGB, averages every channel over a box
 * along each row and then each column, and writes them back. The amount times ten, rounded, gives
 * the radius, which is never below 1. The default 0.1 gives radius 1, a box of 3 pixels. The
 * amount round-trips through toString and fromString.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A box blur, run across and then down. The amount 0 to 1 gives a radius of 1 to 10 pixels.
 */
public class Blur extends SourceFilter {
    float amount;
    public static float DEFAULT_AMOUNT = 0.1f;

    public Blur() {
        this(DEFAULT_AMOUNT);
    }

    public Blur(float amount) {
        this.amount = amount;
    }

    public String getName() {
        return ImageFilterUtilities.fxBlur;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /**
     * Math.round rounds halves up, so 0.25 gives 2.5, which becomes 3. Amounts of 0.04 or less,
     * negatives included, give 1.
     */
    int getRadius() {
        return Math.max(1, Math.round(amount * 10));
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        blur(pixels, w, h, getRadius());
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    /**
     * Blurs packed ARGB pixels in place; each channel, alpha included, is averaged over a box of
     * 2 * radius + 1 pixels, first along rows and then along columns.
     */
    static void blur(int[] pixels, int w, int h, int radius) {
        // One scratch buffer, as long as the longer side, serves every row and column.
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            // Rows start at y * w with step 1; columns start at x with step w. The column pass
            // therefore reads the row-blurred values, which makes a two-dimensional box.
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }
    }

    private static void blurLine(int[] pixels, int start, int step, int length, int radius, int[] line) {
        // The copy keeps each average reading unblurred neighbours, not pixels this line has
        // already rewritten.
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        for (int i = 0; i < length; i++) {
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            // Near the ends the window is clipped and n counts only the pixels inside it. At i = 0
            // with radius 1, two pixels are averaged.
            for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                int p = line[j];
                a += (p >>> 24);
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                n++;
            }
            // Integer division truncates each channel's average.
            pixels[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
        }
    }

    public Object clone() {
        return new Blur(amount);
    }

    public String toString() {
        return "name=" + getName() + " amount=" + amount;
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // A missing or malformed amount is caught, and the old amount stays.
            amount = Float.parseFloat((String) hash.get("amount"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
}
