/*
 * Loads a four-word dictionary, types two words into a text box of the shared window from
 * FRWindowTextEditingTest, and starts Options ▸ Spell check from the menu bar. answer then watches
 * the open dialogs on a polling loop and presses buttons as a user would. The test shows that
 * changing one misspelled word everywhere leaves a longer word that starts with the same letters
 * unchanged.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.spell.SpellCheckTest;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Options ▸ Spell check on a text box of the animation program, answered as a user answers it. */
public class FRWindowSpellCheckTest {

	/**
	 * Depth-first search for the first button whose text matches exactly.
	 */
	static AbstractButton button(Container c, String text) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof AbstractButton && text.equals(((AbstractButton) all[i]).getText())) return (AbstractButton) all[i];
			if (all[i] instanceof Container) {
				AbstractButton b = button((Container) all[i], text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the first text field.
	 */
	static JTextField field(Container c) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof JTextField) return (JTextField) all[i];
			if (all[i] instanceof Container) {
				JTextField f = field((Container) all[i]);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The first misspelling is changed everywhere to the word, later ones are ignored, and the closing note is acknowledged. */
	static void answer(final String word) throws Exception {
		// False until Change all has been pressed; the first spelling prompt is answered with
		// Change all, every later one with Ignore.
		boolean changed = false;
		// At most 400 rounds of 100 ms, about 40 s, inside the test's 60 s timeout; it returns as
		// soon as OK has been pressed.
		for (int i = 0; i < 400; i++) {
			Thread.sleep(100);
			final Window[] windows = Window.getWindows();
			// A one-element array lets the event-thread Runnable pass back the label it pressed.
			final String[] pressed = new String[1];
			final boolean first = !changed;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (int k = 0; k < windows.length; k++) {
						if (!(windows[k] instanceof Dialog) || !windows[k].isShowing()) continue;
						Container c = (Container) windows[k];
						final AbstractButton b;
						// A dialog with a Change all button is the spelling prompt; any other
						// showing dialog is searched for OK, the closing note.
						if (button(c, "Change all") != null) {
							if (first) field(c).setText(word);
							b = button(c, first ? "Change all" : "Ignore");
						} else {
							b = button(c, "OK");
						}
						if (b == null) continue;
						pressed[0] = b.getText();
						// The click is posted for later, so invokeAndWait returns even when the
						// click opens a modal dialog.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								b.doClick();
							}
						});
						// At most one button is pressed each round.
						return;
					}
				}
			});
			if ("Change all".equals(pressed[0])) changed = true;
			if ("OK".equals(pressed[0])) return;
		}
	}

	@Test(timeout = 60000)
	public void changeAllLeavesALongerWordHoldingTheMisspellingAsItIs() throws Exception {
		// The words "teh" and "tehran" are not in the dictionary, so both are flagged.
		SpellCheckTest.loadDictionary("the\nturns\nword\nworld\n");
		FRWindowTextEditingTest.openAWindow();
		// Shown, as the program's window is: the dialogs closing would otherwise leave no window and quit.
		FRWindowTextEditingTest.edit(new Runnable() {
			public void run() {
				FRWindowTextEditingTest.w.setVisible(true);
			}
		});
		try {
			final VisualTextBox t = FRWindowTextEditingTest.addText();
			// "teh tehran" ends as "the tehran": Change all replaced only the whole word, and
			// "tehran" was ignored.
			FRWindowTextEditingTest.type("teh tehran");
			// Posted with invokeLater, so that a modal spelling dialog cannot block this thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JMenuBar bar = FRWindowTextEditingTest.w.getJMenuBar();
					for (int i = 0; i < bar.getMenuCount(); i++) {
						JMenu m = bar.getMenu(i);
						if (m == null) continue;
						// JMenu builds its popup lazily, and getMenuComponents gives no items
						// until the popup exists.
						m.getPopupMenu();
						Component[] items = m.getMenuComponents();
						for (int k = 0; k < items.length; k++) {
							if (items[k] instanceof JMenuItem && "Spell check".equals(((JMenuItem) items[k]).getText())) {
								((JMenuItem) items[k]).doClick();
								return;
							}
						}
					}
				}
			});
			answer("the");
			// An empty step, run only for edit's waiting, before the text is read.
			FRWindowTextEditingTest.edit(new Runnable() {
				public void run() {
				}
			});
			assertEquals("the tehran", t.getText());
		} finally {
			// The shared window is hidden again, even if the test fails.
			FRWindowTextEditingTest.edit(new Runnable() {
				public void run() {
					FRWindowTextEditingTest.w.setVisible(false);
				}
			});
		}
	}
}
