package com.t4l.swing.library;

import com.t4l.swing.ResourceLabel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

/**
 * A line between groups of entries in the library list. Its entry holds nothing and can be
 * neither opened nor dragged.
 */
public class LibrarySeparator extends ResourceLabel implements LibraryResourceLabel {
	static BufferedImage line;

	ResourceObject libraryObject = new AbstractSingleResourceObject() {
		public String getName() {
			return "";
		}

		public Object getObject() {
			return null;
		}

		public ResourceLabel getResourceLabel() {
			return LibrarySeparator.this;
		}
	};

	public LibrarySeparator() {
		super();
		setText("");
	}

	public ResourceObject getLibraryObject() {
		return libraryObject;
	}

	public Object getObject() {
		return libraryObject;
	}

	protected boolean _isContainer() {
		return false;
	}

	/** A gray line across the width of an icon. */
	public BufferedImage getPreview() {
		if (line == null) {
			line = new BufferedImage(64, 5, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = line.createGraphics();
			g.setColor(Color.gray);
			g.drawLine(0, 2, 63, 2);
			g.dispose();
		}
		return line;
	}

	public boolean isUpdated() {
		return true;
	}

	public boolean updateIcon() {
		return false;
	}

	public boolean isDraggable() {
		return false;
	}

	public JMenuItem[] getContextualMenuItems() {
		return null;
	}

	public void dispatchEvent(MouseEvent me) {
	}
}
