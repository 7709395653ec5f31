/*
 * Row panel that places a right-aligned label beside a text field stretching horizontally, using a
 * GridBagLayout. Text, document, focus and enabled calls are passed to the text field, and
 * pressing the mouse on the label moves focus to the field.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class JLabeledTextField extends JPanel implements MouseListener {
	JLabel label;
	JTextField textField;
	GridBagLayout layout = new GridBagLayout();
	public JTextField getTextField() { return textField; }
	/**
	 * The null checks cover calls made before the constructor has created the children, such as
	 * during superclass construction.
	 */
	public void setFont(Font f) {
		if (label != null)
			label.setFont(f);
		if (textField != null)
			textField.setFont(f);
	}
	public Document getDocument() { return textField.getDocument(); }
	/**
	 * Paints only the children, so the panel's own background is not drawn.
	 */
	public void paint(Graphics g) { paintChildren(g); }
	public JLabel getLabel() { return label; }
	public JComponent getLeftHalf() {
		return label;
	}
	public JComponent getRightHalf() {
		return textField;
	}
	public JLabeledTextField(String label) { this(label, 15); }
	public JLabeledTextField(String label, int tf) { this(label, tf, (String) null); }
	public JLabeledTextField(String label, int tf, int value) {
		this(label, tf, Integer.toString(value));
	}
	public void setLabelColor(Color c) { label.setForeground(c); }
	public JLabeledTextField(String label, int tf, String text) {
		setLayout(layout);
		this.label = this.label;
		this.label = new JLabel(label, SwingConstants.RIGHT);
		this.label.setForeground(Color.black);
		// Minimum size equals preferred size, so the layout never squeezes the field below its
		// column width.
		textField = new SaferTextField(tf) {
			public Dimension getMinimumSize() { return getPreferredSize(); }
		};
		GridBagConstraints constraints = new GridBagConstraints();
		// The label column gets no extra width, while the field column (weightx 1, fill
		// HORIZONTAL) takes all spare space.
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weighty = 0;
		constraints.insets = new Insets(2, 1, 2, 1);
		add(this.label, constraints);
		constraints.anchor = GridBagConstraints.EAST;
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		textField.setText(text);
		add(textField, constraints);
		this.label.addMouseListener(this);
	}
	public void addFocusListener(FocusListener listener) {
		if (textField != null)
			textField.addFocusListener(listener);
	}
	public void addDocumentListener(DocumentListener listener) {
		textField.getDocument().addDocumentListener(listener);
	}
	public void removeDocumentListener(DocumentListener listener) {
		textField.getDocument().removeDocumentListener(listener);
	}
	/**
	 * Sizes the field in columns to the length of the initial text.
	 */
	public JLabeledTextField(String label, String tf) {
		this(label, tf.length(), tf);
	}
	public void setLabel(String text) {
		label.setText(text);
	}

    /**
     * Colours only the label, and the panel's own background is left unchanged.
     */
    public void setBackground(Color color) {
        if (label != null)
            this.label.setBackground(color);
    }


	public boolean isEnabled() { return getEnabled(); }
	/**
	 * The enabled state is read from the text field.
	 */
	public boolean getEnabled() { return textField.isEnabled(); }

	public void setEnabled(boolean enabled) {
		textField.setEnabled(enabled);
		label.setEnabled(enabled);
	}
	public String getText() {
		return textField.getText();
	}
	public void setText(int value) {
		textField.setText((new Integer(value)).toString());
	}
	public void setText(String text) {
	    // Skips equal text, so the document sees no change; a null argument throws
	    // NullPointerException here.
	    if (text.equals(getText()))
	        return;
		textField.setText(text);
	}
	public void mouseClicked(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) {  }
	/**
	 * Acts on press, and only while enabled.
	 */
	public void mousePressed(MouseEvent e) {
		if (getEnabled())
			textField.requestFocus();
	}
	public void mouseReleased(MouseEvent e) { }
}
