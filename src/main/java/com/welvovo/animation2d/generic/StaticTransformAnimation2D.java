/*
 * Wraps a child Animation2D so each of its drawing steps is moved through one fixed
 * AffineTransform. getInstructions asks the child for its steps at the same progress and size,
 * then rebuilds each step by its kind: image steps get the transform folded into their own, shape
 * steps get transformed geometry, and any other step is painted under the transform.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Draws another animation through a fixed transform.
 */
public class StaticTransformAnimation2D extends Animation2D {
    Animation2D animation;
    AffineTransform transform;

    public StaticTransformAnimation2D(Animation2D animation, AffineTransform transform) {
        this.animation = animation;
        this.transform = transform;
    }

    /**
     * The child's image and shape instructions, carried through the transform.
     */
    public Instruction2D[] getInstructions(float progress, Dimension size) {
        Instruction2D[] instructions = animation.getInstructions(progress, size);
        Instruction2D[] result = new Instruction2D[instructions.length];
        for (int i = 0; i < instructions.length; i++) {
            if (instructions[i] instanceof ImageInstruction) {
                ImageInstruction ii = (ImageInstruction) instructions[i];
                // A copy, because concatenate changes its receiver and the shared field must stay
                // the same for later steps and frames.
                AffineTransform t = new AffineTransform(transform);
                // The step's own transform applies first and the fixed one after: a step
                // translating by (10,0) under a scale of 2 puts its image origin at (20,0).
                if (ii.getTransform() != null)
                    t.concatenate(ii.getTransform());
                // The clip is in frame space, so only the fixed transform moves it, and its bounds
                // are kept because ImageInstruction holds a Rectangle2D.
                result[i] = new ImageInstruction(ii.getImageIndex(), t,
                        ii.getClip() == null ? null : transform.createTransformedShape(ii.getClip()).getBounds2D());
            } else if (instructions[i] instanceof ShapeInstruction) {
                result[i] = ((ShapeInstruction) instructions[i]).createTransformedInstruction(transform);
            } else {
                final Instruction2D inner = instructions[i];
                result[i] = new Instruction2D() {
                    public void paint(Graphics2D g, BufferedImage[] inputs) {
                        AffineTransform oldTransform = g.getTransform();
                        g.transform(transform);
                        inner.paint(g, inputs);
                        // Putting back the saved transform keeps it from carrying into the steps
                        // painted after this one.
                        g.setTransform(oldTransform);
                    }
                };
            }
        }
        return result;
    }

    public String toString() {
        return "Transform " + animation;
    }

    public int getInputImageCount() {
        return animation.getInputImageCount();
    }
}
