package com.welvovo.animation2d;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * One drawing step of an animation frame.
 */
public abstract class Instruction2D {
    /**
     * Paints this step, taking any image it draws from inputs.
     */
    public abstract void paint(Graphics2D g, BufferedImage[] inputs);
}
