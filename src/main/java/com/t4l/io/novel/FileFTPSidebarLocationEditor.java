/*
 * Provides a Swing form that edits one SidebarLocation, either a local folder or an FTP server,
 * and enables a caller-supplied commit button only when the entry looks usable. Each listener
 * writes the changed widget value into loc and then queues updateContents. That method copies loc
 * back into every widget, shows or hides rows by type and by the advanced flag, repacks the
 * enclosing dialog and rechecks the commit button. While that refresh runs, the adjustingContents
 * counter is raised, so the widget events it fires are ignored rather than written back into loc.
 */
package com.t4l.io.novel;

import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.obberex.plaf.VistaButtonUI;
import com.obberex.plaf.XPButtonUI;
import com.obberex.swing.io.SaveLocationPane;
import com.t4l.OSTricks;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.SidebarLocation;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FileFTPSidebarLocationEditor extends SidebarLocationEditor {
	private final NovelSidebar novelSidebar;
	private static final long serialVersionUID = 1L;

	JLabel
	typeLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TypeLabel")),
	serverLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ServerLabel")),
	nameLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NameLabel")),
	pathLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PathLabel")),
	passwordLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PasswordLabel")),
	portLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PortLabel")),
	initialPathLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.InitialPathLabel")),
	timeoutLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TimeoutLabel")),
	nicknameLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NicknameLabel")),
	modeLabel = new JLabel(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ModeLabel"));

	JToolBar typeToolbar = new JToolBar();
	JTextField serverField = new LocalizedTextField(20);
	JTextField nameField = new LocalizedTextField(10);
	JPasswordField passwordField = new JPasswordField(10);
	JTextField filePath=new JTextField(30);
	JTextField nicknameField = new LocalizedTextField(10);
	LocalizedButton chooseFile = new LocalizedButton("NovelSavePaneUI.EditDialog.BrowseButton");
	LocalizedButton
	ftpButton=new LocalizedButton("NovelSavePaneUI.EditDialog.FTPButton"),
	localButton=new LocalizedButton("NovelSavePaneUI.EditDialog.LocalButton"); 
	/**
	 * The port spinner runs from 0 to 50000 and starts at 80; the timeout spinner below runs from
	 * 0 to 60 and starts at 30.
	 */
	JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(80,0,50000,1));
	JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(30,0,60,1));
	JTextField initialPathField=new LocalizedTextField(20);
	JComboBox modeComboBox=new JComboBox();

	LocalizedCheckBox rememberPasswordCheckbox=new LocalizedCheckBox("NovelSavePaneUI.EditDialog.RememberPasswordButton");

	/**
	 * This counter is above zero while updateContents pushes loc into the widgets, and every
	 * listener returns early in that case, so a refresh never feeds its own changes back into loc.
	 */
	private int adjustingContents=0;
	/**
	 * This is the location being edited. The constructor replaces this initial instance, and the
	 * listeners change it in place.
	 */
	SidebarLocation loc=new SidebarLocation();
	/**
	 * When this is false, updateContents hides the type toolbar and the nickname, port, timeout,
	 * mode, initial path and remember-password rows.
	 */
	boolean advanced=true;
	/**
	 * This may be null. When it is set, updateContents enables it only for an entry that passes
	 * the checks by type.
	 */
	AbstractButton commitButton;
	public FileFTPSidebarLocationEditor(NovelSidebar novelSidebar,AbstractButton commitButton) {
		super(new GridBagLayout());
		this.novelSidebar = novelSidebar;
		this.loc=new SidebarLocation();
		this.commitButton=commitButton;

		GridBagConstraints c=new GridBagConstraints();
		// Column 0 holds right-aligned labels. The double gridy steps after pathLabel and
		// passwordLabel leave label-free rows for chooseFile and rememberPasswordCheckbox in
		// column 1.
		c.gridx=0; c.gridy=0;
		c.insets=new Insets(3,3,3,3);
		c.anchor=GridBagConstraints.EAST;
		c.weightx=0;
		c.weighty=0;
		add(typeLabel,c); c.gridy++;
		add(serverLabel,c); c.gridy++;
		add(pathLabel,c); c.gridy++; c.gridy++;
		add(nameLabel,c); c.gridy++;
		add(passwordLabel,c); c.gridy++; c.gridy++;
		add(nicknameLabel,c); c.gridy++;
		add(portLabel,c); c.gridy++;
		add(timeoutLabel,c); c.gridy++;
		add(modeLabel,c); c.gridy++;
		add(initialPathLabel,c);

		c.gridx++; c.gridy=0;
		c.anchor=GridBagConstraints.WEST;
		c.weightx=1;
		add(typeToolbar,c); c.gridy++;
		add(serverField,c); c.gridy++;
		add(filePath,c); c.gridy++;
		add(chooseFile,c); c.gridy++;
		add(nameField,c); c.gridy++;
		add(passwordField,c); c.gridy++;
		add(rememberPasswordCheckbox,c); c.gridy++;
		add(nicknameField,c); c.gridy++;
		add(portSpinner,c); c.gridy++;
		add(timeoutSpinner,c); c.gridy++;
		add(modeComboBox,c); c.gridy++;
		add(initialPathField,c);
		// This empty transparent panel below the last row takes all spare vertical space (weighty
		// 1), which keeps the rows packed at the top.
		JPanel fluff=new JPanel();
		fluff.setOpaque(false);
		c.gridy++;
		c.weighty=1;
		add(fluff,c);

		//layout type toolbar
		typeToolbar.setFloatable(false);
		typeToolbar.add(localButton);
		typeToolbar.add(ftpButton);

		//build ftp mode combo box
		modeComboBox.addItem(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModeActive"));
		modeComboBox.addItem(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModePassive"));
		modeComboBox.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.FTPModeTip"));

		// One listener serves the two type buttons, the mode combo box, the checkbox and the
		// browse button, and tells them apart by event source; index 1 of the combo box is the
		// passive entry.
		ActionListener actionListener=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingContents>0) return;
				if (e.getSource()==ftpButton) {
					loc.setType("ftp");
				} else if (e.getSource()==localButton) {
					loc.setType("file");
				} else if (e.getSource()==modeComboBox) {
					loc.setPassiveMode(modeComboBox.getSelectedIndex()==1);
				} else if (e.getSource()==rememberPasswordCheckbox) {
					loc.setSavePassword(rememberPasswordCheckbox.isSelected());
				} else if (e.getSource()==chooseFile) {
					// chooseDirectory only sets the path field's text; the document listener then
					// copies that text into loc.
					chooseDirectory();
				}
				// The refresh is queued with invokeLater, so it runs after the current event has
				// finished.
				updateContentsLater();
			}
		};
		DocumentListener docListener=new DocumentListener() {
			// insertUpdate and removeUpdate forward here, so each edit in any of the six fields
			// copies that field's whole text into loc.
			public void changedUpdate(DocumentEvent e) {
				if (adjustingContents>0)return;
				if (e.getDocument()==serverField.getDocument()) {
					loc.setServer(serverField.getText());
				} else if (e.getDocument()==nameField.getDocument()) {
					loc.setName(nameField.getText());
				} else if (e.getDocument()==passwordField.getDocument()) {
					// The password reaches loc as a String built from the field's char array.
					loc.setPassword(new String(passwordField.getPassword()));
				} else if (e.getDocument()==filePath.getDocument()) {
					loc.setFilePath(filePath.getText());
				} else if (e.getDocument()==initialPathField.getDocument()) {
					loc.setInitialPath(initialPathField.getText());
				} else if (e.getDocument()==nicknameField.getDocument()) {
					loc.setNickname(nicknameField.getText());
				}
				// Running updateContents directly here would change a text field's document from
				// inside its own notification, which Swing documents reject; invokeLater runs the
				// refresh afterwards.
				updateContentsLater();
			}
			public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
			public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
		};
		ChangeListener changeListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingContents>0)return;
				if (e.getSource()==timeoutSpinner) {
					loc.setTimeout(((Number)timeoutSpinner.getValue()).intValue());
				} else if (e.getSource()==portSpinner && ftpButton.isSelected()) {
					loc.setFTPPort(((Number)portSpinner.getValue()).intValue());
				}
				updateContentsLater();
			}
		};

		chooseFile.addActionListener(actionListener);
		ftpButton.addActionListener(actionListener);
		localButton.addActionListener(actionListener);
		nicknameField.getDocument().addDocumentListener(docListener);
		serverField.getDocument().addDocumentListener(docListener);
		nameField.getDocument().addDocumentListener(docListener);
		passwordField.getDocument().addDocumentListener(docListener);
		filePath.getDocument().addDocumentListener(docListener);
		portSpinner.addChangeListener(changeListener);
		timeoutSpinner.addChangeListener(changeListener);
		initialPathField.getDocument().addDocumentListener(docListener);
		modeComboBox.addActionListener(actionListener);
		rememberPasswordCheckbox.addActionListener(actionListener);

		// This runs once now, so the widgets and their visibility match loc from the start.
		updateContents();
		Inspector.standardize(this,null);

		// The toolbar's button look is chosen from the platform flags: Vista or later, then other
		// Windows, and a bevel style elsewhere.
		if(OSTricks.usingVistaOrLater) {
			ButtonCluster.install(typeToolbar,new VistaButtonUI(),false);
		} else if(OSTricks.usingWindows) {
			ButtonCluster.install(typeToolbar,new XPButtonUI(),false);
		} else{
			ButtonCluster.install(typeToolbar,new BevelButtonUI(),false);
		}
		
		this.ftpButton.setFocusPainted(false);
		this.localButton.setFocusPainted(false);

		serverField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.ServerTip"));
		nameField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NameTip"));
		filePath.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PathTip"));
		passwordField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PasswordTip"));
		portSpinner.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.PortTip"));
		initialPathField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.InitialPathTip"));
		timeoutSpinner.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.TimeoutTip"));
		nicknameField.setToolTipText(NovelSidebar.strings.get("NovelSavePaneUI.EditDialog.NicknameTip"));
		serverField.setOpaque(true);
		nameField.setOpaque(true);
		filePath.setOpaque(true);
		passwordField.setOpaque(true);
		initialPathField.setOpaque(true);
		nicknameField.setOpaque(true);
	}
	/**
	 * Opens a folder chooser that starts at the current path if that path exists, and otherwise
	 * has no default. A null result, as on cancel, leaves the field unchanged; a chosen folder's
	 * absolute path goes into filePath.
	 */
	protected void chooseDirectory() {
		Window w = SwingUtilities.getWindowAncestor(this);
		File defaultFile = null;
		File file = new File(filePath.getText());
		if(file.exists()){
			defaultFile = file;
		}
		file = MiscFileDialog.openFolderDialog(defaultFile, w, null);
		if(file == null) return;
		filePath.setText(file.getAbsolutePath());
	}
	/**
	 * The refresh is skipped when the flag is unchanged; otherwise updateContents runs at once to
	 * show or hide the advanced rows.
	 */
	public void setAdvanced(boolean b) {
		if (this.advanced==b) return;
		advanced=b;
		updateContents();
	}

	/**
	 * Returns the same object that the listeners change, not a snapshot.
	 */
	public SidebarLocation getSidebarLocation() { return loc; }
	private void updateContentsLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateContents();
			}
		});
	}
	/**
	 * A field whose text already matches is left alone, so the caret and selection survive
	 * refreshes. Otherwise the text is replaced, and the old selection start is restored only if
	 * it still falls inside the new text: a start of 5 is kept for a 10-character text but dropped
	 * for a 3-character one.
	 */
	private void setText(JTextField field,String text) {
		if (field.getText().equals(text)) return;
		int i=field.getSelectionStart();
		field.setText(text);
		if (i<text.length()) field.setSelectionStart(i);
	}
	/**
	 * The counter is lowered in finally, so an exception partway through does not leave the
	 * listeners switched off.
	 */
	protected void updateContents() {
		adjustingContents++;
		try {
			setText(serverField,loc.getServer());
			setText(nameField,loc.getName());
			setText(nicknameField,loc.getNickname());
			setText(passwordField,loc.getPassword());
			setText(filePath,loc.getFilePath());
			setText(initialPathField,loc.getInitialPath());
			// For a type other than ftp or file, neither button is selected, and both the FTP rows
			// and the file rows are hidden below.
			ftpButton.setSelected(loc.getType().equals("ftp"));
			localButton.setSelected(loc.getType().equals("file"));
			// The port is copied from loc only for FTP, which matches the listener that writes it
			// back only for FTP.
			if (ftpButton.isSelected()) {
				portSpinner.setValue(new Integer(loc.getFTPPort()));
			}
			timeoutSpinner.setValue(new Integer(loc.getTimeout()));
			if (loc.isPassiveMode()) modeComboBox.setSelectedIndex(1);
			else modeComboBox.setSelectedIndex(0);
			rememberPasswordCheckbox.setSelected(loc.isSavePassword());
			boolean isFile=loc.getType().equals("file");
			boolean isFTP=loc.getType().equals("ftp");
			// The type toolbar and its label appear only in advanced mode and only when the
			// sidebar's location pane is a SaveLocationPane.
			boolean allowFTP=(novelSidebar.locationPane instanceof SaveLocationPane);
			typeLabel.setVisible(advanced && allowFTP);
			nicknameLabel.setVisible(advanced && isFTP);
			serverField.setVisible(isFTP);
			nameField.setVisible(isFTP);
			passwordField.setVisible(isFTP);
			timeoutSpinner.setVisible(advanced && isFTP);
			portSpinner.setVisible(advanced && isFTP);
			initialPathField.setVisible(advanced && isFTP);
			modeComboBox.setVisible(advanced && isFTP);
			filePath.setVisible(isFile);
			chooseFile.setVisible(isFile);
			typeToolbar.setVisible(advanced && allowFTP);
			nicknameField.setVisible(advanced && isFTP);
			serverLabel.setVisible(isFTP);
			nameLabel.setVisible(isFTP);
			passwordLabel.setVisible(isFTP);
			timeoutLabel.setVisible(advanced && isFTP);
			portLabel.setVisible(advanced && isFTP);
			initialPathLabel.setVisible(advanced && isFTP);
			modeLabel.setVisible(advanced && isFTP);
			pathLabel.setVisible(isFile);
			// This reads the visibility just set on passwordField, so it must stay after that
			// line; the checkbox therefore shows only in advanced mode for FTP.
			rememberPasswordCheckbox.setVisible(advanced && passwordField.isVisible());

			// Repacking resizes the dialog to the rows that are now visible. The window ancestor
			// is cast to Dialog, and with no window yet nothing is packed.
			Dialog d=(Dialog)SwingUtilities.getWindowAncestor(this);
			if (d!=null) d.pack();

			// A file location needs a non-empty path. An FTP server text is lower-cased before the
			// check, so a text starting HTTP: is refused just like http:, while ftp.host is
			// accepted. Any other type always enables the button.
			if (commitButton!=null) {
				if (loc.getType().equals("file")) {
					commitButton.setEnabled(filePath.getText().length()>0);
				} else if (loc.getType().equals("ftp")) {
					String server = serverField.getText();
					commitButton.setEnabled(server.length()>0 && !server.toLowerCase().startsWith("http:"));
				} else {
					commitButton.setEnabled(true);
				}
			}
		} finally {
			adjustingContents--;
		}
	}
}
