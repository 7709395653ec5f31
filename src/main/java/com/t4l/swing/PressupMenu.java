package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Timer;

/**
 * A popup menu that opens below its button when the button is pressed and held. If the button has
 * no default action of its own, the menu opens as soon as the button is pressed.
 */
public class PressupMenu extends FixedPopupMenu {
	static final int HOLD_DELAY = 400;

	AbstractButton button;
	boolean hasDefault;

	Timer holdTimer = new Timer(HOLD_DELAY, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			showBelowButton();
		}
	});

	public PressupMenu(String name, AbstractButton button, boolean hasDefault) {
		super(name);
		this.button = button;
		this.hasDefault = hasDefault;
		holdTimer.setRepeats(false);
		button.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!PressupMenu.this.button.isEnabled() || isVisible())
					return;
				if (PressupMenu.this.hasDefault) {
					holdTimer.restart();
				} else {
					showBelowButton();
				}
			}

			public void mouseReleased(MouseEvent e) {
				holdTimer.stop();
			}

			public void mouseExited(MouseEvent e) {
				holdTimer.stop();
			}
		});
	}

	/**
	 * The button is released without firing, since the menu takes the place of its action.
	 */
	void showBelowButton() {
		if (!button.isShowing())
			return;
		button.getModel().setArmed(false);
		button.getModel().setPressed(false);
		show(button, 0, button.getHeight());
	}
}
