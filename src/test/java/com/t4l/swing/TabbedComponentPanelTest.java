/*
 * Checks that a TabbedComponentPanel shows the selected tab's component in its content panel,
 * falls back to the empty panel when no tabs remain, and drops null entries passed to setTabs.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.tabs.JTab;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class TabbedComponentPanelTest {

	/**
	 * Reads the first child of the content panel as the component on show, or null when the panel
	 * is empty.
	 */
	static Object shown(TabbedComponentPanel p) {
		Container content = p.contentPanel;
		return content.getComponentCount() == 0 ? null : content.getComponent(0);
	}

	@Test
	public void tabsShowTheirComponentAndTheEmptyPanelWhenNoneAreLeft() {
		JPanel empty = new JPanel();
		TabbedComponentPanel panel = new TabbedComponentPanel(empty);
		assertSame(empty, shown(panel));
		JTab a = new JTab(panel, "a");
		JTab b = new JTab(panel, "b");
		JLabel pageA = new JLabel("A");
		JLabel pageB = new JLabel("B");
		// The first tab added is shown without being selected explicitly.
		panel.add(a, pageA);
		panel.add(b, pageB);
		assertSame(pageA, shown(panel));
		panel.selectTab(b);
		assertSame(pageB, shown(panel));
		assertTrue(b.isSelected());

		// The null entry is dropped and b, left out, is removed, so a becomes the only tab and is
		// shown.
		panel.setTabs(new JTab[] { null, a });
		assertEquals(1, panel.getTabs().length);
		assertSame(pageA, shown(panel));
		panel.removeTab(a);
		assertSame(empty, shown(panel));
	}
}
