/*
 * Changes the red, green and blue of every pixel in place and keeps its alpha. Each colour c
 * becomes (c - 127.5) * contrast * 2 + 127.5 + (brightness - 0.5) * 510, and that value is passed
 * to Sharpen.clamp. So 0.5 for both leaves the colour's value unchanged before clamping. Both
 * settings round-trip through toString and fromString.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Brightness and contrast from 0 to 1, where 0.5 changes nothing. Brightness shifts each colour
 * by up to 255 either way; contrast scales its distance from the middle grey by up to twice, or
 * down to nothing.
 */
public class BrightnessContrast extends SourceFilter {
    float brightness;
    float contrast;

    public BrightnessContrast() {
        this(.5f, .5f);
    }

    public BrightnessContrast(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public String getName() {
        return ImageFilterUtilities.fxBrightness;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getContrast() {
        return contrast;
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        // Brightness 0.75 gives a shift of 127.5; brightness 0 gives -255.
        float shift = (brightness - .5f) * 2 * 255;
        // Contrast 0.5 gives a scale of 1. Contrast 0 sends every colour to 127.5 plus the shift.
        float scale = contrast * 2;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // With red 200, brightness 0.5 and contrast 0.75, the scale is 1.5. The value is (200
            // - 127.5) * 1.5 + 127.5 = 236.25 before Sharpen.clamp.
            int r = Sharpen.clamp((((p >> 16) & 0xff) - 127.5f) * scale + 127.5f + shift);
            int g = Sharpen.clamp((((p >> 8) & 0xff) - 127.5f) * scale + 127.5f + shift);
            int b = Sharpen.clamp(((p & 0xff) - 127.5f) * scale + 127.5f + shift);
            // Alpha comes from the source pixel unchanged.
            pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public Object clone() {
        return new BrightnessContrast(brightness, contrast);
    }

    public String toString() {
        return "name=" + getName() + " brightness=" + brightness + " contrast=" + contrast;
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            brightness = Float.parseFloat((String) hash.get("brightness"));
            // If brightness parses but contrast is missing or malformed, brightness takes the new
            // value and contrast keeps the old one.
            contrast = Float.parseFloat((String) hash.get("contrast"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
}
