package com.welvovo.animation2d.instructions;

import com.welvovo.animation2d.Instruction2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Runs another instruction with its image indices moved up by an offset, so that a child
 * animation reads its own slice of the inputs.
 */
public class ImageOffsetInstruction extends Instruction2D {
    Instruction2D instruction;
    int offset;

    public ImageOffsetInstruction(Instruction2D instruction, int offset) {
        this.instruction = instruction;
        this.offset = offset;
    }

    public void paint(Graphics2D g, BufferedImage[] inputs) {
        BufferedImage[] shifted = new BufferedImage[Math.max(0, inputs.length - offset)];
        System.arraycopy(inputs, offset, shifted, 0, shifted.length);
        instruction.paint(g, shifted);
    }
}
