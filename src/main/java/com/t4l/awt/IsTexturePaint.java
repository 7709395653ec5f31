package com.t4l.awt;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** A paint that tiles an image over anchor rectangles, as java.awt.TexturePaint does. */
public interface IsTexturePaint extends Paint {
	public BufferedImage getImage();
	public Rectangle2D getAnchorRect();
}
