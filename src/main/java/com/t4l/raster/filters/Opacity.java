/*
 * Scales the alpha channel of an image in place by a stored factor and leaves the colour channels
 * as they are; toString writes the factor out and fromString reads it back.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Multiplies the alpha of every pixel by the amount, 0 to 1.
 */
public class Opacity extends SourceFilter {
    float amount;

    public Opacity() {
        this(1);
    }

    public Opacity(float amount) {
        this.amount = amount;
    }

    public String getName() {
        return ImageFilterUtilities.fxOpacity;
    }

    public float getAmount() {
        return amount;
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < pixels.length; i++) {
            // The unsigned shift keeps alpha in 0..255, and Sharpen.clamp rounds and limits the
            // product. Alpha 200 with amount 0.5 gives 100; with amount 2 it gives 255.
            int a = Sharpen.clamp((pixels[i] >>> 24) * amount);
            pixels[i] = (a << 24) | (pixels[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public Object clone() {
        return new Opacity(amount);
    }

    public String toString() {
        return "name=" + getName() + " amount=" + amount;
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // A missing or unreadable amount ends in one of the caught exceptions and leaves the
            // current amount unchanged.
            amount = Float.parseFloat((String) hash.get("amount"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
}
