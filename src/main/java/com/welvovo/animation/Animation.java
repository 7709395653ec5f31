package com.welvovo.animation;

/**
 * An animation drawn from a number of input images.
 */
public interface Animation {
    /**
     * How many input images the animation draws from.
     */
    public int getInputImageCount();
}
