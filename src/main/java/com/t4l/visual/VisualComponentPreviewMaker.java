package com.t4l.visual;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Makes the preview image of a component. A component uses the maker stored under its
 * EXPORT_LARGE_PREVIEW_MAKER transient value, or its own default one.
 */
public interface VisualComponentPreviewMaker {
	public BufferedImage getPreview(VisualComponent c, Dimension d);
}
