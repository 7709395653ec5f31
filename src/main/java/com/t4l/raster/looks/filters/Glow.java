package com.t4l.raster.looks.filters;

import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Applies a translucent colored glow to some rendering.
 */
public class Glow {
    /**
     * Padding added on each side of the rendering, and also the blur distances passed to FastBlur.
     */
    public int blurX = 5;
    public int blurY = 5;
    public Color color = Color.red;

    public Glow() {
    }

    public Glow(int blurX, int blurY, Color color) {
        this.blurX = blurX;
        this.blurY = blurY;
        this.color = color;
    }

    /**
     * Forecasts the final bounds assuming no prior transformations have been performed.
     *
     * @param info
     */
    public void applyBounds(LookRenderingInfo info) {
        // size of new buffer will be size of source plus: 2 * blur amount on each axis
        info.translateCorners(blurX, blurY);
        // A LookRendering is not resized here, because apply installs the enlarged image before
        // calling this. Example: a 100x40 source with blur 5 becomes 110x50.
        if (!(info instanceof LookRendering)) {
            info.setWidth((int) (info.getWidth() + 2 * blurX + 0.5));
            info.setHeight((int) (info.getHeight() + 2 * blurY + 0.5));
        }

        Rectangle2D imageBounds = info.getImageBounds();
        info.setImageBounds(imageBounds.getX() - blurX,
                imageBounds.getY() - blurY,
                imageBounds.getWidth() + 2 * blurX,
                imageBounds.getHeight() + 2 * blurY);
    }

    /**
     * Gives the necessary input to create the desired output.
     *
     * @param info
     */
    public void applyInverseBounds(LookRenderingInfo info) {
        // Exact reverse of applyBounds, step for step.
        info.translateCorners(-blurX, -blurY);
        if (!(info instanceof LookRendering)) {
            info.setWidth((int) (info.getWidth() - 2 * blurX + 0.5));
            info.setHeight((int) (info.getHeight() - 2 * blurY + 0.5));
        }

        Rectangle2D imageBounds = info.getImageBounds();
        info.setImageBounds(imageBounds.getX() + blurX,
                imageBounds.getY() + blurY,
                imageBounds.getWidth() - 2 * blurX,
                imageBounds.getHeight() - 2 * blurY);
    }

    public void apply(LookRendering rendering) {
        BufferedImage srcImage = rendering.getImage(true);
        int w = srcImage.getWidth() + blurX * 2;
        int h = srcImage.getHeight() + blurY * 2;
        // The margin gives the blur room to spread past the source edges without being clipped.
        BufferedImage dstImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);


        Graphics2D g2 = dstImage.createGraphics();

        // First, paint the original version as a mask.
        g2.drawImage(srcImage, blurX, blurY, null);
        g2.dispose();

        // Blur the mask.
        dstImage = FastBlur.alphaBlur(dstImage, dstImage, blurX, blurY, color.getRed(), color.getGreen(), color.getBlue());

        // Draw the original image on top of the mask.
        g2 = dstImage.createGraphics();
        // The source is painted again so the glow lies only behind it.
        g2.drawImage(srcImage, blurX, blurY, null);
        g2.dispose();

        rendering.setImage(dstImage, true);

        // This must follow setImage so the size skip above holds.
        applyBounds(rendering);
    }
}
