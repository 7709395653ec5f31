/*
 * Provides a modal dialog with an explanatory text box, a password field and Cancel/OK buttons.
 * Debugger.askPassword shows it and then reads the entered text through getPassword. OK copies the
 * field into the password and hides the dialog; Cancel only hides it, leaving the empty default. A
 * static helper prints a component tree with sizes.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

class PasswordDialog extends JDialog
{
    JPasswordField passField = new JPasswordField();
    JButton cancelButton     = new JButton("Cancel");
    JButton okButton         = new JButton("OK");

    ActionListener buttonListener = new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    Object src = e.getSource();

	    if(src == cancelButton)
	    {
		// Hiding the dialog ends the modal block in the caller; password keeps its previous value.
		hide();
	    }
	    else if(src == okButton)
	    {
		setPassword(new String(passField.getPassword()));

		hide();
	    }
	}
    };
    public PasswordDialog(Frame host)
    {
	// The dialog is modal and owned by host.
	super(host,"Debugging Password",true);

	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();

	SimpleTextBox s = new SimpleTextBox(
		UIManager.getFont("Panel.font"),
		"Please enter your password to enter debugging mode.  If " +
		"you did not mean to enter debugging mode, please click the " +
		"\"Cancel\" button below.",
		Color.black,true);
	s.setHorizontalAlignment(0f);

	SimpleTextBoxComponent t = new SimpleTextBoxComponent(s,350f);

	c.gridx = 0;
	c.gridy = 0;
	c.fill  = GridBagConstraints.BOTH;
	c.insets= new Insets(5,5,5,5);
	c.weightx = 1.0;
	c.weighty = 1.0;

	// The text row is the only one that grows in both directions; later rows reuse c with fill
	// changed.
	panel.add(t,c);
	c.gridy++;

	c.fill = GridBagConstraints.HORIZONTAL;

	panel.add(passField,c);
	c.gridy++;

	JPanel buttonRow = new JPanel(new GridBagLayout());
	// The button row is added while fill is still HORIZONTAL. The same constraints object is then
	// reset and reused inside buttonRow.
	panel.add(buttonRow,c);
	c.fill = GridBagConstraints.NONE;

	c.gridx = 0; c.gridy = 0;
	buttonRow.add(cancelButton,c); c.gridx++;
	buttonRow.add(okButton,c);

	MiscAWT.equalizeButtons(new JComponent[] { cancelButton, okButton });

	getContentPane().add(panel);

	cancelButton.addActionListener(buttonListener);
	okButton.addActionListener(buttonListener);

	okButton.setDefaultCapable(true);
	// Pressing Enter triggers OK, which stores the typed password.
	getRootPane().setDefaultButton(okButton);

	pack();
	setLocationRelativeTo(host);
    }

    /**
     * Starts empty, so a cancelled dialog reports "".
     */
    String password = "";

    public void setPassword(String s)
    {
	password = s;
    }
    public String getPassword()
    {
	return password;
    }


    // a couple of methods for debugging
    public static void printComponent(Component c)
    {
	printComponent(c,"");
    }
    /**
     * Prints each component, then its current and preferred size truncated to whole pixels, and
     * recurses into containers with four more spaces of indent per level.
     */
    private static void printComponent(Component c,String indent)
    {
	System.out.println(indent+c);
	System.out.println(indent+" "+(int)c.getSize().getWidth()+"x"+(int)c.getSize().getHeight()+" "+(int)c.getPreferredSize().getWidth()+"x"+(int)c.getPreferredSize().getHeight());

	if(c instanceof Container)
	{
	    indent += "    ";
	    Container container = (Container)c;
	    for(int index=0; index < container.getComponentCount(); index++)
	    {
		printComponent(container.getComponent(index),indent);
	    }
	}
    }
}
