/*
 * Every adjustment runs in one pass over a single ARGB pixel array, and filterSource simply hands
 * the image to filter. The steps always run in this order: replacement or chroma key, then sharpen
 * or blur, then brightness, contrast, hue and saturation, lightness, sepia, and last opacity. Only
 * at the end are the channels clamped and written back. Chromakey shares the chroma fields: its
 * key method does the keying, and replaceChromaValues copies root settings into filters whose
 * chromaDefaults is set. toString and fromString round-trip the settings as name=value pairs.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

/**
 * Several adjustments in one filter, each from -1 to 1 with 0 leaving the image alone: sharpen
 * (below 0 it blurs), brightness, contrast, hue, saturation, sepia and lightness; then an
 * opacity from 0 to 1. A chroma key clears the pixels close to its colour, or shows the
 * replacement image there; a replacement image without a chroma key replaces the whole image.
 * A filter that follows the chroma defaults takes its chroma settings from the document's root
 * filter.
 */
public class MultiFilter extends SourceFilter {
    public float sharpen, brightness, contrast, hue, saturate, sepia, lightness;
    public float opacity = 1;
    boolean chromaKeying = false;
    Color chromaKeyColor = null;
    float chromaRange = 0;
    /**
     * When set, Chromakey.replaceChromaValues overwrites this filter's keying, colour and range
     * with those of the first chroma-bearing root filter.
     */
    boolean chromaDefaults = false;
    BufferedImage image;
    /**
     * In this class the file is only stored, compared in equals and copied by clone; filter never
     * reads it.
     */
    File file;

    public MultiFilter() {
    }

    public MultiFilter(float sharpen, float brightness, float contrast, float hue, float saturate,
            float sepia, float lightness) {
        this.sharpen = sharpen;
        this.brightness = brightness;
        this.contrast = contrast;
        this.hue = hue;
        this.saturate = saturate;
        this.sepia = sepia;
        this.lightness = lightness;
    }

    public String getName() {
        return ImageFilterUtilities.fxMulti;
    }

    public boolean isUsed() {
        // True as soon as any setting leaves its neutral value (0 for the adjustments, 1 for
        // opacity), or keying is on, or an image is set.
        return sharpen != 0 || brightness != 0 || contrast != 0 || hue != 0 || saturate != 0 || sepia != 0
                || lightness != 0 || opacity != 1 || chromaKeying || image != null;
    }

    public float getSharpen() { return sharpen; }
    public void setSharpen(float f) { sharpen = f; }
    public float getBrightness() { return brightness; }
    public void setBrightness(float f) { brightness = f; }
    public float getContrast() { return contrast; }
    public void setContrast(float f) { contrast = f; }
    public float getHue() { return hue; }
    public void setHue(float f) { hue = f; }
    public float getSaturate() { return saturate; }
    public void setSaturate(float f) { saturate = f; }
    public float getSepia() { return sepia; }
    public void setSepia(float f) { sepia = f; }
    public float getLightness() { return lightness; }
    public void setLightness(float f) { lightness = f; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float f) { opacity = f; }
    public boolean isChromaKeying() { return chromaKeying; }
    public void setChromaKeying(boolean b) { chromaKeying = b; }
    public Color getChromaKeyColor() { return chromaKeyColor; }
    public void setChromaKeyColor(Color c) { chromaKeyColor = c; }
    public float getChromaRange() { return chromaRange; }
    public void setChromaRange(float f) { chromaRange = f; }
    public boolean isChromaDefaults() { return chromaDefaults; }
    public void setChromaDefaults(boolean b) { chromaDefaults = b; }
    public BufferedImage getImage() { return image; }
    public void setImage(BufferedImage bi) { image = bi; }
    public File getFile() { return file; }
    public void setFile(File f) { file = f; }

    public void filterSource(BufferedImage bi) {
        filter(bi, bi);
    }

    /**
     * Filters src into dst, which must have the same size; they may be the same image.
     */
    public void filter(BufferedImage src, BufferedImage dst) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        // The replacement is first scaled bilinearly to the source size. With a key, only keyed
        // pixels take the scaled pixel at the same index. Without one, the whole array, alpha
        // included, becomes the replacement, and every later step works on it.
        if (image != null) {
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            int[] replacement = scaled.getRGB(0, 0, w, h, null, 0, w);
            if (chromaKeying && chromaKeyColor != null)
                Chromakey.key(pixels, chromaKeyColor, chromaRange, replacement);
            else
                pixels = replacement;
        } else if (chromaKeying && chromaKeyColor != null) {
            Chromakey.key(pixels, chromaKeyColor, chromaRange, null);
        }
        // Sharpening is an unsharp mask: p + k(p - blurred), with k = 2 * sharpen and the alpha
        // kept from p. For example, sharpen .5 gives k 1, so a channel of 100 whose blurred value
        // is 80 becomes 120.
        if (sharpen > 0) {
            int[] blurred = pixels.clone();
            Blur.blur(blurred, w, h, 1);
            float k = sharpen * 2;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i], q = blurred[i];
                pixels[i] = (p & 0xff000000)
                        | (Sharpen.clamp(ch(p, 16) + k * (ch(p, 16) - ch(q, 16))) << 16)
                        | (Sharpen.clamp(ch(p, 8) + k * (ch(p, 8) - ch(q, 8))) << 8)
                        | Sharpen.clamp(ch(p, 0) + k * (ch(p, 0) - ch(q, 0)));
            }
        } else if (sharpen < 0) {
            // The blur radius is round(-sharpen * 5), but never below 1: -.3 gives 1.5, which
            // rounds to 2, and -.05 rounds to 0 and is raised to 1.
            Blur.blur(pixels, w, h, Math.max(1, Math.round(-sharpen * 5)));
        }
        float[] hsb = new float[3];
        // The contrast scale runs from 0 to 4. Contrast .5 gives 2.5, -.5 gives .5, and -1 gives
        // 0, which flattens every channel to 127.5.
        float contrastScale = contrast >= 0 ? 1 + 3 * contrast : 1 + contrast;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float r = ch(p, 16), g = ch(p, 8), b = ch(p, 0);
            // Brightness shifts each channel by up to ±255 before contrast. The values stay
            // unclamped floats until the end, except where the HSB step clamps them.
            r += brightness * 255;
            g += brightness * 255;
            b += brightness * 255;
            r = (r - 127.5f) * contrastScale + 127.5f;
            g = (g - 127.5f) * contrastScale + 127.5f;
            b = (b - 127.5f) * contrastScale + 127.5f;
            if (hue != 0 || saturate != 0) {
                // The hue shift is hue / 2 of a full turn, wrapped back into 0..1 by subtracting
                // the floor: hue -1 on h .2 gives -.3, which wraps to .7. Negative saturate scales
                // saturation toward 0, and positive saturate moves it toward 1: saturate .5 on s
                // .4 gives .7.
                Color.RGBtoHSB(Sharpen.clamp(r), Sharpen.clamp(g), Sharpen.clamp(b), hsb);
                float hh = hsb[0] + hue / 2;
                float ss = PixelUtils.clamp(saturate < 0 ? hsb[1] * (1 + saturate) : hsb[1] + (1 - hsb[1]) * saturate, 0, 1);
                int c = Color.HSBtoRGB(hh - (float) Math.floor(hh), ss, hsb[2]);
                r = ch(c, 16);
                g = ch(c, 8);
                b = ch(c, 0);
            }
            // Positive lightness blends toward white and negative lightness scales toward black.
            // For example, lightness .5 takes a channel of 100 to 177.5.
            if (lightness > 0) {
                r += (255 - r) * lightness;
                g += (255 - g) * lightness;
                b += (255 - b) * lightness;
            } else if (lightness < 0) {
                r *= 1 + lightness;
                g *= 1 + lightness;
                b *= 1 + lightness;
            }
            if (sepia != 0) {
                // Only the magnitude of sepia counts, capped at 1, so -.5 and .5 act alike. Each
                // channel is blended toward a tinted copy of the luma-weighted grey.
                float s = Math.min(1, Math.abs(sepia));
                float gray = .299f * r + .587f * g + .114f * b;
                r += (gray * 1.07f + 20 - r) * s;
                g += (gray * .95f + 5 - g) * s;
                b += (gray * .75f - 10 - b) * s;
            }
            // Alpha comes from the pixel as it stands after the chroma and blur steps, scaled by
            // opacity. All four channels are clamped only here.
            int a = Sharpen.clamp((p >>> 24) * opacity);
            pixels[i] = (a << 24) | (Sharpen.clamp(r) << 16) | (Sharpen.clamp(g) << 8) | Sharpen.clamp(b);
        }
        // The pixels were read into a separate array, so writing back once is what allows src and
        // dst to be the same image.
        dst.setRGB(0, 0, w, h, pixels, 0, w);
    }

    private static int ch(int p, int shift) {
        return (p >> shift) & 0xff;
    }

    /**
     * Only keying, range and colour are compared; chromaDefaults is left to equals.
     */
    public boolean chromaEquals(MultiFilter f) {
        return chromaKeying == f.chromaKeying && chromaRange == f.chromaRange && equal(chromaKeyColor, f.chromaKeyColor);
    }

    /**
     * A null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The image is compared by identity and the file by equals.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MultiFilter))
            return false;
        MultiFilter f = (MultiFilter) obj;
        return sharpen == f.sharpen && brightness == f.brightness && contrast == f.contrast && hue == f.hue
                && saturate == f.saturate && sepia == f.sepia && lightness == f.lightness && opacity == f.opacity
                && chromaDefaults == f.chromaDefaults && chromaEquals(f) && image == f.image && equal(file, f.file);
    }

    public int hashCode() {
        // Only the numeric adjustments feed the hash, so filters that are equal always hash alike.
        return Float.floatToIntBits(sharpen + 3 * brightness + 5 * contrast + 7 * hue + 11 * saturate + 13 * sepia
                + 17 * lightness + 19 * opacity);
    }

    public Object clone() {
        MultiFilter f = new MultiFilter(sharpen, brightness, contrast, hue, saturate, sepia, lightness);
        f.opacity = opacity;
        f.chromaKeying = chromaKeying;
        f.chromaKeyColor = chromaKeyColor;
        f.chromaRange = chromaRange;
        f.chromaDefaults = chromaDefaults;
        f.image = image;
        f.file = file;
        return f;
    }

    static String encodeColor(Color c) {
        // The colour is written as the hex of its ARGB int, so alpha is kept. Because the string
        // can exceed the int range, decodeColor parses it as a long and casts it back; opaque red,
        // for example, is ffff0000.
        return c == null ? "none" : Integer.toHexString(c.getRGB());
    }

    static Color decodeColor(String s) {
        if (s == null || s.equals("none"))
            return null;
        return new Color((int) Long.parseLong(s, 16), true);
    }

    /**
     * The settings as name=value pairs; the image is written apart, as a resource.
     */
    public String toString() {
        return "name=" + getName() + " sharpen=" + sharpen + " brightness=" + brightness + " contrast=" + contrast
                + " hue=" + hue + " saturate=" + saturate + " sepia=" + sepia + " lightness=" + lightness
                + " opacity=" + opacity + " chroma=" + chromaKeying + " chromaColor=" + encodeColor(chromaKeyColor)
                + " chromaRange=" + chromaRange + " chromaDefaults=" + chromaDefaults;
    }

    public void fromString(String string) {
        // Each key that is missing, or whose float fails to parse, keeps the current value rather
        // than resetting it. The image and the file are not read here.
        Hashtable hash = MiscIO.readTable(string);
        sharpen = read(hash, "sharpen", sharpen);
        brightness = read(hash, "brightness", brightness);
        contrast = read(hash, "contrast", contrast);
        hue = read(hash, "hue", hue);
        saturate = read(hash, "saturate", saturate);
        sepia = read(hash, "sepia", sepia);
        lightness = read(hash, "lightness", lightness);
        opacity = read(hash, "opacity", opacity);
        chromaRange = read(hash, "chromaRange", chromaRange);
        if (hash.get("chroma") != null)
            chromaKeying = "true".equals(hash.get("chroma"));
        if (hash.get("chromaDefaults") != null)
            chromaDefaults = "true".equals(hash.get("chromaDefaults"));
        if (hash.get("chromaColor") != null)
            chromaKeyColor = decodeColor((String) hash.get("chromaColor"));
    }

    private static float read(Hashtable hash, String key, float oldValue) {
        try {
            String s = (String) hash.get(key);
            return s == null ? oldValue : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }
}
