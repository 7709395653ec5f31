/*
 * Builds the drawing steps for one frame of a comb transition, where the frame is cut into
 * parallel bands and the old image slides out of each band while the new image slides in behind
 * it. Neighbouring bands move in opposite directions. The only state is the direction and band
 * count fixed at construction, so each call depends only on its progress and size.
 */
package com.t4l.transition;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class CombTransition2D extends Transition2D
{
    /**
     * Only compared against 9; any other value makes the bands move vertically.
     */
    private int direction;
    /**
     * Zero or a negative count makes the loop below skip, so an empty array is returned.
     */
    private int bands;

    private static final int DEFAULT_BANDS = 7;

    public CombTransition2D()
    {
        // Horizontal movement with the default band count.
        this(9, DEFAULT_BANDS);
    }

    public CombTransition2D(int direction, int bands)
    {
        this.direction = direction;
        this.bands = bands;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size)
    {
        ArrayList instructions = new ArrayList();

        //-- direction 9 moves the bands horizontally, anything else vertically
        int moveAxis = (direction == 9) ? size.width
                                        : size.height;
        int bandAxis = (direction == 9) ? size.height
                                        : size.width;
        // Float division, so band edges need not fall on whole pixels; for example, a height of
        // 600 over 7 bands gives about 85.71 per band.
        float bandSize = (float)bandAxis / bands;

        Rectangle2D clip = new Rectangle2D.Float(0, 0, size.width, size.height);

        for (int i = 0; i < bands; i++)
        {
            float governing;
            float following;

            //-- alternate bands move in opposite directions
            if ((i % 2) == 0)
            {
                // Even bands push image 0 toward the negative side while image 1 follows exactly
                // one axis length behind it; for example, a width of 800 at progress 0.25 gives
                // -200 and 600.
                governing = -progress * moveAxis;
                following = (1 - progress) * moveAxis;
            }
            else
            {
                // Odd bands mirror the even ones, so image 1 enters from the negative side.
                governing = progress * moveAxis;
                following = (progress - 1) * moveAxis;
            }

            AffineTransform at0;  //-- image0 transform
            AffineTransform at1;  //-- image1 transform
            Rectangle2D r0;  //-- image0 region
            Rectangle2D r1;  //-- image1 region

            if (direction == 9)
            {
                at0 = AffineTransform.getTranslateInstance(governing, 0);
                at1 = AffineTransform.getTranslateInstance(following, 0);
                // Each region is shifted by the same offset as its transform, so it covers exactly
                // the part of the band where the moved image lands.
                r1 = new Rectangle2D.Float(following, i * bandSize, moveAxis, bandSize);
                r0 = new Rectangle2D.Float(governing, i * bandSize, moveAxis, bandSize);
            }
            else
            {
                at0 = AffineTransform.getTranslateInstance(0, governing);
                at1 = AffineTransform.getTranslateInstance(0, following);
                r1 = new Rectangle2D.Float(i * bandSize, following, bandSize, moveAxis);
                r0 = new Rectangle2D.Float(i * bandSize, governing, bandSize, moveAxis);
            }

            // Both regions are trimmed in place to the frame; at progress 0 the incoming region
            // lies fully outside and ends up empty.
            Rectangle2D.intersect(r0, clip, r0);
            Rectangle2D.intersect(r1, clip, r1);

            // Per band, the image 0 step is added before the image 1 step, so the result holds two
            // entries per band.
            instructions.add(new ImageInstruction(0, at0, r0));
            instructions.add(new ImageInstruction(1, at1, r1));
        }

        return (Instruction2D[])instructions.toArray(new Instruction2D[instructions.size()]);
    }

    public String toString()
    {
        return "Comb";
    }
}
