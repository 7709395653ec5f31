package com.t4l.doc.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Large tool buttons for working at a whiteboard: rows of toolbar buttons, menu items and buttons
 * that open the frame's menus. It shows only while the ApplicationFrame.SHOW_WHITEBOARD_TOOLS
 * preference is on.
 */
public abstract class WhiteboardToolPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	ToolbarButton[][] buttons;
	JMenuItem[][] items;
	JMenu[][] menus;

	public WhiteboardToolPanel(ToolbarButton[][] buttons, JMenuItem[][] items, JMenu[][] menus) {
		this.buttons = buttons;
		this.items = items;
		this.menus = menus;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		update();
	}

	/**
	 * Enables or disables the actions behind the tools.
	 */
	public abstract void setToolsEnabled(boolean b);

	/**
	 * @return the background of the panel, or null for the default
	 */
	public abstract Color getBackgroundColor();

	/**
	 * @return the color of the menu buttons' text, or null for the default
	 */
	public abstract Color getForegroundColor();

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		setToolsEnabled(b);
	}

	/**
	 * Rebuilds the rows and shows or hides the panel after the preference.
	 */
	public void update() {
		removeAll();
		Color background = getBackgroundColor();
		if (null != background) {
			setBackground(background);
		}
		for (int i = 0; i < buttons.length; i++) {
			JPanel row = createRow();
			for (int j = 0; j < buttons[i].length; j++) {
				row.add(buttons[i][j]);
			}
		}
		for (int i = 0; i < items.length; i++) {
			JPanel row = createRow();
			for (int j = 0; j < items[i].length; j++) {
				row.add(items[i][j]);
			}
		}
		for (int i = 0; i < menus.length; i++) {
			JPanel row = createRow();
			for (int j = 0; j < menus[i].length; j++) {
				if (null != menus[i][j]) {
					row.add(createMenuButton(menus[i][j]));
				}
			}
		}
		setVisible(PreferenceManager.roaming.getBoolean(ApplicationFrame.SHOW_WHITEBOARD_TOOLS, false));
		revalidate();
		repaint();
	}

	private JPanel createRow() {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.setOpaque(false);
		add(row);
		return row;
	}

	/**
	 * A button that pops up the menu below itself; the menu stays in the frame's menu bar.
	 */
	private JButton createMenuButton(final JMenu menu) {
		final JButton button = new JButton(menu.getText());
		Color foreground = getForegroundColor();
		if (null != foreground) {
			button.setForeground(foreground);
		}
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menu.getPopupMenu().show(button, 0, button.getHeight());
			}
		});
		return button;
	}
}
