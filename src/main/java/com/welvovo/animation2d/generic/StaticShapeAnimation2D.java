/*
 * Animation that draws one fixed shape with the given fill, stroke color and stroke width,
 * ignoring both progress and frame size.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ShapeInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Shape;

public class StaticShapeAnimation2D extends Animation2D {
    Shape shape;
    Color fillColor;
    Color strokeColor;
    float strokeWidth;

    public StaticShapeAnimation2D(Shape shape,
                                  Color fillColor,
                                  Color strokeColor,
                                  float strokeWidth) {
        this.shape = shape;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public Instruction2D[] getInstructions(float progress, Dimension size) {
        // A new instruction is made on each call, but the same shape object goes to every one of
        // them.
        ShapeInstruction o = new ShapeInstruction(shape,
                fillColor, strokeColor, strokeWidth);
        return new ShapeInstruction[] { o };
    }

    public String toString() {
        return "Shape";
    }

    public int getInputImageCount() {
        // Shapes use no input images, so this adds nothing to a composite's count.
        return 0;
    }
}
