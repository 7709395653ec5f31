/*
 * Keeps a list of JTab objects, each mapped to the component it shows. Changes end in
 * updateContent, which puts the selected tab's component, or the empty panel, alone into the
 * content panel.
 */
package com.t4l.swing;

import com.t4l.swing.tabs.JTab;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A row of tabs above the component of the selected tab. With no tabs the empty panel, if any,
 * is shown.
 */
public class TabbedComponentPanel extends JPanel {
	JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
	JPanel contentPanel = new JPanel(new BorderLayout());
	JComponent emptyPanel;
	Vector tabs = new Vector();
	Hashtable components = new Hashtable();
	JTab selectedTab;

	public TabbedComponentPanel(JComponent emptyPanel) {
		super(new BorderLayout());
		this.emptyPanel = emptyPanel;
		super.addImpl(tabRow, BorderLayout.NORTH, -1);
		super.addImpl(contentPanel, BorderLayout.CENTER, -1);
		updateContent();
	}

	/**
	 * Adds a tab that shows the given component.
	 */
	public void add(JTab tab, Component component) {
		tabs.add(tab);
		components.put(tab, component);
		tabRow.add(tab);
		// The first tab added is shown, as is any later tab that is already marked selected.
		if (selectedTab == null || tab.isSelected()) {
			showTab(tab);
		}
		tabRow.revalidate();
	}

	public void removeTab(JTab tab) {
		if (!tabs.remove(tab))
			return;
		components.remove(tab);
		tabRow.remove(tab);
		// Removing the shown tab moves the selection to the first remaining tab; with none left,
		// the empty panel is shown.
		if (selectedTab == tab) {
			selectedTab = null;
			if (tabs.size() > 0)
				showTab((JTab) tabs.get(0));
		}
		updateContent();
		tabRow.revalidate();
		tabRow.repaint();
	}

	public void selectTab(JTab tab) {
		showTab(tab);
	}

	private void showTab(JTab tab) {
		for (int a = 0; a < tabs.size(); a++) {
			JTab t = (JTab) tabs.get(a);
			// Every tab is set, so only the given one ends up marked selected.
			t.setSelected(t == tab);
		}
		selectedTab = tab;
		updateContent();
	}

	private void updateContent() {
		contentPanel.removeAll();
		Component c = selectedTab == null ? null : (Component) components.get(selectedTab);
		// With no selected tab the empty panel is used; if that is null, the area is left empty.
		if (c == null)
			c = emptyPanel;
		if (c != null)
			contentPanel.add(c, BorderLayout.CENTER);
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	public JTab[] getTabs() {
		return (JTab[]) tabs.toArray(new JTab[tabs.size()]);
	}

	/**
	 * Keeps the given tabs (nulls are skipped), in this order, and removes the others. The tab
	 * that is marked selected is shown.
	 */
	public void setTabs(JTab[] newTabs) {
		Vector keep = new Vector();
		for (int a = 0; a < newTabs.length; a++) {
			// Tabs not already in the panel are ignored rather than added.
			if (newTabs[a] != null && tabs.contains(newTabs[a]))
				keep.add(newTabs[a]);
		}
		JTab[] old = getTabs();
		// removeTab drops the component of each tab that is not kept, and may move the selection
		// before the order is rebuilt.
		for (int a = 0; a < old.length; a++) {
			if (!keep.contains(old[a]))
				removeTab(old[a]);
		}
		tabs = keep;
		tabRow.removeAll();
		JTab toShow = null;
		for (int a = 0; a < tabs.size(); a++) {
			JTab t = (JTab) tabs.get(a);
			tabRow.add(t);
			// If several kept tabs are marked selected, the last one wins.
			if (t.isSelected())
				toShow = t;
		}
		if (toShow == null && tabs.size() > 0)
			toShow = selectedTab != null && tabs.contains(selectedTab) ? selectedTab : (JTab) tabs.get(0);
		if (toShow != null) {
			showTab(toShow);
		} else {
			selectedTab = null;
			updateContent();
		}
		tabRow.revalidate();
		tabRow.repaint();
	}
}
