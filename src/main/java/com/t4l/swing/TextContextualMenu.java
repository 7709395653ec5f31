/*
 * Adds a cut, copy, paste and select-all popup menu to a text component. `install` builds one menu
 * per component and listens for the platform's popup trigger. Each time the menu is shown, its
 * items are enabled or disabled to match the component's current selection and editability. A
 * single listener then maps the chosen item to the matching text-component call.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The contextual menu of a text field: cut, copy, paste and select all.
 */
public class TextContextualMenu extends JPopupMenu {
	JTextComponent text;
	JMenuItem cut = new JMenuItem(Strings.Get("TextContextualMenu.Cut"));
	JMenuItem copy = new JMenuItem(Strings.Get("TextContextualMenu.Copy"));
	JMenuItem paste = new JMenuItem(Strings.Get("TextContextualMenu.Paste"));
	JMenuItem selectAll = new JMenuItem(Strings.Get("TextContextualMenu.SelectAll"));

	/**
	 * One listener serves all four items and picks the action by comparing the event source with
	 * each item field.
	 */
	TextContextualMenu(JTextComponent t) {
		text = t;
		add(cut);
		add(copy);
		add(paste);
		addSeparator();
		add(selectAll);
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cut) {
					text.cut();
				} else if (src == copy) {
					text.copy();
				} else if (src == paste) {
					text.paste();
				} else if (src == selectAll) {
					// Focus is requested before selecting, so the selection lands in the component
					// that then receives keys and commands.
					text.requestFocus();
					text.selectAll();
				}
			}
		};
		cut.addActionListener(listener);
		copy.addActionListener(listener);
		paste.addActionListener(listener);
		selectAll.addActionListener(listener);
	}

	/**
	 * Shows the menu when the popup trigger is clicked on the given text component.
	 */
	public static void install(final JTextComponent t) {
		final TextContextualMenu menu = new TextContextualMenu(t);
		// Both press and release are checked because `isPopupTrigger` is true on press on some
		// platforms and on release on others.
		t.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShow(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShow(e);
			}

			void maybeShow(MouseEvent e) {
				if (!e.isPopupTrigger() || !t.isEnabled())
					return;
				// Equal ends mean only a caret: start 4 and end 4 is no selection.
				boolean hasSelection = t.getSelectionStart() != t.getSelectionEnd();
				// Cut needs a selection and an editable field, copy only a selection, and paste
				// only an editable field.
				menu.cut.setEnabled(hasSelection && t.isEditable());
				menu.copy.setEnabled(hasSelection);
				menu.paste.setEnabled(t.isEditable());
				menu.show(t, e.getX(), e.getY());
				e.consume();
			}
		});
	}
}
