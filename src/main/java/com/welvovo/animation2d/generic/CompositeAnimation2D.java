/*
 * Base for animations built from a non-empty array of child animations, which also decides how
 * many input images the whole group needs.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;

abstract public class CompositeAnimation2D extends Animation2D {
    private Animation2D[] animations;
    private boolean useSameImages = true;

    public CompositeAnimation2D(Animation2D[] animations, boolean useSameImages) {
        // Rejecting an empty array as well as null means getInputImageCount always has at least
        // one child to ask.
        if (animations == null || animations.length == 0) {
            throw new IllegalArgumentException(
                "Cannot have null or empty animation list");
        }

        this.animations = animations;
        this.useSameImages = useSameImages;
    }

    protected boolean isUsingSameImages() {
        return useSameImages;
    }

    protected Animation2D[] getAnimations() {
        return animations;
    }

    public int getInputImageCount() {
        int maxinputs = 0;
        int sum = 0;
        for (int i=0; i<animations.length; ++i) {
            int ci = animations[i].getInputImageCount();

            if (ci > maxinputs) maxinputs = ci;
            sum += ci;
        }

        // Shared images need only as many as the largest child, so children needing 1 and 2 give
        // 2; separate images need the sum, here 3.
        if (useSameImages) return maxinputs;
        else return sum;
    }
}
