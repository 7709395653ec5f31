package com.t4l.swing.library;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

/**
 * A ResourceLabel that shows a ResourceObject in the library panel.
 */
public interface LibraryResourceLabel {

	public ResourceObject getLibraryObject();

	public boolean isDraggable();

	/** Items to add to the contextual menu for this label, or null. */
	public JMenuItem[] getContextualMenuItems();

	/** Handles a mouse event that the list received over this label, in the label's coordinates. */
	public void dispatchEvent(MouseEvent me);

	public String getText();

	public boolean isEnabled();

	public void setPreviewing(boolean previewing);

	public BufferedImage getPreview();
}
