package com.t4l.awt;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Follows the pointer and keys on a component to tell whether it is being pressed: the mouse
 * held down over it (when trackMouse is set), or one of the given keys held while it has focus.
 * With repaint, the component is repainted whenever that changes.
 */
public class ComponentIndicator {
	Component component;
	boolean repaint;
	char[] keys;
	boolean mouseDown, mouseOver, keyDown;

	public ComponentIndicator(Component c, boolean trackMouse, boolean repaint, char[] keys) {
		this.component = c;
		this.repaint = repaint;
		this.keys = keys;
		if (trackMouse) {
			c.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					mouseDown = true;
					changed();
				}

				public void mouseReleased(MouseEvent e) {
					mouseDown = false;
					changed();
				}

				public void mouseEntered(MouseEvent e) {
					mouseOver = true;
					changed();
				}

				public void mouseExited(MouseEvent e) {
					mouseOver = false;
					changed();
				}
			});
		}
		c.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isKey(e.getKeyChar())) {
					keyDown = true;
					changed();
				}
			}

			public void keyReleased(KeyEvent e) {
				if (isKey(e.getKeyChar())) {
					keyDown = false;
					changed();
				}
			}
		});
	}

	boolean isKey(char c) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == c) return true;
		}
		return false;
	}

	void changed() {
		if (repaint) component.repaint();
	}

	/** True while the mouse is held down over the component, or one of the keys is held. */
	public boolean isMousePressed() {
		return (mouseDown && mouseOver) || keyDown;
	}
}
