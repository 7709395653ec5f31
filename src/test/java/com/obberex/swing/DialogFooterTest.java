/*
 * Checks that DialogFooter tracks the button used last and that it sizes buttons to a common
 * preferred size.
 */
package com.obberex.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.junit.Test;

public class DialogFooterTest {

	@Test
	public void remembersTheButtonPressedLast() {
		JButton ok = DialogFooter.createOKButton();
		JButton cancel = DialogFooter.createCancelButton(true);
		JButton more = new JButton("More");
		DialogFooter footer = new DialogFooter(new JComponent[] {more}, new JComponent[] {ok, cancel}, true, ok);
		// No button has been pressed yet.
		assertNull(footer.getLastSelectedComponent());
		ok.doClick();
		assertSame(ok, footer.getLastSelectedComponent());

		// escape presses the cancel button
		Object key = cancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		// This is the action bound to Escape in the cancel button's when-in-focused-window map.
		// Calling it directly needs no visible window and no focus.
		Action escape = cancel.getActionMap().get(key);
		escape.actionPerformed(new ActionEvent(cancel, 0, null));
		assertSame(cancel, footer.getLastSelectedComponent());
	}

	@Test
	public void normalizedButtonsShareTheLargestSize() {
		JButton a = new JButton("OK");
		JButton b = new JButton("A much longer label");
		DialogFooter.normalizeButtons(new JButton[] {a, b});
		// normalizeButtons gives every button the preferred size of the widest, here b. The next
		// line compares b with a fresh button of the same label, to show b itself was not widened.
		assertEquals(b.getPreferredSize(), a.getPreferredSize());
		assertEquals(new JButton("A much longer label").getPreferredSize().width, a.getPreferredSize().width);
	}
}
