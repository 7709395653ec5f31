package com.t4l.doc.swing;

/**
 * An application frame that holds several documents at once, one tab each.
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {
	private static final long serialVersionUID = 1L;

	public MDIApplicationFrame(String title) {
		super(title);
	}

	/**
	 * Brings the frame's title in line with the selected document's tab.
	 */
	public abstract void updateTabTitle();

	public abstract EditingPanel getSlideEditingPanel();
}
