/*
 * A modal dialog for keeping a list of remote accounts: the left side is a table with one row per
 * account (folder icon and editable name), the right side is a tabbed form for the selected
 * account's host, user, password, remember-password flag, port, timeout and initial directory.
 * Subclasses supply the localized strings, the stored account properties, lookup by id and
 * creation of accounts. updateSitesList rebuilds the sites vector and the table rows together, so
 * row r always shows sites.get(r). Moving the selection copies the form into the previously shown
 * account (currentSite) and loads the newly selected one. OK saves the current form and hides the
 * dialog. The adjustingControls flag keeps the listeners from reacting to changes the code makes
 * itself.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The constructor calls init, so subclass implementations of getStrings, getStringsPrefix and
 * getStoredAccounts run before the subclass's own field initializers have run.
 */
public abstract class RemoteSiteManager extends JDialog {
	String title;

	String hostTitle;

	String userTitle;

	String passTitle;

	String rememberPassTitle;

	protected String portTitle;

	protected String timeoutTitle;

	protected String initialDirTitle;

	String newButtonTitle;

	String copyButtonTitle;

	String deleteButtonTitle;

	String tabsLabelGeneral;

	String tabsLabelAdvanced;

	String okButtonTitle;

	String cancelButtonTitle;

	String defaultSiteName;

	String defaultCopySiteSuffix;

	String errorPortNotANumber;

	String errorTimeoutNotANumber;

	JFrame frame;

	/**
	 * RemoteAccount objects in the same order as the table rows, sorted by their natural ordering;
	 * only updateSitesList refills it.
	 */
	Vector sites = new Vector();

	JTable sitesTable;

	JTextField hostField;

	JTextField userField;

	JPasswordField passField;

	JCheckBox rememberPasswordCheckbox;

	JTabbedPane tabs;

	protected IntegerPanel portField;

	protected IntegerPanel timeoutField;

	protected JTextField initialDirField;

	JButton newButton;

	JButton copyButton;

	JButton deleteButton;

	JButton okButton;

	JButton cancelButton;

	/**
	 * Account whose values the form currently shows and into which saveSite writes; set to null
	 * after a delete so the deleted account is not saved again.
	 */
	RemoteAccount currentSite;

	/**
	 * Set while the code itself changes the table or selection: the mouse and model listeners do
	 * nothing, and the selection listener loads the new account without saving the old one.
	 */
	boolean adjustingControls;

	/**
	 * Name cell value from the last single click, compared by reference to detect a second click
	 * on the same row.
	 */
	Object cacheObject;

	/**
	 * Icon drawn in column 0 of every row, shared by all rows.
	 */
	private static BufferedImage FOLDER_IMAGE = ImageUtilities
			.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14, true,
					false);

	public abstract Strings getStrings();

	public abstract String getSimpleName();

	/**
	 * Keys ending in ".id" must map to strings that Long.parseLong accepts; updateSitesList passes
	 * each value to getAccount.
	 */
	public abstract Properties getStoredAccounts();

	/**
	 * Prepended to every resource key, e.g. prefix + "HostLabel", so one strings bundle can serve
	 * several subclasses.
	 */
	public abstract String getStringsPrefix();

	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {

			Object obj = e.getSource();

			// Any name edit still in progress is committed first; the model listener then rebuilds
			// every row, which drops the selection, so row r is selected again before the form is
			// saved.
			if (obj == okButton) {
				if (sitesTable.getCellEditor() != null) {
					int r = sitesTable.getSelectedRow();
					sitesTable.getCellEditor().stopCellEditing();
					sitesTable.setRowSelectionInterval(r, r);
				}
				saveSite(currentSite);
				setVisible(false);
			} else if (obj == cancelButton) {
				setVisible(false);
			} else if (obj == newButton) {
				newSite(null);
			} else if (obj == deleteButton) {
				// Deleting clears currentSite so the selection change made by refresh does not
				// write the form back into the removed account; refresh then selects the first
				// remaining row, if any.
				int r = sitesTable.getSelectedRow();
				if (r >= 0) {
					RemoteAccount a = (RemoteAccount) sites.get(r);
					a.delete();
					currentSite = null;
					refresh();
				}
			} else if (obj == copyButton) {
				int r = sitesTable.getSelectedRow();
				if (r >= 0) {
					RemoteAccount a = (RemoteAccount) sites.get(r);
					String n = a.getName();
					RemoteAccount n2 = (RemoteAccount) a.clone();

					updateSitesList();
				}
			}
		}
	};

	/**
	 * Copies every form field into the account; a null account (nothing selected or just deleted)
	 * is ignored.
	 */
	protected void saveSite(RemoteAccount a) {
		if (a == null) {
			return;
		}
		a.setHost(hostField.getText());
		a.setUser(userField.getText());
		String p = new String(passField.getPassword());

		a.setRememberPass(rememberPasswordCheckbox.isSelected());
		a.setPassword(p);

		a.setPort(portField.getInt());
		// The timeout field shows seconds and the account stores milliseconds: 30 in the field is
		// saved as 30000.
		a.setTimeout(timeoutField.getInt() * 1000);
		a.setDefaultDir(initialDirField.getText());
	}

	/**
	 * Fills the form from the account and re-enables it; the inverse of saveSite.
	 */
	protected void loadSite(RemoteAccount a) {
		hostField.setText(a.getHost());
		userField.setText(a.getUser());

		String p = a.getPassword();
		passField.setText(p);
		rememberPasswordCheckbox.setSelected(a.getRememberPass());

		portField.setInt(a.getPort());
		// Integer division, so a stored 30000 shows 30, and a stored 1500 shows 1 and would be
		// saved back as 1000.
		timeoutField.setInt(a.getTimeout() / 1000);
		initialDirField.setText(a.getDefaultDir());

		setEditable(true);
	}

	/**
	 * Column 1's editor never starts on clicks alone, so this adapter is what starts a rename: the
	 * first single click on a row remembers its name value, a second single click on the same row
	 * opens the editor.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {

			if (adjustingControls) {
				event.consume();
				return;
			}
			adjustingControls = true;

			int r = sitesTable.getSelectedRow();
			Object o = sitesTable.getValueAt(r, 1);

			if (event.getClickCount() == 2) {
				if (o instanceof String) {
				}

			} else {
				if (cacheObject == o) {
					// second single click on the same row starts editing the name
					scrollToVisible(sitesTable, r, 1);
					sitesTable.editCellAt(r, 1);

				} else {
					cacheObject = o;
				}

			}

			adjustingControls = false;
		}

	};

	/**
	 * Reacts only to UPDATE events for rows that exist in sites, which in practice means a
	 * finished name edit; row insertions and removals are not handled here.
	 */
	TableModelListener tableModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;
			int r = e.getFirstRow();

			if (r < sites.size()) {
				if (e.getType() == TableModelEvent.UPDATE) {
					RemoteAccount a = (RemoteAccount) sites.get(r);
					Object o = sitesTable.getValueAt(r, 1);
					String newval = a.getName();
					// The cell may hold a JLabel or a plain value; either way its text becomes the
					// candidate name.
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					// A null or all-blank name is not applied, and because updateSitesList redraws
					// the rows from the accounts, the old name reappears, e.g. typing "   " leaves
					// the name unchanged.
					boolean validName = (newval != null)
							&& (newval.trim().length() > 0);
					if (validName) {
						if (!a.getName().equals(newval)) {
							a.setName(newval);
						}
					}
					updateSitesList();
				}
			}
			adjustingControls = false;
		}
	};

	/**
	 * Fires for both user clicks and code-driven selection changes; it uses equals, so reselecting
	 * the account already shown does not reload the form.
	 */
	ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {

			Object obj = e.getSource();

			if (obj == sitesTable.getSelectionModel()) {
				int r = sitesTable.getSelectedRow();

				if (r >= 0) {
					RemoteAccount a = (RemoteAccount) sites.get(r);
					if (!a.equals(currentSite)) {
						// During code-driven changes the form may not hold currentSite's values,
						// so saving is skipped then.
						if (!adjustingControls) {
							if (currentSite != null) {
								saveSite(currentSite);
							}
						}
						currentSite = a;
						loadSite(a);
					}
				} else {
					// With no row selected the form is disabled but currentSite is kept, so its
					// values are saved once another row is chosen.
					setEditable(false);
				}
			}
		}

	};

	FocusListener listFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			if (sitesTable.getCellEditor() != null) {
				int r = sitesTable.getSelectedRow();
				sitesTable.getCellEditor().stopCellEditing();
				sitesTable.setRowSelectionInterval(r, r);
			}
		}
	};

	public RemoteSiteManager(JFrame frame) throws HeadlessException {

		super(frame);

		this.frame = frame;

		title = getStrings().getString(getStringsPrefix() + "DialogTitle");

		setTitle(title);
		// Being modal, setVisible(true) blocks the caller until OK or Cancel hides the dialog.
		setModal(true);
		setResizable(false);

		init();

		pack();
		pack();

		setLocationRelativeTo(null);

		// refresh (called from init) may already have loaded and enabled a site; this call
		// disables the form again until the user selects a row.
		setEditable(false); // Nothing should be editable at first, until a site
							// is selected

	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * This will fill the controls with fresh values
	 * 
	 */
	public void refresh() {
		// The flag keeps the selection listener from saving the cleared host, user and password
		// fields into the old currentSite when row 0 is selected.
		adjustingControls = true;
		updateSitesList();

		tabs.setSelectedIndex(0);
		// Only these three fields are cleared, so with an empty list the advanced tab keeps
		// whatever values it last showed.
		hostField.setText("");
		userField.setText("");
		passField.setText("");

		if (sites.size() > 0) {
			sitesTable.setRowSelectionInterval(0, 0);

			// Set explicitly because, when row 0 already equals currentSite, the selection
			// listener would not reload it.
			currentSite = (RemoteAccount) sites.get(0);
			loadSite(currentSite);
		}

		adjustingControls = false;
	}

	/**
	 * Loads all labels and messages, creates the form fields, then builds the list, tabs and
	 * buttons; the fields must exist before listPanel and accountPanel because those panels add
	 * them and set their tooltips, and refresh at the end needs the table and tabs.
	 */
	protected void init() {
		title = getStrings().getString(getStringsPrefix() + "DialogTitle");
		hostTitle = getStrings().getString(getStringsPrefix() + "HostLabel");
		userTitle = getStrings().getString(
				getStringsPrefix() + "UsernameLabel");
		passTitle = getStrings().getString(
				getStringsPrefix() + "PasswordLabel");
		rememberPassTitle = getStrings().getString(
				getStringsPrefix() + "RemeberPasswordLabel");
		portTitle = getStrings()
				.getString(getStringsPrefix() + "PortLabel");
		timeoutTitle = getStrings().getString(
				getStringsPrefix() + "TimeoutLabel");
		initialDirTitle = getStrings().getString(
				getStringsPrefix() + "InitialDirectoryLabel");
		newButtonTitle = getStrings().getString(
				getStringsPrefix() + "NewSiteLabel");
		copyButtonTitle = getStrings().getString(
				getStringsPrefix() + "CopySiteLabel");
		deleteButtonTitle = getStrings().getString(
				getStringsPrefix() + "DeleteSiteLabel");
		tabsLabelGeneral = getStrings().getString(
				getStringsPrefix() + "GeneralTabLabel");
		tabsLabelAdvanced = getStrings().getString(
				getStringsPrefix() + "AdvancedTabLabel");
		okButtonTitle = getStrings().getString(
				getStringsPrefix() + "OKLabel");
		cancelButtonTitle = getStrings().getString(
				getStringsPrefix() + "CancelLabel");
		defaultSiteName = getStrings().getString(
				getStringsPrefix() + "NewSiteDefaultName");
		defaultCopySiteSuffix = getStrings().getString(
				getStringsPrefix() + "CopiedSiteDefaultSuffix");
		errorPortNotANumber = getStrings().getString(
				getStringsPrefix() + "PortInputNotANumber");
		errorTimeoutNotANumber = getStrings().getString(
				getStringsPrefix() + "TimeoutInputNotANumber");

		hostField = new LocalizedTextField();
		userField = new LocalizedTextField();
		passField = new JPasswordField();
		passField.setFont(hostField.getFont());

		rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);

		// On Mac the checkbox text is drawn in a 10-point font.
		if (OSTricks.usingMac) {
			rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont()
					.deriveFont(10f));
		}

		portField = new IntegerPanel( 0, 50000, 21, 1);
		timeoutField = new IntegerPanel( 0, 60, 30, 1);
		initialDirField = new LocalizedTextField();

		// The list panel is built before the tabs so its preferred size can be copied onto the
		// tabs, giving both columns the same height.
		JPanel lPanel = listPanel();
		JTabbedPane aPanel = accountPanel();

		// ensure panels have the same height
		aPanel.setPreferredSize(lPanel.getPreferredSize());

		GridBagLayout gbl = new GridBagLayout();
		Container container = getContentPane();
		container.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// Grid: list at column 0, tabs at column 1, and below them the OK/Cancel row spanning both
		// columns and right-aligned.
		container.add(lPanel, gbc);

		gbc.gridx++;
		container.add(aPanel, gbc);

		gbc.gridy++;
		gbc.gridx = 0;

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(buttonsPanel(), gbc);

		refresh();

	}

	/**
	 * Builds the account table in a scroll pane with New, Copy and Delete buttons below it, and
	 * wires the table to the mouse, model and selection listeners.
	 */
	private JPanel listPanel() {
		final DefaultTableModel model = new DefaultTableModel() {

			// Column 0 holds only the icon; only the name column can be edited.
			public boolean isCellEditable(int rowIndex, int mColIndex) {
				if (mColIndex == 0) {
					return false;
				} else {
					return true;
				}
			}

		};

		sitesTable = new JTable(model) {

			// Unlike JTable's own version, this does not install the table header as the scroll
			// pane's column header, so the list is drawn without a header row.
			protected void configureEnclosingScrollPane() {
				Container p = getParent();
				if (p instanceof JViewport) {
					Container gp = p.getParent();
					if (gp instanceof JScrollPane) {
						JScrollPane scrollPane = (JScrollPane) gp;
						// Make certain we are the viewPort's view and not, for
						// example, the rowHeaderView of the scrollPane -
						// an implementor of fixed columns might do this.
						JViewport viewport = scrollPane.getViewport();
						if (viewport == null
								|| viewport.getView() != this) {
							return;
						}
						scrollPane.getViewport().setBackingStoreEnabled(true);
						scrollPane
								.setBorder(UIManager
										.getBorder("Table.scrollPaneBorder"));
					}
				}
			}

		};

		sitesTable
				.setToolTipText(getStrings().getString(
						getStringsPrefix() + "ListTip"));

		sitesTable.setCellSelectionEnabled(false);
		sitesTable.setRowSelectionAllowed(true);

		Icon ico = new ImageIcon(FOLDER_IMAGE);

		// Each one-element array also gives the model a first row; updateSitesList removes every
		// row before filling, so it does not survive the refresh at the end of init.
		model.addColumn("Icon", new Object[] { ico });
		model.addColumn("Name", new Object[] { "" });

		sitesTable.setShowGrid(false);
		sitesTable.setIntercellSpacing(new Dimension(0, 0));
		sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sitesTable.getTableHeader().setResizingAllowed(false);
		sitesTable.getTableHeader().setVisible(false);
		sitesTable.getTableHeader().setEnabled(false);
		sitesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		TableColumn col = sitesTable.getColumnModel().getColumn(0);
		col.setPreferredWidth(20);
		col.setMinWidth(20);
		col.setMaxWidth(20);

		// The model reports Object as the column class, so the Icon renderer has to be set here or
		// the icon would be drawn as text.
		col.setCellRenderer(sitesTable.getDefaultRenderer(Icon.class));

		col = sitesTable.getColumnModel().getColumn(1);

		DefaultCellEditor editor = new DefaultCellEditor(
				new LocalizedTextField());
		// With 99 clicks to start, mouse clicks in practice never open the editor directly; the
		// mouse adapter calls editCellAt instead.
		editor.setClickCountToStart(99);
		col.setCellEditor(editor);

		Dimension dim = new Dimension(200, 150);

		sitesTable.setPreferredScrollableViewportSize(dim);

		// Added after the initial columns exist, so building the model does not reach the
		// listener.
		sitesTable.getModel().addTableModelListener(tableModelListener);

		sitesTable.addMouseListener(mouseAdapter);

		sitesTable.getSelectionModel().addListSelectionListener(
				listSelectionListener);

		JScrollPane scroll = new JScrollPane(sitesTable);

		scroll
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBackground(Color.white);
		scroll.getViewport().setBackground(Color.white);

		newButton = new JButton(newButtonTitle);
		copyButton = new JButton(copyButtonTitle);
		deleteButton = new JButton(deleteButtonTitle);

		newButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "NewButtonTip"));
		copyButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "CopyButtonTip"));
		deleteButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "DeleteButtonTip"));

		newButton.addActionListener(actionListener);
		copyButton.addActionListener(actionListener);
		deleteButton.addActionListener(actionListener);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		p.add(scroll, gbc);

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(newButton, gbc);

		gbc.gridx++;
		p.add(copyButton, gbc);

		gbc.gridx++;
		p.add(deleteButton, gbc);

		MiscAWT.equalizeButtons(new JComponent[] { newButton, copyButton,
				deleteButton });

		return p;
	}

	/**
	 * Stores the tabs in a field because setEditable and refresh change them later.
	 */
	private JTabbedPane accountPanel() {
		tabs = new JTabbedPane();

		tabs.add(tabsLabelGeneral, generalPanel());
		tabs.add(tabsLabelAdvanced, advancedPanel());

		return tabs;
	}

	private JPanel generalPanel() {

		hostField.setToolTipText(getStrings().getString(
				getStringsPrefix() + "FTPFileDialog.HostFieldTip"));

		userField.setToolTipText(getStrings().getString(
				getStringsPrefix() + "FTPFileDialog.UsernameFieldTip"));

		passField.setToolTipText(getStrings().getString(
				getStringsPrefix()
						+ "FTPFileDialog.PasswordFieldTip"));

		rememberPasswordCheckbox.setToolTipText(getStrings().getString(
				getStringsPrefix() + "RemeberPasswordCheckboxTip"));

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(new JLabel(hostTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(userTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(passTitle), gbc);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;

		gbc.weightx = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 1;
		p.add(hostField, gbc);

		gbc.gridy++;
		p.add(userField, gbc);

		gbc.gridy++;
		p.add(passField, gbc);

		gbc.gridy++;

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		p.add(rememberPasswordCheckbox, gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		gbc.gridy++;
		p.add(new JPanel(), gbc);

		return p;
	}

	/**
	 * Protected so subclasses can replace the advanced tab; the tab shown here lays out port,
	 * timeout and initial directory, with an empty panel taking the remaining height.
	 */
	protected JPanel advancedPanel() {
		portField
				.setToolTipText(getStrings().getString(
						getStringsPrefix() + "PortTip"));

		timeoutField
				.setToolTipText(getStrings().getString(
						getStringsPrefix() + "TimeoutTip"));

		initialDirField.setToolTipText(getStrings().getString(
				getStringsPrefix() + "DefaultDirectoryTip"));

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(new JLabel(portTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(timeoutTitle), gbc);

		gbc.gridy++;
		p.add(new JLabel(initialDirTitle), gbc);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;

		gbc.weightx = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 1;
		p.add(portField, gbc);

		gbc.gridy++;
		p.add(timeoutField, gbc);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		p.add(initialDirField, gbc);

		gbc.weighty = 1.0;
		gbc.gridy++;
		// An empty panel with all the vertical weight pushes the rows above to the top of the tab.
		p.add(new JPanel(), gbc);

		return p;
	}

	/**
	 * Cancel is placed left of OK, both right-aligned and of equal size.
	 */
	private JPanel buttonsPanel() {
		okButton = new JButton(okButtonTitle);
		cancelButton = new JButton(cancelButtonTitle);

		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;

		p.add(cancelButton, gbc);

		gbc.gridx++;
		p.add(okButton, gbc);

		MiscAWT.equalizeButtons(new JComponent[] { cancelButton, okButton });

		return p;
	}

	/**
	 * Rebuilds both sites and the table rows from the stored accounts: any name edit is committed,
	 * all rows are removed, accounts are read and sorted, and one row is added per account.
	 */
	private void updateSitesList() {

		// Committing first lets the edited name reach the model, and through the model listener
		// the account, before its row is removed.
		if (sitesTable.getCellEditor() != null) {
			sitesTable.getCellEditor().stopCellEditing();
		}

		DefaultTableModel model = (DefaultTableModel) sitesTable.getModel();

		// Detached so that removing and adding rows does not call tableModelListener; it is
		// attached again at the end.
		model.removeTableModelListener(tableModelListener);
		int rowcount = model.getRowCount();
		if (rowcount > 0) {
			// Rows are removed from the last to the first.
			for (int i = rowcount - 1; i >= 0; i--) {
				model.removeRow(i);
			}
		}

		sites.clear();

		Properties prefs = getStoredAccounts();
		Enumeration e = prefs.keys();

		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.endsWith(".id")) {
				String n = (String) prefs.get(s);
				// A value that is not a number throws NumberFormatException here; ids for which
				// getAccount returns null are skipped.
				long id = Long.parseLong(n);
				RemoteAccount a = getAccount(id);
				if (a != null) {
					sites.add(a);
				}
			}
		}

		// Properties enumerates keys in no fixed order, so sorting gives the rows a stable order.
		Collections.sort(sites);

		for (int i = 0; i < sites.size(); i++) {
			RemoteAccount a = (RemoteAccount) sites.get(i);

			model.addRow(new Object[] { new ImageIcon(FOLDER_IMAGE),
					a.getName() });
		}
		model.addTableModelListener(tableModelListener);
	}

	public abstract RemoteAccount getAccount(long id);

	/**
	 * newSite finds the new account again only if it is listed by getStoredAccounts afterwards.
	 */
	public abstract RemoteAccount createAccount(String name);

	/**
	 * Creates an account with a name not yet used in sites, rebuilds the list and selects the new
	 * row, which loads it into the form.
	 */
	public void newSite(String defaultName) {
		if (defaultName == null) {
			defaultName = defaultSiteName;
		}

		int c = 1;

		String defname = defaultName;

		boolean okName = false;

		RemoteAccount a;

		// Numbers are appended until the name is unused: if "Site" and "Site 1" exist, the tries
		// are "Site", "Site 1", then "Site 2".
		while (!okName) {
			boolean goodname = true;
			// check if there is a site with this name. If so, change name
			for (int i = 0; i < sites.size(); i++) {
				a = (RemoteAccount) sites.get(i);
				if (a.getName().equals(defname)) {
					goodname = false;
				}
			}
			if (goodname) {
				okName = true;
			} else {
				defname = defaultName + " " + (c++);
			}
		}

		// Clearing the selection disables the form without saving; the previous account is saved
		// when the new row is selected below, since the form still holds its values then.
		sitesTable.getSelectionModel().clearSelection();
		setEditable(false);

		RemoteAccount n = createAccount(defname);

		updateSitesList();

		int idx = -1;
		// Names are unique after the loop above, so this finds the new account's row.
		for (int i = 0; i < sites.size(); i++) {
			RemoteAccount z = (RemoteAccount) sites.get(i);
			if (z.getName().equals(n.getName())) {
				idx = i;
			}
		}

		sitesTable.getSelectionModel().setSelectionInterval(idx, idx);
	}

	/**
	 * Scrolls the table's viewport so the cell is shown; does nothing if it is already fully
	 * visible or the table is not in a viewport.
	 */
	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {

		if (isCellVisible(table, rowIndex, vColIndex)) {
			return;
		}

		if (!(table.getParent() instanceof JViewport)) {
			return;
		}

		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);

	}

	/**
	 * Returns true only if the whole cell lies inside the visible area; a partly visible cell
	 * counts as not visible.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {

		// Check whether or not the cell is in the visible
		// portion of the scroll pane.

		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}

		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// The extent rectangle starts at (0,0), matching the translated cell rectangle.
		return (new Rectangle(viewport.getExtentSize()).contains(rect));

	}

	/**
	 * Enables or disables every form field and the tabs; the table and its buttons stay active.
	 */
	protected void setEditable(boolean b) {
		hostField.setEnabled(b);
		userField.setEnabled(b);
		passField.setEnabled(b);
		rememberPasswordCheckbox.setEnabled(b);

		portField.setEnabled(b);
		timeoutField.setEnabled(b);
		initialDirField.setEnabled(b);

		tabs.setEnabled(b);
	}

}
