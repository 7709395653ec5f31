/*
 * Builds the body of a modal message dialog on a grid-bag layout: an optional icon column, the
 * wrapped message, an optional read-only scrolling text area, optional "always apply" and "don't
 * show again" check boxes, then a row of buttons. Every button shares the one ActionListener
 * passed in, which works out the chosen index from the button's position among the button panel's
 * JButtons. Once the panel is inside a dialog, updateDefaultButton must be given that dialog's
 * root pane, and the check-box getters are read after the dialog closes.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.util.Strings;
import com.t4l.window.WindowDragger;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class MessagePanel extends JPanel
{
	IconPanel iconPanel;
	JTextArea messageTextArea;
	JTextArea scrollingTextArea;
	JCheckBox dontShowAgain;
	JCheckBox alwaysApply;
	SimpleTextBox messageTextBox;
	JButton[] buttons;

	Icon icon;
	String text;
	Font font;
	String scrollingPanelText;
	boolean makeLastButtonDefault;

	public MessagePanel(
		Icon icon, 
		String text, 
		String scrollingText,
		Font font,
		String alwaysApplyKey,
		String dontShowAgainKey,
		String[] options,
		boolean makeLastButtonDefault,
		ActionListener listener,
		boolean equalizeButtons)
	{
		super(new GridBagLayout());

		if(font == null)
		{
			// Rounds the float dialog font size to the nearest whole point, so 12.6 becomes 13.
			font = new Font("Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize()+0.5f));
		}

		this.icon = icon;
		this.text = text;
		this.font = font;
		this.scrollingPanelText = scrollingText;
		this.makeLastButtonDefault = makeLastButtonDefault;

		GridBagConstraints mcon = new GridBagConstraints();
		mcon.insets = new Insets(12,12,12,12);
		mcon.gridx = 0;
		mcon.gridy = 0;

		if(icon != null)
		{
			mcon.weightx = 0;
			mcon.weighty = 0;
			mcon.anchor = GridBagConstraints.NORTH;
			mcon.fill = GridBagConstraints.NONE;
			iconPanel = new IconPanel(icon);
			mcon.gridheight = 1;
			// With scrolling text the icon spans two rows, so it sits beside both the message and
			// the scrolling area.
			if(scrollingPanelText != null) mcon.gridheight++;
			add(iconPanel, mcon);
			mcon.gridx++;

			//constraints for next item
			mcon.gridheight = 1;
		}
				
		// REMAINDER lets the message and scrolling area fill the rest of their row, to the right
		// of the icon when there is one.
		mcon.gridwidth = GridBagConstraints.REMAINDER;
		mcon.fill = GridBagConstraints.BOTH;
		mcon.weightx = 1;
		mcon.weighty = 0;
		mcon.anchor = GridBagConstraints.NORTH;

		if(text != null)
		{
			messageTextBox = new SimpleTextBox(font, text, Color.black, true);
			messageTextBox.setAlignment(0);
			SimpleTextBoxComponent textBoxComp = new SimpleTextBoxComponent(messageTextBox, 350f);
			add(textBoxComp, mcon);
			mcon.gridy++;
		}

		if(scrollingPanelText != null)
		{
			scrollingTextArea = new JTextArea();
			scrollingTextArea.setFont(font);
			scrollingTextArea.setLineWrap(true);
			scrollingTextArea.setWrapStyleWord(true);
			scrollingTextArea.setEditable(false);
			JScrollPane scrollingPanel = new JScrollPane(scrollingTextArea);
			// Only the scrolling area gets vertical weight, so it alone would take extra height.
			mcon.weighty = 1;
			add(scrollingPanel, mcon);
			scrollingTextArea.setText(scrollingPanelText);
		}

		mcon.gridy++;
		mcon.weightx = 1;
		mcon.weighty = 0;
		mcon.gridx = 0;
		mcon.gridheight = 1;
		mcon.gridwidth = GridBagConstraints.REMAINDER;
		mcon.insets = new Insets(3, 12, 3, 13);
		mcon.fill = GridBagConstraints.NONE;
		mcon.anchor = GridBagConstraints.WEST;

		if(alwaysApplyKey != null)
		{	
			alwaysApply = new JCheckBox(Strings.Get("MessageDialog.AlwaysApplyLabel"));
			add(alwaysApply, mcon);
			mcon.gridy++;
		}
		if(dontShowAgainKey != null)
		{
			dontShowAgain = new JCheckBox(Strings.Get("MessageDialog.DontShowAgainLabel"));
			add(dontShowAgain, mcon);
			mcon.gridy++;
		}
		mcon.fill = GridBagConstraints.HORIZONTAL;
		mcon.insets = new Insets(0,0,0,0);
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		add(buttonPanel, mcon);

		// Null or empty options become a single OK button, so buttons is never empty and the
		// last-button lookups below always find an element.
		if(options == null || options.length == 0)
		{
			options = new String[] { Strings.Get("MessageDialog.OK") };
		}
		
		mcon.gridx = 0;
		mcon.gridy = 0;
		mcon.weightx = 1;
		mcon.weighty = 1;
		mcon.fill = GridBagConstraints.NONE;
		mcon.anchor = GridBagConstraints.CENTER;
		mcon.gridwidth = 1;
		mcon.weightx = 1;
		mcon.insets = new Insets(0,0,0,0);
		//add a spacer to the left of the buttons
		buttonPanel.add(new JPanel(), mcon);
		// The spacer has weightx 1 and each button 0, so spare width goes to the spacer and the
		// buttons sit to its right.
		mcon.gridx++;
		
		mcon.gridwidth = 1;
		mcon.weightx = 0;
		mcon.insets = new Insets(10,10,10,10);
		
		buttons = new JButton[options.length];
		// Buttons are added in options order, and the spacer is not a JButton, so the listener's
		// count of buttons before the clicked one equals its index in options.
		for(int i = 0; i < options.length; i++)
		{
			buttons[i] = new JButton(options[i]);
			buttons[i].addActionListener(listener);
			buttonPanel.add(buttons[i], mcon);
			mcon.gridx++;
		}

		if(makeLastButtonDefault)
		{
			//The button is only made default capable here; the root pane's default
			//button is set later in updateDefaultButton().
			buttons[buttons.length - 1].setDefaultCapable(true);
		}
		
		if(equalizeButtons)
		{
			//give all buttons the same size
			MiscAWT.equalizeButtons(buttons);
		}
		
		//the window should be able to be dragged from anywhere by the user
		new WindowDragger(this);
	}
	
	/**
	 * False when no check box was built because the key was null.
	 */
	public boolean isDontShowAgainSelected()
	{
		if(dontShowAgain == null) return false;
		return dontShowAgain.isSelected();
	}


	public boolean isAlwaysApplySelected()
	{
		if(alwaysApply == null) return false;
		return alwaysApply.isSelected();
	}

	/**
	 * Does nothing unless makeLastButtonDefault was set; otherwise makes Enter press the last
	 * button and gives it focus.
	 */
	public void updateDefaultButton(JRootPane rootPane)
	{
		if(makeLastButtonDefault)
		{
			rootPane.setDefaultButton(buttons[buttons.length - 1]);
			buttons[buttons.length - 1].requestFocus();
		}
	}
}
