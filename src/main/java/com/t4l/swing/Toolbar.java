package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A row (orientation 0) or column of toolbar buttons. Components added to the toolbar go into
 * its content pane, which paints the background; the toolbar itself is not opaque.
 */
public class Toolbar extends JPanel {
	int orientation;

	private JPanel contentPane = new JPanel();

	public Toolbar() {
		this(0);
	}

	public Toolbar(int orientation) {
		super(new BorderLayout());
		this.orientation = orientation;
		contentPane.setLayout(new BoxLayout(contentPane, orientation == 0 ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		super.addImpl(contentPane, BorderLayout.CENTER, -1);
		setOpaque(false);
	}

	public JPanel getContentPane() {
		return contentPane;
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		contentPane.add(comp, index);
	}

	public void removeAll() {
		contentPane.removeAll();
	}

	public void addSeparator() {
		JSeparator s = new JSeparator(orientation == 0 ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
		Dimension d = s.getPreferredSize();
		if (orientation == 0) {
			d.width = 6;
		} else {
			d.height = 6;
		}
		s.setMaximumSize(d);
		s.setPreferredSize(d);
		add(s);
	}

	public void setTextVisible(boolean b) {
		for (int a = 0; a < contentPane.getComponentCount(); a++) {
			Component c = contentPane.getComponent(a);
			if (c instanceof ToolbarButton)
				((ToolbarButton) c).setTextVisible(b);
		}
		revalidate();
	}

	public void setLargeIcon(boolean b) {
		for (int a = 0; a < contentPane.getComponentCount(); a++) {
			Component c = contentPane.getComponent(a);
			if (c instanceof ToolbarButton)
				((ToolbarButton) c).setLargeIcon(b);
		}
		revalidate();
	}

	/**
	 * Enables or disables the buttons of this toolbar that run the given action.
	 */
	public void setEnabled(Action action, boolean b) {
		for (int a = 0; a < contentPane.getComponentCount(); a++) {
			Component c = contentPane.getComponent(a);
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action)
				c.setEnabled(b);
		}
	}

	/**
	 * Selects or deselects the buttons of this toolbar that run the given action.
	 */
	public void setSelected(Action action, boolean b) {
		for (int a = 0; a < contentPane.getComponentCount(); a++) {
			Component c = contentPane.getComponent(a);
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action)
				((AbstractButton) c).setSelected(b);
		}
	}
}
