package com.t4l.io.novel;

import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.location.SidebarLocation;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the account of a K12Share sidebar entry: the name, the password and the portal's
 * domain. When an earlier try to sign in failed, its message is shown above the fields.
 */
class K12ShareLocationEditor extends SidebarLocationEditor {
	private static final long serialVersionUID = 1L;

	JTextField nameField = new LocalizedTextField(20);
	JPasswordField passwordField = new JPasswordField(20);
	JTextField domainField = new LocalizedTextField(20);
	SidebarLocation loc = new SidebarLocation();
	AbstractButton commitButton;

	/**
	 * commitButton may be null; then no enable state is managed. retryException may be null.
	 */
	public K12ShareLocationEditor(AbstractButton commitButton, SidebarLocation original, Exception retryException) {
		super(new GridBagLayout());
		this.commitButton = commitButton;
		loc.assign(original);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.insets = new Insets(3,3,3,3);
		if(retryException != null) {
			c.gridwidth = 2;
			JLabel errorLabel = new JLabel(retryException.getMessage());
			errorLabel.setForeground(Color.red);
			add(errorLabel, c);
			c.gridwidth = 1;
			c.gridy++;
		}
		c.anchor = GridBagConstraints.EAST;
		add(new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NameLabel")), c); c.gridy++;
		add(new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PasswordLabel")), c); c.gridy++;
		add(new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ServerLabel")), c);
		c.gridx++; c.gridy -= 2;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		add(nameField, c); c.gridy++;
		add(passwordField, c); c.gridy++;
		add(domainField, c);

		nameField.setText(loc.getName());
		passwordField.setText(loc.getPassword());
		domainField.setText(loc.getDomain());

		DocumentListener listener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				updateLocation();
			}

			public void insertUpdate(DocumentEvent e) {
				updateLocation();
			}

			public void removeUpdate(DocumentEvent e) {
				updateLocation();
			}
		};
		nameField.getDocument().addDocumentListener(listener);
		passwordField.getDocument().addDocumentListener(listener);
		domainField.getDocument().addDocumentListener(listener);
		updateLocation();
	}

	/** Copies the fields into the location; commits need a name, a password and a domain. */
	void updateLocation() {
		loc.setName(nameField.getText().trim());
		loc.setPassword(new String(passwordField.getPassword()));
		loc.setDomain(domainField.getText().trim());
		if(commitButton != null)
			commitButton.setEnabled(loc.getName().length() > 0 && loc.getPassword().length() > 0 && loc.getDomain().length() > 0);
	}

	public SidebarLocation getSidebarLocation() {
		return loc;
	}
}
