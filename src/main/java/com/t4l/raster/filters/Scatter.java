/*
 * Scatters pixels at random. Each output pixel copies a source pixel at a random offset within a
 * square window that grows with amount, and an offset that would leave the image falls back to the
 * pixel's own coordinate on that axis. Reads come from an unmodified copy and results go back into
 * the same raster, so each run differs. toString and fromString carry amount as text.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ScatterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class Scatter extends SourceFilter {

    public String getName() {
        return "fxScatter";
    }
    transient ScatterEditor editor;

    public ImageFilterEditor getEditor() {
        // The editor is created on first request and reused afterwards. Because it is transient,
        // it is rebuilt here after Java deserialization.
        if (editor == null) {
            editor = new ScatterEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof ScatterEditor) {
            this.editor = (ScatterEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new ScatterEditor(this);
        }
    }

    public Scatter() {
        this(DEFAULT_AMOUNT);
    }

    public Scatter(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            // This filters preview, not bi itself, while holding syncLock.
            filter(preview);
        }
        return true;
    }

    public void filterSource(BufferedImage bi) {
        // amount 0.5 gives off = 11, so each coordinate moves by a random value from -5.5 up to,
        // but not including, 5.5, then truncates toward zero.
        int off = (int) (amount * 18f) + 2;

        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                int rx = (int) (x + off * Math.random() - off / 2f);
                int ry = (int) (y + off * Math.random() - off / 2f);

                // Each axis is checked on its own, so a pixel near the left edge can still move
                // vertically when its x offset is rejected.
                if (rx < 0) {
                    rx = x;
                }
                if (ry < 0) {
                    ry = y;
                }
                if (rx >= width) {
                    rx = x;
                }
                if (ry >= height) {
                    ry = y;
                }
                savePixels[y * width + x] = pixels[ry * width + rx];
            }
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }
    float amount;
    public static float DEFAULT_AMOUNT = 0.5f;

    public Object clone() {
        return new Scatter(amount);
    }

    public String toString() {
        return "name=" + getName() + " amount=" + amount;
    }

    /**
     * amount is read from the "amount" entry of the table built by MiscIO.readTable. A missing
     * entry makes Float.parseFloat(null) throw NullPointerException. That, or an unparsable
     * number, is caught and leaves amount unchanged.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            amount = Float.parseFloat((String) hash.get("amount"));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
    }
}
