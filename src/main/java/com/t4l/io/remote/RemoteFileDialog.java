/*
 * A modal Swing dialog that logs into a remote server, browses its folders and lets the user pick
 * where to publish. A CardLayout holds two cards: a login card (favorites combo, host, user and
 * password fields) and a browser card (folder trail combo, directory table, up/new/delete toolbar,
 * publish-pages combo). Buttons and combos share one ActionListener, which starts the network work
 * as Runnables on a single actionThread; these pass requests through shared fields such as
 * chdirPath, mkdirPath, rmdir, selectedFile and renameNewname. They push table and combo changes
 * onto the event dispatch thread. The adjustingControls flag stops event handlers from re-entering
 * while views change. After the dialog is hidden, callers read the connection through getResult.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Subclasses supply strings, accounts, the Remote and the preference key. The constructor below
 * calls getStrings, getStringsPrefix and getSimpleName while the superclass is still being built.
 * Any subclass implementation therefore runs before the subclass's own field initializers, and
 * must not depend on them.
 */
public abstract class RemoteFileDialog extends JDialog {

	String favoritesTitle;
	String connectionTitle;
	String hostTitle;
	String userTitle;
	String passTitle;
	String saveInTitle;

	String saveButtonTitle;
	String openButtonTitle;

	String deleteFolderWarningTitle;
	String deleteFolderWarningMessage;

	/**
	 * Created on the first click of the edit-favorites button and reused after that.
	 */
	RemoteSiteManager manager;
	JFrame frame;
	// The content pane is trivial cardlayout
	JPanel cards;
	CardLayout cardLayout;
	// Login controls
	JComboBox favorites;
	JTextField hostField;
	JTextField userField;
	JPasswordField passField;
	/**
	 * Created on the first login and reused by later logins. getResult sets it back to null when
	 * the dialog closes without saving.
	 */
	Remote remote;
	/**
	 * The favorite most recently passed to loadSite. Login applies its settings only when the
	 * typed host equals this account's host.
	 */
	RemoteAccount account;

	JButton editFavoriteButton;
	JButton loginButton;
	JButton saveButton;
	JButton openButton;
	JButton cancelLoginButton;
	JButton cancelSaveButton;
	/**
	 * Holds RemoteFile entries forming the trail from earlier folders to the current one. Its last
	 * entry is the current directory.
	 */
	JComboBox saveDirectory;
	
	/**
	 * Must be implemented in a sub class to return the strings used by this class.
	 */
	abstract public Strings getStrings();
	/**
	 * Must be implemented in a sub class to provide the label prefix
	 * string as defined in the strings file.
	 */
	abstract public String getStringsPrefix();
	/**
	 * Must be implemented in a sub class to return a new remote site manager instance.
	 * @param frame
	 */
	abstract public RemoteSiteManager getRemoteSiteManager(JFrame frame);
	/**
	 * Must be implemented in a sub class to return a new remote instance.
	 * @param frame
	 */
	abstract public Remote getNewRemote(JFrame frame);
	/**
	 * Must be implemented in a sub class to return the remote account with the given id.
	 * @param id
	 */
	abstract public RemoteAccount getRemoteAccount(long id);
	/**
	 * Identifies this file dialog for saving preferences.
	 */
	abstract public String getSimpleName();
	/**
	 * Must be implemented in a sub class to return the stored remote accounts.
	 */
	abstract public Properties getStoredAccounts();
	/**
	 * Updates the dialog title.
	 * @param host
	 */
	public void updateTitle(String host) {
		// The title comes only from the "<prefix>Title" string, so the host argument does not
		// change it.
		String title = getStrings().getString(getStringsPrefix()+"Title");
		setTitle(title);
	}

	// Status and message JLabels
	JLabel loginLabel = new JLabel(" ");
	JLabel statusLabel = new JLabel(" ");
	// Activity icons
	JIdler idler = new JIdler();
	JIdler statusIdler = new JIdler();
	
	/**
	 * Index 0 is the changed-pages item and index 1 is the all-pages item. The login thread relies
	 * on this order when it syncs the combo with the remote's existing-file flag.
	 */
	JComboBox publishPages;
		
	/**
	 * Folder and txt-type images are scaled once to 14x14 pixels. They are shared by the table
	 * rows and the folder combo renderer.
	 */
	private static BufferedImage FOLDER_IMAGE = ImageUtilities.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14, true, false);
	private static BufferedImage FILE_IMAGE = ImageUtilities.createScaledImage(FileLabel.getDefaultFileTypeImage("txt", null), 14, 14, true, false);
	private static final Icon FOLDER_ICON= new ImageIcon(FOLDER_IMAGE);
	private static final Icon FILE_ICON= new ImageIcon(FILE_IMAGE);
	
	/**
	 * While true, the action, item, mouse and table-model handlers return at once. This stops
	 * combo and table changes made by the code itself from starting a second round of actions.
	 */
	boolean adjustingControls = false;
	
	/**
	 * Registered only on publishPages, after that combo's first selection is made. It therefore
	 * first fires once a login has created the remote. It turns the remote's existing-file check
	 * off or on according to the chosen item.
	 */
	ActionListener actionlistener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	      
	    	String pages = (String)publishPages.getSelectedItem();
	    	
	    	if (pages == getStrings().getString(getStringsPrefix()+"AllPages"))
	    		remote.ignoreExistingFileCheck(true);
	    	else
	    		remote.ignoreExistingFileCheck(false);
	    	
	    }
	};

	
	/**
	 * The one handler for every button, the favorites combo and the folder combo. Work that
	 * touches the network is handed to actionThread, and a new request is dropped while that
	 * thread is alive.
	 */
	ActionListener actionListener = new ActionListener() {

		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e) {
			// Ignore all action events while adjusting the views
			if(adjustingControls) return;
			// Set before any combo or table change below, so the events those changes fire are
			// ignored rather than handled again.
			adjustingControls = true;

			// Ends any name edit in progress first, so the table's model holds the final text
			// before an action reads it.
			if (directories.getCellEditor() != null) {
				directories.getCellEditor().stopCellEditing();
			}

			// Link the action event to a button or control
			Object obj = e.getSource();
			if (obj == favorites) {
				// The combo items and the sites vector share indexes, so the selected index picks
				// the matching RemoteAccount.
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
			} else if (obj == cancelLoginButton || obj == cancelSaveButton) {
				// Stop the action if the action thread is running
				if (actionThread.isAlive()) {
					// Update the login panel
					continueAction = false;
					// Cancelling while a background action runs clears continueAction. The login
					// thread then shows no error and does not switch to the browser card, and
					// remote.abort interrupts the transfer. With nothing running, cancel closes
					// the dialog with save set to false.
					loginLabel.setText("");
					loginButton.setEnabled(true);
					idler.stop();

					if (remote != null) {
						remote.abort();
					}
				} else {
					closeDialog(false);
				}
			} else if (obj == saveButton) {
				
				// Save runs on its own thread because saveRunnable may show a modal question and
				// talks to the server.
				actionThread = new Thread(saveRunnable);
				actionThread.start();

			} else if (obj == openButton) {
				// Check for a selected cell
				int r = directories.getSelectedRow();
				// Check for unsaved rename name value

				if (r > -1 && selectedFile != null && renameNewname != null) {

					// A pending rename of the selected entry is applied in the current directory
					// before the folder is opened.
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}

				}

				// Column 1 holds the RemoteFile. The placeholder row holds a String, and a cell
				// whose edit has just finished holds the edited text, so such values are skipped.
				Object o = directories.getValueAt(r, 1);
				if (o instanceof RemoteFile) {
					chdirPath = (RemoteFile) o;
					// Only one background action runs at a time. If one is still running, this
					// request is dropped rather than queued.
					if (!actionThread.isAlive()) {
						actionThread = new Thread(chdirRunnable);
						actionThread.start();
					}

				}
			} else if (obj == editFavoriteButton) {
				if (manager == null) {
					// The manager is built on first use only, then refreshed each time before it
					// is shown.
					manager = getRemoteSiteManager(frame);
				}
				manager.refresh();
				manager.setVisible(true);
				// Stored accounts are read again after the manager's setVisible returns, so the
				// favorites reflect any edits.
				sitesList();
			} else if (obj == loginButton) {

				// Show a message in the status area indicating activity
				loginLabel.setText(getStrings().getString(getStringsPrefix()+"LoginStausMessage"));
				// The login button stays disabled until loginRunnable finishes. This prevents a
				// second login thread from starting.
				loginButton.setEnabled(false);

				actionThread = new Thread(loginRunnable);
				actionThread.start();
			} else if (obj == saveDirectory) {
				e.getActionCommand();

				// Picking a trail entry changes to that folder. updateSaveDirectoryList rebuilds
				// this combo from the worker thread, and the events that rebuild fires find
				// actionThread alive, so they start no new change of folder.
				chdirPath = (RemoteFile) saveDirectory.getSelectedItem();
				if (!actionThread.isAlive()) {
					actionThread = new Thread(chdirRunnable);
					actionThread.start();
				}
			} else if (obj == upDirectory) {

				if (remote == null) {
					// Each early return clears the flag itself, because it skips the reset at the
					// end of the method.
					adjustingControls = false;
					return;
				}

				RemoteFile path = null;
				try {
					path = remote.pwd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (path == null) {
					adjustingControls = false;
					return;
				}
				// At the root "/" there is no parent, so nothing happens.
				if (path.getPath().equals("/")) {
					adjustingControls = false;
					return;
				}

				// Check for a selected cell
				int r = directories.getSelectedRow();
				// Check for unsaved rename name value

				if (r > -1 && selectedFile != null && renameNewname != null) {

					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}

				}

				if (!actionThread.isAlive()) {
					actionThread = new Thread(cdupRunnable);
					actionThread.start();
				}
			} else if (obj == newDirectory) {
				// Picks the first name not already in the table, ignoring case: "UntitledFolder",
				// then "UntitledFolder1", "UntitledFolder2", and so on. For example, with rows
				// UntitledFolder and UntitledFolder1, the first two candidates match and
				// UntitledFolder2 is chosen. With n rows, at most n candidates can be taken, so n
				// passes always end on a free name.
				String defaultName = "UntitledFolder";
				int c = 1;
				String defname = defaultName;

				int rows = directories.getRowCount();
				for (int i = 0; i < rows; i++) {
					boolean match = false;
					for (int r = 0; r < rows; r++) {
						
						Object v = directories.getValueAt(r,1);
						// Rows may hold a RemoteFile or a plain String (the placeholder or edited
						// text), so both are turned into a name for the comparison.
						String n = (v instanceof RemoteFile) ? ((RemoteFile) v).getName() : String.valueOf(v);
						if (defname.equalsIgnoreCase(n)) {
							match = true;
						}
					}
					if (!match) {
						break;
					}
					defname = defaultName + c++;
				}

				// Check for a selected cell
				int r = directories.getSelectedRow();
				// Check for unsaved rename name value

				if (r > -1 && selectedFile != null && renameNewname != null) {

					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}

				}

				// The chosen name is handed to mkdirRunnable through this shared field before the
				// thread starts.
				mkdirPath = defname;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(mkdirRunnable);
					actionThread.start();
				}
			} else if (obj == deleteDirectory) {
				// Check for a selected file or directory
				int r = directories.getSelectedRow();
				if (r >= 0) {
					// Modality is turned off while the confirmation is shown and restored after
					// it. Only an answer of 1 goes on to the delete.
					RemoteFile dir = (RemoteFile) directories.getValueAt(r, 1);
					// Ask for confirmation
					setModal(false);
					int ans = MessageDialog.showQuestionDialog(frame, deleteFolderWarningMessage, MessageDialog.NO_YES_OPTIONS, deleteFolderWarningTitle);
					setModal(true);

					if (ans == 1) {
						rmdir = dir;
						if (!actionThread.isAlive()) {
							actionThread = new Thread(rmdirRunnable);
							actionThread.start();
						}
					}
				}
			}

			// Always cleared on the normal path, so the next user event is handled.
			adjustingControls = false;
		}
	};

	/**
	 * Runs on actionThread. When remote.exists finds "index.html" (null folder argument), it asks
	 * before overwriting. res starts at 1, so without an existing site the dialog closes at once
	 * with save set to true.
	 */
	Runnable saveRunnable = new Runnable() {
		public void run() {

			int res = 1;
			if (remote.exists(null, "index.html")) {
				
				String msg = getStrings().getString(getStringsPrefix()+"OverwriteExistingSiteWarningMessage");

				setModal(false);
				res = MessageDialog.showQuestionDialog(frame, msg, MessageDialog.NO_YES_OPTIONS, getStrings().getString(getStringsPrefix()+"OverwriteExistingSiteWarningTitle"));
				setModal(true);
			}

			if (res == 1) {

				// On the MAC_10_3 platform, it waits 250 ms after the question before hiding the
				// dialog.
				if (OSTricks.getOS() == OSTricks.MAC_10_3) {

					try {
						Thread.sleep(250);
					} catch (Exception e) {

					}
				}
				closeDialog(true);
			}

		}
	};

	/**
	 * Handles the favorites combo the same way as the action listener, under the same re-entry
	 * guard.
	 */
	ItemListener itemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			// Ignore all action events while adjusting the views
			if(adjustingControls) return;
			adjustingControls = true;

			// Link the action event to a button or control
			Object obj = e.getSource();
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
				


			}

			adjustingControls = false;
		}

	};

	/**
	 * Added to the remote when the first login creates it. It mirrors server traffic into the
	 * status labels of both cards. A text longer than 30 characters is cut to its first 27 plus
	 * "...", exactly 30 characters.
	 */
	RemoteListener remoteListener = new RemoteListener() {
		public void logCommand(String s) {
			if (s.length() > 30)
				s = s.substring(0, 27) + "...";

			statusLabel.setText("> " + s);

			loginLabel.setText("> " + s);
		}

		public void logReply(String s) {
			if (s.length() > 30)
				s = s.substring(0, 27) + "...";

			statusLabel.setText(s);

			loginLabel.setText(s);
		}

		// The total is ignored here; only the running count is shown.
		public void bytesTransferred(long count, long total) {
			// Not needed here
		}

		public void bytesTransferred(long count) {

			// Shows the running byte count between the two localized text parts.
			statusLabel.setText(getStrings().getString(getStringsPrefix()+"TransferredStatusLabel") + count + getStrings().getString(getStringsPrefix()+"TransferredStatusBytes"));

			loginLabel.setText(getStrings().getString(getStringsPrefix()+"TransferredStatusLabel") + count + getStrings().getString(getStringsPrefix()+"TransferredStatusBytes"));

		}
	};

	// gui controls
	
	ToolbarButton upDirectory;
	ToolbarButton newDirectory;
	ToolbarButton deleteDirectory;
	JTable directories;

	// Fills the host, user and password fields from the given account
	private void loadSite(RemoteAccount account) {
		// The account is recorded even when it is null, and a null account leaves the fields as
		// they are. Otherwise the fields are cleared first, so any null host, user or password
		// shows as blank.
		this.account = account;
		if (this.account == null)
			return;

		hostField.setText("");
		userField.setText("");
		passField.setText("");

		String s = account.getHost();
		if (s != null)
			hostField.setText(s);

		s = account.getUser();
		if (s != null)
			userField.setText(s);

		s = account.getPassword();
		if (s != null)
			passField.setText(s);
	}

	// Shows a login error message on the event dispatch thread and waits until it is closed
	private void showLoginError(final String msg) {
		try {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(RemoteFileDialog.this, msg, connectionTitle, JOptionPane.ERROR_MESSAGE);
				}
			});
		} catch (Exception ex) {
			ErrorManager.println(ex);
		}
	}

	// Edits directory names!
	long lastMouseClick = -1;
	/**
	 * A double click opens the clicked folder. A single click on the same cell value as the
	 * previous single click starts editing its name, so a second separate click renames.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {
	     public void mouseClicked(MouseEvent event) {
	       // Consume all mouse events while adjusting the view
	    	 if(adjustingControls) {
	    		 event.consume();
	    		return;
	    	 }
	    	 adjustingControls = true;
	    	 int r = directories.getSelectedRow();	    	 
	    	 if (r >= 0) { 
	    		 Object o = directories.getValueAt(r, 1);
        		 if (event.getClickCount() == 2) {

        			 if (o instanceof RemoteFile) {
        				 chdirPath = (RemoteFile) o;
        				 if (!actionThread.isAlive()) {
        					 actionThread = new Thread(chdirRunnable);
        					 actionThread.start();
        				 }
        			 }

        		 } else {

        			 if((lastMouseClick > -1) && (lastMouseClick - System.currentTimeMillis() < 500)) {
        				 cacheObject = null;
        			 }
        			 // The first single click only caches the value. A later single click on the
        			 // same object scrolls the cell into view and opens its editor.
        			 if(cacheObject == o) {
        				 scrollToVisible(directories, r, 1);
        				 directories.editCellAt(r, 1);
        			 } else {
        				 cacheObject = o;
        			 }
        		 }
	    		 // Button states are recomputed after every handled click, since the selection may
	    		 // have changed.
	    		 updateControls();    		 	 	
	    	 }
	    	 adjustingControls = false;
	     }
	};

	KeyListener keylistener = new KeyListener() {
		
		public void keyTyped(KeyEvent arg0) {
		}

		public void keyPressed(KeyEvent e) {
			// Enter opens the selected folder instead of activating the dialog's default Save
			// button. Consuming the key keeps JTable from also moving the selection.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				openButton.doClick();        		
				e.consume();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}
	};

	TableModelListener tableModelListener = new TableModelListener() {
		// Only sets and clears the guard flag. updateDirectoryList detaches this listener while it
		// rebuilds the rows and attaches it again afterwards.
		public void tableChanged(TableModelEvent e) {
			
			// Ignore all action events while adjusting the views
			if(adjustingControls) return;
			adjustingControls = true;
			adjustingControls = false;

		}
	};
	
	/**
	 * Runs on the worker thread. It reads pwd once to bail out when there is no current directory,
	 * then rebuilds the trail on the event dispatch thread and waits for it to finish.
	 */
	private void updateSaveDirectoryList() {
		if (remote == null) {
			return;
		}

		RemoteFile remote_path = null;
		try {
			remote_path = remote.pwd();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (remote_path == null) {
			return;
		}

		final RemoteFile path = remote_path;

		// Rebuilds the folder combo as a trail of parent folders. It keeps the existing entries
		// whose path is a proper string prefix of the current directory, then appends the current
		// directory. For example, the entries /, /a, /a/b with current directory /a/c become /,
		// /a, /a/c. The last entry is always selected.
		Runnable r = new Runnable() {
			public void run() {
				try {
					RemoteFile pwd = remote.pwd();

					Vector p = new Vector();

					int c = saveDirectory.getItemCount();
					for (int i = 0; i < c; i++) {
						RemoteFile rf = (RemoteFile) saveDirectory.getItemAt(i);
						if (pwd.getPath().startsWith(rf.getPath()) && !pwd.getPath().equals(rf.getPath())) {
							p.add(rf);
						}
					}

					p.add(pwd);
					
					saveDirectory.removeAllItems();

					for (int i = 0; i < p.size(); i++) {
						saveDirectory.addItem(p.get(i));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				
				// The last entry is selected even when the rebuild failed part way, so the combo
				// still shows the newest folder it holds.
				saveDirectory.setSelectedIndex(saveDirectory.getItemCount() - 1);
				
			}
		};

		try {
			MiscAWT.runInEventDispatchThread(true, r);
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		// Called from the worker thread after the trail is rebuilt, because the up button depends
		// on the trail's length.
		updateControls();

	}

	
	// Evaluates the state of all buttons and
	// controls
	boolean canWrite = true;
	/**
	 * True when no row is selected or the folder is not writable, and false when a writable folder
	 * has a row selected.
	 */
	boolean saveMode = true;
	/**
	 * Up is enabled only when the trail has more than one entry. Delete needs a selected row in a
	 * folder that remote.canWrite(null) reports as writable. Open needs a selected row, and New
	 * needs only a writable folder. Without a remote, canWrite stays false.
	 */
	private void updateControls() {
		statusIdler.start();

		canWrite = false;
		if (remote != null) {
			canWrite = remote.canWrite(null);

		}

		if (saveDirectory.getItemCount() == 1) {
			upDirectory.setEnabled(false);
		} else {
			upDirectory.setEnabled(true);

		}

		int r = directories.getSelectedRow();
		if (r >= 0 && canWrite) {

			deleteDirectory.setEnabled(true);
			saveMode = false;
		} else {
			deleteDirectory.setEnabled(false);
			saveMode = true;
		}

		openButton.setEnabled(r >= 0);
		newDirectory.setEnabled(canWrite);

		statusIdler.stop();
	}

	/**
	 * Disabling switches off every toolbar button, Open, Save and the table. Enabling leaves the
	 * per-button rules to updateControls, then turns Save and the table back on.
	 */
	private void setAllButtonsEnabled(boolean b) {
		if (!b) {
			
			upDirectory.setEnabled(b);
			// Delete
			deleteDirectory.setEnabled(b);
			// Open
			openButton.setEnabled(b);
			// Create new					
			newDirectory.setEnabled(b);
			
		} else {

			updateControls();
		}

		saveButton.setEnabled(b);
		directories.setEnabled(b);
	}
	
	/**
	 * Called from worker threads. It clears the table on the event dispatch thread and waits,
	 * fetches the listing on the calling thread so the network call does not block the UI, then
	 * fills the table on the event dispatch thread.
	 */
	private void updateDirectoryList() {

		Runnable r1 = new Runnable() {
			public void run() {

				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}

				DefaultTableModel model = (DefaultTableModel) directories.getModel();
				// The model listener is detached while rows are removed and added, and attached
				// again after the fill.
				model.removeTableModelListener(tableModelListener);

				int rowcount = model.getRowCount();

				if (rowcount > 0) {
					// Rows are removed from last to first, so the indexes still to be removed stay
					// valid.
					for (int i = rowcount - 1; i >= 0; i--) {
						model.removeRow(i);
					}
				}

				directories.revalidate();

			}
		};

		try {
			MiscAWT.runInEventDispatchThread(true, r1);
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		try {
			final RemoteFile[] listing = remote.dir(null);

			if (listing != null) {
				Runnable r2 = new Runnable() {
					public void run() {

						DefaultTableModel model = (DefaultTableModel) directories.getModel();

						for (int i = 0; i < listing.length; i++) {
							RemoteFile rf = listing[i];

							String name = rf.getName();

							if (name.endsWith("/")) {
								name = name.substring(0, name.length() - 1);
							}

							if (rf.isDirectory()) {
								// Column 0 gets the folder or file icon and column 1 the
								// RemoteFile itself. The renderer, the editor and the handlers all
								// read column 1.
								model.addRow(new Object[] { new ImageIcon(FOLDER_IMAGE), rf });
							} else {
								model.addRow(new Object[] { FILE_ICON, rf });

							}
						}
						directories.revalidate();
					}
				};

				try {
					MiscAWT.runInEventDispatchThread(true, r2);
				} catch (Exception e) {
					ErrorManager.println(e);
				}

			}

			DefaultTableModel model = (DefaultTableModel) directories.getModel();
			model.addTableModelListener(tableModelListener);
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * The order matters here. The buttons and title strings must exist before the two cards are
	 * built, because the panels add those buttons and read those strings. The login card is also
	 * built before the browser.
	 */
	public RemoteFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
		this.frame = frame;
		
		updateTitle(null);
		
		setModal(true);
		setResizable(false);

		editFavoriteButton = new JButton(getStrings().getString(getStringsPrefix()+"EditLabel"));
		loginButton = new JButton(getStrings().getString(getStringsPrefix()+"LoginLabel"));
		saveButton = new JButton(getStrings().getString(getStringsPrefix()+"SaveLabel"));
		openButton = new JButton(getStrings().getString(getStringsPrefix()+"OpenLabel"));

		cancelLoginButton = new JButton(getStrings().getString(getStringsPrefix()+"CancelLabel"));
		cancelSaveButton = new JButton(getStrings().getString(getStringsPrefix()+"CancelLabel"));

		editFavoriteButton.addActionListener(actionListener);
		loginButton.addActionListener(actionListener);
		cancelLoginButton.addActionListener(actionListener);
		cancelSaveButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		openButton.addActionListener(actionListener);

		favoritesTitle = getStrings().getString(getStringsPrefix()+"FavoritesTitle");
		connectionTitle = getStrings().getString(getStringsPrefix()+"ConnectionTitle");
		hostTitle = getStrings().getString(getStringsPrefix()+"HostLabel");
		userTitle = getStrings().getString(getStringsPrefix()+"UsernameLabel");
		passTitle = getStrings().getString(getStringsPrefix()+"PasswordLabel");
		saveInTitle = getStrings().getString(getStringsPrefix()+"SaveInLabel");

		saveButtonTitle = getStrings().getString(getStringsPrefix()+"SaveLabel");
		openButtonTitle = getStrings().getString(getStringsPrefix()+"OpenLabel");

		deleteFolderWarningTitle = getStrings().getString(getStringsPrefix()+"DeleteDirecotryWarningTitle");
		deleteFolderWarningMessage = getStrings().getString(getStringsPrefix()+"DeleteDirecotryWarningMessage");

		editFavoriteButton.setToolTipText(getStrings().getString(getStringsPrefix()+"EditFavoritesButtonTip"));
		loginButton.setToolTipText(getStrings().getString(getStringsPrefix()+"LoginButtonTip"));
		cancelLoginButton.setToolTipText(getStrings().getString(getStringsPrefix()+"CancelLoginButtonTip"));
		saveButton.setToolTipText(getStrings().getString(getStringsPrefix()+"PublishButtonTip"));
		cancelSaveButton.setToolTipText(getStrings().getString(getStringsPrefix()+"CancelPublisingButtonTip"));
		openButton.setToolTipText(getStrings().getString(getStringsPrefix()+"OpenDirectoryButtonTip"));

		cards = new JPanel();
		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);
		
		// Building the login card also fills the favorites. That loads the first or last-used
		// account into the fields and replaces the host, user and password restored from
		// preferences.
		cards.add("login", new LoginPanel(getRootPane()));
		cards.add("browser", new Browser(getRootPane()));

		cardLayout.show(cards, "login");
		setContentPane(cards);
		
		pack();
		pack();
		// A null argument centres the dialog on the screen.
		setLocationRelativeTo(null);

	}

	/**
	 * Starts as an unstarted Thread, so isAlive() is false and the first request can start a
	 * worker.
	 */
	Thread actionThread = new Thread();
	boolean actionRunning = false;
	/**
	 * Cleared by Cancel, and cleared by the login thread on failure. While false, the login thread
	 * shows no error and does not switch to the browser card.
	 */
	boolean continueAction = true;
	/**
	 * Runs on actionThread. It stores the typed values as the last-used preferences, configures
	 * and connects the remote, and on success shows the browser card and loads the first listing.
	 * The login label and button are always reset at the end, whatever the outcome.
	 */
	Runnable loginRunnable = new Runnable() {
		public void run() {
			idler.start();

			setAllButtonsEnabled(false);

			continueAction = true;
			if (remote == null) {
				remote = getNewRemote(frame);
				remote.addRemoteListener(remoteListener);

			}

			String h = hostField.getText();
			String u = userField.getText();
			String p = new String(passField.getPassword());

			// Trailing slashes are stripped, so "myhost//" becomes "myhost". If the trimmed text
			// does not end in "/", the host is kept untrimmed.
			if (h.trim().endsWith("/")) {
				h = h.trim().replaceAll("/+$", "");
			}

			if (favorites.getSelectedIndex() != -1) {

				// The favorites combo holds JLabels built by sitesList, so the favorite's name is
				// read from the label text.
				String fav = ((JLabel) favorites.getItemAt(favorites.getSelectedIndex())).getText();
				PreferenceManager.shared.setString(getSimpleName()+".site.last", fav);
			}

			PreferenceManager.shared.setString(getSimpleName()+".host.last", h);
			PreferenceManager.shared.setString(getSimpleName()+".user.last", u);
			// The password is stored with setEncryptedString, unlike the host and user.
			PreferenceManager.shared.setEncryptedString(getSimpleName()+".pass.last", p);

			remote.setRemoteHost(h);

			String defaultDir = null;
			try {
				// The favorite's settings and default folder apply only when the typed host equals
				// the account's host. An empty default folder becomes null. Any exception here is
				// swallowed and leaves defaultDir as it stood.
				if ((account != null) && h.equals(account.getHost())) {
					account.putSettings(remote);
					defaultDir = account.getDefaultDir();
					if (defaultDir.length() <= 0) {
						defaultDir = null;
					}
				}
			} catch (java.lang.Exception cnfe) {
			}

			remote.setLogin(u, p);

			try {

			    // defaultDir may be null, and that path is passed on unchanged to connect and
			    // chdir.
			    RemoteFile defDir = RemoteFileFactory.createRemoteFile(remote.getClass(), defaultDir);
			    
				remote.connect(defDir);

				if (remote == null) {
					continueAction = false;
				} else {
					try {
						// A failed change to the default folder is only logged, and the login
						// still counts as successful.
						remote.chdir(defDir);
					} catch (Exception e2) {
						new RemoteConnectionException(getStrings().get(getStringsPrefix()+"ConnectionError",e2.getMessage()), e2).printStackTrace();
					}

				}

			} catch (Exception e) {

				// Any connection failure aborts and quits the remote, ignoring errors from quit,
				// so the next login starts on a closed connection.
				if (remote != null) {
					remote.abort();
					try {
						remote.quit();
					} catch (Exception e1) {

					}
				}

				ErrorManager.println(e);

				if (continueAction) {
					// For an unknown host that contains "/", for example "myhost/dir", the message
					// also reports the path part "dir". This points out that a path was typed into
					// the host field.
					if (e instanceof UnknownHostException) {
						if (h.indexOf("/") != -1) {
							String t = h.substring(h.indexOf("/") + 1);
							String msg = getStrings().get(getStringsPrefix()+"InvalidServer", h) + "\n\n" + getStrings().get(getStringsPrefix()+"InvalidServerPath", t);
							showLoginError(msg);
						} else {
							showLoginError(getStrings().get(getStringsPrefix()+"InvalidServer", h));
						}
					} else {
						showLoginError(getStrings().get(getStringsPrefix()+"ConnectionError",e.getMessage()));
					}
				}

				continueAction = false;
			}

			if (continueAction) {
				setAllButtonsEnabled(true);
				if (remote != null && remote.isConnected()) {
					adjustingControls = true;
					statusIdler.start();

					try {
						// The card switch waits on the event dispatch thread, so the browser card
						// is showing before the listing fills it.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								cardLayout.show(cards, "browser");
							}
						});
					} catch (Exception e) {

					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Save becomes the default button once the browser card is showing.
							// This replaces the login button set by the login panel.
							getRootPane().setDefaultButton(saveButton);
						}
					});

					updateTitle(h);
					updateSaveDirectoryList();
					updateDirectoryList();
					updateControls();

					// Syncs the publish combo with the remote's flag. Index 0 is shown when the
					// check is active and index 1 when it is ignored. The combo's listener then
					// writes the same value back.
					if (!remote.isIgnoringExistingFileCheck()) {
						publishPages.setSelectedIndex(0);
					} else {
						if (remote.isIgnoringExistingFileCheck())
							publishPages.setSelectedIndex(1);
					}

					statusIdler.stop();
					adjustingControls = false;
				}
			}

			// Update the login panel
			loginLabel.setText("");
			loginButton.setEnabled(true);

			idler.stop();
		}
	};

	/**
	 * Applies any pending rename, moves to the parent folder, refreshes the trail, the table and
	 * the buttons, then clears the rename state. The controls are re-enabled even when the remote
	 * is not connected.
	 */
	Runnable cdupRunnable = new Runnable() {
		public void run() {
			statusIdler.start();

			setAllButtonsEnabled(false);
			if (remote.isConnected()) {

				if (selectedFile != null && renameNewname != null) {

					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}

					updateDirectoryList();
				}

				try {
					remote.cdup();
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateSaveDirectoryList();
				updateDirectoryList();

				updateControls();
				selectedFile = null;
				renameNewname = null;
			}

			setAllButtonsEnabled(true);

			statusIdler.stop();
		}
	};

	RemoteFile chdirPath = null;
	/**
	 * Changes to chdirPath, which the event handlers set before starting this thread. Any name
	 * edit is ended first and any pending rename applied, so the old folder's entry is renamed
	 * before the listing is replaced.
	 */
	Runnable chdirRunnable = new Runnable() {
		public void run() {

			if (remote.isConnected()) {
				statusIdler.start();

				setAllButtonsEnabled(false);				

				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}

				if (selectedFile != null && renameNewname != null) {

					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				try {
					remote.chdir(chdirPath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateSaveDirectoryList();

				updateDirectoryList();

				setAllButtonsEnabled(true);

				updateControls();

				statusIdler.stop();
				selectedFile = null;
				renameNewname = null;
			}
		}
	};

	String mkdirPath = null;
	/**
	 * Creates the folder named by mkdirPath, then opens the new row's name for editing so the user
	 * can rename it at once.
	 */
	Runnable mkdirRunnable = new Runnable() {
		public void run() {

			if (remote.isConnected()) {
				statusIdler.start();

				setAllButtonsEnabled(false);

				// Check for unsaved rename name value

				if (selectedFile != null && renameNewname != null) {

					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/" + renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Check for a selected cell...
				int r = directories.getSelectedRow();
				// Remember the current paths to find the new folder afterwards

				int c = directories.getRowCount();
				// Snapshots the current paths, so the new folder can be found as the row whose
				// path was not there before. For example, old {/a, /b} and new {/a,
				// /UntitledFolder, /b} give row 1.
				Vector oldPaths = new Vector(c);
				for (int i = 0; i < c; i++) {
					// This cast expects every row in column 1 to hold a RemoteFile.
					oldPaths.add(((RemoteFile) directories.getValueAt(i, 1)).getPath());

				}

				try {
					remote.mkdir(null, mkdirPath);

					updateDirectoryList();

					c = directories.getRowCount();
					for (int i = 0; i < c; i++) {
						if (!oldPaths.contains(((RemoteFile) directories.getValueAt(i, 1)).getPath())) {
							r = i;
							break;
						}
					}

					// Scroll to the new cell and start editing its name
					Object o = directories.getValueAt(r, 1);
					// Caching the new row's value makes the next single click on it keep editing
					// instead of only caching it.
					cacheObject = o;
					lastMouseClick = -1;
					scrollToVisible(directories, r, 1);
					directories.editCellAt(r, 1);

				} catch (Exception e) {
					e.printStackTrace();
				}

				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};

	/**
	 * The entry in the selected row, kept up to date by SelectionListener; it is null when the row
	 * holds no RemoteFile.
	 */
	RemoteFile selectedFile;
	/**
	 * When both this and selectedFile are non-null, the folder actions rename selectedFile to this
	 * name in the current directory first. They clear both fields afterwards.
	 */
	String renameNewname;

	Runnable renameDirRunnable = new Runnable() {
		public void run() {

			// Nothing is done when no rename is pending, when the name is unchanged, or when the
			// new name is empty.
			if (selectedFile == null || renameNewname == null) {
				return;
			}

			if (selectedFile.getName().equals(renameNewname)) {
				return;
			}

			if ((renameNewname.length() == 0)) {
				return;
			}

			if (remote.isConnected()) {

				statusIdler.start();
				setAllButtonsEnabled(false);

				String pwd = null;
				try {
					remote.rename(selectedFile, pwd + "/" + renameNewname);
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			setAllButtonsEnabled(true);
			updateControls();
			statusIdler.stop();
			selectedFile = null;
			renameNewname = null;
		}
	};

	RemoteFile rmdir;

	/**
	 * Deletes the folder stored in rmdir by the delete branch, then reloads the listing and the
	 * buttons.
	 */
	Runnable rmdirRunnable = new Runnable() {
		public void run() {

			if (remote.isConnected()) {
				statusIdler.start();

				setAllButtonsEnabled(false);

				try {
					remote.rmdir(rmdir, true);
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}

				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};

	/**
	 * Holds one RemoteAccount per favorites entry, in the same order, so a combo index is also an
	 * index here.
	 */
	Vector sites = new Vector();

	// Fills the favorites list with the stored accounts and selects the last used one
	private void sitesList() {
		favorites.removeAllItems();
		sites.removeAllElements();
		sites.clear();

		Properties prefs = getStoredAccounts();
		Enumeration e = prefs.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.endsWith(".id")) {
				String n = (String) prefs.get(s);
				long id = Long.parseLong(n);
				RemoteAccount account = getRemoteAccount(id);
				if (account != null) {
					sites.add(account);
				}
			}
		}

		// Collections.sort needs the accounts to be mutually Comparable. The combo entries added
		// next follow the sorted order.
		Collections.sort(sites);

		if (!sites.isEmpty()) {
			for (int i = 0; i < sites.size(); i++) {
				RemoteAccount a = (RemoteAccount) sites.get(i);
				favorites.addItem(new JLabel(a.getName()));
			}
		}

		int index = 0;
		// The last-used favorite is found by name. When it is not found, the first site is
		// selected.
		String lastUsed = PreferenceManager.shared.getString(getSimpleName()+".site.last", null);
		if (lastUsed != null && lastUsed != "" && sites.size() > 0) {
			for (int i = 0; i < sites.size(); i++) {
				RemoteAccount ra = (RemoteAccount) sites.get(i);
				if (ra.getName().equals(lastUsed)) {
					index = i;
					break;
				}
			}
		}

		if (index < 0) {
			index = 0;
		}

		// The flag keeps the selection change from going through the listeners. loadSite is called
		// directly instead.
		adjustingControls = true;
		if (sites.size() > 0) {
			favorites.setEnabled(true);
			favorites.setSelectedIndex(index);
			loadSite((RemoteAccount) sites.get(index));
		} else {
			favorites.setEnabled(false);
		}
		adjustingControls = false;
	}

	/**
	 * Lays out, top to bottom: favorites, connection fields, status line, a filler row that takes
	 * the spare height, and the right-aligned buttons.
	 */
	private class LoginPanel extends JPanel {

		private LoginPanel(JRootPane pane) {
			super(new GridBagLayout());

			loginButton.setDefaultCapable(true);
			// Login is the default button here. The login thread switches the default to Save once
			// the browser card shows.
			pane.setDefaultButton(loginButton);

			hostField = new LocalizedTextField();
			userField = new LocalizedTextField();
			passField = new JPasswordField();
			passField.setFont(hostField.getFont());

			hostField.setToolTipText(getStrings().getString(getStringsPrefix()+"HostFieldTip"));
			userField.setToolTipText(getStrings().getString(getStringsPrefix()+"UsernameFieldTip"));
			passField.setToolTipText(getStrings().getString(getStringsPrefix()+"PasswordFieldTip"));

			// Restores the last host, user and password. favoritesPanel may then overwrite them
			// with the selected favorite.
			String s = PreferenceManager.shared.getString(getSimpleName()+".host.last", null);
			if (s != null)
				hostField.setText(s);
			s = PreferenceManager.shared.getString(getSimpleName()+".user.last", null);
			if (s != null)
				userField.setText(s);
			s = PreferenceManager.shared.getEncryptedString(getSimpleName()+".pass.last", null);
			if (s != null)
				passField.setText(s);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;

			add(favoritesPanel(), gbc);
			gbc.gridy++;

			add(connectionPanel(), gbc);
			gbc.gridy++;

			gbc.weighty = 0.0;
			add(statusPanel(), gbc);
			gbc.gridy++;

			gbc.weighty = 1.0; // extra space is down here!
			gbc.fill = GridBagConstraints.BOTH;
			JPanel ineffectual = new JPanel();
			add(ineffectual, gbc);
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;

			gbc.anchor = GridBagConstraints.EAST;
			add(buttonsPanel(), gbc);
		}

		private JPanel favoritesPanel() {
			favorites = new JComboBox();
			favorites.setRenderer( new ComboBoxRenderer() );
			
			favorites.setToolTipText(getStrings().getString(getStringsPrefix()+"FavoritesListTip"));
			sitesList();
			// The listener is added after sitesList has filled the combo, so the initial fill
			// starts no action.
			favorites.addActionListener(actionListener);

			// On the Mac, the edit button gets PadButtonUI and has its border removed.
			if (OSTricks.usingMac) {
				editFavoriteButton.setUI(new PadButtonUI());
				// Now remove the old border

				editFavoriteButton.setBorder(null);
			}

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(favoritesTitle));
			p.setPreferredSize(new Dimension(300, 50));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(favorites, gbc);

			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			p.add(editFavoriteButton, gbc);

			return p;
		}

		/**
		 * Captions sit right-aligned in column 0, and the fields stretch across column 1.
		 */
		private JPanel connectionPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(connectionTitle));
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
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;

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

			return p;
		}

		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			p.add(cancelLoginButton, gbc);

			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(loginButton, gbc);

			// This also sizes the browser card's Save button and its Cancel button, so the buttons
			// on both cards match in width.
			MiscAWT.equalizeButtons(new JComponent[] { loginButton, saveButton, cancelLoginButton, cancelSaveButton });
			return p;

		}

		private JPanel statusPanel() {
			// The activity icon is kept at 20x20 at the right, while the message label takes the
			// rest of the width.
			idler.setPreferredSize(new Dimension(20, 20));
			idler.stop();

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			p.add(loginLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(idler, gbc);
			return p;
		}
	}

	/**
	 * Lays out, top to bottom: the folder trail and toolbar, the directory table (which takes the
	 * spare height), the status icon, the publish-pages choice, and the Cancel/Open/Save buttons.
	 */
	private class Browser extends JPanel {
		private Browser(JRootPane pane) {
			super(new GridBagLayout());

			DefaultTableModel model = new DefaultTableModel() {
				// Only the name column (index 1) can be edited; the icon column cannot.
				public boolean isCellEditable(int rowIndex, int mColIndex) {
					if ((mColIndex == 0))
						return false;
					return true;
				}

			};

			// This replaces JTable's version, which would install the table header as the scroll
			// pane's column header. Here only blit scrolling and the look-and-feel border are set,
			// so no header row appears.
			directories = new JTable(model) {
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
							if (viewport == null || viewport.getView() != this) {
								return;
							}

							scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
							scrollPane.setBorder(UIManager.getBorder("Table.scrollPaneBorder"));
						}
					}
				}

			};

			directories.setCellSelectionEnabled(false);
			directories.setRowSelectionAllowed(true);

			Icon ico = new ImageIcon(FOLDER_IMAGE);
			// Each column starts with one placeholder row. This is why code reading column 1
			// checks for RemoteFile, until the first listing removes the row.
			model.addColumn("Icon", new Object[] { ico });
			model.addColumn("Name", new Object[] { "" });

			directories.setShowGrid(false);
			directories.setIntercellSpacing(new Dimension(0, 0));
			directories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			directories.getTableHeader().setResizingAllowed(false);

			directories.getTableHeader().setVisible(false);
			directories.getTableHeader().setEnabled(false);

			directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

			TableColumn col = directories.getColumnModel().getColumn(0);
			col.setPreferredWidth(20);
			col.setMinWidth(20);
			col.setMaxWidth(20);
			// The Icon class is looked up once and cached in iconClass. JTable's renderer for Icon
			// then draws column 0 as an image.
			col.setCellRenderer(directories.getDefaultRenderer((iconClass == null) ? iconClass = classForName("javax.swing.Icon") : iconClass));

			col = directories.getColumnModel().getColumn(1);
			DefaultCellEditor editor = new DefaultCellEditor(new LocalizedTextField()) {
				public Object getCellEditorValue() {

					int row = directories.getEditingRow();
					RemoteFile rf = (RemoteFile) directories.getValueAt(row, 1);
					String name = rf.getName();
					if (name.length() > 1 && name.indexOf("/") > -1) {
						if (name.endsWith("/")) {
							name = name.substring(0, name.length() - 1);
						}
						name = name.substring(name.lastIndexOf("/") + 1);
					}

					return name;
				}

			};

			editor.setClickCountToStart(99);
			// Column 1 is edited through RemoteFileTableCellEditor.
			col.setCellEditor(new RemoteFileTableCellEditor());

			col.setCellRenderer(new DefaultTableCellRenderer() {
				// Shows the RemoteFile's full name. A non-RemoteFile value shows its text, and
				// null shows as empty.
				protected void setValue(Object value) {
					if (value instanceof RemoteFile) {
						setText(((RemoteFile) value).getName());
					} else
						setText((value == null) ? "" : value.toString());
				}
			});

			Dimension dim = new Dimension(200, 150);
			directories.setPreferredScrollableViewportSize(dim);
			directories.getModel().addTableModelListener(tableModelListener);
			directories.addMouseListener(mouseAdapter);
			directories.addKeyListener(keylistener);

			// One listener watches both the row and the column selection models, so every change
			// updates selectedFile.
			SelectionListener listener = new SelectionListener(directories);
			directories.getSelectionModel().addListSelectionListener(listener);
			directories.getColumnModel().getSelectionModel().addListSelectionListener(listener);

			JScrollPane scroll = new JScrollPane(directories);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scroll.setBackground(Color.white);
			scroll.getViewport().setBackground(Color.white);

			// Make the Save button the default action
			saveButton.setDefaultCapable(true);

			// Create the config and put all the panels and
			// GUI controls into this panel
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			add(controlsPanel(), gbc);
			gbc.gridy++;

			gbc.weighty = 1.0;
			add(scroll, gbc);
			gbc.gridy++;

			gbc.weighty = 0.0;
			add(statusPanel(), gbc);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;

			gbc.anchor = GridBagConstraints.CENTER;
			add(menuPanel(), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;

			gbc.anchor = GridBagConstraints.EAST;
			add(buttonsPanel(), gbc);
		}

		/**
		 * Tracks the selected entry in the shared selectedFile field for the rename logic.
		 */
		public class SelectionListener implements ListSelectionListener {
			JTable table;

			// It is necessary to keep the table since it is not possible
			// to determine the table from the event's source
			SelectionListener(JTable table) {
				this.table = table;

			}

			public void valueChanged(ListSelectionEvent e) {
				// If cell selection is enabled, both row and column change
				// events are fired

				if (e.getSource() == table.getSelectionModel() && table.getRowSelectionAllowed()) {
					// Row selection changed
					int first = e.getFirstIndex();
					int last = e.getLastIndex();

				} else if (e.getSource() == table.getColumnModel().getSelectionModel() && table.getColumnSelectionAllowed()) {
					// Column selection changed
					int first = e.getFirstIndex();
					int last = e.getLastIndex();

				}

				// The file is taken from the currently selected row.
				int sel = table.getSelectedRow();
				// Guards against a selected index that is out of range. A placeholder or edited
				// String row gives null.
				Object o = (sel >= 0 && sel < table.getRowCount()) ? table.getValueAt(sel, 1) : null;
				selectedFile = (o instanceof RemoteFile) ? (RemoteFile) o : null;

				if (e.getValueIsAdjusting()) {
					// The mouse button has not yet been released
				}
			}
		}

		/**
		 * Edits only the last segment of a path. "/docs/site/" shows as "site", while a
		 * one-character name such as "/" is kept as it is. When editing stops, JTable writes the
		 * returned text into the model, so the cell holds a String until the next listing replaces
		 * it.
		 */
		public class RemoteFileTableCellEditor extends AbstractCellEditor implements TableCellEditor {
			JComponent component = new LocalizedTextField();

			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

				RemoteFile rf = (RemoteFile) value;
				String name = rf.getName();

				if (name.length() > 1 && name.indexOf("/") > -1) {
					if (name.endsWith("/")) {
						name = name.substring(0, name.length() - 1);
					}
					name = name.substring(name.lastIndexOf("/") + 1);
				}

				((JTextField) component).setText(name);

				return component;
			}

			public Object getCellEditorValue() {

				return ((JTextField) component).getText();
			}

		}

		private JPanel controlsPanel() {
			saveDirectory = new JComboBox();
			saveDirectory.addActionListener(actionListener);

			// Draws each trail entry with its folder or file icon and its last path segment.
			// "/a/b" shows as "b", and "/" stays "/".
			saveDirectory.setRenderer(new ComboBoxRenderer() {

				int alignment = LEFT;
				Border border = BorderFactory.createEmptyBorder(2, 2, 2, 2);
				
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					setHorizontalAlignment(alignment);

					if (isSelected) {
						setBackground(list.getSelectionBackground());
						setForeground(list.getSelectionForeground());
					} else {
						setBackground(list.getBackground());
						setForeground(list.getForeground());
					}

					if (value instanceof JLabel) {
						setIcon(((JLabel) value).getIcon());
						setText(((JLabel) value).getText());
					} else if (value instanceof RemoteFile) {
						RemoteFile rf = (RemoteFile) value;
						if (rf.isDirectory()) {
							setIcon(FOLDER_ICON);
						} else {
							setIcon(FILE_ICON);
						}

						String name = rf.getName();
						if (name.length() > 1 && name.indexOf("/") > -1) {
							if (name.endsWith("/")) {
								name = name.substring(0, name.length() - 1);
							}
							name = name.substring(name.lastIndexOf("/") + 1);
						}

						setText(name);
					}

					setBorder(border);

					return this;
				}
			});

			// The toolbar icons are loaded as resources relative to this class, which is looked up
			// once and cached in dialogClass.
			ImageIcon upIcon = ImageUtilities.getIcon(((dialogClass == null) ? dialogClass = classForName("com.t4l.io.remote.RemoteFileDialog") : dialogClass).getResource("resources/upFolderIcon_win.png"));
			ImageIcon newIcon = ImageUtilities.getIcon(((dialogClass == null) ? dialogClass = classForName("com.t4l.io.remote.RemoteFileDialog") : dialogClass).getResource("resources/newFolderIcon_win.png"));
			ImageIcon delIcon = ImageUtilities.getIcon(((dialogClass == null) ? dialogClass = classForName("com.t4l.io.remote.RemoteFileDialog") : dialogClass).getResource("resources/deleteFolderIcon_win.png"));
			
			upDirectory = new ToolbarButton(upIcon, "");
			newDirectory = new ToolbarButton(newIcon, "");
			deleteDirectory = new ToolbarButton(delIcon, "");

			upDirectory.addActionListener(actionListener);
			newDirectory.addActionListener(actionListener);
			deleteDirectory.addActionListener(actionListener);

			saveDirectory.setToolTipText(getStrings().getString(getStringsPrefix()+"DirectoryNavgationListTip"));
			upDirectory.setToolTipText(getStrings().getString(getStringsPrefix()+"UpDirectoryButtonTip"));
			newDirectory.setToolTipText(getStrings().getString(getStringsPrefix()+"CreateNewDirectoryButtonTip"));
			deleteDirectory.setToolTipText(getStrings().getString(getStringsPrefix()+"DeleteCurrentDirectoryButtonTip"));

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;

			p.add(new JLabel(saveInTitle), gbc);

			gbc.gridx++;

			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 3, 0, 3);
			p.add(saveDirectory, gbc);

			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.NONE;
			Toolbar wee = new Toolbar(0);
			wee.add(upDirectory);
			wee.add(newDirectory);
			wee.add(deleteDirectory);
			p.add(wee, gbc);

			return p;
		}

		/**
		 * Cancel sits at the left, Open in the centre and Save at the right.
		 */
		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			p.add(cancelSaveButton, gbc);

			gbc.gridx++;
			gbc.anchor = GridBagConstraints.CENTER;
			p.add(openButton, gbc);

			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(saveButton, gbc);

			MiscAWT.equalizeButtons(new JComponent[] { loginButton, saveButton, cancelLoginButton, cancelSaveButton, openButton });
			return p;

		}

		/**
		 * An empty panel takes the width, which pushes the activity icon to the right edge.
		 */
		private JPanel statusPanel() {
			statusIdler.setPreferredSize(new Dimension(20, 20));
			statusIdler.stop();

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			p.add(new JPanel(), gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(statusIdler, gbc);

			return p;
		}

		private JPanel menuPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBackground(MiscAWT.getDarkenedBackgroundColor());
			p.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor()));

			String publishLabel = getStrings().getString(getStringsPrefix()+"PublishLabel");
			String changedPagesItem = getStrings().getString(getStringsPrefix()+"ChangedPages");
			String allPagesItem = getStrings().getString(getStringsPrefix()+"AllPages");

			JLabel l = new JLabel(publishLabel);
			l.setOpaque(false);
			publishPages = new JComboBox();
			publishPages.setOpaque(false);
			// Adding changed pages first and all pages second fixes the 0/1 indexes that
			// loginRunnable uses.
			publishPages.addItem(changedPagesItem);
			publishPages.addItem(allPagesItem);
			publishPages.setSelectedIndex(0);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			p.add(l, gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;

			p.add(publishPages, gbc);

			// The listener is added after the first selection, so that selection does not reach
			// the remote before any login has created it.
			publishPages.addActionListener(actionlistener);

			return p;

		}

	}

	/**
	 * Set by closeDialog and read by getResult to decide whether to keep the connection.
	 */
	boolean save = false;

	/**
	 * Hides the dialog, which returns control to whoever called setVisible(true) on this modal
	 * dialog. It records whether the user chose to save.
	 */
	public void closeDialog(boolean save) {
		this.save = save;
		setVisible(false);
	}

	/**
	 * Call after the dialog closes. Without a save, it quits the connection (ignoring errors),
	 * clears remote and returns null. After a save, it returns the still-connected remote.
	 */
	public Remote getResult() {
		if ((!save) && (remote != null)) {
			try {
				remote.quit();
			} catch (Exception q) {
			}
			remote = null;
		}

		setVisible(false);
		return remote;
	}

	/**
	 * Deferred with invokeLater, so it can be called from any thread. It returns without scrolling
	 * when the cell is already fully shown or the table is not inside a viewport.
	 */
	public void scrollToVisible(final JTable table, final int rowIndex, final int vColIndex) {

		Runnable r = new Runnable() {
			public void run() {

				if (isCellVisible(table, rowIndex, vColIndex)) {
					return;
				}

				if (!(table.getParent() instanceof JViewport))
					return;

				JViewport viewport = (JViewport) table.getParent();
				viewport.updateUI();

				// This rectangle is relative to the table where the
				// northwest corner of cell (0,0) is always (0,0).
				Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

				// The location of the view relative to the table
				Point pt = viewport.getViewPosition();

				// Translate the cell location so that it is relative
				// to the view, assuming the northwest corner of the
				// view is (0,0)
				rect.setLocation(rect.x - pt.x, rect.y - pt.y);

				// Scroll the area into view
				viewport.scrollRectToVisible(rect);

			}
		};
		SwingUtilities.invokeLater(r);

	}

	/**
	 * The cell rectangle is moved into the viewport's coordinates and must fit entirely inside the
	 * visible extent. For example, with view position y=100 and a cell at y=300 of height 16, the
	 * shifted y is 200. That lies outside a 150-pixel-high extent, so the result is false.
	 */
	public boolean isCellVisible(final JTable table, int rowIndex, int vColIndex) {

		if (!(table.getParent() instanceof JViewport))
			return false;

		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the view relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		Rectangle r2 = new Rectangle(viewport.getExtentSize());

		return (r2.contains(rect));

	}
	
	 // Last clicked cell value, used to start editing on a second single click
	 Object cacheObject;
	 
	/**
	 * Turns a missing class into a NoClassDefFoundError that keeps the ClassNotFoundException as
	 * its cause.
	 */
	static Class classForName(String className) {
	    try {
		return Class.forName(className);
	    } catch (ClassNotFoundException e) {
		throw (NoClassDefFoundError)
		new NoClassDefFoundError().initCause(e);
	    }
	}
	/**
	 * Both fields start null and are filled by classForName on first use, then reused.
	 */
	static Class iconClass;
	static Class dialogClass;


}
