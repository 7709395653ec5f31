package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Makes the pixels close to the key colour transparent. The range, -1 to 1, sets how close: -1
 * takes only the key colour itself, 1 takes every colour. A global key is the one the document
 * keeps for all its members.
 */
public class Chromakey extends SourceFilter {
    boolean chromaKeying = true;
    Color chromaKeyColor = Color.green;
    float chromaRange = -.5f;
    boolean globalKey = false;

    public String getName() {
        return ImageFilterUtilities.fxChromakey;
    }

    public boolean isUsed() {
        return chromaKeying;
    }

    public boolean isChromaKeying() {
        return chromaKeying;
    }

    public void setChromaKeying(boolean b) {
        chromaKeying = b;
    }

    public Color getChromaKeyColor() {
        return chromaKeyColor;
    }

    public void setChromaKeyColor(Color c) {
        chromaKeyColor = c;
    }

    public float getChromaRange() {
        return chromaRange;
    }

    public void setChromaRange(float f) {
        chromaRange = f;
    }

    public boolean isGlobalKey() {
        return globalKey;
    }

    public void setGlobalKey(boolean b) {
        globalKey = b;
    }

    public void filterSource(BufferedImage bi) {
        if (!chromaKeying || chromaKeyColor == null)
            return;
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        key(pixels, chromaKeyColor, chromaRange, null);
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    /**
     * Replaces each pixel within range of the key colour by the pixel at the same index of
     * replacement, or by a transparent pixel when replacement is null. The distance is the
     * Euclidean distance of the colours over that of black to white, so 0 to 1.
     */
    static void key(int[] pixels, Color key, float range, int[] replacement) {
        double limit = (range + 1) / 2.0;
        limit = limit * limit * 3 * 255 * 255;
        int kr = key.getRed(), kg = key.getGreen(), kb = key.getBlue();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int dr = ((p >> 16) & 0xff) - kr;
            int dg = ((p >> 8) & 0xff) - kg;
            int db = (p & 0xff) - kb;
            if (dr * dr + dg * dg + db * db <= limit)
                pixels[i] = replacement == null ? 0 : replacement[i];
        }
    }

    /**
     * Copies the chroma settings of the first Chromakey or MultiFilter among the root filters into
     * each MultiFilter of filters that follows the defaults.
     */
    public static void replaceChromaValues(ImageFilter[] rootFilters, ImageFilter[] filters) {
        if (rootFilters == null || filters == null)
            return;
        for (int a = 0; a < rootFilters.length; a++) {
            boolean keying;
            Color color;
            float range;
            if (rootFilters[a] instanceof Chromakey) {
                Chromakey c = (Chromakey) rootFilters[a];
                keying = c.chromaKeying;
                color = c.chromaKeyColor;
                range = c.chromaRange;
            } else if (rootFilters[a] instanceof MultiFilter) {
                MultiFilter m = (MultiFilter) rootFilters[a];
                keying = m.isChromaKeying();
                color = m.getChromaKeyColor();
                range = m.getChromaRange();
            } else {
                continue;
            }
            for (int b = 0; b < filters.length; b++) {
                if (filters[b] instanceof MultiFilter && ((MultiFilter) filters[b]).isChromaDefaults()) {
                    MultiFilter m = (MultiFilter) filters[b];
                    m.setChromaKeying(keying);
                    m.setChromaKeyColor(color);
                    m.setChromaRange(range);
                }
            }
            return;
        }
    }

    public boolean chromaEquals(MultiFilter f) {
        return chromaKeying == f.isChromaKeying() && chromaRange == f.getChromaRange()
                && MultiFilter.equal(chromaKeyColor, f.getChromaKeyColor());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Chromakey))
            return false;
        Chromakey c = (Chromakey) obj;
        return chromaKeying == c.chromaKeying && chromaRange == c.chromaRange && globalKey == c.globalKey
                && MultiFilter.equal(chromaKeyColor, c.chromaKeyColor);
    }

    public int hashCode() {
        return Float.floatToIntBits(chromaRange) + (chromaKeyColor == null ? 0 : chromaKeyColor.hashCode());
    }

    public Object clone() {
        Chromakey c = new Chromakey();
        c.chromaKeying = chromaKeying;
        c.chromaKeyColor = chromaKeyColor;
        c.chromaRange = chromaRange;
        c.globalKey = globalKey;
        return c;
    }

    public String toString() {
        return "name=" + getName() + " keying=" + chromaKeying + " color=" + MultiFilter.encodeColor(chromaKeyColor)
                + " range=" + chromaRange + " global=" + globalKey;
    }

    public void fromString(String string) {
        Hashtable hash = MiscIO.readTable(string);
        try {
            chromaKeying = "true".equals(hash.get("keying"));
            globalKey = "true".equals(hash.get("global"));
            chromaKeyColor = MultiFilter.decodeColor((String) hash.get("color"));
            chromaRange = Float.parseFloat((String) hash.get("range"));
        } catch (RuntimeException e) {
        }
    }
}
