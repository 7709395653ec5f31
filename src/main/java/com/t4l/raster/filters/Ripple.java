/*
 * Draws a circular ripple in place. Inside a circle whose centre (cx, cy) and diameter are
 * fractions of the image, each pixel is replaced by a source pixel shifted diagonally along a sine
 * wave whose strength fades to zero at the rim. The parameters are scaled to pixels and only the
 * circle's bounding square, clamped to the image, is scanned. Reads come from an unmodified copy,
 * and pixels outside the circle keep their values.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RippleEditor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Ripple extends SourceFilter {

    public Ripple(float cx, float cy, float diameter, float wavelength, float amplitude) {
        this.cx = cx;
        this.cy = cy;
        this.diameter = diameter;
        this.wavelength = wavelength;
        this.amplitude = amplitude;
    }

    public String getName() {
        return "fxRipple";
    }

    public Ripple() {
        this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_WAVELENGTH, DEFAULT_AMPLITUDE);
    }

    public float getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public float getWavelength() {
        return wavelength;
    }

    public void setWavelength(float wavelength) {
        this.wavelength = wavelength;
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getDiameter() {
        return diameter;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
    }
    /**
     * Transient, so it is left out of Java serialization; getEditor rebuilds it when null.
     */
    transient RippleEditor editor;

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new RippleEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        // A RippleEditor is adopted and bound to this filter, and any other editor is replaced by
        // a new one.
        if (editor instanceof RippleEditor) {
            this.editor = (RippleEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new RippleEditor(this);
        }
    }

    @Override
    public void filterSource(BufferedImage bi) {

        int width = bi.getWidth();
        int height = bi.getHeight();

        // With the defaults on a 200 by 100 image, the centre is (100, 50), fdiameter is 50, and
        // fwavelength and famplitude are both 50 × 0.2 × 0.5 = 5 pixels.
        float centerX = cx * width, centerY = cy * height;
        float fdiameter = diameter * Math.min(width, height);
        float fwavelength = fdiameter * wavelength * 0.5f;
        float famplitude = fdiameter * amplitude * 0.5f;

        WritableRaster raster = bi.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);


        float radius = fdiameter / 2f;

        int startx = (int) (centerX - radius);
        int starty = (int) (centerY - radius);
        int endx = (int) (startx + fdiameter);
        int endy = (int) (starty + fdiameter);
        // Clamping the square to the image means a circle that runs off an edge only scans pixels
        // that exist.
        if (startx < 0) {
            startx = 0;
        }
        if (starty < 0) {
            starty = 0;
        }
        if (endx > width) {
            endx = width;
        }
        if (endy > height) {
            endy = height;
        }

        for (int py = starty; py < endy; py++) {
            for (int px = startx; px < endx; px++) {

                float dx = px - centerX;
                float dy = py - centerY;
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (distance < radius) {
                    // ta falls linearly from famplitude at the centre to 0 at the rim, and the
                    // sine completes one cycle every fwavelength pixels. With the defaults, a
                    // pixel at distance 6.25 gets ta = 5 × 18.75 / 25 = 3.75 and sin(2.5π) = 1, so
                    // it copies from 3.75 pixels further along both x and y.
                    float ta = famplitude * ((radius - distance) / (radius));
                    float amount = ta * (float) Math.sin(distance / fwavelength * 6.2831855f);
                    float tx = centerX + dx + amount;
                    float ty = centerY + dy + amount;
                    // Adding 0.5 before the int cast rounds non-negative coordinates. Clamping
                    // keeps the source inside the image when the shift points past an edge.
                    int nx = (int) clamp((int) (tx + 0.5f), 0, width - 1);
                    int ny = (int) clamp((int) (ty + 0.5f), 0, height - 1);

                    savePixels[py * width + px] = pixels[ny * width + nx];
                }
            }
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);

    }

    /**
     * Returns x limited to the range a to b, given that a is not above b.
     */
    public static float clamp(float x, float a, float b) {
        return x < a ? a : (x > b ? b : x);
    }
    float cx;
    float cy;
    float diameter;
    float wavelength;
    float amplitude;
    public static float DEFAULT_CX = 0.5f,  DEFAULT_CY = 0.5f;
    public static float DEFAULT_DIAMETER = 0.5f;
    public static float DEFAULT_WAVELENGTH = 0.2f;
    public static float DEFAULT_AMPLITUDE = 0.2f;

    public Object clone() {
        return new Ripple(cx, cy, diameter, wavelength, amplitude);
    }
}
