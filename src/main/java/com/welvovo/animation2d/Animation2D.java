/*
 * Base for 2D animations whose frames are lists of drawing instructions; the subclass builds the
 * list for a given progress and size, and paint draws it.
 */
package com.welvovo.animation2d;

import com.welvovo.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class Animation2D implements Animation {

    public abstract Instruction2D[] getInstructions(float progress,
                                                    Dimension size);

    public final void paint(Graphics2D g,
                            BufferedImage inputs[],
                            Dimension size,
                            float progress) {
        Instruction2D instrs[] = getInstructions(progress, size);
        for (int i=0; i<instrs.length; ++i) {
            // Each instruction gets the same Graphics2D and the whole inputs array, and they run
            // in array order.
            instrs[i].paint(g, inputs);
        }
    }
}
