/*
 * Animation that draws input image 0 into a fixed rectangle that does not change with progress.
 * The rectangle is given in fractions of the frame size, and the default covers the whole frame.
 */
package com.welvovo.animation2d.generic;

import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.geom.TransformUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class StaticImageAnimation2D extends Animation2D {
    Rectangle2D rectangle = null;

    public StaticImageAnimation2D(Rectangle2D start) {
        rectangle = start;
    }

    public StaticImageAnimation2D() {
        this(new Rectangle2D.Double(0, 0, 1, 1));
    }

    /**
     * Scales a fractional rectangle to pixels, so (0.5, 0, 0.5, 1) in a 200x100 frame becomes
     * (100, 0, 100, 100).
     */
    protected Rectangle2D adjustRectangle(Dimension d, Rectangle2D r) {
        double x = r.getX() * d.width;
        double y = r.getY() * d.height;        
        double w = r.getWidth() * d.width;
        double h = r.getHeight() * d.height;
        
        return new Rectangle2D.Double(x, y, w, h);
    }
    
    public Instruction2D[] getInstructions(float progress, Dimension size) {        
        Rectangle2D inset = adjustRectangle(size, rectangle);
        Rectangle2D orig = new Rectangle2D.Double(0, 0, size.getWidth(),
                                                  size.getHeight());
        
        // The transform is built from the full-frame rectangle and the scaled one, so it is
        // recomputed on each call for the current size.
        AffineTransform transform = TransformUtils.createAffineTransform(orig, inset);
        ImageInstruction o = new ImageInstruction(0, transform, null);
        return new ImageInstruction[] { o };
    }

    public String toString() {
        return "Image "+rectangle;
    }

    public int getInputImageCount() {
        return 1;
    }
}
