/*
 * Sharpens an image in place by pushing each red, green and blue value away from the same value in
 * a blurred copy, keeping alpha. The strength is one stored amount that toString and fromString
 * carry as text.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Unsharp masking: each colour moves away from its one-pixel blur by ten times the amount.
 * Alpha is left alone.
 */
public class Sharpen extends SourceFilter {
    float amount;
    public static float DEFAULT_AMOUNT = 0.1f;

    public Sharpen() {
        this(DEFAULT_AMOUNT);
    }

    public Sharpen(float amount) {
        this.amount = amount;
    }

    public String getName() {
        return ImageFilterUtilities.fxSharpen;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        // The blur runs on a copy, so pixels still holds the unblurred values that the difference
        // needs.
        int[] blurred = pixels.clone();
        Blur.blur(blurred, w, h, 1);
        // With the default amount of 0.1, k is 1. A red of 200 beside a blurred 150 becomes 250,
        // and 220 beside 150 becomes 290, which is clamped to 255.
        float k = amount * 10;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int q = blurred[i];
            int r = clamp(((p >> 16) & 0xff) + k * (((p >> 16) & 0xff) - ((q >> 16) & 0xff)));
            int g = clamp(((p >> 8) & 0xff) + k * (((p >> 8) & 0xff) - ((q >> 8) & 0xff)));
            int b = clamp((p & 0xff) + k * ((p & 0xff) - (q & 0xff)));
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    /**
     * Limits to 0..255 and rounds to the nearest whole value; Opacity uses it too.
     */
    static int clamp(float v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return (int) (v + .5f);
    }

    public Object clone() {
        return new Sharpen(amount);
    }

    public String toString() {
        return "name=" + getName() + " amount=" + amount;
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // A missing or unreadable amount leaves the current one in place.
            amount = Float.parseFloat((String) hash.get("amount"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
}
