package com.obberex.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The row of buttons at the bottom of a dialog: some components on the left, the others on the
 * right. It remembers which of its buttons was pressed last, and can close its window when one is.
 */
public class DialogFooter extends JPanel {

	JComponent lastSelected = null;
	boolean autoClose;
	JButton defaultButton;

	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			lastSelected = (JComponent)e.getSource();
			if(autoClose) {
				Window w = SwingUtilities.getWindowAncestor(DialogFooter.this);
				if(w!=null)
					w.setVisible(false);
			}
		}
	};

	/**
	 * @param leftComponents the components on the left side.
	 * @param rightComponents the components on the right side.
	 * @param autoClose whether pressing one of these buttons hides the window this footer is in.
	 * @param defaultButton the button made the default button of the root pane this footer is
	 * added to; may be null.
	 */
	public DialogFooter(JComponent[] leftComponents, JComponent[] rightComponents, boolean autoClose, JButton defaultButton) {
		super(new GridBagLayout());
		this.autoClose = autoClose;
		this.defaultButton = defaultButton;
		setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		for(int a = 0; a < leftComponents.length; a++) {
			add(leftComponents[a], c);
			c.gridx++;
		}
		c.weightx = 1;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		add(fluff, c);
		c.weightx = 0;
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		for(int a = 0; a < rightComponents.length; a++) {
			add(rightComponents[a], c);
			c.gridx++;
		}
		JComponent[] all = new JComponent[leftComponents.length + rightComponents.length];
		System.arraycopy(leftComponents, 0, all, 0, leftComponents.length);
		System.arraycopy(rightComponents, 0, all, leftComponents.length, rightComponents.length);
		for(int a = 0; a < all.length; a++) {
			if(all[a] instanceof AbstractButton)
				((AbstractButton)all[a]).addActionListener(buttonListener);
		}
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				JRootPane root = getRootPane();
				if(root!=null && DialogFooter.this.defaultButton!=null)
					root.setDefaultButton(DialogFooter.this.defaultButton);
			}
		});
	}

	/** The button (or other component) of this footer that was pressed last, or null. */
	public JComponent getLastSelectedComponent() {
		return lastSelected;
	}

	public static JButton createOKButton() {
		return new JButton(UIManager.getString("OptionPane.okButtonText"));
	}

	/**
	 * @param escapeKeyIsTrigger whether the escape key presses this button while its window
	 * has the focus.
	 */
	public static JButton createCancelButton(boolean escapeKeyIsTrigger) {
		final JButton button = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		if(escapeKeyIsTrigger) {
			button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
			button.getActionMap().put("escape", new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					button.doClick();
				}
			});
		}
		return button;
	}

	/** Gives every button the preferred size of the widest and tallest of them. */
	public static void normalizeButtons(JButton[] buttons) {
		int width = 0;
		int height = 0;
		for(int a = 0; a < buttons.length; a++) {
			Dimension d = buttons[a].getPreferredSize();
			width = Math.max(width, d.width);
			height = Math.max(height, d.height);
		}
		for(int a = 0; a < buttons.length; a++) {
			buttons[a].setPreferredSize(new Dimension(width, height));
		}
	}
}
