package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Applies a translucent colored drop or perspective shadow to some rendering.
 */
public class Shadow {
    /**
     * Types are compared with equals. For any other string, apply and both bounds methods do
     * nothing.
     */
    public static final String TYPE_DROP = "drop";
    public static final String TYPE_PERSPECTIVE = "perspective";

    /**
     * number of pixels to blur the shadow
     */
    public int amount = 5;
    /**
     * Only applicable for drop-shadow.  In radians; 0 points along the positive x-axis, increasing clockwise.
     */
    public double angle = 1.4;
    /**
     * number of pixels the shadow should be offset.  can be negative.
     */
    public double offset = 10;
    /**
     * ranges from 0 to 1
     */
    public double opacity = .80;
    public Color color = Color.black;

    private String type = TYPE_DROP;

    public Shadow() {
    }

    public Shadow(String type, int amount, double angle, double offset, double opacity, Color color) {
        // A null type would make every later equals call throw, so it is rejected at construction
        // instead.
        if (type == null) {
            throw new NullPointerException();
        }
        this.amount = amount;
        this.angle = angle;
        this.offset = offset;
        this.opacity = opacity;
        this.color = color;
        this.type = type;
    }

    public void applyBounds(LookRenderingInfo info) {
        if (type.equals(TYPE_DROP)) {
            applyDropShadowBounds(info);
        }
        if (type.equals(TYPE_PERSPECTIVE)) {
            applyPerspectiveShadowBounds(info);
        }
    }

    public void applyInverseBounds(LookRenderingInfo info) {
        if (type.equals(TYPE_DROP)) {
            applyInverseDropShadowBounds(info);
        }
        if (type.equals(TYPE_PERSPECTIVE)) {
            applyInversePerspectiveShadowBounds(info);
        }
    }

    public void apply(LookRendering rendering) {
        if (type.equals(TYPE_DROP)) {
            applyDropShadow(rendering);
        }
        if (type.equals(TYPE_PERSPECTIVE)) {
            applyPerspectiveShadow(rendering);
        }
    }

    private void applyPerspectiveShadowBounds(LookRenderingInfo info) {
        // create an image of the specified size
        int w = info.getWidth() + amount * 2;
        int h = info.getHeight() + amount * 2;
        // All extra width and height go beyond the source: 2*amount on each axis.
        info.setSize(w, h);

        // Translate it over
        info.translateCorners(amount, 0);
        Rectangle2D bounds = info.getImageBounds();
        info.setImageBounds(bounds.getX() - amount, bounds.getY(), w, h);
    }

    public void applyInversePerspectiveShadowBounds(LookRenderingInfo info) {
        // create an image of the specified size
        int w = info.getWidth() - amount * 2;
        int h = info.getHeight() - amount * 2;
        info.setSize(w, h);

        // Translate it over
        info.translateCorners(-amount, 0);
        Rectangle2D bounds = info.getImageBounds();
        info.setImageBounds(bounds.getX() + amount, bounds.getY(), w, h);
    }

    /**
     * Draws a blurred, vertically squashed copy of the image near its bottom as a shadow, then the original on top.
     *
     * @param rendering
     */
    private void applyPerspectiveShadow(LookRendering rendering) {
        BufferedImage srcImage = rendering.getImage(true);
        // create an image of the specified size
        int w = srcImage.getWidth() + amount * 2;
        int h = srcImage.getHeight() + amount * 2;
        BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);

        // draw a vertically squashed copy of the image near the bottom for the shadow
        Graphics2D g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);
        // Opacity is applied before the blur, so it scales the alpha that the tint is built from.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));

        // Vertically the whole source is squashed into 2*amount rows starting amount above its
        // bottom edge. For source height 50 and amount 5, that is rows 45 to 55.
        g2.drawImage(srcImage, amount, srcImage.getHeight() - amount, srcImage.getWidth() + amount, h - amount, 0, 0, srcImage.getWidth(), srcImage.getHeight(), null);
        g2.dispose();

        // blur the shadow copy and tint it with the shadow color
        dstImage = FastBlur.alphaBlur(dstImage, dstImage, amount, amount, color.getRed(), color.getGreen(), color.getBlue());

        // draw the original image on top of the mask.
        g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);
        // No vertical offset is used, because the added height lies entirely below the original.
        g2.drawImage(srcImage, amount, 0, null);
        g2.dispose();

        rendering.setImage(dstImage, true);

        // Translate it over
        rendering.translateCorners(amount, 0);
        Rectangle2D bounds = rendering.getImageBounds();
        rendering.setImageBounds(bounds.getX() - amount, bounds.getY(), w, h);
    }

    private void applyDropShadowBounds(LookRenderingInfo info) {
        int srcWidth = info.getWidth();
        int srcHeight = info.getHeight();

        // extend to account for cuts to shadow
        double shadowDX = offset * Math.cos(angle);
        double shadowDY = offset * Math.sin(angle);
        Rectangle2D shadowBounds = new Rectangle2D.Double(0 - amount + shadowDX, 0 - amount + shadowDY, srcWidth + 2 * amount, srcHeight + 2 * amount);
        // final rectangle is union of source rect and shadow rect
        Rectangle dstBounds = new Rectangle(0, 0, srcWidth, srcHeight);
        // Adding a double rectangle rounds the union outward to whole pixels. For a 100x50 source
        // with the defaults, the union is x -4, y 0, 111 by 65, so the corners shift by (4, 0).
        dstBounds.add(shadowBounds);

        // Must match what applyDropShadow computes, since it repeats the same steps.
        info.setSize(dstBounds.width, dstBounds.height);
        // shift the corners so the original image keeps its place inside the enlarged buffer
        info.translateCorners((int) -dstBounds.getX(), (int) -dstBounds.getY());
        Rectangle2D imageBounds = info.getImageBounds();
        info.setImageBounds(imageBounds.getX() + dstBounds.getX(), imageBounds.getY() + dstBounds.getY(), dstBounds.getWidth(), dstBounds.getHeight());
    }

    /**
     * Forecast depends on dimensions of source rendering and of the shadow info, which are not represented in LookRenderingInfo.
     *
     * @param info
     */
    private void applyInverseDropShadowBounds(LookRenderingInfo info) {
    }

    private void applyDropShadow(LookRendering rendering) {
        BufferedImage srcImage = rendering.getImage(true);
        int srcWidth = rendering.getWidth();
        int srcHeight = rendering.getHeight();

        // draw a copy of the image that's offset
        double shadowDX = offset * Math.cos(angle);
        double shadowDY = offset * Math.sin(angle);
        // extend to account for cuts to shadow
        Rectangle2D shadowBounds = new Rectangle2D.Double(0 - amount + shadowDX, 0 - amount + shadowDY, srcWidth + 2 * amount, srcHeight + 2 * amount);
        // final rectangle is union of source rect and shadow rect
        Rectangle dstBounds = new Rectangle(0, 0, srcWidth, srcHeight);
        dstBounds.add(shadowBounds);
        BufferedImage dstImage = ImageUtilities.checkoutImage(dstBounds.width, dstBounds.height, BufferedImage.TYPE_INT_ARGB, true);

        Graphics2D g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);

        // Draw the offset shadow copy, then tint it gray within its alpha
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity));
        // Places the shadow copy at its offset inside the buffer. In the example above this is
        // (int) 5.70 = 5 and (int) 9.85 = 9.
        g2.drawImage(srcImage, (int) (shadowBounds.getX() - dstBounds.getX() + amount), (int) (shadowBounds.getY() - dstBounds.getY() + amount), null);
        // SRC_IN keeps the copy's alpha but replaces its colors. This must happen before the blur,
        // which tints by alpha alone.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f));
        g2.setColor(Color.gray);
        g2.fillRect(0, 0, dstImage.getWidth(), dstImage.getHeight());
        g2.dispose();

        // blur the shadow copy and tint it with the shadow color
        dstImage = FastBlur.alphaBlur(dstImage, dstImage, amount, amount, color.getRed(), color.getGreen(), color.getBlue());

        // draw the original image on top of the mask.
        g2 = dstImage.createGraphics();
        g2.setRenderingHints(ImageUtilities.qualityHints);
        // The original is drawn at the negated buffer origin, (4, 0) in the example, over the
        // shadow.
        g2.drawImage(srcImage, (int) -dstBounds.getX(), (int) -dstBounds.getY(), null);
        g2.dispose();

        rendering.setImage(dstImage, true);
        rendering.translateCorners((int) -dstBounds.getX(), (int) -dstBounds.getY());
        Rectangle2D imageBounds = rendering.getImageBounds();
        rendering.setImageBounds(imageBounds.getX() + dstBounds.getX(), imageBounds.getY() + dstBounds.getY(), dstBounds.getWidth(), dstBounds.getHeight());
    }
}
