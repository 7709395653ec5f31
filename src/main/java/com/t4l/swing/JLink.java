package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JButton;

/**
 * A button drawn as an underlined text link. Clicking it opens its link location in the browser;
 * the location starts as the text it shows.
 */
public class JLink extends JButton {
	String linkLocation;

	public JLink(String text) {
		super(text);
		linkLocation = text;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		Map attributes = getFont().getAttributes();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		setFont(new Font(attributes));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (linkLocation != null)
					OSTricks.openURL(linkLocation);
			}
		});
	}

	public void setLinkLocation(String s) {
		linkLocation = s;
	}
}
