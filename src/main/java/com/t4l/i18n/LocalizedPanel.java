package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that updates its own text when the locale changes. Subclasses say how in updateLocale.
 */
public abstract class LocalizedPanel extends JPanel implements Localizable {
	public LocalizedPanel() {
		super();
	}

	public LocalizedPanel(LayoutManager layout) {
		super(layout);
	}
}
