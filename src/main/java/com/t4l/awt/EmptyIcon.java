package com.t4l.awt;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** An icon that takes up room and shows nothing: a clear image of that size. */
public class EmptyIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	public EmptyIcon(int width, int height) {
		super(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
	}
}
