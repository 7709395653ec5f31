package com.welvovo.image.transition;

import com.welvovo.animation2d.Animation2D;

/**
 * An animation from input image 0 to input image 1.
 */
public abstract class Transition2D extends Animation2D {
    public int getInputImageCount() {
        return 2;
    }
}
