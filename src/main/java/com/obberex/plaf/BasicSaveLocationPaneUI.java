package com.obberex.plaf;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.SaveLocationPane;
import com.t4l.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The UI of a SaveLocationPane: a field for the name to save under, above a panel (that can be
 * collapsed) to browse for the folder to save into, and a footer with the commit and cancel
 * buttons. Subclasses fill the upper and lower panels.
 * <p>The pane tells this UI of its changes through property changes: "saveName" (the UI reads
 * getSaveName()), "accessory" (getAccessory()) and "directory" (isDirectory()).
 */
public abstract class BasicSaveLocationPaneUI extends LocationPaneUI {

	protected JTextField saveField = new JTextField(20);
	protected JLabel saveLabel = new JLabel();
	protected JButton newFolderButton = new JButton();
	protected JButton expandButton = new JButton();
	protected JButton upButton = new JButton();
	protected JComboBox comboBox = new JComboBox();
	/** While this is above zero, changes of the combo box are made by this UI, not the user. */
	protected int adjustingComboBox = 0;

	JPanel lowerPanel = new JPanel();
	JPanel accessoryPanel = new JPanel(new BorderLayout());
	boolean expanded = true;

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			IOLocation current = locationPane.getLocationHistory().getLocation();
			if(src==upButton) {
				if(current!=null && current.getParent()!=null)
					locationPane.getLocationHistory().append(current.getParent());
			} else if(src==expandButton) {
				setExpanded(!expanded);
			} else if(src==comboBox) {
				Object item = comboBox.getSelectedItem();
				if(adjustingComboBox==0 && item instanceof IOLocation && item!=current)
					locationPane.getLocationHistory().append((IOLocation)item);
			} else if(src==newFolderButton) {
				makeNewFolder();
			}
		}
	};

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if(e.getSource() instanceof IOSelectionModel) {
				IOLocation[] selection = ((IOSelectionModel)e.getSource()).getSelection();
				if(selection!=null && selection.length==1 && !selection[0].isDirectory())
					saveField.setText(selection[0].getName());
				return;
			}
			updateUpButton();
			updateComboBox();
		}
	};

	DocumentListener documentListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
			updateCommitButton();
		}

		public void insertUpdate(DocumentEvent e) {
			updateCommitButton();
		}

		public void removeUpdate(DocumentEvent e) {
			updateCommitButton();
		}
	};

	PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			SaveLocationPane pane = (SaveLocationPane)locationPane;
			String name = evt.getPropertyName();
			if("saveName".equals(name)) {
				saveField.setText(pane.getSaveName());
			} else if("accessory".equals(name)) {
				updateAccessory();
			} else if("directory".equals(name)) {
				updateCommitButton();
			}
		}
	};

	public BasicSaveLocationPaneUI(LocationPane locationPane) {
		super(locationPane);
		expandButton.setText("\u25BE");
		commitButton.setText(UIManager.getString("FileChooser.saveButtonText"));
	}

	private void makeNewFolder() {
		try {
			String name = getNewFolderName();
			if(name==null) return;
			IOLocation folder = locationPane.getLocationHistory().getLocation().getChild(name);
			folder.mkdir();
			browser.refresh(false, true);
			if(isNewFolderOpened())
				locationPane.getLocationHistory().append(folder);
		} catch(UserCancelledException e) {
			return;
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private void updateAccessory() {
		JComponent accessory = ((SaveLocationPane)locationPane).getAccessory();
		accessoryPanel.removeAll();
		if(accessory!=null)
			accessoryPanel.add(accessory, BorderLayout.CENTER);
		accessoryPanel.setVisible(accessory!=null);
		accessoryPanel.revalidate();
	}

	public void installUI(JComponent c) {
		upButton.addActionListener(actionListener);
		expandButton.addActionListener(actionListener);
		comboBox.addActionListener(actionListener);
		newFolderButton.addActionListener(actionListener);
		saveField.getDocument().addDocumentListener(documentListener);
		locationPane.getLocationHistory().addChangeListener(changeListener);
		locationPane.getSelectionModel().addChangeListener(changeListener);
		locationPane.addPropertyChangeListener(propertyListener);
		super.installUI(c);
		String name = ((SaveLocationPane)locationPane).getSaveName();
		if(name!=null)
			saveField.setText(name);
		updateAccessory();
		updateUpButton();
		updateComboBox();
	}

	public void uninstallUI(JComponent c) {
		upButton.removeActionListener(actionListener);
		expandButton.removeActionListener(actionListener);
		comboBox.removeActionListener(actionListener);
		newFolderButton.removeActionListener(actionListener);
		saveField.getDocument().removeDocumentListener(documentListener);
		locationPane.getLocationHistory().removeChangeListener(changeListener);
		locationPane.getSelectionModel().removeChangeListener(changeListener);
		locationPane.removePropertyChangeListener(propertyListener);
		super.uninstallUI(c);
	}

	/**
	 * Rows: the upper panel, the lower panel (which takes the extra space), the pane's accessory
	 * and the footer.
	 */
	protected void installGUI(JComponent c) {
		JPanel upperPanel = new JPanel();
		populateUpperPanel(upperPanel);
		populateLowerPanel(lowerPanel);
		DialogFooter footer = new DialogFooter(getLeftFooterControls(), new JComponent[] {commitButton, cancelButton}, false, commitButton);
		c.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		c.add(upperPanel, gbc);
		gbc.gridy++;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		c.add(lowerPanel, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		c.add(accessoryPanel, gbc);
		gbc.gridy++;
		c.add(footer, gbc);
		setExpanded(expanded);
	}

	/** Shows or hides the lower panel, and fits the window to what shows. */
	protected void setExpanded(boolean b) {
		expanded = b;
		lowerPanel.setVisible(b);
		expandButton.setText(b ? "\u25B4" : "\u25BE");
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		if(w!=null && w.isShowing())
			w.pack();
	}

	/** Commits are allowed when a location shows and, unless the name field is hidden, a name is typed. */
	protected void updateCommitButton() {
		super.updateCommitButton();
		if(saveField.isVisible() && saveField.getText().trim().length()==0)
			commitButton.setEnabled(false);
	}

	/** Enables the up button when the current location has a parent. */
	protected void updateUpButton() {
		IOLocation loc = locationPane.getLocationHistory().getLocation();
		upButton.setEnabled(loc!=null && loc.getParent()!=null);
	}

	/**
	 * The name typed, with the pane's suffix added when it is missing.
	 */
	protected String getNewFileName() {
		String name = saveField.getText().trim();
		String suffix = ((SaveLocationPane)locationPane).getSuffix();
		if(suffix==null || suffix.length()==0)
			return name;
		if(!suffix.startsWith("."))
			suffix = "." + suffix;
		if(!name.toLowerCase().endsWith(suffix.toLowerCase()))
			name = name + suffix;
		return name;
	}

	/** The location to save to: the file of the typed name in the current location. */
	public IOLocation getSaveLocation() throws IOException {
		return locationPane.getLocationHistory().getLocation().getChild(getNewFileName());
	}

	/**
	 * Refuses a commit while no name is typed.
	 */
	protected boolean commitButtonPressed() {
		if(saveField.isVisible() && saveField.getText().trim().length()==0) {
			selectName(true);
			return false;
		}
		return super.commitButtonPressed();
	}

	/**
	 * Selects the typed name, without its suffix.
	 * @param requestFocus whether the name field also takes the focus.
	 */
	protected void selectName(boolean requestFocus) {
		String text = saveField.getText();
		int end = text.lastIndexOf('.');
		if(end<=0)
			end = text.length();
		saveField.select(0, end);
		if(requestFocus)
			saveField.requestFocusInWindow();
	}

	/** Fills the panel above the browser: at least the name field. */
	protected abstract void populateUpperPanel(JPanel upper);

	/** Fills the panel that can be collapsed: at least the browser. */
	protected abstract void populateLowerPanel(JPanel lower);

	/** The controls on the left of the footer. */
	protected abstract JComponent[] getLeftFooterControls();

	/** Fills the combo box with the path of the current location. */
	protected abstract void updateComboBox();

	/** Whether a new folder is shown as soon as it is made. */
	protected abstract boolean isNewFolderOpened();
}
