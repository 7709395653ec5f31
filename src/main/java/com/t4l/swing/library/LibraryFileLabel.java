package com.t4l.swing.library;

import com.t4l.net.ExtendedURL;
import com.t4l.swing.FileLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;

/**
 * The label of a file or media server entry in the library panel.
 */
public class LibraryFileLabel extends FileLabel implements LibraryResourceLabel {
	/**
	 * The icon size of labels made in icon mode. The library panel sets it from its width before
	 * it makes labels.
	 */
	public static Dimension iconModeDimension = new Dimension(128, 96);

	/** The color behind icons; set in icon mode, null in list mode. */
	public static Color fillColor = null;

	ResourceObject libraryObject;
	Color iconFill;

	public LibraryFileLabel(ResourceObject libraryObject, File file) {
		super();
		this.libraryObject = libraryObject;
		prepare();
		initialize(file, null);
	}

	public LibraryFileLabel(ResourceObject libraryObject, ExtendedURL url) {
		super();
		this.libraryObject = libraryObject;
		prepare();
		initialize(null, url);
	}

	/** Takes the icon size and fill of the mode the labels are made for. */
	private void prepare() {
		iconFill = fillColor;
		if (fillColor != null)
			setIconSize(new Dimension(iconModeDimension));
	}

	protected Color fillIconColor() {
		return iconFill;
	}

	protected void setFillIconColor(Color c) {
		iconFill = c;
	}

	public ResourceObject getLibraryObject() {
		return libraryObject;
	}

	/** A query can be dragged only when the server marked it "draggable". */
	public boolean isDraggable() {
		ExtendedURL url = getExtendedURL();
		if (url != null && url.isQuery())
			return "true".equals(url.get("draggable"));
		return true;
	}

	public JMenuItem[] getContextualMenuItems() {
		return null;
	}

	/**
	 * The list only hands on clicks, so a click is taken as the press that began it as well.
	 */
	public void dispatchEvent(MouseEvent me) {
		if (me.getID() == MouseEvent.MOUSE_CLICKED) {
			mousePressed(me);
			mouseClicked(me);
		} else if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			mousePressed(me);
		} else if (me.getID() == MouseEvent.MOUSE_MOVED) {
			mouseMoved(me);
		}
	}
}
