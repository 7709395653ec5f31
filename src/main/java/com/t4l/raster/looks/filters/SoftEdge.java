package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.image.BufferedImage;

/**
 * Fades the alpha of a rendering to nothing over the last pixels inside its edges.
 */
public class SoftEdge {
    public int blurX;
    public int blurY;

    public SoftEdge(int blurX, int blurY) {
        this.blurX = blurX;
        this.blurY = blurY;
    }

    /**
     * The fade stays inside the rendering, so the bounds do not change.
     */
    public void applyBounds(LookRenderingInfo info) {
    }

    public void apply(LookRendering rendering) {
        if (blurX <= 0 && blurY <= 0)
            return;
        BufferedImage bi = rendering.getImage(true);
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        int[] alpha = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            alpha[i] = pixels[i] >>> 24;
        }
        // Inside the shape the blurred alpha stays at 255; at an edge it falls to half, where the
        // fade reaches 0.
        FastBlur.blur(alpha, w, h, blurX, blurY);
        for (int i = 0; i < pixels.length; i++) {
            int fade = Math.max(0, Math.min(255, 2 * alpha[i] - 255));
            int a = (pixels[i] >>> 24) * fade / 255;
            pixels[i] = (a << 24) | (pixels[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }
}
