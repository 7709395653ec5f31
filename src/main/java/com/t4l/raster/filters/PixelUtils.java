package com.t4l.raster.filters;

import java.awt.Color;

/**
 * Colour conversions on channels in the range 0 to 255: hue, saturation and brightness are all
 * scaled to 0..255 as well.
 */
public class PixelUtils {

    public static void RGBtoHSB(int r, int g, int b, float[] hsb) {
        Color.RGBtoHSB(r, g, b, hsb);
        hsb[0] *= 255f;
        hsb[1] *= 255f;
        hsb[2] *= 255f;
    }

    public static void HSBtoRGB(float h, float s, float b, int[] rgb) {
        int c = Color.HSBtoRGB(h / 255f, s / 255f, b / 255f);
        rgb[0] = (c >> 16) & 0xff;
        rgb[1] = (c >> 8) & 0xff;
        rgb[2] = c & 0xff;
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
