/*
 * A drawing step for a vector shape: paint fills it with fillColor, then strokes its outline with
 * strokeColor at strokeWidth, so the outline lies over the fill.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Fills and then outlines a shape; a null colour leaves out that part.
 */
public class ShapeInstruction extends Instruction2D {
    Shape shape;
    Color fillColor;
    Color strokeColor;
    float strokeWidth;

    public ShapeInstruction(Shape shape, Color fillColor, Color strokeColor, float strokeWidth) {
        this.shape = shape;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    /**
     * The same shape and colours, with the shape carried through t.
     */
    public ShapeInstruction createTransformedInstruction(java.awt.geom.AffineTransform t) {
        // Only the geometry is transformed; the width is not scaled, so a scale of 2 doubles the
        // shape but keeps the outline as thin.
        return new ShapeInstruction(t.createTransformedShape(shape), fillColor, strokeColor, strokeWidth);
    }

    public void paint(Graphics2D g, BufferedImage[] inputs) {
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fill(shape);
        }
        // A width of zero or less skips the outline even when a colour is set.
        if (strokeColor != null && strokeWidth > 0) {
            g.setColor(strokeColor);
            g.setStroke(new BasicStroke(strokeWidth));
            g.draw(shape);
        }
    }
}
