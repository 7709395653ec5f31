package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog asking for one line of text. getText() shows it and waits for the user;
 * getReturnVal() then tells how it was closed: 1 by OK, 0 by Cancel, -1 by closing the window.
 */
public class CustomInputDialog extends JDialog {
	JTextField field = new JTextField(30);
	int returnVal = -1;
	boolean shown = false;

	public CustomInputDialog(Frame parent, String title, String message, String initialValue) {
		super(parent, title, true);
		field.setText(initialValue);
		JButton ok = new JButton(MessageDialog.getOkText());
		JButton cancel = new JButton(MessageDialog.getCancelText());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				returnVal = 1;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				returnVal = 0;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(message), BorderLayout.NORTH);
		content.add(field, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog the first time it is called, and waits until it is closed.
	 * @return the text of the field.
	 */
	public String getText() {
		if (!shown) {
			shown = true;
			field.selectAll();
			setVisible(true);
			dispose();
		}
		return field.getText();
	}

	public int getReturnVal() {
		return returnVal;
	}
}
