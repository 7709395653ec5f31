/*
 * Replaces each pixel with a value drawn from the square window around it. Per channel this is the
 * mean, median, maximum or minimum; for erode it is the whole darkest neighbour. filterSource
 * collects each window's channels into four arrays padded with -1, the helpers drop that padding
 * before computing, and the result goes back into the same raster. type and size pick the
 * operation and the window, while the editor methods and previewFilter connect the filter to the
 * editing UI.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RemoveNoiseEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class RemoveNoise extends SourceFilter {

    public String getName() {
        return "fxRemoveNoise";
    }

    public RemoveNoise() {
        this(TYPE_MEAN, 3);
    }

    public RemoveNoise(int type) {
        this(type, 3);
    }

    public RemoveNoise(int type, int size) {
        this.type = type;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int[] savePixels = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, savePixels);
        // Neighbours are read from this copy, so pixels already rewritten in savePixels never feed
        // into later windows.
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        int a = 0,  r = 0,  g = 0,  b = 0;
        // The window is always odd: size 3 gives hsize 1 and a 3 by 3 window, and size 4 gives
        // hsize 2 and a 5 by 5 window.
        int side = 2 * (int) (size*0.5) + 1;
        int[] ar = new int[side * side],  rr = new int[side * side],  gr = new int[side * side],  br = new int[side * side];
        int i = 0;
        int hsize = (int) (size*0.5);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                i = 0;
                // Every slot is refilled with -1. Neighbours outside the image are skipped without
                // advancing i, so at a corner a 3 by 3 window fills 4 slots and the rest stay -1.
                ar = resetArray(ar);
                rr = resetArray(rr);
                gr = resetArray(gr);
                br = resetArray(br);
                for (int ty = -hsize; ty <= hsize; ty++) {
                    for (int tx = -hsize; tx <= hsize; tx++) {
                        if (x + tx < 0 || x + tx >= width || y + ty < 0 || y + ty >= height) {
                            continue;
                        }
                        int pixel = pixels[(y + ty) * width + (x + tx)];
                        ar[i] = (pixel >> 24) & 0xff;
                        rr[i] = (pixel >> 16) & 0xff;
                        gr[i] = (pixel >> 8) & 0xff;
                        br[i] = (pixel >> 0) & 0xff;
                        i++;
                    }
                }

                // Erode takes all four channels from a single neighbour, so it skips the
                // per-channel branches below.
                if (type == TYPE_ERODE) {
                    savePixels[y * width + x] = erode(ar, rr, gr, br);
                    continue;
                }
                if (type == TYPE_MEAN) {
                    a = mean(ar);
                    r = mean(rr);
                    g = mean(gr);
                    b = mean(br);
                } else if (type == TYPE_MEDIAN) {
                    a = median(ar);
                    r = median(rr);
                    g = median(gr);
                    b = median(br);
                }
                else if (type == TYPE_MAX) {
                    a = maximum(ar);
                    r = maximum(rr);
                    g = maximum(gr);
                    b = maximum(br);
                }
                else if (type == TYPE_MIN) {
                    a = minimum(ar);
                    r = minimum(rr);
                    g = minimum(gr);
                    b = minimum(br);
                }

                savePixels[y * width + x] = a << 24 | r << 16 | g << 8 | b << 0;


            }
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }
    /**
     * Channel values run from 0 to 255, so a -1 slot can only mean unused.
     */
    private int[] resetArray(int[] values) {
        int[] ret = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = -1;
        }
        return ret;
    }
    /**
     * Counts the entries that are not -1 and copies them, in order, into an array of exactly that
     * size. The window's centre pixel is always in bounds, so the result holds at least one entry.
     */
    private int[] trimArray(int[] values) {
        int c = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1) {
                c++;
            }
        }
        int[] ret = new int[c];
        c = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != -1) {
                ret[c] = values[i];
                c++;
            }
        }
        return ret;
    }
    private int median(int[] values) {
        int[] m = trimArray(values);
        Arrays.sort(m);
        // An odd count returns the middle sorted value. An even count, such as the 4 values of a
        // corner window, averages the two middle values and truncates, so 10, 20, 30, 41 gives (20
        // + 30) / 2 = 25.
        int middle = m.length / 2;
        if (m.length % 2 == 1) {
            return m[middle];
        } else {
            return (int) ((m[middle - 1] + m[middle]) / 2.0);
        }

    }
    private int mean(int[] values) {
        int[] m = trimArray(values);
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
            sum += m[i];
        }
        // The average is truncated, so 10, 11 and 13 give 11.
        return (int) (sum / m.length);
    }
    private int maximum(int[] values) {
        int[] m = trimArray(values);
        int max = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i] > max) {
                max = m[i];
            }
        }
        return max;
    }
    private int minimum(int[] values) {
        int[] m = trimArray(values);
        int max = 255;
        for (int i = 0; i < m.length; i++) {
            if (m[i] < max) {
                max = m[i];
            }
        }
        return max;
    }
    private int erode(int[] alpha, int[] red, int[] green, int[] blue) {
        //find darkest color
        alpha = trimArray(alpha);
        red = trimArray(red);
        green = trimArray(green);
        blue = trimArray(blue);

        int dark = 255;
        int d = 0;
        for (int i = 0; i < alpha.length; i++) {
            // Darkness is the weighted luminance 0.3 R + 0.59 G + 0.11 B. Only a strictly lower
            // value changes the pick, so ties keep the earliest neighbour in scan order, and index
            // 0 is used if nothing scores below 255.
            int cdark = (int) (0.3 * red[i] + 0.59 * green[i] + 0.11 * blue[i]);
            if (cdark < dark) {
                dark = cdark;
                d = i;
            }
        }

        return alpha[d] << 24 | red[d] << 16 | green[d] << 8 | blue[d] << 0;
    }
    public static int TYPE_MEAN = 0;
    public static int TYPE_MEDIAN = 1;
    public static int TYPE_MAX = 2;
    public static int TYPE_MIN = 3;
    public static int TYPE_ERODE = 4;
    int type;
    int size;

    public Object clone() {
        return new RemoveNoise(type, size);
    }
    transient RemoveNoiseEditor editor;

    @Override
    public ImageFilterEditor getEditor() {
        // The editor is created on first request and then reused. Being transient, it is left out
        // of Java serialization and rebuilt here when null.
        if (editor == null) {
            editor = new RemoveNoiseEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        // A RemoveNoiseEditor is adopted and pointed back at this filter. Any other editor, null
        // included, is replaced by a fresh one.
        if (editor instanceof RemoveNoiseEditor) {
            this.editor = (RemoveNoiseEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new RemoveNoiseEditor(this);
        }
    }

    @Override
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        // Runs the inherited filter on the preview image alone while holding syncLock, ignoring
        // bi, rect and the magnification.
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }
}
