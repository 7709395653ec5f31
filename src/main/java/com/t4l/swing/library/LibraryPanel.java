/*
 * Abstract Swing panel that browses media libraries: a home level of special folders (preset media
 * directories, directories listed in roaming preferences, remote library objects and folders added
 * at run time), the contents of a chosen folder, search results, or a camera preview card.
 * Navigation, search and view changes all go through populateList, which cancels the running
 * UpdateListThread and starts a new one. That thread lists or searches off the event thread and
 * hands labels to the event thread in batches through needToAddVector. specialFolders,
 * specialFoldersParents and ignoredFolders are rebuilt together by _buildFolders and read by
 * navigation, search and control updates. Activating an item either opens it as a folder or passes
 * its object to fileSelected, which adds visual members to the frame on a background thread, while
 * dragging builds a Transferable through createTransferable.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.swing.DragList;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.Transition;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Several fields below are read and written both on the event thread and on the worker threads
 * started by buildFolders, populateList and the connection tests; only synchronizationLock and
 * needToAddVector are used as locks.
 */
public abstract class LibraryPanel extends JPanel implements Localizable{

	/**
	 * Roaming preference key holding the last chosen view mode; getViewMode reads it lazily and
	 * setViewMode writes it.
	 */
	public static String MODE_KEY = "librarypanel.iconmode";

	Strings labelstrings = null;
	/**
	 * Captions for addSticker, switched by the list selection listener between opening a container
	 * and adding an item; updateLocale reloads these and the two error messages below.
	 */
	String OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
	String ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
	/**
	 * Connection error texts appended, each at most once, to the ConnectionPanel message when a
	 * remote library test reports the service unreachable.
	 */
	String PICS_CONNECTION_ERROR = Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage1") + "\n\n" +
								   Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage2");
	String MEDIASERVER_CONNECTION_ERROR = Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage1") + "\n\n" +
								   Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage2");
	/**
	 * Set by setEnabled; updateControls and updateSearchOptions combine most of their enable
	 * decisions with it.
	 */
	boolean controlsEnabled = true;

	protected ApplicationFrame frame;
	DocumentManager doc;
	SelectionModel selectionModel;
	/**
	 * Sentinel for the home level; populateList and run_update compare it by identity, so only
	 * this exact string instance counts, and like null it loads the special-folder list.
	 */
	static String HOME_KEY = "home";
	ToolbarButton homeButton;
	ToolbarButton backButton;
	ToolbarButton browseButton;
	ToolbarButton cameraButton;

	protected JPanel cardPanel;
	protected JScrollPane scrollingList;
	protected DragListSticker list;
	ConnectionPanel conPanel;
	ImageySortedListModel model;
	Comparator defaultComparator;
	protected ResourceLabelListCellRenderer listCellRenderer;
	String[] groups;

	/**
	 * currentDirectory is what the list shows (null at home, a ResourceObject or a LibraryQuery);
	 * lastDirectory is the one before it and scopes the query when the spelling retry reruns a
	 * search; homeDirectory is reset to null on each home load.
	 */
	public Object currentDirectory = null;
 	Object lastDirectory = null;
	Object homeDirectory = null;

	JLabel searchLabel = new JLabel(Strings.Get("LibraryPanel.SearchLabel") + ":");
	protected JTextField searchField;
	protected JButton searchButton;
	protected ImageIcon searchIcon;
	protected ImageIcon cancelIcon;
	JLabel scrollHeader;

	/**
	 * Top-level entries shown at home and searched by queries; rebuilt by _buildFolders, extended
	 * by addSpecialFolder and by the Pics4Learning test thread.
	 */
	protected Vector specialFolders = new Vector();

	/**
	 * specialFoldersParents holds the parents of the special folders so getParentObject stops Back
	 * navigation there; ignoredFolders holds preset folders whose key is switched off, used to
	 * suppress same-named media server categories; specialFoldersTable caches resource objects by
	 * key or path so rebuilds reuse them.
	 */
	protected Vector specialFoldersParents = new Vector();
	protected Vector ignoredFolders = new Vector();
	protected Hashtable specialFoldersTable = new Hashtable();

	/**
	 * Accepts graphic files plus names ending in txt or rtf, under the localized description of
	 * supported types.
	 */
	FilenameFilter combinedFilter = new CombinedFilenameFilter(
		new FilenameFilter[]{
			Tech4Learning.getGraphicFileFilter(),
			new SuffixFileFilter(
				new String[]{
					"txt",
					"rtf",
				}),
		},
		Strings.Get("LibraryPanel.SupportedTypesFilter")
	);

	/**
	 * True while an update runs; run_update sets it and cancelAction clears it, and the search
	 * button reads it to act as Cancel instead of Search.
	 */
	boolean continuePopulation = true;
	JButton addSticker;
	int DEFAULT_ICON_SIZE = 32;

	/**
	 * Serializes the bodies of run_update, so a new update thread waits for a cancelled one to
	 * leave before clearing the list.
	 */
	private final Object synchronizationLock = new Object();
	protected DVCameraLibraryObject cameraLibraryObject;
	private JPanel cameraPanel;

	/**
	 * Counter raised around programmatic changes to the view menu items; actionListener returns at
	 * once while it is above zero so those changes are not handled as user choices.
	 */
	int adjustingControls = 0;

	/**
	 * Single dispatcher for the toolbar buttons, the add button, list activation, resource labels
	 * and the view menu items; sources are told apart by identity, so a new control must be
	 * handled here as well as registered.
	 */
	protected ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			if(adjustingControls > 0) return;
			if(e.getSource() == addSticker){
				itemSelected(null);
			}else if(e.getSource() == list){
				itemSelected(null);
			}else if(e.getSource() instanceof LibraryResourceLabel){
				String c = e.getActionCommand();
				LibraryResourceLabel lfl = (LibraryResourceLabel)e.getSource();

				// A label action whose command is exactly "play " followed by the label text does
				// nothing here; any other label action activates the selected item.
				if(c.equals("play " + lfl.getText())){
				}else{
					itemSelected(null);
				}
			}else if(e.getSource() == backButton){
				// Back loads the parent chosen by getParentObject, which is null at a
				// special-folder boundary and so leads home.
				populateList(getBackButtonObject());
			}else if(e.getSource() == homeButton){
				populateList(null);
			}else if(e.getSource() == searchButton){
				// While an update runs the button shows the cancel icon and cancels it; otherwise
				// it starts a query scoped to the current directory, ignoring empty text.
				if(continuePopulation){
					cancelAction(currentUpdateThread, true);
				}else{
					String t = searchField.getText();
					if(t!= null && t.length() > 0){
						scrollHeader.setText(" ");
						populateList(makeLibraryQuery(t, currentDirectory), true);
					}
				}
			}else if(e.getSource() == browseButton){
				File f = browseForFile();
				if(f != null){
					fileSelected(f.getName(), f, null);
				}
			}else if(e.getSource() == cameraButton){
				// The camera button toggles: deselected returns home, selected loads the camera
				// object, which run_update shows on the camera card.
				if(!cameraButton.isSelected()){
					populateList(null);
				}else{
					populateList(cameraLibraryObject);
				}
			}else if(e.getSource() == viewListItem){
				// Menu items act as a radio pair; each choice sets both check marks before
				// switching the mode.
				viewListItem.setSelected(true);
				viewIconsItem.setSelected(false);
				setViewMode(ResourceLabelListCellRenderer.LIST_MODE);
			}else if(e.getSource() == viewIconsItem){
				viewListItem.setSelected(false);
				viewIconsItem.setSelected(true);
				setViewMode(ResourceLabelListCellRenderer.ICON_MODE);
			}
		}
	};

	protected Color bkgnd;

	/**
	 * Re-reads the localized texts, clears the cached resource objects so later folder builds
	 * recreate them, then reloads the home level.
	 */
	public void updateLocale(Locale locale){
		Strings.getDefaultStrings().setLocale(locale);
		OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
		ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
		PICS_CONNECTION_ERROR = Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage1") + "\n\n" +
		   Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage2");
		MEDIASERVER_CONNECTION_ERROR = Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage1") + "\n\n" +
		   Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage2");
		searchLabel.setText(Strings.Get("LibraryPanel.SearchLabel") + ":");
		searchButton.setToolTipText(Strings.Get("LibraryPanel.SearchButtonTooltip"));

		homeButton.setToolTipText(Strings.Get("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(Strings.Get("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(Strings.Get("LibraryPanel.BrowseButtonTooltip"));
		if(viewMenu != null){
			viewMenu.setText(Strings.Get("LibraryPanel.ViewMenu"));
			viewListItem.setText(Strings.Get("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem.setText(Strings.Get("LibraryPanel.ViewMenuItemIconView"));
		}
		specialFoldersTable.clear();
		populateList(null);
	}

	protected abstract String getRegCode();

	protected abstract FilenameFilter getSupportedFilenameFilter();

	/**
	 * Brings up a File Dialog for a user to select a file from disk.
	 */
	protected File browseForFile(){
		// Cancelling the dialog returns null.
		Window window = SwingUtilities.getWindowAncestor(this);
		// The dialog is parented to this panel's window and filtered by the subclass's supported
		// filter.
		File file = MiscFileDialog.openFileDialog( null, window, getSupportedFilenameFilter(), Strings.Get("LibraryPanel.FileChooser") );
		if(file == null){
			return null;
		}
		return file;
	}

	private Object getBackButtonObject(){
		return getParentObject(currentDirectory);
	}

	/**
	 * Returns the object a Back step should show, or null for home. Only ResourceObjects have
	 * parents, and an exception from getParentObject counts as none. A parent is returned when it
	 * is itself a special folder, or when it wraps an object and is not among the special folders'
	 * parents, matched by equals against the parent or its object. Example: in a subfolder of a
	 * preset folder the preset folder comes back; in the preset folder itself its parent is a
	 * special-folder parent, so null.
	 */
	public Object getParentObject(Object obj){
		if(obj != null){
			ResourceObject parent = null;
			if(obj instanceof ResourceObject){
				try{
					parent = ((ResourceObject)obj).getParentObject();
				}catch(Exception e){
					e.printStackTrace();
					parent = null;
				}
			}
			boolean parentIsSpecialFolder = (parent != null && (specialFolders.contains(parent) || specialFolders.contains(parent.getObject())));
			if(parentIsSpecialFolder) return parent;
			if((parent != null && parent.getObject() != null) && !specialFoldersParents.contains(parent) && !specialFoldersParents.contains(parent.getObject())){
				return parent;
			}
		}
		return null;
	}

	/**
	 * Recomputes enabled and visible state of each control from the current directory, camera mode
	 * and loading state; any exception, as when fields are still unset during construction, is
	 * swallowed.
	 */
	private void updateControls(){
		try{
			boolean directoryButtonsEnabled = controlsEnabled && currentDirectory != null && !currentDirectory.equals(homeDirectory);
			// With exactly one special folder the home load lists that folder's children directly,
			// so when the current directory has no Back target the view is the same as home and
			// Home and Back are disabled.
			if(directoryButtonsEnabled && (specialFolders.size() == 1) && !(currentDirectory instanceof LibraryQuery) && getBackButtonObject() == null){
				directoryButtonsEnabled = false;
			}

			searchField.setEnabled(controlsEnabled && specialFolders != null && !specialFolders.isEmpty());
			searchButton.setEnabled(controlsEnabled && specialFolders != null && !specialFolders.isEmpty());
			searchButton.setIcon(searchIcon);

			browseButton.setEnabled(controlsEnabled);

			// Camera visibility changes only after the camera test has run; until then the button
			// keeps its previous visibility.
			if(cameraLibraryObject != null && cameraLibraryObject.isTested()){
				cameraButton.setVisible(allowDVCamera() && !cameraLibraryObject.isMissing());
			}
			cameraButton.setEnabled(controlsEnabled);
			cameraButton.setSelected(isCameraMode());

			// enable the home button if the user has gone beyond the special directories
			// or if we are in Camera mode.
			homeButton.setEnabled(directoryButtonsEnabled || isCameraMode());
			backButton.setEnabled(directoryButtonsEnabled || isCameraMode());

			// While a query is loading, navigation and browsing are disabled; cancelAction clears
			// loadObject when the load ends and refreshes the controls again.
			if(loadObject instanceof LibraryQuery){
				cameraButton.setEnabled(false);
				homeButton.setEnabled(false);
				backButton.setEnabled(false);
				browseButton.setEnabled(false);
			}

			if(directoryButtonsEnabled){
				String cdir = "";
				if(currentDirectory instanceof ResourceObject){
					cdir = ((ResourceObject)currentDirectory).getName();
				}else if(currentDirectory instanceof LibraryQuery){
					cdir = Strings.Get("LibraryPanel.SearchResultLabel") + " " + ((LibraryQuery)currentDirectory).getQuery();
				}
				// A directory name longer than 40 characters is replaced by a single space rather
				// than shortened.
				if(cdir != null && cdir.length() > 40){
					cdir = " ";
				}
				scrollHeader.setText(cdir);
			}else{
				scrollHeader.setText(" ");
			}

		}catch(Exception e){
			// means we are initializing
		}
	}

	boolean layedout = false;

	/**
	 * The first layout pass with a visible viewport width above zero runs update(), because
	 * createLabel sizes icon-mode labels from that width; later passes only lay out, and
	 * exceptions from the superclass layout are ignored.
	 */
	public void doLayout(){
		if(!layedout){
			double w = scrollingList.getViewport().getVisibleRect().getWidth();
			if(w > 0){
				update();
				layedout = true;
			}
		}
		try{
			super.doLayout();
		}catch(Exception e){}

	}

	/**
	 * Updates the display of the <code>LibraryPanel</code> with any new media added
	 * to the library folders specified during construction.
	 */
	public void update(){
		update(false);
	}

	/**
	 * Updates the display of the <code>LibraryPanel</code> with any new media added
	 * to the library folders specified during construction.
	 */
	public void update(boolean force){
		// Resets the cached view mode so the preference is read again, rebuilds the special
		// folders through MiscAWT.runOffEventDispatchThread, refreshes the renderer, reloads the
		// current directory and fires "lists.updated" with the start and end times in milliseconds
		// as old and new values.
		long start = System.currentTimeMillis();
		viewMode = -1;
		MiscAWT.runOffEventDispatchThread(true, foldersRunnable);
		updateListCellRenderer();
		populateList(currentDirectory, force);
		updateControls();
		firePropertyChange("lists.updated", start, System.currentTimeMillis());
	}

	/**
	 * Ensures that the list element rendering matches the users preference.
	 */
	protected void updateListCellRenderer(){}

	/**
	 * Updates the List to display in List or Icon mode.
	 */
	private void updateListMode(){
		// Icon mode wraps cells horizontally, list mode stacks them; a fixed cell height of -1
		// lets each cell size itself, and the menu items are synced under the adjustingControls
		// guard.
		int mode = getViewMode();
		if(mode == ResourceLabelListCellRenderer.ICON_MODE){
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		}else{
			list.setLayoutOrientation(JList.VERTICAL);
		}
		updateListCellRenderer();
		listCellRenderer.setMode(mode);

		list.setFixedCellHeight(-1);
		list.updateUI();

		if(viewListItem != null && viewIconsItem != null){
			adjustingControls++;
			viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
			adjustingControls--;
		}
	}

	/**
	 * Shared by update and buildFolders; buildingFolders lets buildFolders skip starting a second
	 * build thread while one is running.
	 */
	Runnable foldersRunnable = new Runnable(){
		public void run(){
			buildingFolders = true;
			_buildFolders();
			buildingFolders = false;
		}
	};

	boolean buildingFolders = false;

	private void buildFolders(){

		if(buildingFolders) return;
		Thread t = new Thread(foldersRunnable, "Building Library");
		t.start();

	}

	/**
	 * Synchronized on the panel so two builds cannot interleave their clearing and adding. Clears
	 * the three folder lists, lets buildSpecialFolders refill them, then re-adds each permanent
	 * folder from addedSpecialFolders. Search controls are refreshed on the event thread, directly
	 * or through invokeLater.
	 */
	private synchronized void _buildFolders(){
		specialFolders.clear();
		specialFoldersParents.clear();
		ignoredFolders.clear();
		try{
			buildSpecialFolders();
			for(int i = 0; i < addedSpecialFolders.size(); i++){
				addSpecialFolder((ResourceObject)addedSpecialFolders.get(i), true);
			}
		}catch(Exception e){
			ErrorManager.println(e);
		}
		if(SwingUtilities.isEventDispatchThread()){
			updateSearchOptions();
		}else{
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					updateSearchOptions();
				}
			});
		}
	}

	/**
	 * Search stays disabled while there are no special folders, since a query searches only those
	 * and the media server root.
	 */
	private void updateSearchOptions(){
		if(searchLabel != null){
			searchLabel.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		}
		if(searchField != null){
			searchField.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		}
		if(searchButton != null){
			searchButton.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		}
	}

	/**
	 * Runs a full update first so the answer reflects the current folders; true when any special
	 * folder exists or the camera key is allowed.
	 */
	public boolean isAvailable(){
		update();
		return specialFolders.size() > 0 || allowDVCamera();
	}

/* ########### Folder Configuration ########## */
	boolean allowSearching = true;
	boolean shouldShowPics = true;
	boolean launchedPicsConnectionUpdateThread = false;

	/**
	 * Answers false until Pics4Learning has been tested, launching a test thread meanwhile. If
	 * unreachable, the error text is appended to the connection message unless already present. If
	 * reachable, the thread polls every 50 ms until the current update thread ends, then either
	 * adds the cached or new library object to the special folders while a directory is open,
	 * leaving the view alone, or at home schedules update(true) on the event thread so it shows at
	 * once. Once tested, the answer is Pics4Learning.isAvailable().
	 */
	private final boolean isShouldShowPics(){
		if(!Pics4Learning.isTested()){
			if(!launchedPicsConnectionUpdateThread){
				launchedPicsConnectionUpdateThread = true;
				Thread test = new Thread("Pics4Learning"){
					public void run(){
						if(!Pics4Learning.isAvailable()){
							String cmsg = conPanel.getMsg();
							if(cmsg == null) cmsg = "";
							if(cmsg.indexOf(PICS_CONNECTION_ERROR) == -1){
								cmsg = cmsg + PICS_CONNECTION_ERROR;
							}
							LibraryPanel.this.conPanel.setMsg(cmsg);
						}else{

							while(currentUpdateThread != null && currentUpdateThread.isAlive()){
								// try to wait for the update thread to complete
								// then update so that pics4learning is included.
								try{
									Thread.sleep(50);
								}catch(InterruptedException e1){
									Thread.yield();
								}
							}
							if(currentDirectory != null && currentDirectory != HOME_KEY){
								ResourceObject lo = null;
								if(specialFoldersTable.get("pics.library.object") != null){
									lo = (ResourceObject)specialFoldersTable.get("pics.library.object");
								}else{
									lo = new Pics4LearningLibraryObject(LibraryPanel.this);
									specialFoldersTable.put("pics.library.object", lo);
								}
								specialFolders.add(lo);
								Object parent = lo.getParentObject();
								if(!specialFoldersParents.contains(parent)){
									specialFoldersParents.add(parent);
								}
							}else{
								Runnable u = new Runnable(){
									public void run(){
										update(true);
									}
								};

								Thread.yield();
								SwingUtilities.invokeLater(u);
							}
						}
					}
				};
				test.start();
				launchedPicsConnectionUpdateThread = false;
			}
			return false;

		}else{
			return Pics4Learning.isAvailable();
		}
	}

	boolean shouldShowMediaServer = true;
	boolean launchedMediaServerConnectionUpdateThread = false;

	/**
	 * Same pattern as isShouldShowPics for MediaServer, except that on success it schedules
	 * update(true) wherever the panel is; buildSpecialFolders then lists the server's categories
	 * because the server now counts as tested.
	 */
	private final boolean isShouldShowMediaServer(){
		if(!MediaServer.isTested()){
				if(!launchedMediaServerConnectionUpdateThread){
				launchedMediaServerConnectionUpdateThread = true;
				Thread test = new Thread("Tech4Learning Media Server"){
					public void run(){
						if(!MediaServer.isAvailable()){
							String cmsg = conPanel.getMsg();
							if(cmsg == null) cmsg = "";
							if(cmsg.indexOf(MEDIASERVER_CONNECTION_ERROR) == -1){
								cmsg = cmsg + MEDIASERVER_CONNECTION_ERROR;
							}
							LibraryPanel.this.conPanel.setMsg(cmsg);
						}else{

							while(currentUpdateThread != null && currentUpdateThread.isAlive()){
								// try to wait for the update thread to complete
								// then update so that Library is included.
								try{
									Thread.sleep(50);
								}catch(InterruptedException e1){
									Thread.yield();
								}
							}
								Runnable u = new Runnable(){
									public void run(){
										update(true);
									}
								};

								Thread.yield();
								SwingUtilities.invokeLater(u);
						}
					}
				};
				test.start();
				launchedMediaServerConnectionUpdateThread = false;
			}

			return false;

		}else{
			return MediaServer.isAvailable();
		}
	}

	/**
	 * Read by the constructor to decide whether the search panel is built.
	 */
	protected boolean allowSearching(){
		return true;
	}

	/**
	 * Read by the constructor to decide whether the browse button is added to the toolbar.
	 */
	protected boolean allowBrowsing(){
		return true;
	}

	/**
	 * The key must pass shouldAddKey before any connection test is started.
	 */
	protected boolean allowPics4Learning(){
		if(shouldAddKey(KEY_PICS4LEARNING)){
			return isShouldShowPics();
		}else{
			return false;
		}
	}

	protected boolean allowMediaServer(){
		if(shouldAddKey(KEY_MEDIASERVER)){
			return isShouldShowMediaServer();
		}else{
			return false;
		}
	}

	/**
	 * When true, buildSpecialFolders lists the media server's top-level children among the home
	 * entries.
	 */
	protected boolean addMediaServerToRoot(){
		return true;
	}

	/**
	 * Names the server root for a resource: "activities" or "tutorials" when the resource or one
	 * of its ancestors matches, otherwise "library".
	 */
	protected String getMediaServerRoot(ResourceObject resourceObject){
		String specialObject = mediaRootTest(resourceObject);
		if(specialObject != null) return specialObject;
		return "library";
	}

	/**
	 * Walks up the parent chain recursively until a match or a null parent. A File equal to
	 * activitiesRoot gives "activities"; a directory named tutorials in any letter case gives
	 * "tutorials". Example: Tutorials/Intro/step.txt tests step.txt, then Intro, then Tutorials,
	 * which matches. activitiesRoot is set only after getMediaFile has been asked for the
	 * activities key.
	 */
	private String mediaRootTest(ResourceObject resourceObject){
		if(resourceObject == null) return null;
		Object object = resourceObject.getObject();
		if(object instanceof File && activitiesRoot != null && activitiesRoot.equals(object)){
			return "activities";
		}else if(object instanceof File){
			File f = (File)object;
			if(f.isDirectory() && f.getName().equalsIgnoreCase("tutorials")){
				return "tutorials";
			}
		}
		return mediaRootTest(resourceObject.getParentObject());
	}

	/**
	 * Both this and allowITunes need the key enabled and the matching utility to report the
	 * application present.
	 */
	protected boolean allowIPhoto(){
		if(shouldAddKey(KEY_IPHOTO)){
			return IPhotoUtilities.isIPhotoAvailable();
		}else{
			return false;
		}
	}

	protected boolean allowITunes(){
		if(shouldAddKey(KEY_ITUNES)){
			return ITunesUtilities.isITunesAvailable();
		}else{
			return false;
		}
	}
	/**
	 * Only the preference and key list decide here; whether a camera is attached is tested
	 * separately through cameraLibraryObject.
	 */
	protected boolean allowDVCamera(){
		return shouldAddKey(KEY_DVCAMERA);
	}

	/**
	 * Returns an instance of DVCameraLibraryObject for controlling a Digital Video camera connected to the machine.
	 */
	protected DVCameraLibraryObject getCameraLibraryObject(){
		// Created lazily with a 160 by 120 preview size; the camera card and cameraButton both use
		// this single instance.
		if(cameraLibraryObject == null) cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160, 120), true, false);
		return cameraLibraryObject;
	}

	/**
	 * A URL counts as a query when its text contains a question mark; itemSelected opens such URLs
	 * as folders, and createTransferable drags them only when marked draggable.
	 */
	public boolean urlIsQuery(URL url){
		String s = url.toString();
		if(s.indexOf("?") != -1){ return true; }
		return false;
	}

	/**
	 * Preference keys naming each library source; shouldAddKey reads a boolean under each, and
	 * getMediaFile maps the folder keys to directories.
	 */
	public static String KEY_MYDOCUMENTS = "library.mydocuments";
	public static String KEY_DESKTOP = "library.mydesktop";

	public static String KEY_MYPICTURES = "library.mypictures";
	public static String KEY_MYVIDEOS = "library.myvideos";
	public static String KEY_MYMUSIC = "library.mymusic";

	public static String KEY_ANIMATIONS = "library.animations";
	public static String KEY_BUTTONS = "library.buttons";
	public static String KEY_CLIPART = "library.clipart";
	public static String KEY_PHOTOS = "library.photo";
	public static String KEY_SOUNDS = "library.sounds";
	public static String KEY_MUSIC = "library.music";

	public static String KEY_IPHOTO = "library.iphoto";
	public static String KEY_ITUNES = "library.itunes";

	public static String KEY_PICS4LEARNING = "library.pics4learning";
	public static String KEY_MEDIASERVER = "library.mediaserver";

	public static String KEY_DIRECTORIES = "library.directories";
	public static String KEY_TUTORIALS = "library.tutorials";
	public static String KEY_RECENT = "library.recent";
	public static String KEY_ACTIVITIES = "library.activities";
	public static String KEY_TEMPLATES = "library.templates";

	public static String KEY_DVCAMERA = "library.dvcamera";
	public static String KEY_CAMERA = "library.camera";
	public static String KEY_BACKGROUNDS = "library.backgrounds";
	public static String KEY_TRANSITIONS = "library.transitions";

	protected ResourceObject mediaServerRoot;

	Strings tutorialStrings;
	boolean tutorialStringsLoaded = false;
	private Vector addedSpecialFolders = new Vector();

	/**
	 * Keys tried, in this order, for preset folders at the home level; subclasses override to
	 * change the set. Keys such as KEY_DESKTOP and KEY_MUSIC are mapped by getMediaFile but not
	 * listed here.
	 */
	protected String[] getSpecialKeys(){
		return new String[]{
			KEY_MYDOCUMENTS,
			KEY_MYPICTURES,
			KEY_MYMUSIC,
			KEY_MYVIDEOS,

			KEY_ANIMATIONS,
			KEY_BUTTONS,
			KEY_CLIPART,
			KEY_PHOTOS,
			KEY_SOUNDS,
 		};
	}

	/**
	 * Fills specialFolders in order: preset keys, user directories from the roaming preference
	 * family, media server categories, then the remote and application libraries, and finally
	 * records each folder's parent. User directories are deduplicated by absolute path, so two
	 * preferences naming one folder give one entry, and missing or unreadable ones are skipped.
	 * Resource objects are cached in specialFoldersTable by key or path and reused by later
	 * builds.
	 */
	public void buildSpecialFolders() throws Exception{
		String[] keys = getSpecialKeys();
		for(int i = 0; i < keys.length; i++){
			addKey(specialFolders, keys[i]);
		}
		String libKey = KEY_DIRECTORIES;
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		Vector addedPaths = new Vector();
		while(e.hasMoreElements()){
			String s = props.getProperty((String)e.nextElement());
			File f2 = new BetterFile(s);
			String path = f2.getAbsolutePath();
			if(addedPaths.contains(path)){
				continue;
			}else{
				addedPaths.add(path);
			}
			if(f2.exists() && f2.canRead()){
				ResourceObject lo = null;
				if(specialFoldersTable.get(path) != null){
					lo = (ResourceObject)specialFoldersTable.get(path);
				}else{
					lo = createLibraryObject(path, f2);
					specialFoldersTable.put(path, lo);
				}
				specialFolders.add(lo);
			}
		}

		// Server categories are added only once the server has been tested and reached. A category
		// is skipped when a local folder, shown or ignored, has the same name ignoring case, so a
		// local folder named Clip Art hides a category_name of clip art.
		if(MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()){
			if(mediaServerRoot == null){
				mediaServerRoot = new MediaServerLibraryObject(this);
			}
			if(addMediaServerToRoot()){
				ResourceObject[] children = mediaServerRoot.listChildren(null, null);
				for(int i = 0; i < children.length; i++){
					MediaServerLibraryObject c = (MediaServerLibraryObject)children[i];
					ExtendedURL eu = c.getURL();
					boolean add = true;

					if(eu.get("category_name") != null){
						String cname = (String)eu.get("category_name");
						Iterator iter = specialFolders.iterator();
						while(iter.hasNext()){
							Object item = iter.next();
							if(item instanceof ResourceObject){
								ResourceObject lo = (ResourceObject)item;
								if(lo instanceof FileLibraryObject){
									FileLibraryObject flo = (FileLibraryObject)lo;
									if(flo.getFile().getName().equalsIgnoreCase(cname)){
										add = false;
										break;
									}
								}
							}
						}
						if(add){
							Iterator iter2 = ignoredFolders.iterator();
							while(iter2.hasNext()){
								Object item = iter2.next();
								if(item instanceof ResourceObject){
									ResourceObject lo = (ResourceObject)item;
									if(lo instanceof FileLibraryObject){
										FileLibraryObject flo = (FileLibraryObject)lo;
										if(flo.getFile().getName().equalsIgnoreCase(cname)){
											add = false;
											break;
										}
									}
								}
							}
						}
					}
					if(add) specialFolders.add(c);
				}
			}
		}

		if(allowPics4Learning()){
			ResourceObject lo = null;
			if(specialFoldersTable.get("pics.library.object") != null){
				lo = (ResourceObject)specialFoldersTable.get("pics.library.object");
			}else{
				lo = new Pics4LearningLibraryObject(this);
				specialFoldersTable.put("pics.library.object", lo);
			}
			specialFolders.add(lo);
		}

		if(allowMediaServer()){
		}

		if(allowIPhoto()){
			ResourceObject lo = null;
			if(specialFoldersTable.get("iphoto.library.object") != null){
				lo = (ResourceObject)specialFoldersTable.get("iphoto.library.object");
			}else{
				lo = new IPhotoLibraryObject(this, "iPhoto");
				specialFoldersTable.put("iphoto.library.object", lo);
			}
			specialFolders.add(lo);
		}
		if(allowITunes()){
			ResourceObject lo = null;
			if(specialFoldersTable.get("itunes.library.object") != null){
				lo = (ResourceObject)specialFoldersTable.get("itunes.library.object");
			}else{
				lo = new ITunesLibraryObject(this, "iTunes");
				specialFoldersTable.put("itunes.library.object", lo);
			}
			specialFolders.add(lo);
		}
		// Parents are gathered last so that entries from every source are included;
		// getParentObject relies on this list to stop Back navigation.
		for(int i = 0; i < specialFolders.size(); i++){
			Object p = ((ResourceObject)specialFolders.get(i)).getParentObject();
			if(!specialFoldersParents.contains(p)){
				specialFoldersParents.add(p);
			}
		}
	}

	/**
	 * Adds a file from a preset location if the <code>key</code> is supported, exists, and is not disabled.
	 */
	protected void addKey(Vector v, String key){
		try{
			ResourceObject lo	= null;
			if(specialFoldersTable.get(key) != null){
				lo = (ResourceObject)specialFoldersTable.get(key);
			}else{
				File f	= getMediaFile(key);

				if(f != null){
					lo = createLibraryObject(key, f);
				}
				if(lo != null){
					lo.setWeight(getSpecialFolderWeight(key));
					specialFoldersTable.put(key, lo);
				}
			}

			if(lo != null && shouldAddKey(key)){
				v.add(lo);
			}else if(lo != null){
				ignoredFolders.add(lo);
			}
		}catch(Exception e){
			ErrorManager.println(e);
		}
	}

	private File activitiesRoot;

	/**
	 * Returns the file for the library key specified.
	 */
	public File getMediaFile(String key){
		// Maps a key to its directory, or null when the key is unknown or its directory is
		// missing; MiscIO.isDirectory guards each candidate. User folders come from
		// SystemConfiguration paths, library folders from MiscIO.getMediaDirectory.
		File f;
		if(key.equals(KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null){
				f = new File(SystemConfiguration.mydocuments);
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_DESKTOP) && SystemConfiguration.desktop != null){
				f = new File(SystemConfiguration.desktop);
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_MYPICTURES) && SystemConfiguration.mypictures != null){
				f = new File(SystemConfiguration.mypictures);
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_MYMUSIC) && SystemConfiguration.mymusic != null){
				f = new File(SystemConfiguration.mymusic);
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_MYVIDEOS) && SystemConfiguration.myvideos != null){
				f = new File(SystemConfiguration.myvideos);
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_ANIMATIONS)){
				f = MiscIO.getMediaDirectory("Animations");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_BUTTONS)){
				f = MiscIO.getMediaDirectory("Buttons");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_CLIPART)){
				f = MiscIO.getMediaDirectory("Clip Art");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_PHOTOS)){
				f = MiscIO.getMediaDirectory("Photos");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_SOUNDS)){
				f = MiscIO.getMediaDirectory("Sounds");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_MUSIC)){
				f = MiscIO.getMediaDirectory("Sounds" + File.separator + "Music");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_ACTIVITIES)){
			// Also records activitiesRoot for mediaRootTest; when the shared Activities directory
			// is missing it is cleared and the user's own activities folder is tried instead.
			activitiesRoot = MiscIO.getMediaDirectory("Activities");
			if(MiscIO.isDirectory(activitiesRoot, true)){
				return activitiesRoot;
			}else{
				activitiesRoot = null;
			}
			f = LibraryUtils.getMyActivities();
			if(MiscIO.isDirectory(f, true)) return f;
		}
		if(key.equals(KEY_BACKGROUNDS)){
				f = MiscIO.getMediaDirectory("Backgrounds");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		if(key.equals(KEY_TUTORIALS)){
			f = null;
			// Tries a folder named for the application and its major version first, then the plain
			// application name. Example: an application named Foo at version 3.2 tries
			// Tutorials/Foo 3, then Tutorials/Foo.
			f = MiscIO.getMediaDirectory("Tutorials" + File.separator + Application.getApplicationName() + " " + (int)Application.getApplicationMajorVersion());
			if(MiscIO.isDirectory(f, true)){
				return f;
			}else{
				f = MiscIO.getMediaDirectory("Tutorials" + File.separator + Application.getApplicationName());
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
			}
		}
		if(key.equals(KEY_TEMPLATES)){
				f = MiscIO.getMediaDirectory("Templates");
				if(MiscIO.isDirectory(f, true)){
					return f;
				}
		}
		return null;
	}

	/**
	 * Returns the weight of the special folder for the given key; -1 by default.
	 */
	public int getSpecialFolderWeight(String key){
		// addKey applies this to each newly created preset folder; createLibraryObject gives the
		// user's activities child a weight of 0.
		return -1;
	}

	/**
	 * Add a resource object to a folder in the <code>LibraryPanel</code>.
	 * You should do this if you want the user to be able to place media in
	 * a folder that has been added to their system. You can <code>remove</code> the
	 * resource object again through <code>removeSpecialFolder</code>.
	 */
	public void addSpecialFolder(ResourceObject folder, boolean permanent){
		// A permanent folder is also kept in addedSpecialFolders, so _buildFolders re-adds it
		// after each rebuild; a non-permanent one is gone after the next rebuild. Adding a folder
		// already present leaves specialFolders unchanged, and only FileLibraryObjects record
		// their parent directory, as a File, in specialFoldersParents.
		if(permanent && !addedSpecialFolders.contains(folder)) addedSpecialFolders.add(folder);
		if(specialFolders.contains(folder)) return;
		specialFolders.add(folder);

		if(folder instanceof FileLibraryObject){
			File f = ((FileLibraryObject)folder).getFile();
			File p = f.getParentFile();
			if(!specialFoldersParents.contains(p)) specialFoldersParents.add(p);

		}
	}

	/**
	 * Remove a special resource object to a folder in the <code>LibraryPanel</code>.
	 * You should do this if you want remove content that you have added to the
	 * library panel through <code>addSpecialFolder</code>
	 */
	public void removeSpecialFolder(ResourceObject folder){
		// Forgets the folder for future rebuilds too and removes the parent entry recorded by
		// addSpecialFolder; the list on screen is not reloaded here.
		addedSpecialFolders.remove(folder);
		if(!specialFolders.contains(folder)) return;
		specialFolders.remove(folder);
		if(folder instanceof FileLibraryObject){
			File f = ((FileLibraryObject)folder).getFile();
			File p = f.getParentFile();
			if(specialFoldersParents.contains(p)) specialFoldersParents.remove(p);
		}
	}

	/**
	 * Returns the directory that the <code>LibraryPanel</code> is currently displaying.
	 * Otherwise, returns null if top level is being displayed.
	 */
	public Object getCurrentDirectory(){
		return currentDirectory;
	}

	/**
	 * Returns true if the library should add the specified key, otherwise false
	 */
	protected boolean shouldAddKey(String key){
		// A key passes only when its roaming boolean, defaulting to the frame's default state for
		// that key, is true and, if the frame supplies a key list, the key appears in it; a null
		// list allows every enabled key.
		if(!PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key))) return false;
		String[] keys = frame.getMediaLibraryKeys();
		if(keys != null){
			for(int i = 0; i < keys.length; i++){
				if(keys[i].equals(key)) return true;
			}
			return false;
		}
		return true;
	}

	/**
	 *
	 * @return true if drag and drop should be enabled for this library
	 * panel (e.g., Pages could be dragged from the library panel and dropped
	 * on the editor)
	 */
	protected boolean allowDragging(){
		return true;
	}

	/**
	 * Determines if folders may be dragged as well. Defaults to allowDragging().
	 * @return if we allow dragging of folders
	 */
	protected boolean allowDraggingFolders(){
		return allowDragging();
	}

	protected Color getBackgroundColor(){
		return UIManager.getColor("Panel.background");
	}

	/**
	 * Returns the Color used for the border surrounding the component
	 */
	protected Color getBorderColor(){
		return Application.lightPanel;
	}

	Border roundedBorder;
	protected Border createBorder(){
		// Built once and reused; it reads bkgnd, so the constructor sets bkgnd from getBorderColor
		// before calling this.
		if(roundedBorder == null){
			roundedBorder = new RoundedBorder(bkgnd);
		}
		return roundedBorder;
	}

	public LibraryPanel(ApplicationFrame frame){
		this(frame, true, true);
	}

	public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics){
		this(frame, true, true, true);
	}

	public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics, boolean addCamera){
		// Takes the document manager and selection model from the frame, builds controls, list and
		// layout, and finally starts buildFolders on its own thread; the list itself is first
		// filled when doLayout sees a visible viewport.
		LibraryUtils.mediaMonitor.setLibraryPanel(this);
		this.frame = frame;
		doc = frame.getDocumentManager();
		this.selectionModel = frame.getSelectionModel();
		this.conPanel = new ConnectionPanel();

		bkgnd = getBorderColor();
		setBorder(createBorder());
		MiscAWT.tintPanel(this, bkgnd);
		setBackground(getBackgroundColor());

		// Only the preferred width is fixed, at 200 pixels; the computed height is kept.
		Dimension d = getPreferredSize();
		d.width = 200;
		setPreferredSize(d);
		ImageIcon homeIcon   = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png"));
		ImageIcon backIcon   = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryBack.png"));
		ImageIcon browseIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryFile.png"));
		ImageIcon cameraIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryCamera.png"));

		backButton = new ToolbarButton(backIcon, null, null);
		homeButton = new ToolbarButton(homeIcon, null, null);
		browseButton = new ToolbarButton(browseIcon, null, null);
		cameraButton = new ToolbarButton(cameraIcon, null, null, 5, false, true);

		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		cameraButton.addActionListener(actionListener);

		homeButton.setToolTipText(Strings.Get("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(Strings.Get("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(Strings.Get("LibraryPanel.BrowseButtonTooltip"));
		cameraButton.setToolTipText(Strings.getDefaultStrings(), "LibraryPanel.CameraButtonTooltip");

		model  = new ImageySortedListModel();
		// Controls are refreshed on each insertion and whenever the model becomes empty, so Home
		// and Back follow the list while a load streams in.
		model.addListDataListener(new ListDataListener(){
			public void contentsChanged(ListDataEvent e){
				if(model.getSize() <= 0){
					updateControls();
				}
			}
			public void intervalAdded(ListDataEvent e){
				updateControls();
			}
			public void intervalRemoved(ListDataEvent e) {
				if(model.getSize() <= 0){
					updateControls();
				}
			}
		});
		defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator);
		list   = new DragListSticker(model);

		listCellRenderer = getListCellRenderer();
		list.setCellRenderer(listCellRenderer);

		// A visible row count of -1 lets horizontal-wrap mode fill as many rows as the width
		// allows.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setDragEnabled(allowDragging());
		// Keeps addSticker in step with the selection: disabled with nothing selected, otherwise
		// labelled to open a container or add an item. Dragging a container also requires the
		// label to be draggable and allowDraggingFolders to agree.
		list.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){

				int ind = list.getSelectedIndex();
				if(ind < 0){
					addSticker.setEnabled(false);
					addSticker.setToolTipText(null);
				}else{
					addSticker.setEnabled(true);

					Object sel = list.getSelectedValue();
					if(sel instanceof LibraryResourceLabel){
						ResourceObject o = ((LibraryResourceLabel)sel).getLibraryObject();
						((ResourceLabel)sel).setSelected(true);
						if(o.isResourceContainer()){
							addSticker.setText(OPEN_DIRECTORY);
							addSticker.setToolTipText(Strings.Get("LibraryPanel.OpenDirectoryButtonTooltip"));
							list.setDragEnabled(((LibraryResourceLabel)sel).isDraggable() && allowDraggingFolders());
						}else{
							addSticker.setText(ADD_TO_PAGE);
							addSticker.setToolTipText(Strings.Get("LibraryPanel.AddButtonTooltip"));
							list.setDragEnabled(allowDragging());
						}
					}
				}
			}
		});

		list.addMouseListener(new MouseAdapter(){
			// Forwards a single click to the selected label in the label's own coordinates: the
			// event is shifted by the cell origin, dispatched, then shifted back so later
			// listeners see the original point. Example: a cell at (0, 64) turns a click at (20,
			// 70) into (20, 6). Only that cell is repainted.
			private void delegateMouseEvent(MouseEvent me){
				Object[] ob = list.getSelectedValues();
				if(ob.length != 1) return;
				if(me.getClickCount() > 1){
					// seems like we can ignore it
				}else if(ob[0] instanceof LibraryResourceLabel){
					int s = list.getSelectedIndex();
					Rectangle r = list.getCellBounds(s, s);
					LibraryResourceLabel l = (LibraryResourceLabel)ob[0];
					me.translatePoint(-1 * r.x, -1 * r.y);
					l.dispatchEvent(me);
					me.translatePoint(r.x, r.y);
					list.repaint(r);
				}
			}

			// A popup trigger consumes the event first. A double click with one item selected goes
			// to actionListener with the list as source, which activates the item.
			public void mouseClicked(MouseEvent me){
				maybeShowPopup(me);
				if(me.isConsumed()) return;
				super.mouseClicked(me);
				Object[] ob = list.getSelectedValues();
				if(ob.length != 1) return;

				if(me.getClickCount() == 2){
					actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ob[0].toString()));
					me.consume();
				}else{
					delegateMouseEvent(me);
				}
			}

			public void mousePressed(MouseEvent e){ maybeShowPopup(e); }
			public void mouseReleased(MouseEvent e){ maybeShowPopup(e); }

			private void maybeShowPopup(MouseEvent e){
				// LibraryUtils.isPopupTrigger decides; the check runs on press, release and click
				// so the trigger is caught whichever one the platform uses.
				if(LibraryUtils.isPopupTrigger(e)){
					// we need to get the cell that was popped up over, not the table value
					showContextualMenu(currentDirectory, getCellAt(e.getPoint()), e.getPoint());
					e.consume();
				}
			}
		});

		list.addMouseMotionListener(new MouseMotionAdapter(){
			// Each move copies the tooltip of the label under the pointer; a negative index from
			// locationToIndex clears the tip.
			public void mouseMoved(MouseEvent e){
				super.mouseMoved(e);
				int i = list.locationToIndex(e.getPoint());
				if(i >= 0){
					JLabel obj = (JLabel)model.getElementAt(i);
					list.setToolTipText(obj.getToolTipText());
				}else{
					list.setToolTipText(null);
				}
			}
		});
		list.addKeyListener(new KeyAdapter(){
			// Enter with at most one item selected activates it the same way as a double click.
			public void keyReleased(KeyEvent ke){
				Object[] ob = list.getSelectedValues();
				if(ob.length > 1) return;
				if(ke.getKeyCode() == KeyEvent.VK_ENTER){
					actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ke.toString()));
					ke.consume();
				}
			}
		});

		scrollingList = new JScrollPane();
		scrollingList.setViewportView(list);
		// The list never scrolls sideways and always shows a vertical bar, so icon-mode cells wrap
		// to the viewport width.
		scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		list.setBackground(Color.white);
		list.setOpaque(true);
		scrollHeader = new JLabel();
		scrollHeader.setOpaque(true);
		Border b = (Border)UIManager.get("TableHeader.cellBorder");
		scrollHeader.setBorder(b);
		scrollHeader.setHorizontalAlignment(JLabel.CENTER);
		scrollHeader.setFont(scrollHeader.getFont().deriveFont(11f));

		// Holds the list card and, when the camera is added, the camera card; run_update chooses
		// which is shown.
		cardPanel = new JPanel(new CardLayout());
		cardPanel.add(scrollingList, "list");

		if(addCamera){
			cameraLibraryObject = getCameraLibraryObject();
			cameraPanel = cameraLibraryObject.getPanel();
			cardPanel.add(cameraPanel, "camera");
		}
		addSticker = new JButton(OPEN_DIRECTORY);
		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);
		addSticker.setToolTipText(null);

		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		weeToolbar.setBackground(getBackgroundColor());
		homeButton.setOpaque(false);
		backButton.setOpaque(false);
		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);
		weeToolbar.setOpaque(false);

		JToolBar sweeToolbar = new JToolBar();
		sweeToolbar.setFloatable(false);
		sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		sweeToolbar.setBackground(getBackgroundColor());

		browseButton.setOpaque(false);
		browseButton.setOpaque(false);

		if(addCamera){
			// If the camera has not been tested yet the button stays hidden while a background job
			// tests it, then shows it on the event thread only when a camera is present.
			if(cameraLibraryObject.isTested()){
				cameraButton.setVisible(!cameraLibraryObject.isMissing());
			}else{
				cameraButton.setVisible(false);
				JobManager.background.addJob(new Runnable(){
					public void run(){
						final boolean dvCamMissing = cameraLibraryObject.isMissing();
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){							
								cameraButton.setVisible(!dvCamMissing);
							}
						});
					}
				});
			}
			sweeToolbar.add(cameraButton);
		}
		if(allowBrowsing()) sweeToolbar.add(browseButton);

		sweeToolbar.setOpaque(false);

		if(!OSTricks.usingMac){
			backButton.setUI(new RoundedXPButtonUI());
			homeButton.setUI(new RoundedXPButtonUI());
			browseButton.setUI(new RoundedXPButtonUI());
			cameraButton.setUI(new RoundedXPButtonUI());

		}

		// Inner grid: row 0 has the Home/Back toolbar, the connection indicator and the
		// camera/browse toolbar; row 1 the header across three columns; row 2 the card panel, the
		// only row with vertical weight; row 3 the optional search panel.
		GridBagLayout gbl = new GridBagLayout();
		JPanel innerPanel = new JPanel();
		innerPanel.setBackground(bkgnd);
		innerPanel.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();
		Insets ins = new Insets(5, 5, 3, 5);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = ins;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;

		innerPanel.add(weeToolbar, gbc);

		gbc.gridx++;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5, 5, 3, 0);

		innerPanel.add(conPanel, gbc);

		gbc.gridx++;
		gbc.weightx = 0;
		gbc.insets = ins;

		innerPanel.add(sweeToolbar, gbc);
		gbc.insets = new Insets(0, 5, 0, 5);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;

		gbc.gridwidth = 3;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridy++;

		innerPanel.add(scrollHeader, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 3, 5);
		gbc.weighty = 1;
		gbc.weightx = 1;
		MiscAWT.tintPanel(innerPanel, bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		innerPanel.add(cardPanel, gbc);

		if(allowSearching()){
			JPanel searchPanel = makeSearchPanel();
			gbc.insets = ins;
			gbc.gridy++;
			gbc.weighty = 0;
			gbc.weightx = 0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;
			innerPanel.add(searchPanel, gbc);
		}
		setLayout(new GridBagLayout());
		gbc.weighty = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(innerPanel, gbc);

		buildFolders();
	}

	/**
	 * Gets the cell (e.g., LibraryResouceLabel) at the specified point. Falls
	 * back to the selected value if there is no cell at that position
	 */
	private ResourceLabel getCellAt(Point loc){
		// Scans cell bounds in order and returns the first cell containing the point, so a
		// right-click on an unselected cell still targets that cell; otherwise the selected value,
		// which may be null.
		int s = list.getModel().getSize();
		for(int i = 0; i < s; i++){
			Rectangle r = list.getCellBounds(i, i);
			if(r.contains(loc)){
				return (ResourceLabel)list.getModel().getElementAt(i);
			}
		}
		return (ResourceLabel)list.getSelectedValue();
	}

	/**
	 * If you wanted to show a contextual menu for the stickers this is where it
	 * can be added to the Library Panel. By default, nothing is shown.
	 */
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc){}

	/**
	 * Gets the list cell rendered for this LibraryPanel
	 */
	protected ResourceLabelListCellRenderer getListCellRenderer(){
		// Created once as a two-column renderer and bound to the list on each call; subclasses may
		// override to supply their own renderer.
		if(listCellRenderer == null){
			listCellRenderer = new ResourceLabelListCellRenderer.Columns(2);
		}
		listCellRenderer.setList(list);
		return listCellRenderer;
	}

	public void setPlaybackVolume(float volume){
		// Volume is held by the renderer, so setting and reading it both go through
		// getListCellRenderer.
		getListCellRenderer().setPlaybackVolume(volume);
	}

	public float getPlaybackVolume(){
		return getListCellRenderer().getPlaybackVolume();
	}

	protected JPanel makeSearchPanel(){
		// Builds the label, field and search button; the label font is 11 point, or 14 when the
		// base font is larger than 14. Enter in the field runs the same scoped query as the
		// button, without the cancel toggle.
		JPanel panel = new JPanel(new GridBagLayout());
		Font f = searchLabel.getFont();
		float prefSize = 11f;
		if(f.getSize2D() > 14){ prefSize = 14f; }
		searchLabel.setFont(f.deriveFont(prefSize));
		searchField = new LocalizedTextField();
		searchField.setOpaque(true);
		searchField.addKeyListener(new KeyListener(){
			public void keyTyped(KeyEvent arg0){}
			public void keyPressed(KeyEvent arg0){}
			public void keyReleased(KeyEvent e){
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					String t = searchField.getText();
					if(t!= null && t.length() > 0){
						populateList(makeLibraryQuery(t, currentDirectory), true);
					}
				}
			}
		});

		searchField.setBorder(new EmptyBorder( 0, 5, 0, 0 ));

		searchIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearch.png"));
		cancelIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearchStop.png"));
		searchButton = new ToolbarButton(searchIcon, null, Strings.Get("LibraryPanel.SearchButtonTooltip"), 2, false, false);
		searchButton.setToolTipText(Strings.Get("LibraryPanel.SearchButtonTooltip"));
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);

		// The field and button sit together in a white etched toolbar to the right of the label.
		JToolBar searchPanel = new UntintableToolBar();
		searchPanel.setFloatable(false);
		searchPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		searchPanel.add(searchField, c);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridx++;
		searchPanel.add(searchButton, c);
		searchPanel.setBackground(Color.white);
		searchPanel.setOpaque(true);
		Insets ins = new Insets(5, 5, 3, 5);

		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = ins;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		panel.add(searchLabel, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx++;
		panel.add(searchPanel, c);
		MiscAWT.tintPanel(panel, bkgnd);
		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		if(OSTricks.usingWindows){
			searchButton.setUI(new RoundedXPButtonUI());
		}
		searchField.setOpaque(true);
		searchField.setBackground(Color.white);
		return panel;
	}

	LocalizedMenu viewMenu;

	/**
	 * Adds the view menu and view controls to the menu specified.
	 * @return the view menu that is added.
	 */
	public LocalizedMenu addViewControls(JMenu menu, boolean seperate){
		// Menu and items are created once and reused, so a later call adds the same menu to the
		// given menu, which under Swing's single-parent rule takes it from its previous parent.
		if(viewMenu == null){
			viewMenu = new LocalizedMenu(Strings.getDefaultStrings(), "LibraryPanel.ViewMenu");
			viewListItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemListView");
			viewIconsItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemIconView");
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			int mode = getViewMode();
			viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
		}
		if(seperate) menu.addSeparator();
		menu.add(viewMenu);
		return viewMenu;
	}

	JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;

	public abstract boolean isFileSuffixSupported(String suffix);

	public void refresh(){
		// Forces a reload of the current directory even though it is unchanged.
		populateList(currentDirectory, true);
	}

	public String populateList(Object d){
		return populateList(d, false);
	}

	/**
	 * Starts a thread to populate the right side list container with data.
	 * If the given parameter equals the current directory viewed, then the
	 * call has no effect. This is necessary for recursive calls made to
	 * this method. If the parameter is  null or equals HOME_KEY, then the
	 * list is requeried and repopulated.
	 */
	public String populateList(Object o, boolean force){
		// Returns null in every case. Without force, a request is dropped when it names the
		// directory already shown, other than home, or the object already loading; a request for
		// anything else while the camera object is loading is forced. Otherwise the running thread
		// is cancelled, loadObject set and a new UpdateListThread started. Example: two Home
		// clicks both reload, because null passes both checks, while opening the same folder twice
		// during its load starts one thread.
		if(!force && loadObject instanceof DVCameraLibraryObject && !( o instanceof DVCameraLibraryObject )){
			force = true;
		}

		if(!force && o != null && o != HOME_KEY && o == currentDirectory){
			return null;
		}

		if(!force && (o != null || loadObject != null) && o == loadObject){
			return null;
		}

		cancelAction(currentUpdateThread, true);
		loadObject = o;

		if(loadObject instanceof LibraryQuery){
	 		updateControls();
		}
		currentUpdateThread = new UpdateListThread();
		currentUpdateThread.start();
		return null;
	}

	/**
	 * Object the running update is loading; cancelAction resets it to null when a load ends or is
	 * cancelled, and run_update may replace it with the single special folder.
	 */
	Object loadObject = null;
	boolean cameraMode = false;

	public boolean isCameraMode(){
		return cameraMode;
	}

	/**
	 * Newest update thread; each thread compares itself with it before finishing the load.
	 */
	UpdateListThread currentUpdateThread = null;

	/**
	 * Each navigation runs in its own thread with its own cancellable; cancel only sets the flag,
	 * which the listing calls and addToList poll.
	 */
	class UpdateListThread extends Thread{

		final MyCancellable cancellable = new MyCancellable();
		JPanel noResultsPanel;

		public UpdateListThread(){
			super("Update Library");
		}

		public void cancel(){
			cancellable.cancel();
		}

		public void run(){
			// A UserCancelledException thrown by addToList ends the thread quietly.
			try{
				run(true);
			}catch(UserCancelledException ce){}
		}

		public void run(final boolean clearList){
			// First puts the list back as the viewport view on the event thread, since an earlier
			// empty search may have replaced it with a message label.
			if(cancellable.isCancelled()) return;

			try{
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						if(!scrollingList.getViewport().getView().equals(list)){
							scrollingList.setViewportView(list);
							scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
							scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
						}
					}
				});
			}catch(Exception e){}

			Object originalLoadObject = loadObject;
			run_update(clearList);

			// A query with five or fewer results is retried with a trailing "es" or "s" removed
			// when SimpleSpellCheck.checkSpelling returns null for the shorter word. The retry
			// scopes the query to lastDirectory, sets loadObject directly and recurses with
			// clearList false, keeping results already shown. Example: "boxes" becomes "box" and
			// "cats" becomes "cat"; the length tests keep at least two letters.
			if(originalLoadObject instanceof LibraryQuery){
				int loaded = list.getModel().getSize();
				if(loaded <= 5){
					LibraryQuery lq = (LibraryQuery)originalLoadObject;
					String q = lq.getQuery();

					if(q.endsWith("es") && q.length() > 3){
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 2), null);
						if(s == null){
							cancellable.reset();
							loadObject = makeLibraryQuery(q.substring(0, q.length() - 2), lastDirectory);
							run(false);
							return;
						}
					}
					if(q.endsWith("s") && q.length() > 2){
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 1), null);
						if(s == null){
							cancellable.reset();
							loadObject = makeLibraryQuery(q.substring(0, q.length() - 1), lastDirectory);
							run(false);
							return;
						}
					}

					// With nothing found, a label naming the query replaces the list in the scroll
					// pane until the next run restores it.
					if(loaded == 0){
						JLabel l = new JLabel(Strings.Get("LibraryPanel.NoResults", q));
						l.setBorder(new EmptyBorder(2, 2, 2, 2));
						l.setFont(Editor.defaultFont);
						l.setVerticalAlignment(JLabel.TOP);
						scrollingList.setViewportView(l);
						scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
						scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
					}
				}
			}
		}

		public void run_update(final boolean clearList){
			// Holds synchronizationLock for the whole load, so a newer thread waits until this one
			// returns. Clears the model on the event thread when asked, shows the cancel icon,
			// saves the previous directory, switches between camera and list cards, fires
			// "directory change", then lists children, searches or builds the home level. Items go
			// to addToList one by one until cancelled, and if this is still the newest thread
			// cancelAction marks the load finished.
			conPanel.start();
			Object[] dlist = null;
			synchronized(synchronizationLock){
				continuePopulation = true;

				try{
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){
							if(clearList) {
								list.setSelectedIndex(-1);
								list.clearSelection();
								model.removeAllElements();
							}
							updateListMode();
							list.updateUI();
							list.setDragEnabled(allowDragging());
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
				if(searchField != null) searchField.setEnabled(false);
				if(searchField != null) searchButton.setIcon(cancelIcon);

				browseButton.setEnabled(false);
				cancellable.reset();
				// lastDirectory changes only on a real move, so a reload of the same directory
				// keeps the earlier one.
				if(loadObject != currentDirectory){
					lastDirectory = currentDirectory;
				}
				scrollHeader.setText(" ");
				CardLayout cl = (CardLayout)cardPanel.getLayout();
				// Camera objects show the camera card and start the preview; anything else shows
				// the list and stops it.
				if(loadObject instanceof DVCameraLibraryObject){
					cameraMode = true;
					cl.show(cardPanel, "camera");
					if (cameraLibraryObject != null) cameraLibraryObject.startPreviewing();
				}else{
					cameraMode = false;
					cl.show(cardPanel, "list");
					if (cameraLibraryObject != null) cameraLibraryObject.stopPreviewing();
				}

				firePropertyChange("directory change", currentDirectory, loadObject);

				Strings directoryStrings = null;

				if(loadObject != null && loadObject != HOME_KEY){

					// Queries use their own comparator, lower-cased text and exact-match flag;
					// searchChildren receives the model, so folders may add matches while
					// searching as well as returning them.
					if (loadObject instanceof LibraryQuery){
						try{
							currentDirectory = loadObject;
							model.setComparator(((LibraryQuery)loadObject).getPreferredComparator());
							String query = ((LibraryQuery)loadObject).getQuery().toLowerCase();
							boolean exactMatchesOnly = ((LibraryQuery)loadObject).getExactMatchesOnly();
							Vector v = new Vector();
							ResourceObject[] res;

							res = searchSpecialFolders(query, model, true, exactMatchesOnly, cancellable);

							if(res != null && res.length > 0){
								v.addAll(Arrays.asList(res));
							}

							if(v.size() > 0){
								dlist = v.toArray();
							}
						}catch(Exception e){ e.printStackTrace(); }
					} else if (loadObject instanceof ResourceObject){
						// A ResourceObject that is not a container is not listed; the method
						// returns after refreshing the controls.
						if (!((ResourceObject)loadObject).isResourceContainer()){
							updateControls();
							return;
						}

						currentDirectory = loadObject;
						model.setComparator(((ResourceObject)loadObject).getSortOrderForChildren());
						dlist = ((ResourceObject)loadObject).listChildren(model, cancellable);

					} else {
						// Objects of any other type are only reported on standard error and
						// nothing is listed.
						if (loadObject instanceof ExtendedURL){
							ExtendedURL eu = (ExtendedURL)loadObject;
							System.err.println(eu.getName() + " " + eu.getURL().toString());
						}
						System.err.println("Unable to build library from object type " + loadObject.getClass());
					}
				}else{
					// Home lists the special folders with the default comparator. With exactly
					// one, it is wrapped as a ResourceObject if needed and, when it is a
					// container, its children are listed instead while currentDirectory stays
					// null.
					model.setComparator(defaultComparator);
					dlist = specialFolders.toArray();
					currentDirectory = null;
					homeDirectory = null;

					if(dlist.length == 1){
						if(!(dlist[0] instanceof ResourceObject)) dlist[0] = createLibraryObject(null, dlist[0]);
						if(dlist[0] instanceof ResourceObject && ((ResourceObject)dlist[0]).isResourceContainer()){
							loadObject = dlist[0];
							model.setComparator(((ResourceObject)loadObject).getSortOrderForChildren());
							dlist = ((ResourceObject)loadObject).listChildren(model, cancellable);
						}
					}

				}
				if(cancellable.isCancelled()){
					updateControls();
					return;
				}
				boolean update = true;
				// Nothing is added when there is no list to add and the model is already empty.
				if(dlist == null && model.getSize() <= 0) update = false;
				if(update){
					if(dlist != null){
						for(int i = 0; i < dlist.length; i++){
							// Each entry passes through createLibraryObject, which keeps
							// ResourceObjects as they are and wraps Files and URLs.
							addToList(model, createLibraryObject(null, dlist[i]), directoryStrings, cancellable);
							if(cancellable.isCancelled()) break;
						}
					}
				}
				// Only the newest thread finishes the load; a superseded one leaves the idle state
				// to its successor.
				if(currentUpdateThread == this) cancelAction(this, false);
			}

			updateControls();
		}
	}

	/**
	 * Labels waiting to be added on the event thread, in arrival order without duplicates, guarded
	 * by its own monitor. addToList schedules needToAddRunnable for each label, but the first run
	 * drains everything queued so far and later runs find the set empty, so the model receives
	 * batches rather than single items.
	 */
	LinkedHashSet needToAddVector = new LinkedHashSet();
	Runnable needToAddRunnable = new Runnable(){
		public void run(){
			Object[] add = null;
			synchronized(needToAddVector){
				if(needToAddVector.size() > 0){
					add = needToAddVector.toArray();
					needToAddVector.clear();
				}
			}
			if(add != null){
				model.addAll(add);
			}
		}
	};
	/**
	 * Invoke to query all special folders (defined in subclasses) for items that
	 * match the query specified. The <code>ResourceObject</code>'s that match are
	 * added to the listModel specified and returned from this method for more advanced
	 * processing.
	 */
	protected ResourceObject[] searchSpecialFolders(String query, SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable){
		// Searches each special folder in order, then the media server root if one exists,
		// collecting returned matches and stopping at the first cancelled folder; timings and
		// counts go to standard output. When a folder returns nothing, its count is the growth of
		// the list model during its search, since folders may add matches straight to the model.
		// Example: size 10 before and 14 after an empty return logs Results:4.
		Vector v = new Vector();
		int size = list.getModel().getSize();
		Vector searchMessages = new Vector();
		searchMessages.add( "Searching:\"" + query + "\" Exact Matches:" + exactMatchesOnly);
		for(int i = 0; i < specialFolders.size(); i++){
			long s = System.currentTimeMillis();
			ResourceObject lo = (ResourceObject)specialFolders.get(i);

			ResourceObject[] result = lo.searchChildren(query, listModel, recursive, exactMatchesOnly, cancellable);
			if(result != null && result.length > 0){
				if(!cancellable.isCancelled()) v.addAll(Arrays.asList(result));
			}
			s = System.currentTimeMillis() - s;
			if(cancellable.isCancelled()){
				searchMessages.add("\t " + lo.getName() + " CANCELLED Time:" + s + "ms");
				break;
			}

			int newSize = list.getModel().getSize();
			if(result != null && result.length > 0){
				searchMessages.add("\t " + lo.getName() + " Results:" + result.length + " Time:" + s + "ms");
			}else{
				searchMessages.add("\t " + lo.getName() + " Results:" + (newSize - size) + " Time:" + s + "ms");
			}
			size = newSize;
		}

		if(!cancellable.isCancelled() && mediaServerRoot != null){
			long s = System.currentTimeMillis();
			ResourceObject[] result = mediaServerRoot.searchChildren(query, model, true, exactMatchesOnly, cancellable);
			if(result != null && result.length > 0){
				v.addAll(Arrays.asList(result));
			}
			s = System.currentTimeMillis() - s;

			if(cancellable.isCancelled()){
				searchMessages.add("\t " + mediaServerRoot.getName() + " CANCELLED Time:" + s + "ms");
			}else{
				int newSize = list.getModel().getSize();
				if(result != null && result.length > 0){
					searchMessages.add("\t " + mediaServerRoot.getName() + " Results:" + result.length + " Time:" + s + "ms");
				}else{
					searchMessages.add("\t " + mediaServerRoot.getName() + " Results:" + (newSize - size) + " Time:" + s + "ms");
				}
				size = newSize;
			}
		}

		for(int i = 0; i < searchMessages.size(); i++) System.out.println((String)searchMessages.get(i));
		return (ResourceObject[])v.toArray(new ResourceObject[v.size()]);
	}

	/**
	 * Invoked while populating the list to create a ResourceLabel for the
	 * ResourceObject and add it to the list model. Subclasses may override
	 * this method to perform additional processing. If you do override this
	 * method, you must add ListSelectionListener() to the LibraryPanel list
	 * if you want your object to receive selection events
	 */
	public void addToList(SortedListModel listModel, ResourceObject lo, Strings strings, Cancellable cancellable){

		// Rejects any model but this panel's, and throws UserCancelledException when cancelled,
		// which ends the update thread. A label is queued only when neither it nor a label for the
		// same resource object is already pending; duplicates are reported to standard error with
		// a stack dump. Errors while creating the label are logged, not thrown.
		if(listModel != model) throw new IllegalArgumentException("Cannot add item to this list.");

		if(cancellable != null && cancellable.isCancelled()){
			throw new UserCancelledException();
		}

		try{
			ResourceLabel label = createLabel(lo, strings);
			synchronized(needToAddVector){
				if(!needToAddVector.contains(label) && !needToAddContains(lo)){
					needToAddVector.add(label);
					SwingUtilities.invokeLater(needToAddRunnable);
				}else{
					System.err.println(label + " " + needToAddVector.contains(label) + " " + needToAddContains(lo));
					Thread.dumpStack();
				}
			}

		}catch(Exception e){
			ErrorManager.println(e);
		}
	}

	private boolean needToAddContains(ResourceObject lo){
		// Linear scan of pending labels comparing their resource objects with equals; addToList
		// calls it while holding the needToAddVector lock.
		if(needToAddVector.size() == 0) return false;
		Iterator i = needToAddVector.iterator();
		while(i.hasNext()){
			LibraryResourceLabel l = (LibraryResourceLabel)i.next();
			if(l.getLibraryObject().equals(lo)){
				return true;
			}
		}
		return false;
	}

	private void cancelAction(UpdateListThread thread, boolean current){
		// Cancels the given thread, if any, and puts the panel into its idle state: population
		// flag off, connection animation stopped, loadObject cleared, search re-enabled when
		// special folders exist and the search icon restored. Used to abort a running load and,
		// with the finishing thread, to end a load normally.
		if(thread != null){
			thread.cancel();
			thread = null;
		}
		continuePopulation = false;
		conPanel.stop();
		loadObject = null;
		updateControls();
		if(searchField != null){
			searchField.setEnabled(!specialFolders.isEmpty());
			searchButton.setEnabled(!specialFolders.isEmpty());
		}
		if(searchField != null) searchButton.setIcon(searchIcon);
		updateControls();
	}

	/*
	 * Create a resource object for a given object. Subclass LibraryPanels may override this method
	 * if they support objects that are not natively supported by Library Panel for Page or Sticker
	 * Library Panels.
	 */
	public ResourceObject createLibraryObject(String key, Object object){
		// Wraps an object as a ResourceObject: ResourceObjects as they are, Files as
		// FileLibraryObjects, URLs and ExtendedURLs as Pics4LearningLibraryObject when the
		// lower-cased host contains that library's name, else as MediaServerLibraryObject. Other
		// types, null and construction errors give null. For the activities key, a distinct user
		// activities folder is added as a child with weight 0.
		if(object == null) return null;
		ResourceObject ro = null;
		try{
			if(object instanceof ResourceObject){
				ro = (ResourceObject)object;
			}
			if(object instanceof File){
				ro = new FileLibraryObject(this, (File)object);
			}
			if(object instanceof URL){
				URL url = (URL)object;
				if(url.getHost().toLowerCase().indexOf("pics4learning") != -1){
					ro = new Pics4LearningLibraryObject(this, (URL)object);
				}else{
					ro = new MediaServerLibraryObject(this, (URL)object);
				}
			}
			if(object instanceof ExtendedURL){
				URL url = ((ExtendedURL)object).getURL();
				if(url.getHost().toLowerCase().indexOf("pics4learning") != -1){
					ro = new Pics4LearningLibraryObject(this, (ExtendedURL)object);
				}else{
					ro = new MediaServerLibraryObject(this, (ExtendedURL)object);
				}
			}
		}catch(Exception e){
			ErrorManager.println(e);
		}

		if(key != null && key.equals(KEY_ACTIVITIES) && ro instanceof FileLibraryObject){

			File f = LibraryUtils.getMyActivities();

			if(f != null && !f.equals(((FileLibraryObject)ro).getFile())){
				ResourceObject lo = new FileLibraryObject(this, f, null, ro);
				lo.setWeight(0);
				((FileLibraryObject)ro).addChildResource(lo);
			}
		}
		return ro;
	}

	/**
	 * -1 means not yet read; getViewMode then loads it from preferences, defaulting to icon mode.
	 */
	protected int viewMode = -1;

	/**
	 * Returns the current view mode. Values can be:
	 * ResourceLabelListCellRender.ICON_MODE
	 * ResourceLabelListCellRenderer.LIST_MODE
	 */
	public int getViewMode(){
		if(viewMode == -1){
			viewMode = PreferenceManager.roaming.getInt(MODE_KEY, ResourceLabelListCellRenderer.ICON_MODE);
		}
		return viewMode;
	}
	/**
	 * Sets the view mode (e.g., List vs. Icon mode). This method should be
	 * preferred instead over the view menu items if no menu has been added.
	 * Values can be:
	 * ResourceLabelListCellRender.ICON_MODE
	 * ResourceLabelListCellRenderer.LIST_MODE
	 */
	public void setViewMode(int mode){
		// Rejects any value other than the two modes, persists the choice and syncs the menu items
		// under the adjustingControls guard; only when the mode actually changed does it refresh
		// the renderer and reload the current directory, since labels are built for one mode.
		if(mode != ResourceLabelListCellRenderer.ICON_MODE && mode != ResourceLabelListCellRenderer.LIST_MODE){
			throw new IllegalArgumentException(Strings.Get("LibraryPanel.IllegalViewModeError") + mode);
		}
		boolean rebuild = false;
		if(viewMode != mode){
			rebuild = true;
		}
		viewMode = mode;

		PreferenceManager.roaming.setInt(MODE_KEY, viewMode);

		if(viewListItem != null && viewIconsItem != null){
			adjustingControls++;
			viewListItem.setSelected(viewMode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(viewMode == ResourceLabelListCellRenderer.ICON_MODE);
			adjustingControls--;
		}
		if(rebuild){
			updateListCellRenderer();
			populateList(currentDirectory, true);
		}
	}

	/*
	 * Create a resource label for a given resource object. Subclass LibraryPanels may override this method if they
	 * support new objects.
	 */
	public ResourceLabel createLabel(ResourceObject obj, Strings strings){
		// In icon mode the label width comes from the viewport: half the visible width minus 16
		// when wider than 50 pixels, so 232 gives 100, with the height kept. iconModeDimension and
		// fillColor are static on LibraryFileLabel, so this affects every label created
		// afterwards. Each label reports its actions to actionListener.
		int mode = getViewMode();
		if(mode == ResourceLabelListCellRenderer.ICON_MODE){
			Dimension iconSize = LibraryFileLabel.iconModeDimension;

			Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
			if(vbounds.getWidth() > 50){
				iconSize.setSize(vbounds.getWidth() / 2.0 - 16, iconSize.getHeight() );
			}

			LibraryFileLabel.fillColor = Color.white;
		}else{
			LibraryFileLabel.fillColor = null;
		}
		ResourceLabel fl = obj.getResourceLabel();
		fl.addActionListener(actionListener);
		return fl;
	}

	/**
	 * Sets the font size for the library objects in the list
	 */
	public void setListFontSize(float size){
		// Derives a new font of the given size from the list's current font.
		list.setFont(list.getFont().deriveFont(size));
	}

	public void setEnabled(boolean enabled){
		// Disabling clears the selection, disables each control and, in camera mode, returns home
		// so the preview stops; enabling lets updateControls rebuild each control's state.
		controlsEnabled = enabled;
		scrollingList.setEnabled(controlsEnabled);
		list.setEnabled(controlsEnabled);
		browseButton.setEnabled(controlsEnabled);
		searchField.setEnabled(controlsEnabled);
		searchButton.setEnabled(controlsEnabled);
		if(!controlsEnabled){
			list.clearSelection();
			addSticker.setEnabled(controlsEnabled);

		}

		if(controlsEnabled){
			updateControls();
		}else{
			homeButton.setEnabled(controlsEnabled);
			backButton.setEnabled(controlsEnabled);
			cameraButton.setEnabled(controlsEnabled);
		}
		if(!enabled && isCameraMode()){
			populateList(HOME_KEY, true);
		}
	}

	/**
	 * Notifies the library object that an item within a file has been double-clicked,
	 * so it can take an appropriate action. By default, we determine if the object
	 * is a directory or just a file.
	 */
	protected void itemSelected(final Point2D point){

		// Runs later on the event thread: stops label playback, then acts on the selected label.
		// Disabled labels show an unsupported-file error and missing resources a missing-resource
		// error; containers open in the list and other items go to fileSelected with their object
		// and the given point. Plain FileLabels open directories and query URLs as folders.
		Runnable r = new Runnable(){
			public void run(){
				ResourceLabel.stopAllPlayback();
				if(list.getSelectedIndex() < 0) return;
				Object sel = list.getSelectedValue();
				if(!((JLabel)sel).isEnabled()){
					String fileName = ((ResourceLabel)sel).getText();

					MessageDialog.showErrorDialog(frame, Strings.DEFAULT.get("LibraryPanel.Unsupported", fileName));
					return;
				}

				if(sel instanceof LibraryResourceLabel){

					ResourceObject lo = ((LibraryResourceLabel)sel).getLibraryObject();
					if(lo.isMissing()){
						MessageDialog.showErrorDialog(frame, Strings.Get("MissingResource", lo.getName()));
					}else if(lo.isResourceContainer()){
						populateList(lo);
					}else{
						fileSelected(((LibraryResourceLabel)sel).getText(), lo.getObject(), point);
					}

				}else if(sel instanceof FileLabel){

					FileLabel label = (FileLabel)sel;

					File file = label.getFile();
					ExtendedURL url = label.getExtendedURL();

					if(file!=null){
						if(file.isDirectory()){
							populateList(file);
						}else{
							fileSelected(label.getText(), file, point);
						}
					} else if(url!=null){
						if(urlIsQuery(url.getURL())){
							populateList(url);
						}else{
							fileSelected(label.getText(), url, point);
						}
					}
				}
			}
		};

		SwingUtilities.invokeLater(r);
	}

	private void setPreviewLabel(LibraryResourceLabel preview){
		// Turns off previewing on the old label before replacing it, so these helpers keep at most
		// one label previewing.
		if(previewLabel != null) previewLabel.setPreviewing(false);
		previewLabel = preview;
	}

	private LibraryResourceLabel getPreviewLabel(){
		return previewLabel;
	}

	private void setPreviewing(boolean previewing){
		// Requires a preview label to have been set.
		previewLabel.setPreviewing(previewing);
		list.repaint();
	}

	LibraryResourceLabel previewLabel = null;

	/**
	 * Invoked when the user attempts to action on a file within
	 * this ResourceViewer.
	 * @param name The name that the operation should be performed with, if possible.
	 *
	 */
	public void fileSelected(final String name, final Object obj, final Point2D point){

		// Works on a new thread. VisualMembers are used as given; Files and ExtendedURLs become
		// members through VisualMember.createVisualMember, URLs with a feedback monitor that can
		// cancel the download. With a name, each member is unlocked just long enough to set its
		// name and the "library member" value, then relocked if it was locked. Members are added
		// to the frame at the point; a failure closes the monitor and prints the trace.
		Thread t = new Thread(){
			public void run(){
				FeedbackMonitor pm = null;
				try{
					VisualMember[] m = null;
					if(obj instanceof VisualMember){
						m = new VisualMember[]{(VisualMember)obj};
					}else if(obj instanceof File){
						File f = (File)obj;
						m = VisualMember.createVisualMember(f, null, frame);
					}else if(obj instanceof ExtendedURL){
						URL url = ((ExtendedURL)obj).getURL();
						// This local name shadows the parameter and only titles the download
						// monitor.
						String name = MiscIO.getFileName(url);
						pm = frame.showFeedbackMonitor(name, "Downloading File");
						pm.setProgress(0);

						m = VisualMember.createVisualMember(url, pm, frame);
						if(pm.isCancelled()) throw new UserCancelledException();
						pm.setProgress(0);
						pm.finish();
					}

					if(m != null && m.length > 0){
						if(name != null){
							for(int i = 0; i < m.length; i++){
								boolean l	= m[i].isLocked();
								m[i].setLocked(false);
								m[i].setName(name);
								m[i].setValue("library member", "true", true);
								if(l) m[i].setLocked(true);
							}
						}

						frame.add(m, point, 0);
					}
				}catch(Exception e){
					if(pm != null) pm.finish();
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	protected LibraryQuery makeLibraryQuery(String query, Object parent){
		// Subclass hook for query objects; used by the search button, Enter in the search field
		// and the spelling retry.
		return new LibraryQuery(query, parent);
	}

	public ApplicationFrame getApplicationFrame(){
		return frame;
	}

	public JList getList(){
		return list;
	}

	/**
	 * Cancellation flag shared by an update thread and the listing calls it makes; cancel notifies
	 * listeners once per cancel, and reset lets the same instance serve a retry. id is the
	 * creation time, shown only by toString.
	 */
	class MyCancellable implements Cancellable{

		boolean cancelled = false;
		long id = System.currentTimeMillis();
		Vector cancelListeners = new Vector();

		public MyCancellable(){ }

		public void reset(){
			cancelled = false;
		}

		public boolean isCancelled(){
			return cancelled;
		}

		public void removeCancelListener(ChangeListener l){
			cancelListeners.remove(l);
		}

		public void addCancelListener(ChangeListener l){
			if(!cancelListeners.contains(l)) cancelListeners.add(l);
		}

		protected void fireCancelListeners(){
			for(int i = 0; i < cancelListeners.size(); i++){
				ChangeListener l = (ChangeListener)cancelListeners.get(i);
				try{
					l.stateChanged(new ChangeEvent(this));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		public void cancel(){
			if(cancelled) return;
			cancelled = true;
			fireCancelListeners();
		}

		public String toString(){
			return "Cancellable: " + id;
		}
	}

	/**
	 * Creates a transferable to be used during a drag operation based on the
	 * resource object passed in. Subclasses can override this method if they
	 * support other forms of transferables. By default, URLs are dragged using
	 * a URLTransferable, files using a FileTransferable and transitions as a
	 * TransitionCanvas object.
	 *
	 * @param resource The resource to make a transferable from.
	 * @return The newly created transferable or null if an object cannot be transfered
	 */
	protected Transferable createTransferable(final ResourceObject resource){
		// ExtendedURLs are dragged when they are not queries or carry draggable=true; a query on
		// the media host is expanded by MediaServer.parseURL into its entries, sorted with the
		// default comparator. Files are dragged as a LibraryFile with their MIME type, folders
		// only if allowDraggingFolders. Transitions become a TransitionCanvas sized to the frame's
		// canvas. Anything else, or an empty expansion, gives null and no drag.
		if(resource == null) return null;

		Object obj = resource.getObject();
		String name = resource.getName();

		if(obj instanceof ExtendedURL){
			ExtendedURL url = (ExtendedURL)obj;

			boolean draggable = false;
			if(url.get("draggable") != null) draggable = url.get("draggable").equals("true");

			if(!urlIsQuery(url.getURL()) || draggable){
				ExtendedURL[] array = null;

				if(urlIsQuery(url.getURL()) && url.toString().indexOf("media.tech4learning") != -1){
					Vector c = MediaServer.parseURL(url.getURL(), null, null);
					array = (ExtendedURL[])c.toArray(new ExtendedURL[c.size()]);
					Arrays.sort(array, defaultComparator);
				}else{
					array = new ExtendedURL[]{url};
				}
				if(array != null && array.length > 0 && array[0] != null){
					return new URLTransferable(array, null);
				}
			}
		}

		if(obj instanceof File){
			File file = (File)obj;

			if(allowDraggingFolders() || file.isFile()){
				return new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
			}
		}

		if(obj instanceof Transition && frame.getCanvas() != null){
			obj = new TransitionCanvas((Transition)obj, ((Transition)obj).getDefaultOption(), frame.getCanvas().getWidth(), frame.getCanvas().getHeight());
			return new JavaObjectTransferable(obj);
		}

		return null;
	}

	/**
	 * The <code>LibraryQuery</code> represents a query for the
	 * library, such as a search term. Each query can have a parent
	 * object; a query's parent is never itself a query.
	 */
	public class LibraryQuery {

		String query;
		Object parent;
		boolean exactMatchesOnly = false;
		Comparator defaultComparator;

		/**
		 * A query parent is replaced by that query's parent, so queries never nest; searching
		 * within the results of "cat" scopes the new query to the folder the "cat" search started
		 * from.
		 */
		public LibraryQuery(String query, Object parent){
			this.query = query;
			if(parent instanceof LibraryQuery){
				parent = ((LibraryQuery)parent).getParent();
			}
			this.parent = parent;
		}

		public String getQuery(){return query;}

		public Object getParent(){return parent;}

		public void setExactMatchesOnly(boolean exactMatchesOnly){
			this.exactMatchesOnly = exactMatchesOnly;
		}

		public boolean getExactMatchesOnly(){ return exactMatchesOnly;}

		/**
		 * A new <code>LibraryFileLabelComparator</code> by default
		 */
		public Comparator getPreferredComparator(){
			// Created lazily on first request and reused by later loads of the same query.
			if(defaultComparator == null) defaultComparator = new LibraryFileLabelComparator();
			return defaultComparator;
		}

		public String toString(){
			return "Query:\"" + query + "\" Exact Matches:" + exactMatchesOnly;
		}
	}

	/**
	 * Small card panel in the toolbar row: the idler animation while a load runs, otherwise an
	 * icon label that appears only when a connection message is set, showing that message as its
	 * tooltip.
	 */
	class ConnectionPanel extends JPanel{
		String msg = null;
		JLabel con  = new JLabel();
		ImageIcon conIcon;
		JIdler idler = new JIdler();

		public ConnectionPanel(){
			super(new CardLayout());
			this.conIcon = new EmptyIcon(15, 15);
			add(con, "con");
			add(idler, "idler");
			con.setVisible(false);
		}

		public String getMsg(){ return msg;}

		public void setMsg(String msg){
			// Wraps the message in html and turns newlines into line breaks so the blank line
			// inside each error text shows in the tooltip; null or empty hides the icon.
			this.msg = msg;
			if(msg != null && msg.length() > 0){
				String html = "<html>" + msg + "</html>";
				html = MiscIO.replaceText(html, "\n", "<br>", true);
				con.setToolTipText(html);
				con.setIcon(conIcon);
				con.setVisible(true);
			}else{
				con.setToolTipText(null);
				con.setIcon(null);
				con.setVisible(false);
			}
		}

		/**
		 * Starts the update animation
		 */
		public void start(){
			// Scheduled with invokeLater because update threads call it.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					CardLayout cl = (CardLayout)getLayout();
					cl.show(ConnectionPanel.this, "idler");
					idler.start();
				}
			});
		}

		public void stop(){

			// Goes through MiscAWT.runInEventDispatchThread so cancelAction can call it from any
			// thread.
			MiscAWT.runInEventDispatchThread(true, new Runnable(){
				public void run(){
					CardLayout cl = (CardLayout)getLayout();
					cl.show(ConnectionPanel.this, "con");
					idler.stop();
				}
			});
		}
	}

	private static class UntintableToolBar extends JToolBar implements MiscAWT.Untintable{}

	/**
	 * Calls checkIn on each FileLabel before it leaves the model, whether removed singly or all at
	 * once; other element types are removed without it.
	 */
	class ImageySortedListModel extends SortedListModel{

		private void checkIn(Object element){
			if(element instanceof FileLabel) ((FileLabel)element).checkIn();
		}

		public void removeAllElements(){
			int s = model.getSize();
			for(int i = 0; i < s; i++){
				checkIn(model.getElementAt(i));
			}

			super.removeAllElements();
		}

		public boolean removeElement(Object element){
			checkIn(element);

			return super.removeElement(element);
		}
	}

	/**
	 * List that starts drags itself: it builds the Transferable from the selected label, puts the
	 * drag name and library-member flag in VisualMember.DRAG_HASHTABLE, and enables dropping on
	 * the frame's canvas panel for the drag, restoring the earlier setting when it ends.
	 */
	public class DragListSticker extends DragList{

		/**
		 * Reused for every drag and cleared to transparent before each preview is drawn into it.
		 */
		BufferedImage dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		Cursor cursor;
		Point clickLoc;
		public DragListSticker(ListModel model){
			super(model);
		}

		boolean vcpDropEnabled = true;

		/**
		 * Provides an opportunity for subclasses to provide their own Transferables
		 * by overriding this method. The default implementation currently creates
		 * transferables for the following classes:
		 * 1. LibraryResourceLabel class is the JLabel's pointed to in the library. In most cases,
		 * these are MediaCanvases. Override this method to provide your own Transferables to
		 * this label viewer.
		 */
		protected Transferable getTransferable(){

			// Only enabled LibraryResourceLabels are transferable; anything else gives null.
			Object selected = getSelectedValue();
			if(selected == null) return null;

			if(selected instanceof LibraryResourceLabel){
				LibraryResourceLabel label = (LibraryResourceLabel)selected;
				if(!label.isEnabled()) return null;
				ResourceObject lo = label.getLibraryObject();
				return createTransferable(lo);
			}
			return null;
		}

		public void dragGestureRecognized(DragGestureEvent e){
			// Does nothing unless dragging is enabled and an enabled resource label is selected
			// with a transferable; label playback stops before the drag begins.
			if(!getDragEnabled()) return;

			try{

				Object selected = getSelectedValue();
				if(selected == null) return;

				if(!(selected instanceof LibraryResourceLabel)) return;

				LibraryResourceLabel label = (LibraryResourceLabel)selected;
				if(!label.isEnabled()) return;
				ResourceObject lo = label.getLibraryObject();
				Transferable transferable = createTransferable(lo);

				if(transferable != null){
					ResourceLabel.stopAllPlayback();
					String name = lo.getName();
					VisualMember.DRAG_HASHTABLE.put("name", name);
					VisualMember.DRAG_HASHTABLE.put("library member", "true");
					if(isDragImageSupported()){
						BufferedImage buff = label.getPreview();

						Graphics2D g = dragImage.createGraphics();

						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, 128, 128);
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
						int w = buff.getWidth();
						int h = buff.getHeight();
						// Previews larger than 128 in either dimension are scaled by the smaller
						// ratio, keeping aspect, then centred at half alpha. Example: 256 by 192
						// gives ratios 0.5 and 0.667, so 128 by 96 drawn at (0, 16). The offset of
						// -64, -64 centres the 128 square on the pointer.
						if(w > 128 || h > 128){
							double wratio = 128d / ((double)w * 1d);
							double hratio = 128d / ((double)h * 1d);
							double ratio = Math.min(wratio, hratio);
							w = (int)(w * ratio);
							h = (int)(h * ratio);
						}
						int x = (int)(0.5 * (128 - w));
						int y = (int)(0.5 * (128 - h));
						g.drawImage(buff, x, y, w, h, null);
						g.dispose();
						dragSource.startDrag(e, null, dragImage, new Point(-64, -64), transferable, new WeaklyReferencedListener(this));

					}else{
						dragSource.startDrag(e, null, transferable, new WeaklyReferencedListener(this));
					}

					// Saves the canvas panel's drop setting for dragDropEnd; a panel that is not
					// droppable records false.
					VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
					if(vcp instanceof DroppableVisualCanvasPanel){
						vcpDropEnabled = ((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).isDropEnabled();
						((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).setDropEnabled(true);
					}else{
						vcpDropEnabled = false;
					}
				}

			}catch(InvalidDnDOperationException dndioe){
				// A drag the platform refuses is only reported on standard error.
				System.err.println(dndioe.getLocalizedMessage());
			}
		}

		public void dragDropEnd(DragSourceDropEvent e){
			// Restores the canvas panel's drop setting saved when the drag began; for a panel that
			// is not droppable nothing is restored.
			if(!getDragEnabled()) return;

			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			if(vcp instanceof DroppableVisualCanvasPanel){
				((DroppableVisualCanvasPanel)vcp).setDropEnabled(vcpDropEnabled);
			}
		}

		private boolean isDragImageSupported(){
			// Reads the toolkit's DnD.isDragImageSupported desktop property; a missing or
			// non-Boolean value counts as unsupported.
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
			if(supported != null && supported instanceof Boolean){
				return ( (Boolean) supported ).booleanValue();
			}
			return false;
		}
	}
}
