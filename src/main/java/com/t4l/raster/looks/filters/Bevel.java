package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.image.BufferedImage;

/**
 * Lights the rim of a rendering as if it rose over the given distance: the sides facing the
 * light (at angle, in radians) are brightened and the others darkened.
 */
public class Bevel {
    public double angle = Math.PI / 4;
    public double distance = 5;

    /**
     * The lighting stays inside the rendering, so the bounds do not change.
     */
    public void applyBounds(LookRenderingInfo info) {
    }

    public void apply(LookRendering rendering) {
        int d = (int) Math.round(distance);
        if (d <= 0)
            return;
        BufferedImage bi = rendering.getImage(true);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        int[] height = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            height[i] = pixels[i] >>> 24;
        }
        FastBlur.blur(height, w, h, d, d);
        double lx = Math.cos(angle);
        double ly = Math.sin(angle);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int p = pixels[i];
                if ((p >>> 24) == 0)
                    continue;
                double dx = height[y * w + Math.min(w - 1, x + 1)] - height[y * w + Math.max(0, x - 1)];
                double dy = height[Math.min(h - 1, y + 1) * w + x] - height[Math.max(0, y - 1) * w + x];
                // the height rises inward, so the slope faces against its gradient
                double light = -(dx * lx + dy * ly) * d / 255.0;
                light = Math.max(-1, Math.min(1, light));
                int r = shade((p >> 16) & 0xff, light);
                int g = shade((p >> 8) & 0xff, light);
                int b = shade(p & 0xff, light);
                pixels[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    private static int shade(int c, double light) {
        if (light > 0)
            return (int) (c + (255 - c) * light);
        return (int) (c * (1 + light));
    }
}
