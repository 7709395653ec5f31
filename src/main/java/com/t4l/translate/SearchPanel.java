/*
 * Provides a one-row search bar: close button, text field, next and previous buttons, and a hidden
 * alert label. Clicks and keystrokes are turned into new ActionEvents whose source is the panel
 * and whose id is one of the panel's event constants. These are passed synchronously to listeners
 * registered through addActionListener. A listener tells the events apart by getID.
 */
package com.t4l.translate;

import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.ToolbarButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * Panel used to enter search criterea;
 */

public class SearchPanel extends JPanel
{
	//========================================================================
	// Members
	//========================================================================

	/** Internal used to generate unique identifiers. */
	private static int idctr = 0;
	/** Event fired when the panel is closed. */
	public static int CLOSE_EVENT = idctr++;
	/**
	 * The ids come from the static counter in declaration order: CLOSE_EVENT 0, NEXT_EVENT 1,
	 * PREVIOUS_EVENT 2, CHANGE_SEARCH_EVENT 3.
	 */
	public static int NEXT_EVENT = idctr++;
	public static int PREVIOUS_EVENT = idctr++;
	public static int CHANGE_SEARCH_EVENT = idctr++;
	
	
	//text
	ToolbarButton closeButton;
	JLabel findLabel = new JLabel("Find:");
	JTextField findField = new LocalizedTextField(10);
	ToolbarButton nextButton, prevButton;
	/**
	 * Placeholder text until setAlertMessage replaces it.
	 */
	JLabel alertLabel = new JLabel("Alert Message");
	
	//array
	Vector actionListeners = new Vector();


	//========================================================================
	// Constructors and initialization
	//========================================================================

	
	/**
	 * Default constructor.
	 */
	public SearchPanel()
	{
		super(new GridBagLayout());
		
		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		// Components.
		alertLabel.setIcon(new ImageIcon(SearchPanel.class.getResource("resources/icon_alert.gif")));
		alertLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
		// Stays hidden until setAlertVisible(true) is called.
		alertLabel.setVisible(false);
		
		// GridBagLayout falls back to minimum sizes when space runs short, so this keeps the field
		// from shrinking below its preferred ten-column width.
		findField.setMinimumSize(findField.getPreferredSize());
		
		String closeDesc = "Close search.";
		closeButton = new ToolbarButton(new ImageIcon(SearchPanel.class.getResource("resources/icon_close.gif")), closeDesc);
		
		String nextDesc = "Find the next occurance.";
		nextButton = new ToolbarButton(new ImageIcon(SearchPanel.class.getResource("resources/icon_down.gif")), nextDesc);
		nextButton.setText("Find Next");
		nextButton.setHorizontalTextPosition( SwingConstants.TRAILING );
		
		String prevDesc = "Find the previous occurance.";
		prevButton = new ToolbarButton(new ImageIcon(SearchPanel.class.getResource("resources/icon_up.gif")), prevDesc);
		prevButton.setText("Find Previous");
		prevButton.setHorizontalTextPosition( SwingConstants.TRAILING );

		// Other.
		closeButton.addActionListener(actionListener);
		// actionListener is a field initializer, so it is already assigned when this constructor
		// body runs.
		nextButton.addActionListener(actionListener);
		prevButton.addActionListener(actionListener);
		// Every key release fires CHANGE_SEARCH_EVENT, including arrows and modifier keys.
		findField.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e)
			{
				// The command string is the decimal key code: Enter gives "10".
				ActionEvent evt = new ActionEvent(SearchPanel.this, CHANGE_SEARCH_EVENT, "" + ( e.getKeyCode() ), e.getModifiers());
				fireActionListeners(evt);
			} //keyReleased
		});
	
		// Add to panel.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(2,2,2,2);
		gbc.ipadx = 0; 
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		// All components share row 0 and advance one column each, left to right.
		add(closeButton, gbc);
		gbc.gridx++;
		add(findLabel, gbc);
		// The field fills its own cell, but with weightx 0 it gets no extra width.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx++;
		add(findField, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;
		add(nextButton, gbc);
		gbc.gridx++;
		add(prevButton, gbc);
		gbc.gridx++;
		add(alertLabel, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx++;
		gbc.weightx = 1.0;
		// This empty panel has the only nonzero weight. It takes up all extra width, so the
		// controls stay packed on the left.
		add(new JPanel(), gbc);
	
	} //constructor


	//========================================================================
	// API methods
	//========================================================================
	
	/**
	 * Adds an ActionListener.
	 */
	public void addActionListener(ActionListener listener)
	{
		// A listener added twice is still notified only once.
		if (! actionListeners.contains(listener))
		 	actionListeners.add(listener);
	} //addActionListener
	
	/**
	 * Fires all ActionListeners.
	 */
	public void fireActionListeners(ActionEvent e)
	{
		// Listeners run in registration order on the caller's thread. An exception from one stops
		// the later ones.
		for (int i=0; i<actionListeners.size(); i++)
		{
			ActionListener listener = (ActionListener)actionListeners.get(i);
			listener.actionPerformed(e);
		} //for
	} //fireActionListeners
	
	/**
	 * Sets the search text.
	 */
	public void setText(String text)
	{
		// This does not fire CHANGE_SEARCH_EVENT, since only key releases do.
		findField.setText(text);
	} //setText
	
	/**
	 * Returns the search text.
	 */
	public String getText()
	{
		return findField.getText();
	} //getText
	
	/**
	 * Sets the alert message.
	 */
	public void setAlertMessage(String message)
	{
		alertLabel.setText(message);
	} //setAlertMessage
	
	/**
	 * Sets the alert visibility.
	 */
	public void setAlertVisible(boolean b)
	{
		alertLabel.setVisible(b);
	} //setAlertVisible
	
	
	//========================================================================
	// Inner classes
	//========================================================================
	
	/** ActionListener used to manage events. */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object obj = e.getSource();
			ActionEvent evt = null;
			// Buttons are matched by identity. Any other source leaves evt null, so nothing is
			// fired.
			if (obj == closeButton)
			{
				evt = new ActionEvent(SearchPanel.this, CLOSE_EVENT, "close");
			} //close
			else if (obj == nextButton)
			{
				evt = new ActionEvent(SearchPanel.this, NEXT_EVENT, "next");
			} //next
			else if (obj == prevButton)
			{
				evt = new ActionEvent(SearchPanel.this, PREVIOUS_EVENT, "previous");
			} //prev
			if (evt != null) fireActionListeners(evt);
		} //actionPerformed
	}; //ActionListener
	
	
} //SearchPanel
