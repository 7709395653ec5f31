/*
 * Replaces an image in place with marks drawn on white. For each 3-by-3 cell it samples one pixel,
 * turns its luminance and alpha into a darkness, and draws a mark with that probability. The
 * pattern field picks dots, short strokes at random angles or diagonal hatching, and preservecolor
 * picks the sampled colour over black. The original alpha is put back afterwards, and the settings
 * editor is created only when first asked for.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StippleEditor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Random;

/**
 * Redraws the image as marks on white paper: dots, scribbled strokes or hatching, more of them
 * where the image is darker. The marks are black, or take the colour of the image beneath them
 * when the colour is preserved. The marks follow a fixed random sequence, so the same image
 * always gives the same result.
 */
public class Stipple extends SourceFilter {
    /**
     * Any pattern value other than SCRIBBLE or CROSSHATCH draws dots.
     */
    public static final int PATTERN_STIPPLE = 0;
    public static final int PATTERN_SCRIBBLE = 1;
    public static final int PATTERN_CROSSHATCH = 2;

    int pattern = PATTERN_STIPPLE;
    boolean preservecolor = false;
    /**
     * Transient, so it is not serialized with the filter; getEditor makes it on first use and
     * clone does not copy it.
     */
    transient StippleEditor editor;

    public String getName() {
        return ImageFilterUtilities.fxStipple;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public void setPreservecolor(boolean b) {
        preservecolor = b;
    }

    public ImageFilterEditor getEditor() {
        if (editor == null)
            editor = new StippleEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof StippleEditor) {
            this.editor = (StippleEditor) editor;
            // The adopted editor is pointed at this filter so that its controls change these
            // settings.
            editor.setImageFilter(this);
        } else {
            this.editor = new StippleEditor(this);
        }
    }

    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        // The pixels are read before the white fill so that sampling sees the source image.
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setStroke(new BasicStroke(1f));
        // Seeded from the size only, so images of the same size draw from the same sequence, and a
        // given image with given settings always gives the same marks.
        Random random = new Random(w * 31 + h);
        int cell = 3;
        for (int y = 0; y < h; y += cell) {
            for (int x = 0; x < w; x += cell) {
                int p = pixels[y * w + x];
                // Rec. 601 luma weights: a mid grey of 128 gives a darkness of about 0.5. It is
                // then scaled by alpha, so a fully transparent pixel never gets a mark.
                float darkness = 1 - (.299f * ((p >> 16) & 0xff) + .587f * ((p >> 8) & 0xff) + .114f * (p & 0xff)) / 255f;
                darkness *= ((p >>> 24) / 255f);
                // A cell is marked when the random value falls below darkness, so darker cells are
                // marked more often.
                if (random.nextFloat() >= darkness)
                    continue;
                g.setColor(preservecolor ? new Color(p | 0xff000000) : Color.black);
                if (pattern == PATTERN_SCRIBBLE) {
                    double angle = random.nextDouble() * Math.PI;
                    // The half-length runs from 2 to 5 pixels, so darker cells get longer strokes.
                    double len = 2 + 3 * darkness;
                    g.draw(new Line2D.Double(x - len * Math.cos(angle), y - len * Math.sin(angle),
                            x + len * Math.cos(angle), y + len * Math.sin(angle)));
                } else if (pattern == PATTERN_CROSSHATCH) {
                    g.draw(new Line2D.Double(x - 2, y + 2, x + 2, y - 2));
                    // A second, crossing diagonal is added only above darkness 0.5.
                    if (darkness > .5f)
                        g.draw(new Line2D.Double(x - 2, y - 2, x + 2, y + 2));
                } else {
                    // Dot diameter runs from 0.8 for white to 1.8 for black.
                    double r = .8 + darkness;
                    g.fill(new Ellipse2D.Double(x - r / 2, y - r / 2, r, r));
                }
            }
        }
        g.dispose();
        // transparent parts of the image stay transparent
        int[] result = bi.getRGB(0, 0, w, h, null, 0, w);
        // Each result pixel keeps its drawn colour and takes the alpha of the original pixel at
        // that place.
        for (int i = 0; i < result.length; i++) {
            int a = pixels[i] >>> 24;
            result[i] = (a << 24) | (result[i] & 0xffffff);
        }
        bi.setRGB(0, 0, w, h, result, 0, w);
    }

    public Object clone() {
        Stipple s = new Stipple();
        s.pattern = pattern;
        s.preservecolor = preservecolor;
        return s;
    }

    public String toString() {
        return "name=" + getName() + " pattern=" + pattern + " preservecolor=" + preservecolor;
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // When pattern is missing or unreadable, parsing stops here and preservecolor keeps
            // its old value too; a missing preservecolor reads as false.
            pattern = Integer.parseInt((String) hash.get("pattern"));
            preservecolor = "true".equals(hash.get("preservecolor"));
        } catch (NumberFormatException e) {
        }
    }
}
