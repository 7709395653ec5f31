package com.t4l.net;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Panel that requests the proxy user name and password for a host.
 */
class UserAuthDialog extends SaveablePanel {
	/**
	 * The text strings displayed at the top of the dialog box.
	 */
	JLabel infoLabel = new JLabel();

	/**
	 * The text strings which label the user name and password text fields.
	 */
	LocalizedLabel nameLabel = new LocalizedLabel(Strings.getDefaultStrings(), "prefsProxyIDLabel"),

	passwordLabel = new LocalizedLabel(Strings.getDefaultStrings(), "prefsProxyPasswordLabel");

	/**
	 * Text fields for the user name and password.
	 */
	JTextField nameField = new LocalizedTextField(15);
	JPasswordField passwordField = new JPasswordField(15);

	/**
	 * Constructs the panel's UI framework.
	 * 
	 * @param host
	 *            used in setting the host name entry of an authentication label.
	 */
	public UserAuthDialog(final String host)
	{
		// The host name is inserted into the localized prompt, so each host gets its own message.
		infoLabel.setText(Strings.Get("prefsProxyUserAuthLabel", host));


		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		final Insets indent = new Insets(3, 16, 3, 3), norm = new Insets(3, 3, 3, 3);

		// first row --- information label
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0d;
		c.weighty = 1.0d;
		// gridy goes from 0 to 1 before the first add, so the prompt sits in row 1, the name in
		// row 2 and the password in row 3.
		c.gridy++;
		c.gridwidth = 2;
		c.insets = norm;
		add(infoLabel, c);

		// second row --- user name and password
		c.gridy++;
		c.insets = indent;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		add(nameLabel, c);
		c.gridy++;
		add(passwordLabel, c);

		// Step back to the name row so each field lines up beside its label in column 1.
		c.gridy--;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = norm;
		add(nameField, c);
		c.gridy++;
		add(passwordField, c);

		// Called last so the fields exist before they are filled.
		load();
	}

	/* (non-Javadoc)
	 * @see com.t4l.swing.SaveablePanel#load()
	 */
	public void load() {
		// load initial properties
		String proxyUsername = System.getProperty("http.proxyUser");
		// When the property is unset, the name field keeps its empty starting text.
		if (proxyUsername != null) {
			nameField.setText(proxyUsername);
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.swing.SaveablePanel#save()
	 */
	public boolean save() {

		// Both properties are written on every save, even when the fields are empty.
		System.setProperty("http.proxyUser", nameField.getText());
		System.setProperty("http.proxyPassword", new String(passwordField.getPassword()));
		return true;
	}


	/* (non-Javadoc)
	 * @see com.t4l.swing.SaveablePanel#isDirty()
	 */
	public boolean isDirty() {

		// Always reports clean.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.swing.SaveablePanel#getRevertText()
	 */
	protected String getRevertText() {

		return null;
	}

}
