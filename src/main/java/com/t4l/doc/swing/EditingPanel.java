package com.t4l.doc.swing;

import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * An Inspector that can also show detailed panels registered by its editors, each as a card of
 * its own.
 */
public abstract class EditingPanel extends Inspector {
	private static final long serialVersionUID = 1L;

	/**
	 * A registered panel that is told when it is shown and hidden.
	 */
	public interface RegisteredPanel {
		public void showPanel();

		public void hidePanel();
	}

	Hashtable titles = new Hashtable();
	JPanel shownPanel;

	public EditingPanel(ApplicationFrame appFrame) {
		super(appFrame);
	}

	public void registerPanel(JPanel panel, String key, String titleKey) {
		registerPanel(panel, key, titleKey, false);
	}

	/**
	 * @param titleKey the message key of the panel's title
	 * @param scrolls whether the panel goes in a scroll pane
	 */
	public void registerPanel(JPanel panel, String key, String titleKey, boolean scrolls) {
		titles.put(key, titleKey);
		cards.add(scrolls ? (java.awt.Component)new InspectorScrollPane(panel) : panel, key);
	}

	/**
	 * Shows the registered panel in place of the current sheet.
	 */
	public void showPanel(JPanel panel, String key) {
		if (shownPanel instanceof RegisteredPanel && shownPanel != panel) {
			((RegisteredPanel)shownPanel).hidePanel();
		}
		shownPanel = panel;
		cardLayout.show(cards, key);
		if (panel instanceof RegisteredPanel) {
			((RegisteredPanel)panel).showPanel();
		}
		revalidate();
	}
}
