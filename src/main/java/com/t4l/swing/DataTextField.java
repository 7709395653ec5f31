package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * A text field that holds a value. Its text is committed to the value when the user presses
 * Enter or leaves the field; the arrow keys step the value. Action listeners are told when a
 * commit changes the value (or when the subclass tells them itself).
 */
public abstract class DataTextField extends JTextField {

	public DataTextField(int cols) {
		super(cols);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					upArrow(e);
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					downArrow(e);
				}
			}

			public void keyTyped(KeyEvent e) {
				DataTextField.this.keyTyped(e);
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit(true);
			}
		});
	}

	/**
	 * Enter commits the text; listeners are told if the value changes.
	 */
	protected void fireActionPerformed() {
		commit(true);
	}

	/** Set when listeners were told during a commit, so that they are not told twice. */
	private boolean fired;

	protected void fireActionEvent() {
		fired = true;
		super.fireActionPerformed();
	}

	/**
	 * Reads the text into the value.
	 * @param replaceText whether the text is rewritten to show the value as it was read.
	 */
	public void commit(boolean replaceText) {
		Object oldData = getData();
		fired = false;
		commitData(replaceText);
		if (!fired && !oldData.equals(getData()))
			fireActionEvent();
	}

	protected abstract void commitData(boolean shouldReplaceText);

	public abstract Object getData();

	protected abstract void upArrow(KeyEvent e);

	protected abstract void downArrow(KeyEvent e);

	protected abstract void keyTyped(KeyEvent e);
}
