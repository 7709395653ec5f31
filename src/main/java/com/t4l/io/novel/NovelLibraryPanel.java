/*
 * Provides the browsing panel of a file chooser, built on LibraryPanel, that shows folders and
 * files as icons. A custom selection model lets a container be selected only on its own, while
 * plain files can be multi-selected. buildSpecialFolders fills the sidebar according to the mode
 * set through setMode. Open dialogs get standard folders, user directories from roaming
 * preferences and optional sources; save dialogs get only My Documents, Desktop and user
 * directories. Each folder then gets a weight, and folder objects are cached in
 * specialFoldersTable so rebuilds reuse them. A context menu can copy an item into My Activities
 * or clear recent documents, and searches also query a media server.
 */
package com.t4l.io.novel;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.IPhotoLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionListener;

public class NovelLibraryPanel extends LibraryPanel {

	/**
	 * Filename filter handed out by getSupportedFilenameFilter; setSupportedFilenameFilter can
	 * replace it after construction.
	 */
	FilenameFilter filter;
	int ICON_SIZE = 120;
	int LIST_ICON_SIZE = 32;
	/**
	 * Edge length used by updateListCellRenderer for a square cell, so 120 gives a 120x120
	 * rendering size.
	 */
	int curSize = ICON_SIZE;
	
	/**
	 * Set only through setMode; buildSpecialFolders adds folders only when this equals OPEN_DIALOG
	 * or SAVE_DIALOG.
	 */
	private int mode = -1;
	
	/**
	 * One popup is reused for every right-click and emptied before each rebuild; its two fixed
	 * items are created lazily in showContextualMenu.
	 */
	JPopupMenu contextualMenu = new JPopupMenu();
	LocalizedMenuItem activitiesMenu;
	LocalizedMenuItem clearRecent;
	
	/**
	 * Dispatches by comparing the event source with the two lazily created menu items by identity.
	 */
	ActionListener menuActionListener = new ActionListener() {
		
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == clearRecent) doClearRecent();
			else if (src == activitiesMenu) doAddToMyActivities();
		}
		
	};
	
	/**
	 * Prefixes a library key so file-chooser preferences live under their own names, e.g. "abc"
	 * becomes "filechooser.abc".
	 */
	public static String getNovelKey(String libraryPanelKey) { 
		return new StringBuffer("filechooser.").append(libraryPanelKey).toString();
	}

	/**
	 * Rejects only the suffixes m4p, m4b and m4v, ignoring case, so "M4V" gives false and "mp3"
	 * gives true.
	 */
	public boolean isFileSuffixSupported(String suffix) {
		if (suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b") || suffix.equalsIgnoreCase("m4v")) return (false);
		return (true);
	}

	/**
	 * Defaults to an open dialog.
	 */
	public NovelLibraryPanel(ApplicationFrame f, FilenameFilter filter) { this(f, filter, NovelFileChooser.OPEN_DIALOG); }

	public NovelLibraryPanel(ApplicationFrame f,
                             FilenameFilter filter,
                             int mode) {
		// The mode argument only decides whether the superclass uses buttons; the mode field
		// itself is set through setMode.
		super(f, true, true, mode == NovelFileChooser.OPEN_DIALOG /* use buttons only for open dialog */);
		list.setDragEnabled(false);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Installs a selection model that keeps a container (folder) selected alone: selecting one
		// clears all else, and ranges skip containers.
		list.setSelectionModel(new DefaultListSelectionModel() {
			// Only the end index i1 is tested. If it is a container, or any currently selected row
			// is one, the selection collapses to i1 alone. Otherwise the range is added, so
			// ctrl-clicking a folder at row 5 while files 2 and 3 are selected leaves only row 5.
			public void addSelectionInterval(int i0, int i1) {
				boolean c1 = isContainer(i1);
				if (c1) {
					super.setSelectionInterval(i1, i1);
					return;
				}
				int[] indexes = list.getSelectedIndices();
				for (int i=0; i<indexes.length; i++)
					if (isContainer(indexes[i])) {
						super.setSelectionInterval(i1, i1);
						return;
					}
				super.addSelectionInterval(i0, i1);
			}
		
			// A single index passes straight through, and a range ending on a container collapses
			// to that container. Otherwise the range is walked in either direction; if it holds
			// any container, the selection is rebuilt from its non-containers only. For example, a
			// range 1..4 with a folder at 2 selects 1, 3 and 4.
			public void setSelectionInterval(int i0, int i1) {
				if (i0 == i1) {
					super.setSelectionInterval(i0, i1);
					return;
				}
				if (isContainer(i1)) {
					super.setSelectionInterval(i1, i1);
					return;
				}
				boolean inc = (i0 < i1);
				int step = inc ? 1 : -1;
				// d is one step past i1 in the walking direction, so the loops are inclusive;
				// i0=4, i1=1 gives step -1, d=0 and visits 4, 3, 2, 1.
				int d = inc ? i1+1 : i1-1;
				boolean containContainers = false;
				for (int i=i0; i!=d; i+=step) {
					if (isContainer(i)) containContainers = true;
				}
				if (containContainers) {
					// After clearing, each non-container is added through the overridden
					// addSelectionInterval, which adds it because neither it nor the selection so
					// far is a container.
					super.clearSelection();
					for (int i=i0; i!=d; i+=step) {
						boolean isContainer = isContainer(i);
						if (!isContainer) addSelectionInterval(i, i);
					}
				} else super.setSelectionInterval(i0, i1);
			}
			
			// A null model element counts as not a container.
			private boolean isContainer(int index) {
				LibraryResourceLabel obj = (LibraryResourceLabel) list.getModel().getElementAt(index);
				if (obj != null && obj.getLibraryObject().isResourceContainer()) return (true); 
				else return (false);
			}
		});
		this.filter = filter;
		listCellRenderer.setShowAddHotspot(false);
	}
	
	protected Border createBorder() { return null; }

	/** create the List cell renderer */
	protected ResourceLabelListCellRenderer getListCellRenderer() {
		if (listCellRenderer == null) listCellRenderer = new ResourceLabelListCellRenderer();
		listCellRenderer.setList(list);
		listCellRenderer.setFontSize(12);
		if (OSTricks.usingWindows 
		&& OSTricks.getOS() != OSTricks.WIN_VISTA) listCellRenderer.setAntialiasFont(false);
		return (listCellRenderer);
	}

	protected void updateListCellRenderer() {
		Dimension p = new Dimension(curSize, curSize);
		listCellRenderer.setRenderingSize(p);
	}

	/**
	 * When the camera is the current directory, its resource label stands in for the list
	 * selection; with no current directory the result is null.
	 */
	public Object getSelectedValue() {
		if (currentDirectory == null) return (null);
		if (currentDirectory == cameraLibraryObject) return (cameraLibraryObject.getResourceLabel());
		else return (list.getSelectedValue());
	}

	/**
	 * Same rule as getSelectedValue, wrapping the camera label in a one-element array.
	 */
	public Object[] getSelectedValues() {
		if (currentDirectory == null) return (null);
		else if (currentDirectory == cameraLibraryObject) return (new Object[] {cameraLibraryObject.getResourceLabel()});
		else return (list.getSelectedValues());
	}

	/** allow listening to selection events */
	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}

	public void setSelectedIndex(int i) { 
		list.setSelectedIndex(i);
	}

	protected String getRegCode() { return(null); }

	protected FilenameFilter getSupportedFilenameFilter() { return (filter); }

	protected void setSupportedFilenameFilter(FilenameFilter filter) { this.filter = filter; }

	protected boolean allowDraggingFolders() { return (false); /* Dragging folders not allowed in FileChooser. */ }

	protected boolean allowDragging() { return (false); /* Dragging not allowed in FileChooser. */ }

	protected boolean allowSearching() { return (false); }
	
	/**
	 * Returns the field itself, so callers see and can change the live vector.
	 */
	public Vector getSpecialFolders() { return (specialFolders); }

	/**
	 * Resets the preferred size to 400x300 on each call before handing out the card panel.
	 */
	public JPanel getDisplayPanel() {
		cardPanel.setPreferredSize(new Dimension(400, 300));
		return (cardPanel);
	}

	public int getViewMode() { return (ResourceLabelListCellRenderer.ICON_MODE); }

	/**
	 * A null directory returns null without reaching the superclass; force is passed through
	 * unchanged.
	 */
	public String populateList(Object directory, boolean force) {
		if (directory == null) return (null);
		return (super.populateList(directory, force));
	}

	/** Called when a file is selected; fires a "fileSelected" property change. */
	public void fileSelected(String name, Object obj, Point2D location) {
		// The name, object and location arguments are not used. Old value -1 never equals the
		// current time, so the event is always delivered rather than suppressed as an unchanged
		// value.
		firePropertyChange("fileSelected", -1L, System.currentTimeMillis());	
	}

	protected JPanel makeSearchPanel() {
		final JPanel panel = new JPanel(new GridBagLayout());
		// The actual field where user enter query.
		searchField = new LocalizedTextField();
		searchField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent event) {}
			public void keyPressed(KeyEvent event) {}
			public void keyReleased(KeyEvent e) {
				// Enter with non-empty text runs a query built from the text and currentDirectory;
				// empty text does nothing, but Enter is consumed either way.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String t = searchField.getText();
					if (t != null && t.length() > 0)
						populateList(makeLibraryQuery(t, currentDirectory));
					e.consume();	
				}
			}
		});
		searchField.setBorder(new EmptyBorder(0, 5, 0, 0));
		// The search button.
		searchIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearch.png"));
		cancelIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearchStop.png"));
		searchButton = new ToolbarButton(searchIcon, null, Strings.Get("LibraryPanel.SearchButtonTooltip"), 2, false, false);
		searchButton.setToolTipText(Strings.Get("LibraryPanel.SearchButtonTooltip"));
		// The button reports to the inherited actionListener rather than to the key listener
		// above.
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);
		// The search panel holds the field and the button.
		JToolBar searchPanel = new JToolBar();
		searchPanel.setFloatable(false);
		searchPanel.setLayout(new GridBagLayout());
		// Inside the toolbar the field sits in column 0 and takes all spare width, while the
		// button in column 1 keeps its natural size.
		GridBagConstraints c = new GridBagConstraints();
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
		searchPanel.add(searchField, c);
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			c.gridx ++;
		searchPanel.add(searchButton, c);
		searchPanel.setBackground(Color.white);
		searchPanel.setOpaque(true);
		// start laying out here;
		Insets ins = new Insets(5, 5, 3, 5);
		// The same constraints object is reset field by field so nothing from the toolbar layout
		// leaks into the outer panel.
		c.anchor = GridBagConstraints.EAST;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = ins;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(searchPanel, c);
		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		if (OSTricks.usingWindows) searchButton.setUI(new RoundedXPButtonUI());
		searchField.setOpaque(true);
		searchField.setBackground(Color.white);
		return (panel);
	}

	/** Builds the list of special folders such as "My Documents" and "Desktop",
	 *  depending on whether this is an open or a save dialog. */
	public void buildSpecialFolders() throws Exception {
		// Open dialog: standard folders first, with My Pictures left out on Mac, then a separator
		// kept in the table under "separator".
		if (mode == NovelFileChooser.OPEN_DIALOG) {
			addKey(specialFolders, KEY_MYDOCUMENTS);
			addKey(specialFolders, KEY_DESKTOP);	
				if (!OSTricks.usingMac) addKey(specialFolders, KEY_MYPICTURES);
			addKey(specialFolders, KEY_PHOTOS);
			addKey(specialFolders, KEY_ACTIVITIES);
			addKey(specialFolders, KEY_BACKGROUNDS);
			LibrarySeparator sep = new LibrarySeparator();
			specialFolders.add(sep.getLibraryObject());
			specialFoldersTable.put("separator" , sep.getLibraryObject());
			
			/** Add user-defined directories */
			String libKey = getNovelKey(KEY_DIRECTORIES);
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			Vector addedPaths = new Vector();
			while (e.hasMoreElements()) {
				String s = props.getProperty((String) e.nextElement());
				File file = new File(s);
				String path = file.getAbsolutePath();
				if (!addedPaths.contains(path)) {
					addedPaths.add(path);
					if (file.exists() && file.canRead()) {
						ResourceObject lo = null;
						if (specialFoldersTable.get(path) != null) lo = (ResourceObject) specialFoldersTable.get(path);
						else {
							lo = createLibraryObject(path, file);
							specialFoldersTable.put(path, lo);
						}
						specialFolders.add(lo);
					}
				}
			}
			
			// add pics4learning key here
			if (allowPics4Learning()) {
				ResourceObject lo = null;
				if (specialFoldersTable.get("pics.library.object") != null) lo = (ResourceObject) specialFoldersTable.get("pics.library.object");
				else {
					lo = new Pics4LearningLibraryObject(this);
					specialFoldersTable.put("pics.library.object", lo);
				}
				specialFolders.add(lo);
			}
			
			// The media server option adds nothing to the sidebar here.
			if (allowMediaServer()) {
			}
			
			// IPHOTO
			if (allowIPhoto()) {
				ResourceObject lo = null;
				if (specialFoldersTable.get("iphoto.library.object") != null) lo = (ResourceObject) specialFoldersTable.get("iphoto.library.object");
				else {
					lo = new IPhotoLibraryObject(this, "iPhoto");
					specialFoldersTable.put("iphoto.library.object", lo);
				}
				specialFolders.add(lo);
			}
			
			
			
			// Files on your camera
			if (allowDVCamera() && cameraLibraryObject != null && cameraLibraryObject.isTested() && !cameraLibraryObject.isMissing()) {
				specialFolders.add(cameraLibraryObject);
				if (specialFoldersTable.get("dv.camera.library.object") == null)
					specialFoldersTable.put("dv.camera.library.object", cameraLibraryObject);
			}
			// Recent documents show unless the preference "filechooser." plus KEY_RECENT is false;
			// an absent preference counts as true.
			if (shouldAddKey(KEY_RECENT)) {
				ResourceObject lo = null;
				if (specialFoldersTable.get(getNovelKey(KEY_RECENT)) != null) lo = (ResourceObject) specialFoldersTable.get(getNovelKey(KEY_RECENT));
				else {
					lo = new RecentDocumentsLibraryObject(this); 
					specialFoldersTable.put(getNovelKey(KEY_RECENT), lo);
				}
				specialFolders.add(lo);
			}
		} else if (mode == NovelFileChooser.SAVE_DIALOG) {
			// Save dialog: only My Documents, Desktop and the user directories, read and cached
			// the same way as for open dialogs.
			addKey(specialFolders, KEY_MYDOCUMENTS);
			addKey(specialFolders, KEY_DESKTOP);
			/** Add user-defined directories */
			String libKey = getNovelKey(KEY_DIRECTORIES);
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			Vector addedPaths = new Vector();
			while (e.hasMoreElements()) {
				String s = props.getProperty((String) e.nextElement());
				File file = new File(s);
				String path = file.getAbsolutePath();
				if (!addedPaths.contains(path)) {
					addedPaths.add(path);
					if (file.exists() && file.canRead()) {
						ResourceObject lo = null;
						if (specialFoldersTable.get(path) != null) lo = (ResourceObject) specialFoldersTable.get(path);
						else {
							lo = createLibraryObject(path, file);
							specialFoldersTable.put(path, lo);
						}
						specialFolders.add(lo);
					}
				}
			}
		} 

		// collect the parents.
		for (int i=0; i<specialFolders.size(); i++) {
			Object p = ((ResourceObject)specialFolders.get(i)).getParentObject();
			if (!specialFoldersParents.contains(p)) specialFoldersParents.add(p);
		}
		// Weights go to every cached object, including ones not added in this build: My Documents
		// 0, Desktop 1, Recent 2, separator 4 and everything else 25.
		Enumeration keys = specialFoldersTable.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (specialFoldersTable.get(key) != null) {
				ResourceObject lo = (ResourceObject) specialFoldersTable.get(key);
				if (key.equals(KEY_MYDOCUMENTS)) { lo.setWeight(0); }
				else if (key.equals(KEY_DESKTOP)) { lo.setWeight(1); }
				else if (key.equals(getNovelKey(KEY_RECENT))) { lo.setWeight(2); }
				else if (key.equals("separator")) { lo.setWeight(4); }
				else { lo.setWeight(25); }
			}
		}
		// User directories are keyed by path, so the loop above gives them 25; this second pass
		// over the preferences sets them to 3.
		String libKey = getNovelKey(KEY_DIRECTORIES);
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String s = props.getProperty((String) e.nextElement());
			File file = new File(s);
			ResourceObject lo = (ResourceObject) specialFoldersTable.get(file.getAbsolutePath());
			if (lo != null) lo.setWeight(3);
		}
	}
	
	/**
	 * Calling with the current mode does nothing; a new mode triggers update().
	 */
	public void setMode(int mode) { 
		if (this.mode == mode) return;
		this.mode = mode; 
		update();
	}
	
	public int getMode() { return (mode); }
	
	protected boolean shouldAddKey(String key) {
		String filechooserKey = getNovelKey(key);
		return (PreferenceManager.roaming.getBoolean(filechooserKey, true));
	}
	
	/**
	 * Creates the camera object on first use with a 270x200 size.
	 */
	protected DVCameraLibraryObject getCameraLibraryObject() {
		if (cameraLibraryObject == null) cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(270, 200), false, true);
		return (cameraLibraryObject);
	}
	
	/**
	 * Both preview calls do nothing until getCameraLibraryObject has created the camera object.
	 */
	public void startCameraPreview() { if (cameraLibraryObject != null) cameraLibraryObject.startPreviewing(); }
	public void stopCameraPreview() { if (cameraLibraryObject != null) cameraLibraryObject.stopPreviewing(); }
	
	/**
	 * Label under the last right-click, read later by doAddToMyActivities.
	 */
	private Object clickedObject = null;

	/**
	 * Rebuilds the menu each time: the label's own items, then "Add to My Activities" for a
	 * non-container inside the activities tree, then "Clear" when Recent Documents has children. A
	 * separator goes between groups only when something precedes it. An empty menu is never shown.
	 */
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
		clickedObject = selectedLabel;
		if (activitiesMenu == null) {
			activitiesMenu = new LocalizedMenuItem(Strings.getDefaultStrings(), "LibraryPanel.AddToMyActivities");
			activitiesMenu.addActionListener(menuActionListener);
		}
		if (clearRecent == null) {
			clearRecent = new LocalizedMenuItem(Strings.getDefaultStrings(), "RecentDocumentsLibraryObject.ClearList");
			clearRecent.addActionListener(menuActionListener);
		}

		contextualMenu.removeAll();
		
		if (selectedLabel instanceof LibraryResourceLabel
	    && ((LibraryResourceLabel) selectedLabel).getContextualMenuItems() != null) {
			JMenuItem[] items = ((LibraryResourceLabel) selectedLabel).getContextualMenuItems();
			for (int i=0; i<items.length; i++) contextualMenu.add(items[i]);
		}
		
		// is this item located in "My Activities"?
		if (isActivityDirectory(currentDirectory)
		&& selectedLabel != null && !selectedLabel.isContainer()) {
			if (contextualMenu.getComponentCount() > 0) contextualMenu.addSeparator();
			contextualMenu.add(activitiesMenu);
		}
		// is this item located in "Recent Documents"
		if (currentDirectory instanceof RecentDocumentsLibraryObject) {
			int c = ((RecentDocumentsLibraryObject)currentDirectory).getChildCount();
			if (c > 0) {
				if (contextualMenu.getComponentCount() > 0)  contextualMenu.addSeparator();
				contextualMenu.add(clearRecent);
			}
		}
		if (contextualMenu.getComponentCount() > 0) {
			// Sizing the popup to its preferred size before it is shown later through invokeLater.
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			Runnable runnable = new ShowContextualMenuRunnable(loc);
			SwingUtilities.invokeLater(runnable);
		}
	}
	
	class ShowContextualMenuRunnable implements Runnable {
		Point mouseLoc;
		
		public ShowContextualMenuRunnable(Point p) { mouseLoc = p; }
			
		/**
		 * Coordinates are relative to the list.
		 */
		public void run() {
			 contextualMenu.show(list, mouseLoc.x, mouseLoc.y);
		}
	}
	
	/**
	 * True when dir is the activities root or lies below it. Returns false for non-ResourceObject
	 * input, when no root is cached, and when dir or any ancestor met before the root wraps the
	 * user's My Activities file.
	 */
	private boolean isActivityDirectory(Object dir) {
		Object actRoot = specialFoldersTable.get(KEY_ACTIVITIES);
		File myAct = LibraryUtils.getMyActivities();	
		if (actRoot == null || !(dir instanceof ResourceObject)) return (false);	
		if (dir.equals(actRoot)) return (true);
		// check myActivities is parent.
		Object dirObject = ((ResourceObject)dir).getObject();
		if (dirObject != null && dirObject.equals(myAct)) return (false);
			
		ResourceObject ro = ((ResourceObject)dir).getParentObject();
		while (ro != null) {
			if (myAct != null && myAct.equals(ro.getObject())) return (false);
			if (ro.equals(actRoot)) return (true);
			ro = ro.getParentObject();
		}
		return (false);
	}
	
	/**
	 * Turns the clicked label into its ResourceObject and targets a file in My Activities named by
	 * getFileNameWithoutSuffix plus ".pxt".
	 */
	private void doAddToMyActivities() {
		ResourceObject ro = null;
		if (clickedObject instanceof ResourceObject) ro = (ResourceObject) clickedObject;
		else if (clickedObject instanceof LibraryResourceLabel) ro = ((LibraryResourceLabel)clickedObject).getLibraryObject();
		
		final String name = MiscIO.getFileNameWithoutSuffix(ro.getName());
		final Object obj = ro.getObject();
		Runnable r = new Runnable() {
			public void run() {
				final File dst = new File(LibraryUtils.getMyActivities(), name + ".pxt");
				// check if it already exists.
				if (dst.exists()) {
					ErrorManager.showErrorDialog(Strings.Get("LibraryPanel.AddToMyActivitiesExists", name)); 
					return;
				}
				FeedbackPanel pm = null;
				try {
					// A local file
					if (obj instanceof File) {
						final File src = (File) obj;
						MiscIO.copyFile(	src, dst, 
															pm, Strings.Get("LibraryPanel.AddToMyActivitiesCopying"));
					}
					// A file somewhere on the Internet
					else if (obj instanceof ExtendedURL) {
						// Only downloads open a feedback monitor, which the finally block closes.
						pm = frame.showFeedbackMonitor("", Strings.Get("LibraryPanel.AddToMyActivities"));
						final ExtendedURL url = (ExtendedURL) obj;
						MiscIO.downloadURL(url.getURL(), dst, pm);
					}
				} catch (Exception e) {
					dst.delete();
					ErrorManager.showErrorDialog(e.toString());
				} finally { if (pm != null) pm.finish(); }
			}
		};
		// Copying or downloading runs off the event thread. Failures remove the partial file and are
		// reported, and the feedback monitor is always finished.
		Thread t = new Thread(r, "add-activities: " + name);
		t.start();
	}
	
	/**
	 * Clears the preference keys protected.recentFile1 to protected.recentFile50 and their "Date"
	 * companions. It then forces a repopulate so the open view drops the entries.
	 */
	private void doClearRecent() {
		for (int i=1; i<=50; i++) {
			PreferenceManager.roaming.setString("protected.recentFile" + i, null);
			PreferenceManager.roaming.setString("protected.recentFile" + i + "Date", null);
		}
		populateList(currentDirectory, true);
	}
	
	/**
	 * Each special folder is searched locally, and cancellation is checked after every folder.
	 * Activities, backgrounds and photos are also queried on the media server, where a root of
	 * "library" becomes "backgrounds" or "photos". For exact matches the server gets no list model
	 * and only weight-0 results are kept. Server errors are printed and the loop continues.
	 */
	protected ResourceObject[] searchSpecialFolders(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector found = new Vector();
		for (int i=0; i<specialFolders.size(); i++) {
			ResourceObject lo = (ResourceObject) specialFolders.get(i);
			ResourceObject[] result = lo.searchChildren(query, lm, recursive, exactMatchesOnly, cancellable);
			if (result != null && result.length > 0) found.addAll(Arrays.asList(result));
			if (cancellable.isCancelled()) break;
			// also query the media server for these folders
			if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_ACTIVITIES)) ||
					lo.equals(specialFoldersTable.get(LibraryPanel.KEY_BACKGROUNDS))  ||
					lo.equals(specialFoldersTable.get(LibraryPanel.KEY_PHOTOS)) ){
				try {
					String mediaServerRoot = getMediaServerRoot(lo);
					if (mediaServerRoot.equals("library")) {
						if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_BACKGROUNDS))) 
							mediaServerRoot = "backgrounds";
						if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_PHOTOS))) 
							mediaServerRoot = "photos";
					}
					String epath = MediaServer.getEncodedMediaPath(this, 
																												(File) lo.getObject(), 
																												lo);
					// If no encoded media path is found, the server query for this folder is
					// skipped and the results gathered so far are kept.
					if (epath != null) {
						String searchQuery = MediaServer.getQueryBase(mediaServerRoot);
						// The query is URL-encoded as UTF-8, so "red car" is sent as "red+car".
						searchQuery += "&query=" + URLEncoder.encode(query, "UTF-8");
						MediaServerLibraryObject mediaServerObject = new MediaServerLibraryObject(this, new URL(searchQuery));
						SortedListModel serverLm = exactMatchesOnly ? null : lm;
						ResourceObject[] results = mediaServerObject.listChildren(serverLm, cancellable);
						if (results != null) {
							for (int i1=0; i1<results.length; i1++)
								if ((exactMatchesOnly && results[i1].getWeight() == 0) || !exactMatchesOnly)
									found.add(results[i1]);
						}
					} else continue;
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		// An empty array is returned when nothing matches.
		return ((ResourceObject[]) found.toArray(new ResourceObject[found.size()]));
	}

}
