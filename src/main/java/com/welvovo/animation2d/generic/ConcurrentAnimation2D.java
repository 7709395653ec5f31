/*
 * Runs every child animation at the same progress and size and joins their instructions into one
 * array, in child order. When children do not share images, each child's instructions are wrapped
 * with an offset so they index into that child's own slice of the input array.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageOffsetInstruction;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

public class ConcurrentAnimation2D extends CompositeAnimation2D {
    public ConcurrentAnimation2D(Animation2D animations[],
                                 boolean useSameImages) {
        super(animations, useSameImages);
    }

    public String toString() {
        return "Composite ("+getAnimations().length+")";
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        ArrayList instlist = new ArrayList();

        Animation2D[] animations = getAnimations();
        // offset is the first input index for the current child, and it stays 0 when images are
        // shared.
        int offset = 0;
        for (int i=0; i<animations.length; ++i) {
            Instruction2D instrs[] = animations[i].getInstructions(progress,
                                                                   size);
            if (!isUsingSameImages()) {
                instrs = remap(instrs, offset);
            }

            instlist.addAll(Arrays.asList(instrs));

            if (!isUsingSameImages()) {
                // For children needing 1 and 2 images, the first is wrapped with offset 0 and the
                // second with offset 1.
                offset += animations[i].getInputImageCount();
            }
        }
        return (Instruction2D[]) instlist.toArray(new Instruction2D[instlist.size()]);
    }

    private Instruction2D[] remap(Instruction2D[] instructions, int offset) {
        Instruction2D news[] = new Instruction2D[instructions.length];
        for (int i = 0; i < instructions.length; i++) {
            news[i] = new ImageOffsetInstruction(instructions[i], offset);
        }
        return news;
    }
}
