/*
 * Paints the inputs entry at imageIndex at the origin of its transform, clipped to a frame-space
 * rectangle. The graphics clip and transform are saved first and restored after, so one step
 * leaves neither to the next.
 */
package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draws one of the input images through a transform, inside a clip given in frame space (or
 * unclipped when it is null).
 */
public class ImageInstruction extends Instruction2D {
    int imageIndex;
    AffineTransform transform;
    Rectangle2D clip;

    public ImageInstruction(int imageIndex, AffineTransform transform, Rectangle2D clip) {
        this.imageIndex = imageIndex;
        this.transform = transform;
        this.clip = clip;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    public Rectangle2D getClip() {
        return clip;
    }

    public void paint(Graphics2D g, BufferedImage[] inputs) {
        // An empty clip would show nothing, so painting stops before any state is changed.
        if (clip != null && clip.isEmpty())
            return;
        Shape oldClip = g.getClip();
        AffineTransform oldTransform = g.getTransform();
        // The clip is applied before the transform, so it stays in frame coordinates.
        if (clip != null)
            g.clip(clip);
        if (transform != null)
            g.transform(transform);
        g.drawImage(inputs[imageIndex], 0, 0, null);
        g.setTransform(oldTransform);
        g.setClip(oldClip);
    }
}
