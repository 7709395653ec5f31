/*
 * Fades the old image out into a solid fill, then fades the new image in from that fill, with the
 * switch at the halfway point of progress. Three option names choose the fill: black, white, or
 * the paint given to setBackgroundFill, which falls back to black when unset. The BufferedImage
 * paint method wraps both images and hands them to the Paintable version, which does all the
 * drawing. The prepare and finish hooks do nothing, so the background fill is the only state kept
 * between frames.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class KissTransition implements TransitionRenderer
{
    /**
     * These names are both the options offered by the transition and the values compared against
     * options.getName() when painting.
     */
    public static final String KISS = "kiss";
    public static final String KISS_BLACK = "kiss black";
    public static final String KISS_WHITE = "kiss white";
    public static final String KISS_MASTER_FILL = "kiss master fill";

    /**
     * The one transition this renderer offers, listing the three fill options.
     */
    private Transition kissTransition = new Transition(Strings.getDefaultStrings(),
                                                       KISS,
                                                       new String[] {KISS_BLACK, KISS_WHITE, KISS_MASTER_FILL},
                                                       0.3f);
    /**
     * While this is null, the master-fill option paints black.
     */
    private Paint backgroundFill = null;

    // ------------------------------------------------------
    // ----- Implement 'TransitionRenderer' Interface -------
    // ------------------------------------------------------
    public void setBackgroundFill(Paint paint) {
        backgroundFill = paint;
    }

    public void finishedTransition(Transition transition, TransitionOption options, Dimension size) {

    }

    public int getEstimatedPerformance(Transition transition, TransitionOption options) {
        return 0;
    }

    public Transition[] getTransitions(boolean includeSnapshot) {
        return new Transition[] { kissTransition };
    }

    public boolean isOpaque(Transition transition, TransitionOption options) {
        // The whole image area is filled before any image is drawn, so every frame fully covers
        // its bounds.
        return true;
    }

    public Rectangle paintTransition(Graphics2D g,
                                     BufferedImage image0,
                                     BufferedImage image1,
                                     Transition transition,
                                     TransitionOption options,
                                     float progress,
                                     boolean tellOldImage) {
        
        // Use 'com.t4l.awt.Paintable' interface to paint image
        Paintable image0P = new BufferedImagePaintable(image0);
        Paintable image1P = new BufferedImagePaintable(image1);

        // Both overloads share one drawing path.
        return paintTransition(g, image0P, image1P, transition, options, progress, tellOldImage);
    }

    public Rectangle paintTransition(Graphics2D g,
                                     Paintable image0,
                                     Paintable image1,
                                     Transition transition,
                                     TransitionOption options,
                                     float progress,
                                     boolean tellOldImage) {
        Paintable kisserColor = null;

        // KISS_BLACK
        // KISS_WHITE
        // KISS_MASTER_FILL
        if (options.getName().equals(KISS_BLACK))
            g.setColor(Color.black);
        else if (options.getName().equals(KISS_WHITE))
            g.setColor(Color.white);
        else if (options.getName().equals(KISS_MASTER_FILL)) ;
        else
            throw new IllegalArgumentException("In KissTransition.paintTransition(), unknown Color chosen");

        if (options.getName().equals(KISS_MASTER_FILL))
        {
            if (null == this.backgroundFill) {
                g.setColor(Color.black);
                // The filled area is sized from image0, and the same size is used for the returned
                // bounds.
                g.fillRect(0, 0, image0.getWidth(), image0.getHeight());
            }
            else {
                g.setPaint(this.backgroundFill);
                g.fillRect(0, 0, image0.getWidth(), image0.getHeight());
            }
        }
        else
        {
            // fill whole surface w/current color
            g.fillRect(0, 0, image0.getWidth(), image0.getHeight());
        }

        // Progress must stay between 0 and 1, because AlphaComposite rejects alpha values outside
        // that range. Exactly 0.5 takes the second branch, where image1 is drawn at alpha 0.
        if (progress < 0.5)
        {
            // Calculate the alpha value
            float alpha = 1 - (progress / 0.5f);
            // At progress 0.25 the alpha is 0.5. The composite stays set on g after this method
            // returns.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            image0.paint(g, false);
        }
        else
        {
            // Calculate the alpha value
            float alpha = (progress - 0.5f) / 0.5f;
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            image1.paint(g, false);
        }

        // The reported changed area is always the full image rectangle.
        return new Rectangle(0, 0, image0.getWidth(), image0.getHeight());
    }

    public void prepareTransition(Transition transition, TransitionOption options, Dimension size) {

    }
}
