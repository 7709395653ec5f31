package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * Moves the keyboard focus into a component: to the first component inside it (or itself) that
 * can take the focus.
 */
public class ShiftFocusAction extends AbstractAction {
	Component target;

	public ShiftFocusAction(Component target) {
		this.target = target;
	}

	public void actionPerformed(ActionEvent e) {
		if (target == null)
			return;
		Component c = getFirstFocusable(target);
		if (c != null)
			c.requestFocus();
	}

	/**
	 * Panels are only looked into; other showing, enabled and focusable components take the
	 * focus.
	 */
	static Component getFirstFocusable(Component c) {
		if (!c.isShowing() || !c.isEnabled())
			return null;
		if (c.isFocusable() && !(c instanceof JPanel))
			return c;
		if (c instanceof Container) {
			Container container = (Container) c;
			for (int a = 0; a < container.getComponentCount(); a++) {
				Component f = getFirstFocusable(container.getComponent(a));
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
