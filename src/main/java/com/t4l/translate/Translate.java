/*
 * Provides a Swing editor for translating a project of property entries. A file or folder is read
 * by ReadProperties into a PropertiesManager, whose keys are listed sorted in a JList. Choosing a
 * row shows that entry's original text, comment and current-language text in three areas. Each
 * entry is a Hashtable of fields keyed by PropertiesManager constants and by language codes:
 * loadKey fills the areas from it, and saveKey writes edits back and sets dirtyProject, so saveKey
 * must run before currentKey or currentLanguage changes. Loading, saving, export and TMX
 * conversion run on new threads and use SwingUtilities for list and dialog work. The Settings menu
 * is rebuilt by setupUI from the project's languages, and choosing from it calls setLanguage.
 */
package com.t4l.translate;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.TMXResourceBundle;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Translate extends JFrame implements DocumentOpener {
	/**
	 * Passed to SessionManager.initialize in main.
	 */
	public static final float version = 0.01f;

	/**
	 * Built first in the constructor, because HorizontalToolbar.init assigns the button fields
	 * below and setupUI later reads googleButton.
	 */
	HorizontalToolbar toolbar;
	
	ToolbarButton openButton;
	ToolbarButton saveButton;
	ToolbarButton prevButton;
	ToolbarButton nextButton;
	ToolbarButton googleButton;
	
	JMenu fileMenu = new JMenu("File");

    JMenuItem openMenuItem = new JMenuItem("Open");
    JMenuItem openDirectoryMenuItem = new JMenuItem("Open from Folder");
    JMenuItem saveMenuItem = new JMenuItem("Save");
    JMenuItem resumeTranslation = new JMenuItem("Resume Translation");
    RecentDocumentMenu recentDocuments;
    
    JMenu exportToJar = new JMenu("Export to JAR");
    JMenuItem exportAllToJarMenuItem = new JMenuItem("Export All");
    JMenuItem exportCurrentToJarMenuItem = new JMenuItem("Export Current Language");

    JMenu exportToFolder = new JMenu("Export to Folder");
    JMenuItem exportAllToFolderMenuItem = new JMenuItem("Export All");
    JMenuItem exportCurrentToFolderMenuItem = new JMenuItem("Export Current Language");
    /**
     * Writes one plain .properties file per language through saveAsFlattened, rather than a JAR or
     * folder export.
     */
    JMenuItem exportAllToFlatten = new JMenuItem("Export All Flattened");
    
    JMenuItem convertToTMX = new JMenuItem("Convert resource bundle to TMX");
    JMenuItem dumpTMXES = new JMenuItem("Dump TMX to Properties");

    JMenuItem exitMenuItem = new JMenuItem("Exit");

    JMenu settingsMenu = new JMenu("Settings");
    /**
     * When checked and a language is selected, loadListSafe hides every entry that already has
     * non-empty text in that language.
     */
    JCheckBoxMenuItem showOnlyEmptyKeys;
    
    
    JMenuItem searchMenuItem = new JMenuItem("Find");
    JMenuItem searchAgainMenuItem = new JMenuItem("Find Again");
    JMenuItem clearSearchMenuItem = new JMenuItem("Clear Search");
    
    /**
     * Checked means no translation language is selected (currentLanguage is null); setupUI keeps
     * it in step with currentLanguage.
     */
    JCheckBoxMenuItem defaultLanguage;
    JMenuItem addLanguageMenuItem;
    /**
     * These create sibling entries whose keys end in ".keys" (and ".weight" for the All item) next
     * to existing entries.
     */
    JMenuItem addSearchKeys, addSearchKeyAll;
    JMenuItem addWeightKeys;
    
    JMenu navigationMenu = new JMenu("Navigation");
    JMenuItem nextMenuItem = new JMenuItem("Next Key");
    JMenuItem prevMenuItem = new JMenuItem("Previous Key");
    
    
    
    /**
     * One progress panel and dialog are shared by the load and save threads; each sets its own
     * note and title before showing it.
     */
    FeedbackPanel feedbackMonitor;
    JDialog progressDialog;
	
	/**
	 * Holds PropertiesLabel rows in the sorted, possibly filtered order built by loadListSafe;
	 * list indices and the "last.key.index" preference refer to this order.
	 */
	DefaultListModel model;
    JList keys;
    JTextArea originalArea;
    JTextArea textArea;
    JTextArea commentArea;
    JScrollPane keysPane;
    JScrollPane originalPane;
    JScrollPane textPane;
    JScrollPane commentPane;
    JLabel statusLabel = new JLabel(" ");
    JLabel keyStatusLabel = new JLabel(" ");
    
    /**
     * An empty string means no active search. searchIndex counts the matches to skip, so
     * searchKeys selects the (searchIndex+1)-th matching row.
     */
    String searchString = "";
    int searchIndex = 0;
    
    /**
     * These flags choose which parts of each entry searchKeys joins into the text it matches; by
     * default the row label and the field values are searched, names are not, and case is ignored.
     */
    boolean searchLabels = true;
    boolean searchKeys = false;
    boolean searchValues = true;
    boolean searchIgnoreCase = true;
    
    /**
     * Its close, change, next and previous events go to searchListener.
     */
    SearchPanel searchPanel = new SearchPanel();
    SearchDialogPanel searchDialogPanel = new SearchDialogPanel();
    NewLanguagePanel newLanguagePanel = new NewLanguagePanel();
    
    /**
     * Null until the first document is opened; each open replaces it with a fresh manager that
     * maps entry keys to field Hashtables.
     */
    PropertiesManager currentProperties = null;
    /**
     * The file or folder last opened; Save writes back to it, and exports build their suggested
     * names from it.
     */
    File currentFile = null;
    
    /**
     * Null selects default mode, where original and comment are editable and the text area is
     * read-only. Otherwise it is a code such as "fr" or "pt_BR", and each entry stores its
     * translation under that code.
     */
    String currentLanguage = null;
    
    /**
     * Dispatches toolbar buttons and File and Navigation items by comparing the event source with
     * each field.
     */
    ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == openButton || obj == openMenuItem) {
				loadFile(false);
			} else if (obj == openDirectoryMenuItem) {
				loadFile(true);
			} else if (obj == saveButton || obj == saveMenuItem) {
				// Save rewrites the opened project with all languages; saveFile then records it as
				// the resume file and clears the dirty flag.
				saveFile(currentFile, false, null);
			} else if (obj == resumeTranslation) {
				resumeTranslation();
			} else if (obj == exportAllToJarMenuItem) {
				// A null file makes saveFile ask for a destination; a null language exports every
				// language.
				saveFile(null, false, null);
			} else if (obj == exportCurrentToJarMenuItem) {
				// In default mode, "current language" exports fall back to the default language.
				String xl = currentLanguage;
				if (xl == null)
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				saveFile(null, false, xl);
			} else if (obj == exportAllToFolderMenuItem) {
				saveFile(null, true, null);
			} else if (obj == exportCurrentToFolderMenuItem) {
				String xl = currentLanguage;
				if (xl == null)
					xl = PropertiesManager.DEFAULT_LANGUAGE;
				saveFile(null, true, xl);
			} else if (obj == exportAllToFlatten) {
				saveAsFlattened();
			} else if (obj == convertToTMX) {
				convertPropertiesToTMX();
			} else if (obj == dumpTMXES) {
				dumpTMXToProperties();
			} else if (obj == prevButton || obj == prevMenuItem) {
				navList(-1);
			} else if (obj == nextButton || obj == nextMenuItem) {
				navList(1);
			} else if (obj == googleButton) {
				checkGoogle();
			} else if (obj == exitMenuItem) {
				exit();
			}
		}
	};
	
	/**
	 * Handles the Find menu items and the search panel's events. Stepping forward raises
	 * searchIndex and restores it when there is no further match, so the index stays on the last
	 * match found. For example, with three matches and searchIndex 2, Next tries index 3, finds no
	 * fourth match and goes back to 2.
	 */
	ActionListener searchListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == searchMenuItem) {
				// Find only shows the panel and takes whatever text it holds; the search runs when
				// the panel reports a change.
				searchPanel.setVisible(true);
				searchString = searchPanel.getText();
				if (searchString.length() == 0) searchIndex = 0;
				searchAgainMenuItem.setEnabled(searchString.length() > 0);
			} else if (e.getSource() == searchAgainMenuItem) {
				if (searchString.length() > 0) {
					searchIndex++;
					if (!searchKeys()) --searchIndex;
				}
			} else if (e.getSource() == searchPanel) {
				int id = e.getID();
				// Closing clears searchString, which disables Find Again. searchIndex keeps its
				// value.
				if (id == SearchPanel.CLOSE_EVENT) {
					searchPanel.setVisible(false);
					searchString = "";
					searchAgainMenuItem.setEnabled(false);
				} else if (id == SearchPanel.CHANGE_SEARCH_EVENT) {
					searchString = searchPanel.getText();
					// Empty text resets the index, so the next phrase starts from its first match.
					if (searchString.length() == 0) searchIndex = 0;
					searchAgainMenuItem.setEnabled(searchString.length() > 0);
					if (searchString.length() > 0) {
						// searchKeys also returns false for an invalid regular expression, so a
						// malformed phrase shows the same not-found alert.
						if (!searchKeys()) {
							searchPanel.setAlertMessage("Phrase not found.");
							searchPanel.setAlertVisible(true);
						} else {
							searchPanel.setAlertVisible(false);
						}
					}
				} else if (id == SearchPanel.NEXT_EVENT) {
					if (searchString.length() > 0) {
						searchIndex++;
						if (!searchKeys()) --searchIndex;
					}
				} else if (id == SearchPanel.PREVIOUS_EVENT) {
					if (searchString.length() > 0) {
						// Previous is clamped at zero; at zero it reselects the first match
						// instead of going below it.
						searchIndex--;
						if (searchIndex < 0) searchIndex = 0;
						if (!searchKeys()) ++searchIndex;
					}
				}
			}
		}
}; 
    
    
    /**
     * Key of the entry shown in the three areas, or null when none is. loadKey and saveKey read
     * and write the entry through this key.
     */
    Object currentKey;
    
    Font textFont = null;
    /**
     * Set by saveKey and by key creation. Cleared after a load and after a successful save to
     * currentFile, and checked by checkForSave.
     */
    boolean dirtyProject = false;
    JFileChooser fileChooser = new JFileChooser();
    /**
     * True while a save thread runs; checkForSave polls it to wait for the save to finish.
     */
    boolean saving = false;
    
    /**
     * Greater than zero while setupUI rebuilds the menus; languageActionListener ignores events
     * that arrive meanwhile.
     */
    int adjustingControls = 0;
    
    

    /**
     * Builds the menus, the toolbar and the split layout. Controls that need a loaded project stay
     * disabled until setupUI runs after the first load.
     */
    public Translate() {
    	super("Translate");
    	toolbar = new HorizontalToolbar();
    	
    	// Passes this frame, which implements DocumentOpener, so choosing a recent document calls
    	// openDocument.
    	recentDocuments = new RecentDocumentMenu(this, this, 25);
    	
    	searchPanel.addActionListener(searchListener);
    	searchPanel.setVisible(false);
    	
        ///////////////////////////////////////////
        // Create Menu Bar
        ///////////////////////////////////////////	
        JMenuBar menuBar = new JMenuBar();
        
        
        /////////////////////////////
        // File Menu
        /////////////////////////////
        fileMenu.add(openMenuItem);
        fileMenu.add(openDirectoryMenuItem);
        fileMenu.add(recentDocuments);
        fileMenu.add(resumeTranslation);
        // Resume is enabled only when a "last.file" preference exists; saveFile writes that
        // preference after a successful save to the opened file.
        if (PreferenceManager.roaming.getFile("last.file", null) == null) resumeTranslation.setEnabled(false);
        fileMenu.add(saveMenuItem);
        fileMenu.addSeparator();
        exportToJar.add(exportAllToJarMenuItem);
        exportToJar.addSeparator();
        exportToJar.add(exportCurrentToJarMenuItem);
        exportToFolder.add(exportAllToFolderMenuItem);
        exportToFolder.addSeparator();
        exportToFolder.add(exportCurrentToFolderMenuItem);
        fileMenu.add(exportToJar);
        fileMenu.add(exportToFolder);
        fileMenu.add(exportAllToFlatten);
        fileMenu.add(convertToTMX);
        fileMenu.add(dumpTMXES);

        // The Exit item with Alt+F4 is added only on Windows; on every platform, closing the
        // window also goes through exit.
        if (OSTricks.usingWindows) {
        	fileMenu.addSeparator();
        	fileMenu.add(exitMenuItem);
        	exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        }

        navigationMenu.add(searchMenuItem);
        navigationMenu.add(searchAgainMenuItem);
        navigationMenu.addSeparator();
        navigationMenu.add(nextMenuItem);
        navigationMenu.add(prevMenuItem);
        
        searchMenuItem.setEnabled(false);
        searchAgainMenuItem.setEnabled(false);
        nextMenuItem.setEnabled(false);
        prevMenuItem.setEnabled(false);
        
        openMenuItem.setMnemonic('O');
        saveMenuItem.setMnemonic('S');
        // The platform's menu shortcut modifier; the Shift variants add SHIFT_MASK to it, which
        // works because the mask bits do not overlap.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
        openDirectoryMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask + InputEvent.SHIFT_MASK));
        saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
        // The shortcut modifier with Enter moves to the next key, and with Backspace to the
        // previous key, so navigation works while typing in the text area.
        nextMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, shortcutKeyMask));
        prevMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, shortcutKeyMask));
        
        openMenuItem.addActionListener(actionListener);
        openDirectoryMenuItem.addActionListener(actionListener);
        saveMenuItem.addActionListener(actionListener);
        resumeTranslation.addActionListener(actionListener);
        exportAllToJarMenuItem.addActionListener(actionListener);
        exportCurrentToJarMenuItem.addActionListener(actionListener);
        exportAllToFolderMenuItem.addActionListener(actionListener);
        exportCurrentToFolderMenuItem.addActionListener(actionListener);
        exportAllToFlatten.addActionListener(actionListener);
        convertToTMX.addActionListener(actionListener);
        dumpTMXES.addActionListener(actionListener);
        exitMenuItem.addActionListener(actionListener);
        nextMenuItem.addActionListener(actionListener);
        prevMenuItem.addActionListener(actionListener);
        
        
        menuBar.add(fileMenu);
        menuBar.add(settingsMenu);
        menuBar.add(navigationMenu);
        setJMenuBar(menuBar);		
    	
        
    	JLabel keysLabel = new JLabel("Keys:");
    	JLabel origLabel = new JLabel("Original: ");
    	JLabel textLabel = new JLabel("Text:");
    	JLabel commentLabel = new JLabel("Comment:");
    	
    	
    	// The list uses single selection; each row is a PropertiesLabel drawn by
    	// TranslateListCellRendererUI.
    	model = new DefaultListModel();
		keys = new JList(model);
		keys.setVisibleRowCount(-1);
		keys.setValueIsAdjusting(true);
		keys.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keys.setCellRenderer(new TranslateListCellRendererUI(true, 2));


		// Selecting a row calls loadKey, which first saves the entry being left. The row index is
		// stored so Resume Translation can reselect it.
		keys.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int ind = keys.getSelectedIndex();
				if (ind >= 0) {
					Object sel = keys.getSelectedValue();
					if (sel instanceof PropertiesLabel) {
						PropertiesLabel o = (PropertiesLabel)sel;
						loadKey(o.key);
						PreferenceManager.roaming.setInt("last.key.index", keys.getSelectedIndex());
					}
				}
			}	
		});

		
		keysPane = new JScrollPane();
		keysPane.setViewportView(keys);	
		keysPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);  
		
		// Fixed preferred and minimum sizes keep the key list usable when the split pane is
		// dragged narrow.
		keysPane.setPreferredSize(new Dimension(200, 400));
		keysPane.setMinimumSize(new Dimension(100, 400));


		Dimension dim = new Dimension(400, 100);
		Dimension min = new Dimension(200, 100);

		originalArea = new JTextArea();
		originalArea.setLineWrap(true);
		originalArea.setWrapStyleWord(true);
		originalPane = new JScrollPane();
		originalPane.setViewportView(originalArea);
		originalPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);  
		originalPane.setPreferredSize(dim);
		originalPane.setMinimumSize(min);
		
		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textPane = new JScrollPane();
		textPane.setViewportView(textArea);
		textPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);  
		textPane.setPreferredSize(dim);
		textPane.setMinimumSize(min);

		commentArea = new JTextArea();
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentPane = new JScrollPane();
		commentPane.setViewportView(commentArea);
		commentPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);  
		commentPane.setPreferredSize(dim);
		commentPane.setMinimumSize(min);
		
	    // textFont starts null, so the three areas get their default font at 12 points.
	    if (textFont == null) textFont = originalArea.getFont().deriveFont(12f);
        originalArea.setFont(textFont);
        textArea.setFont(textFont);
		commentArea.setFont(textFont);

		
		// languageActionListener is a field declared further down, but field initializers run
		// before the constructor body, so it is already set here.
		showOnlyEmptyKeys = new JCheckBoxMenuItem("Show only Empty");
		showOnlyEmptyKeys.addActionListener(languageActionListener);
		defaultLanguage = new JCheckBoxMenuItem("Default");
		defaultLanguage.setSelected(true);
		defaultLanguage.addActionListener(languageActionListener);
		addLanguageMenuItem = new JMenuItem("Add Language");
		addLanguageMenuItem.addActionListener(languageActionListener);
		
		addSearchKeys = new JMenuItem("Add Keywords");
		addSearchKeys.addActionListener(languageActionListener);
		addSearchKeys.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask));

		addSearchKeyAll = new JMenuItem("Add Weight and Keywords to All");
		addSearchKeyAll.addActionListener(languageActionListener);
		addWeightKeys = new JMenuItem("Add Weight Key");
		addWeightKeys.addActionListener(languageActionListener);
		addWeightKeys.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutKeyMask + InputEvent.SHIFT_MASK));

		
        searchMenuItem.addActionListener(searchListener);
        searchMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask));
        searchAgainMenuItem.addActionListener(searchListener);
        searchAgainMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutKeyMask));
        clearSearchMenuItem.addActionListener(languageActionListener);


		// The content pane is stacked vertically: the toolbar across two columns, the split pane,
		// a row of two status labels, then the hidden search panel.
		Container container = getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		container.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        
        
        JPanel leftPanel = new JPanel(new GridBagLayout());

        gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;

		leftPanel.add(keysLabel, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy++;
		gbc.weighty = 1;
		leftPanel.add(keysPane, gbc);
		
		
		// Labels get zero vertical weight, so the extra height is shared by the three text panes.
		JPanel rightPanel = new JPanel(new GridBagLayout());

        gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.weightx = 1;
		rightPanel.add(origLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 1;
		rightPanel.add(originalPane, gbc);
		gbc.gridy++;
		gbc.weightx = 0;
		gbc.weighty = 0;
		rightPanel.add(textLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 1;
		rightPanel.add(textPane, gbc);
		gbc.gridy++;
		gbc.weightx = 0;
		gbc.weighty = 0;
		rightPanel.add(commentLabel, gbc);
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.weighty = 1;
		rightPanel.add(commentPane, gbc);

		
        // Keys are on the left and the original, text and comment panes on the right; the divider
        // starts at the key list's preferred width.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(200);
		

        gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		container.add(toolbar, gbc);

		gbc.gridy++;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		container.add(splitPane, gbc);
		
        gbc.gridx = 0;
        gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// keyStatusLabel shows the shown and total entry counts from loadListSafe; statusLabel
		// shows the base name of the current entry.
		container.add(keyStatusLabel, gbc);
        gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(statusLabel, gbc);
		
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(1, 1, 1, 1);
		container.add(searchPanel, gbc);
		
			
        // Closing is routed through exit, so unsaved changes are offered for saving before the
        // process ends.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent e) {
        		exit();
        	}
        });
        
        // The panel runs from 0 to 100 but is used only in indeterminate mode by the load and save
        // threads.
        feedbackMonitor = new FeedbackPanel("", 0, 100);
		progressDialog = feedbackMonitor.createDialog(Translate.this, "", 1000);


    }
	
    
    /**
     * Builds a text for each row from its label name and the entry fields chosen by the flags,
     * matches it against searchString as a regular expression, and selects the (searchIndex+1)-th
     * row that matches. For example, if rows 0 and 4 match and searchIndex is 1, row 4 is
     * selected; with searchIndex 2 nothing is selected and false is returned. Ignoring case is
     * done by lowercasing both the pattern and the text.
     */
    private boolean searchKeys() {
    	Pattern pattern = null;
    	try {
    		if (searchIgnoreCase)
    			pattern = Pattern.compile(searchString.toLowerCase());
    		else
    			pattern = Pattern.compile(searchString);
    	} catch (PatternSyntaxException e) {
    		// An invalid pattern is reported the same way as no match.
    		return false;
    	}
    		
        		
    	int matchCount = 0;
    	for (int i=0; i < model.size(); i++) {
    		PropertiesLabel pl = (PropertiesLabel)model.get(i);
    		Hashtable t = pl.value;
    		Object[] list = t.keySet().toArray();
    		String s = "";
    		if (searchLabels) {
    			s+=pl.getName()+" ";
    		}
    		for (int j=0; j < list.length; j++) {
    			if (searchKeys) {
    				// Name and base name fields are searched only when searchKeys is on. Every
    				// other field (original, comment and each language) is searched when
    				// searchValues is on.
    				if (t.get(list[j]) != null && (list[j].equals(PropertiesManager.NAME_KEY) || list[j].equals(PropertiesManager.BASENAME_KEY))) {
    					s+=t.get(list[j]).toString() + " ";
    				}
    			}
    			if (searchValues) {
    				if (t.get(list[j]) != null && (!list[j].equals(PropertiesManager.NAME_KEY) && !list[j].equals(PropertiesManager.BASENAME_KEY))) {
    					s+=t.get(list[j]).toString() + " ";
    				}
    			}
    		}
    		if (searchIgnoreCase) s = s.toLowerCase();
    		Matcher matcher = pattern.matcher(s);
    		if (matcher.find()) {
    			matchCount++;
    			// Matches before the wanted one are counted and skipped.
    			if (matchCount > searchIndex) {
    				keys.setSelectedIndex(i);
    				keys.ensureIndexIsVisible(i);
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    
  	/**
  	 * With no selection the index is -1, so Next selects row 0 and Previous does nothing; any step
  	 * out of range is ignored.
  	 */
  	private void navList(int offset) {
  		int i = keys.getSelectedIndex() + offset;
  		if (i >= 0 && i < model.getSize()) {
  			keys.setSelectedIndex(i);
  			keys.ensureIndexIsVisible(i);
  		}
  	}

    /**
     * Reopens the file saved as "last.file" and reselects the row index stored by the list's
     * selection listener.
     */
    private void resumeTranslation() {
    	File o = PreferenceManager.roaming.getFile("last.file", null);
    	int i = PreferenceManager.roaming.getInt("last.key.index", -1);
    	if (o.exists() && o.canRead()) {
    		openDocument(o, i);
    		return;
    	}
    	// A missing or unreadable file ends in a RuntimeException instead of opening anything.
    	throw new RuntimeException("Unable to resume with file: "+o.getAbsolutePath());
    }
    
	/**
	 * Flushes the current entry first, so typing that has not yet been saved still counts as a
	 * change. If the user agrees, it starts a background save and polls every 50 ms until that
	 * save clears saving. Setting saving before the call keeps the loop from ending before the
	 * save thread has started.
	 */
	private void checkForSave() {
		saveKey(currentKey);
	    if (currentFile != null && dirtyProject) {
			int n = JOptionPane.showConfirmDialog(
					Translate.this,
					"Save changes to current translation?", 
					"Save Changes",
					JOptionPane.YES_NO_OPTION);
			
			if (n == JOptionPane.YES_OPTION) {
				saving = true;
				saveFile(currentFile, false, null);
				// Wait until the background save has finished
				while (saving) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
			}
		}		

	}

	/**
	 * Offers to save, then ends the process.
	 */
	protected void exit() {
		checkForSave();
		System.exit(0);
	}

	
	/**
	 * Saves the entry being left, clears all three areas, and fills them from the new entry. A
	 * null key only clears the areas. The text area is filled only when a language is selected,
	 * and the status label shows the entry's base name.
	 */
	private void loadKey(Object key) {
		if (currentKey != null) {
			saveKey(currentKey);
		}
		
		currentKey = key;
		
		originalArea.setText("");
		commentArea.setText("");
		textArea.setText("");
		
		if (currentKey == null) {
			return;
		}
		
		Hashtable t = (Hashtable)currentProperties.get(currentKey);
		
		originalArea.setText((String)t.get(PropertiesManager.ORIGINAL_KEY));
		commentArea.setText((String)t.get(PropertiesManager.COMMENT_KEY));
		
		if (currentLanguage != null) textArea.setText((String)t.get(currentLanguage));
		
		statusLabel.setText((String)t.get(PropertiesManager.BASENAME_KEY));
	}
	
	/**
	 * Compares each area with the stored value, treating null as empty, and writes all three back
	 * only if one differs, which also marks the project dirty. For example, a stored original of
	 * null and an empty area count as equal, so just viewing an entry does not dirty the project.
	 */
	private void saveKey(Object key) {
		if (key == null) {
			return;
		}
		
		Hashtable t = (Hashtable)currentProperties.get(key);
		if (t == null) return;
		String originalText = (String)t.get(PropertiesManager.ORIGINAL_KEY);
		String commentText = (String)t.get(PropertiesManager.COMMENT_KEY);
		String textText = "";
		// In default mode the text area was cleared by loadKey, so comparing it with an empty
		// string finds no change.
		if (currentLanguage != null) textText = (String)t.get(currentLanguage);
		if (textText == null) textText = "";
		if (originalText == null) originalText = "";
		if (commentText == null) commentText = "";
		if (!originalArea.getText().equals(originalText) ||
				!commentArea.getText().equals(commentText) ||
				!textArea.getText().equals(textText )) {
			dirtyProject = true;
			t.put(PropertiesManager.ORIGINAL_KEY, originalArea.getText());
			t.put(PropertiesManager.COMMENT_KEY, commentArea.getText());
			if (currentLanguage != null) {
				t.put(currentLanguage, textArea.getText());
			}
		}
	}
	
	/**
	 * Copies the keys into a Vector first, because each call adds entries to currentProperties
	 * while the loop runs. The added ".keys" and ".weight" entries are not in the copy, so they
	 * are not visited.
	 */
	private void makeSearchKeysAll() {
		Set keySet = currentProperties.keySet();
		Vector v = new Vector();
		v.addAll(keySet);
		for (int i=0; i < v.size(); i++) {
			Object key = v.get(i);
			makeSearchKey(key);
			makeWeightKey(key);
		}
	}

	/**
	 * Adds a "<key>.keys" entry that copies the base name, appends ".keys" to the name and has an
	 * empty original; "menu.open" gives "menu.open.keys". Returns false without change for a null
	 * or missing key, for a key that is itself a ".keys" or ".weight" entry, or when the sibling
	 * already exists.
	 */
	private boolean makeSearchKey(Object key) {
		if (key == null) {
			return false;
		}
		
		Hashtable t = (Hashtable)currentProperties.get(key);
		if (t == null) return false;
		if (key.toString().endsWith(".keys") || key.toString().endsWith(".weight")) return false;
		String searchKey = key.toString()+".keys";
		Object k = currentProperties.get(searchKey);
		if (k != null) return false;
		Hashtable n = new Hashtable();
		n.put(PropertiesManager.BASENAME_KEY, t.get(PropertiesManager.BASENAME_KEY));
		n.put(PropertiesManager.NAME_KEY, t.get(PropertiesManager.NAME_KEY)+".keys");
		n.put(PropertiesManager.ORIGINAL_KEY, "");
		currentProperties.addEntry(searchKey, n);
		dirtyProject = true;
		return true;
	}

	/**
	 * Same rules as makeSearchKey, but the sibling ends in ".weight" and its original starts as
	 * "0".
	 */
	private boolean makeWeightKey(Object key) {
		if (key == null) {
			return false;
		}
		
		Hashtable t = (Hashtable)currentProperties.get(key);
		if (t == null) return false;
		if (key.toString().endsWith(".keys") || key.toString().endsWith(".weight")) return false;
		String searchKey = key.toString()+".weight";
		Object k = currentProperties.get(searchKey);
		if (k != null) return false;
		Hashtable n = new Hashtable();
		n.put(PropertiesManager.BASENAME_KEY, t.get(PropertiesManager.BASENAME_KEY));
		n.put(PropertiesManager.NAME_KEY, t.get(PropertiesManager.NAME_KEY)+".weight");
		n.put(PropertiesManager.ORIGINAL_KEY, "0");
		currentProperties.addEntry(searchKey, n);
		dirtyProject = true;
		return true;
	}

	/**
	 * Used by the recent-documents menu; -1 leaves no row selected after loading.
	 */
	public void openDocument(File file) {
		openDocument(file, -1);
	}
	
	
	/**
	 * Runs the whole load on a new thread. It remembers the folder, offers to save the old
	 * project, resets the model on the event thread, reads the file, and then queues loadList and
	 * setupUI. Both are queued with invokeLater, so setupUI runs after the list has been rebuilt.
	 */
	public void openDocument(File file, int index) {
		final File f = file;
		final int i = index;
		Runnable runnable = new Runnable() {
			public void run() {
				PreferenceManager.roaming.setString("last.directory", f.getParent());
				checkForSave();
				
				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote("Loading: "+f.getName());
				feedbackMonitor.setCancelButtonVisible(false);
				progressDialog.setTitle("Loading");
				progressDialog.show();

				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// currentKey is cleared before loadKey(null), so loadKey does not try
							// to save the old entry into the fresh, empty manager.
							currentKey = null;
							currentProperties = new PropertiesManager();
							keys.clearSelection();
							keys.removeAll();
							model.removeAllElements();
							loadKey(null);
						}
					});
				} catch (Exception e) { e.printStackTrace(); }

				currentFile = f;	
				long l = System.currentTimeMillis();
				ReadProperties reader = new ReadProperties();
				// Fills currentProperties from the chosen file or folder.
				reader.load(currentFile, currentProperties);

				progressDialog.hide();

				dirtyProject = false;				
				
				// Add to list of recent documents
				RecentDocumentList.get().documentOpened(f);
				
				loadList(i);
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setupUI();
					}
				});
			}	
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	
	private void loadFile(boolean directory) {
		String last = PreferenceManager.roaming.getString("last.directory", null);
		if (last != null) fileChooser.setCurrentDirectory(new File(last));
		if (directory) fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		else fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
		File f = fileChooser.getSelectedFile();
		
		if (f == null) return;
		
		openDocument(f);
	}

	
	/**
	 * Saves or exports on a new thread. A null file asks on the event thread for a folder or
	 * ".jar" destination, suggesting "<name> Properties", and sets addOldJarResources to false for
	 * that export. A null language writes all languages. Only a successful save to an explicit
	 * file records "last.file" and clears dirtyProject, since an export leaves the opened project
	 * unchanged.
	 */
	private void saveFile(final File file, final boolean folder, final String language) {
		Runnable runnable = new Runnable() {
			// Kept as a field of the Runnable so the nested event-thread Runnable can assign the
			// chosen destination.
			File f;
			public void run() {
				// Flushes edits in the areas into the model before writing.
				if (currentKey != null) saveKey(currentKey);
				
				boolean addOldJarResources = true;
				f = file;
				if (f == null) {
					String sug = MiscIO.getFileNameWithoutSuffix(currentFile.getName()) + " Properties";
					
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (folder)								
									f = MiscFileDialog.saveFolderDialog(null, Translate.this, "Export to Folder", sug);
								else
									f = MiscFileDialog.saveFileDialog(null, Translate.this, sug, "jar");   
							}							
						});
					} catch (Exception e) { e.printStackTrace(); }
					addOldJarResources = false;

					if (f == null) {
						return;
					}
				}
				
				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote("Saving: "+f.getName());
				feedbackMonitor.setCancelButtonVisible(false);
				progressDialog.setTitle("Saving");
				progressDialog.show();

				long start = System.currentTimeMillis();
				saving = true;

				WriteProperties writer = new WriteProperties(f.getAbsolutePath());
				boolean written = false;
				try {
					writer.write(currentProperties, false, addOldJarResources, language);
					written = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				progressDialog.hide();

				// A save that throws is printed and skipped here, so the resume file and the dirty
				// flag are left unchanged.
				if (written && file != null) PreferenceManager.roaming.setFile("last.file", currentFile);
				
				// Cleared whether or not the write succeeded, which releases the wait loop in
				// checkForSave.
				saving = false;
				if (written && file != null) dirtyProject = false;
				System.out.println("Save took: " + (System.currentTimeMillis()-start) + "ms");
			}	
		};
		Thread t = new Thread(runnable);
		t.start();
	}

	
	

	/**
	 * Writes each language to its own file next to the chosen one: the default language as
	 * "<name>.properties" and the others as "<name>_<lang>.properties". For a chosen base name
	 * "app" with languages fr and default, this gives app_fr.properties and app.properties.
	 */
	private void saveAsFlattened() {
		Runnable runnable = new Runnable() {
			public void run() {
				if (currentKey != null) saveKey(currentKey);

				final String sug = MiscIO.getFileNameWithoutSuffix(currentFile.getName());
				// A one-element array lets the event-thread Runnable hand the chosen file back,
				// since an anonymous class cannot assign a local variable.
				final File[] chosen = new File[1];
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							chosen[0] = MiscFileDialog.saveFileDialog(null, Translate.this, sug, "properties");
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
				File f = chosen[0];
				if (f == null) return;

				File parent = f.getParentFile();
				String name = MiscIO.getFileNameWithoutSuffix(f);
				
				feedbackMonitor.setIndeterminate(true);
				feedbackMonitor.setNote("Saving: "+f.getName());
				feedbackMonitor.setCancelButtonVisible(false);
				progressDialog.setTitle("Saving");
				progressDialog.show();

				long start = System.currentTimeMillis();
				saving = true;

				// The default language is added if it is missing, so the base file is always
				// written.
				Vector languages = currentProperties.getAvailableLanguages();
				if (!languages.contains(PropertiesManager.DEFAULT_LANGUAGE)) {
					languages.add(PropertiesManager.DEFAULT_LANGUAGE);
				}
				for (int i=0; i < languages.size(); i++) {
					String lang = (String)languages.get(i);
					File target = null;
					if (lang.equals(PropertiesManager.DEFAULT_LANGUAGE)) {
						target = new File(parent, name+".properties");
					} else {
						target = new File(parent, name+"_"+lang+".properties");
					}
					
					WriteProperties writer = new WriteProperties(target.getAbsolutePath());
					try {
					    writer.writeFlattened(currentProperties, lang);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				progressDialog.hide();

				saving = false;
				System.out.println("Save took: " + (System.currentTimeMillis()-start) + "ms");
			}	
		};
		Thread t = new Thread(runnable);
	    t.start();
		
	}
	
	
	/**
	 * After the user picks one default .properties file, collects the other .properties files in
	 * its folder and writes "<name>.xml" in TMX form. Each key of the default bundle becomes a tu
	 * element with an "en" tuv and one tuv for each other language that has a non-empty value.
	 */
	private void convertPropertiesToTMX() {
		Runnable runnable = new Runnable() {
			public void run() {
				String sep = "\\";
				if (OSTricks.usingMac) sep = "/";
				String last = PreferenceManager.roaming.getString("last.directory", null);
				if (last != null) fileChooser.setCurrentDirectory(new File(last));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
				File f = fileChooser.getSelectedFile();
				
				if (f == null) return;
				
                String name = MiscIO.getFileNameWithoutSuffix(f);
			    File xml = new File(f.getParentFile(), name+".xml");
			    
			    ResourceBundle defaultBundle = ExternalResourceBundle.getBundle(f);
			    				
				File[] files = f.getParentFile().listFiles();
				Hashtable bundles = new Hashtable();
				for (int i=0; i < files.length; i++) {
					File file = files[i];
					if (file == f) continue;
					if (!file.getName().endsWith(".properties")) continue;
					String s = file.getName();
				    if (s.endsWith(".properties")) {
				    	s = s.substring(0, s.length()-".properties".length());
				    }
				    
				    String basePath = "";
				    if (s.indexOf(sep) != -1) basePath = s.substring(0, s.lastIndexOf(sep)+1);
				    String tokenizerString = s;
					if (tokenizerString.indexOf(sep) != -1) tokenizerString = tokenizerString.substring(tokenizerString.lastIndexOf(sep)+1,tokenizerString.length());
					String language = null;
					String country = null;
					String variant = null;
					// The locale code is taken from the underscore-separated parts after the base
					// name. "app_pt_BR" gives "pt_BR", "app_fr" gives "fr", and "app" gives an
					// empty code.
					StringTokenizer st = new StringTokenizer(tokenizerString, "_");
					st.nextToken(); // ignore name
					if (st.hasMoreTokens()) language = st.nextToken();
					if (st.hasMoreTokens()) country = st.nextToken();
					if (st.hasMoreTokens()) variant = st.nextToken();
					String l = "";
					if (variant != null)
						l = language + "_" + country + "_" + variant;
					else if (country != null)
						l = language + "_" + country;
					else if (language != null)
						l = language;
					// Files that give the same code replace each other, so only the last one
					// listed is kept.
					bundles.put(l, ExternalResourceBundle.getBundle(file));
				}
				
				try {
					OutputStream out = new FileOutputStream(xml);
					// The output is declared and written as ISO-8859-1; escapeXML turns characters
					// above 0xFF into numeric references so they survive that encoding.
					String h = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
					h+="<tmx version=\"1.4\">\n";
					h+="\t<header\n";
					h+="\t\tcreationtool=\"Acme Tool\"\n";
					h+="\t\tcreationtoolversion=\"0.01\"\n";
					h+="\t\tdatatype=\"PlainText\"\n";
					h+="\t\tsegtype=\"sentence\"\n";
					h+="\t\tadminlang=\"en-us\"\n";
					h+="\t\tsrclang=\"EN\"\n";
					h+="\t\to-tmf=\"\">\n";
					h+="\t</header>\n";
					h+="\t<body>\n";
					out.write(h.getBytes("ISO-8859-1"));
					Enumeration e = defaultBundle.getKeys();
					while (e.hasMoreElements()) {
						String key = (String)e.nextElement();
						String line = "\t\t<tu tuid=\""+escapeXML(key)+"\" datatype=\"plaintext\">\n";
						out.write(line.getBytes("ISO-8859-1"));
						formatTUV(out, defaultBundle, "en", key);
						// Hashtable order is unspecified, so the order of language tuv elements
						// inside each tu may differ between runs.
						Enumeration keys = bundles.keys();
						while (keys.hasMoreElements()) {
							String lang = (String)keys.nextElement();
							// Bundles with an empty code are skipped, because the default bundle
							// has already been written as "en".
							if (lang.length() > 0) formatTUV(out, (ResourceBundle)bundles.get(lang), lang, key);
						}
						line = "\t\t</tu>\n";
						out.write(line.getBytes("ISO-8859-1"));						
					}
					h = "\t</body>\n";
					h+= "</tmx>\n";
					out.write(h.getBytes("ISO-8859-1"));
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		Thread t = new Thread(runnable);
	    t.start();
		
	}
	
	/**
	 * Writes three properties files next to the chosen TMX file: "<name>.properties" from "en",
	 * "<name>_es.properties" from "es" and "<name>_fr.properties" from "fr".
	 */
	private void dumpTMXToProperties() {
		Runnable runnable = new Runnable() {
			public void run() {
				String sep = "\\";
				if (OSTricks.usingMac) sep = "/";
				String last = PreferenceManager.roaming.getString("last.directory", null);
				if (last != null) fileChooser.setCurrentDirectory(new File(last));
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
				File f = fileChooser.getSelectedFile();
				
				if (f == null) return;
				
                String name = MiscIO.getFileNameWithoutSuffix(f);
			    File properties = new File(f.getParentFile(), name+".properties");
			    
			    write_properties("en", f, properties);

			    properties = new File(f.getParentFile(), name+"_es.properties");
			    
			    write_properties("es", f, properties);
			    
			    properties = new File(f.getParentFile(), name+"_fr.properties");
			    
			    write_properties("fr", f, properties);

			}
		};
		
		Thread t = new Thread(runnable);
	    t.start();
		
	}

	/**
	 * Loads one language from the TMX file and writes each of its non-empty values through
	 * WriteProperties.writeProperty into a string buffer. The result is then written to the target
	 * file as ISO-8859-1.
	 */
	private void write_properties(String language, File tmxFile, File properties) {

		TMXResourceBundle tmx = null;
		// If the TMX cannot be read, the exception is printed and the next block ends in its catch
		// before the output file is opened, so no file is created.
		try {
			tmx = new TMXResourceBundle(tmxFile, language);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    try {

		    String p = "";
			StringOutputStream sos = new StringOutputStream(p);
			
		    Enumeration keys = tmx.getKeys();
		    while (keys.hasMoreElements()) {
		    	String key = (String)keys.nextElement();
		    	String value = null;
		    	value = tmx.getString(key, null);
		    	// Missing or empty values are left out, so the properties file holds only keys
		    	// translated in that language.
		    	if (value != null && !value.equals("")) WriteProperties.writeProperty(sos, key, value);
		    }

		    byte[] b = sos.toString().getBytes("ISO-8859-1");
		    FileOutputStream fos = new FileOutputStream(properties);
		    fos.write(b, 0, b.length);
		    fos.close();

	    }
	    catch (Exception e) { 
	    	e.printStackTrace(); 
	    }
	}


	/**
	 * Writes one tuv block with the escaped value. A missing key makes getString throw, and an
	 * empty value returns early; in both cases no tuv is written for that language.
	 */
	private void formatTUV(OutputStream out, ResourceBundle bundle, String lang, String key) {
		try {
			String value = bundle.getString(key);
			if (value == null || value.length() < 1) return;
			if (value.startsWith("Ajustar el t")) System.out.println(value);
			String line = "\t\t\t<tuv xml:lang=\""+lang+"\">\n";
			out.write(line.getBytes("ISO-8859-1"));
			line = "\t\t\t\t<seg>"+escapeXML(value)+"</seg>\n";
			out.write(line.getBytes("ISO-8859-1"));
			line = "\t\t\t</tuv>\n";
			out.write(line.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Escapes the four characters that are special in this TMX output and writes any character
	 * above 0xFF as a decimal code-point reference. A surrogate pair is read as one code point and
	 * its second half is skipped. For example, U+00E9 is copied unchanged, U+20AC becomes
	 * "&#8364;" and U+1F600 becomes "&#128512;".
	 */
	private static String escapeXML(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c > 0xFF) {
				int cp = Character.codePointAt(s, i);
				sb.append("&#"+cp+";");
				i += Character.charCount(cp) - 1;
			} else sb.append(c);
		}
		return sb.toString();
	}
	
	private void loadList() {
		loadList(-1);
	}
	
	/**
	 * Queues the rebuild on the event thread, because openDocument calls this from its loader
	 * thread.
	 */
	private void loadList(final int selectIndex) {
		Runnable r = new Runnable() {
			public void run() {
				loadListSafe(selectIndex);
			}			
		};
		SwingUtilities.invokeLater(r);
	}
	
	/**
	 * Rebuilds the rows from the sorted keys, skipping already-translated entries when the
	 * empty-only filter applies, and then selects selectIndex if it is in range. The status shows
	 * the shown count and the total, for example "30 (120)" when 30 of 120 entries are empty in
	 * the current language.
	 */
	private void loadListSafe(int selectIndex) {
		keys.clearSelection();
		keys.removeAll();
		model.removeAllElements();
		// loadKey(null) saves the entry being shown and clears the areas before the rows it came
		// from are replaced.
		loadKey(null);
		int ctr = 0;
		Vector v = new Vector(currentProperties.keySet());
		Collections.sort(v, new CaseInsensitiveComparator());
		Iterator it = v.iterator();
		while (it.hasNext()) {
			boolean add = true;
			Object o = it.next();
			Hashtable h = (Hashtable)currentProperties.get(o);
			if (showOnlyEmptyKeys.isSelected() && currentLanguage != null) {
				Object c = h.get(currentLanguage);
				// An entry stays in the list when its value in the current language is missing or
				// empty.
				if (c != null && ((String)c).length() != 0) add = false;
			}
			if (add) {
				model.addElement(new PropertiesLabel(o, h));
				ctr++;
			}
		}

		if (selectIndex != -1 && selectIndex < model.getSize()) {
		    keys.setSelectedIndex(selectIndex);
		    keys.ensureIndexIsVisible(selectIndex);
		}
		keyStatusLabel.setText(""+ctr+" ("+v.size()+")");
	}
	
	/**
	 * Switches the editable areas between default mode and translation mode, and rebuilds the
	 * Settings menu with one checkbox per project language labelled "<display language> (<code>)".
	 * The code in parentheses is what languageActionListener matches on; "pt_BR" becomes
	 * Locale("pt", "BR"). It also enables the controls that need a loaded project.
	 */
	private void setupUI() {
		adjustingControls++;

		// Opacity follows editability, so read-only areas do not paint their own background.
		originalArea.setEditable(currentLanguage == null);
		commentArea.setEditable(currentLanguage == null);
		textArea.setEditable(currentLanguage != null);
		originalArea.setOpaque(currentLanguage == null);
		commentArea.setOpaque(currentLanguage == null);
		textArea.setOpaque(currentLanguage != null);
		
		settingsMenu.removeAll();
        settingsMenu.add(showOnlyEmptyKeys);
        settingsMenu.addSeparator();

        settingsMenu.add(defaultLanguage);
        defaultLanguage.setSelected(currentLanguage == null);
        Vector languages = currentProperties.getAvailableLanguages();
        for (int i=0; i < languages.size(); i++) {
        	String l = (String)languages.get(i);
			String language = null;
			String country = null;
			String variant = null;
			StringTokenizer st = new StringTokenizer(l, "_");
			if (st.hasMoreTokens()) language = st.nextToken();
			if (st.hasMoreTokens()) country = st.nextToken();
			if (st.hasMoreTokens()) variant = st.nextToken();
			Locale loc = null;
			if (variant != null)
				loc = new Locale(language, country, variant);
			else if (country != null)
				loc = new Locale(language, country);
			else if (language != null)
				loc = new Locale(language);
			
			if (loc != null) {
				String dis = loc.getDisplayLanguage()+" ("+l+")";
				JCheckBoxMenuItem m = new JCheckBoxMenuItem(dis);
				m.setSelected(currentLanguage != null && currentLanguage.equals(l));
				m.addActionListener(languageActionListener);
				settingsMenu.add(m);
			} else {
				System.err.println("Unable to create a locale for "+l);
			}
        }
        settingsMenu.addSeparator();
        settingsMenu.add(addLanguageMenuItem);
        settingsMenu.addSeparator();
        settingsMenu.add(addWeightKeys);
        settingsMenu.add(addSearchKeys);
        settingsMenu.add(addSearchKeyAll);

        googleButton.setEnabled(currentLanguage != null);
        searchMenuItem.setEnabled(true);
        searchAgainMenuItem.setEnabled(searchString.length()>0);
        nextMenuItem.setEnabled(true);
        prevMenuItem.setEnabled(true);
        
        // Refreshes the list so the renderer, which depends on currentLanguage, redraws every row.
        keys.updateUI();

        adjustingControls--;
	}
	
	/**
	 * A "Search" label above a text field.
	 */
	class SearchDialogPanel extends JPanel {
		JTextField textField = new LocalizedTextField(10);
		public SearchDialogPanel() {
			super(new GridLayout(2, 1));
			add(new JLabel("Search"), 0);
			add(textField, 1);
		}
		public String getText() { return textField.getText(); }
		public void setText(String text) { textField.setText(text); }
	}
	
	/**
	 * Handles the Settings menu items. The filter and key-creation items rebuild the list. Add
	 * Language asks for a locale. Any other item picks a language: the Default item or an
	 * unchecked language item gives null, and a checked item gives the code found in its text.
	 */
	ActionListener languageActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls > 0) return;
			String result = null;
			JMenuItem item = (JMenuItem)e.getSource();
			
			if (item == showOnlyEmptyKeys) {
				loadList();
				setupUI();
				return;
			} 
			
			if (item == addSearchKeys) {
			   	int i = keys.getSelectedIndex();
		    	Object sel = keys.getSelectedValue();
		    	if (sel != null && sel instanceof PropertiesLabel) {
		    		PropertiesLabel o = (PropertiesLabel)sel;
		    		boolean b = makeSearchKey(o.key);
		    		if (b) {
						// Selects the row after the current one, where the new sibling sorts as
						// long as no other key falls between them.
						loadList(i+1);
						setupUI();
		    		}
		    		return;
		    	}
			} 
			
			if (item == addSearchKeyAll) {
				makeSearchKeysAll();
				loadList();
				setupUI();
				return;
			}
			
			if (item == addWeightKeys) {
			   	int i = keys.getSelectedIndex();
		    	Object sel = keys.getSelectedValue();
		    	if (sel != null && sel instanceof PropertiesLabel) {
		    		PropertiesLabel o = (PropertiesLabel)sel;
		    		boolean b = makeWeightKey(o.key);
		    		if (b) {
						loadList(i+1);
						setupUI();
		    		}
		    		return;
		    	}
			} 
			
			
			if (item == addLanguageMenuItem) {
				// Index 1 of the returned option is treated as confirmation.
				int l = JOptionPane.showOptionDialog(Translate.this, newLanguagePanel, "Add Language", JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE, null, MessageDialog.interpretOptions(MessageDialog.CANCEL_OK_OPTIONS), null);
				if (l == 1) {
					Locale nl = newLanguagePanel.getSelectedLocale();
					// Builds the code from the locale: the language, then "_country" if present,
					// then "_variant" only when a country is present. Locale("pt", "BR") gives
					// "pt_BR".
					String n = nl.getLanguage();
					if (nl.getCountry() != null && nl.getCountry().length() >0) {
						n +="_"+nl.getCountry();
						if (nl.getVariant() != null && nl.getVariant().length() > 0) {
							n += "_"+nl.getVariant();
						}
					}
					currentProperties.addLanguage(n);
					setupUI();
				}
				return;
			}
			
			// The two key-creation items reach here when no row is selected, and must not change
			// the language.
			if (item == addSearchKeys || item == addWeightKeys) return;
			// Clicking the checked language item again unchecks it, leaves result null and returns
			// to default mode.
			if (item != defaultLanguage && item.isSelected()) {
				String t = item.getText();
				Vector languages = currentProperties.getAvailableLanguages();
				for (int i=0; i < languages.size(); i++) {
					String l = (String)languages.get(i);
					// Matching "(code)" with both parentheses keeps "(pt)" from matching an item
					// labelled "(pt_BR)".
					if (t.indexOf("("+l+")") != -1) {
						result = l;
						break;
					}
				}
			}
			setLanguage(result);
		}
	};
	
	/**
	 * Does nothing when the language is unchanged. Otherwise it saves the shown entry under the
	 * old language, clears currentKey so loadKey does not save it again against the new language,
	 * rebuilds the UI and reloads the same entry.
	 */
	private void setLanguage(String l) {
		if (l != null && l.equals(currentLanguage)) return;
		if (l == null && currentLanguage == null) return;
		
		saveKey(currentKey);
		Object k = currentKey;
		currentKey = null;
		currentLanguage = l;
		setupUI();
		loadKey(k);
	}
	
	/**
	 * Constructing StubApp initializes the preference store before the frame is built, because the
	 * Translate constructor reads PreferenceManager.roaming.
	 */
	public static void main(String[] args) {
		Application stubApp = new StubApp();
    	SessionManager.initialize("Translate", version, true);
    	FileManager.initialize("Translate tmp.log");
		
		setLookAndFeel();
		
		Translate t = new Translate();
		t.pack();
		WindowManager.centerWindow(t);
		t.setVisible(true);		
	}



	/**
	 * If the system look and feel cannot be set, the error is printed and the default look and
	 * feel stays.
	 */
	private static void setLookAndFeel( ) {
		try {
		    String lf = null;
		    
		    lf = UIManager.getSystemLookAndFeelClassName();
		    System.out.println("Setting UIManager look and feel to " + lf);
		    UIManager.setLookAndFeel(lf);


		} catch (Throwable e) {
		    System.err.println("Translate: Couldn't use the system look and feel: "+e);
		}

	}
    
	// Inner Classes
	
	public class CaseInsensitiveComparator implements Comparator {
	    /**
	     * Compares the upper-case forms, so "apple" sorts before "Banana".
	     */
	    public int compare(Object o1, Object o2) {
	        String s1 = o1.toString().toUpperCase();
	        String s2 = o2.toString().toUpperCase();
	        return s1.compareTo(s2);
	    }
	}

	/**
	 * In translation mode, rows whose entry has no text in the current language are drawn in
	 * italic, and unselected ones also get the lightSelectedColor background.
	 */
	class TranslateListCellRendererUI extends ListCellRendererUI {
		
		/**
		 * Both fonts are derived once, when the renderer is created.
		 */
		Font defaultFont = UIManager.getFont("Label.font");
		Font italicFont = defaultFont.deriveFont(Font.ITALIC);
		
	    private TranslateListCellRendererUI(boolean showText, int inset) {
	        super(showText, inset);
	    }
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			
			if (currentLanguage != null) {
		    	Object sel = model.getElementAt(index);
		    	if (sel instanceof PropertiesLabel) {
		    		Font f = defaultFont;
		    		PropertiesLabel o = (PropertiesLabel)sel;
        			// The entry is looked up in currentProperties by the row's key each time the
        			// row is drawn, so edits show on the next repaint.
        			Hashtable t = (Hashtable)currentProperties.get(o.key);
        			if (t.get(currentLanguage) == null || ((String)t.get(currentLanguage)).length() <= 0) {
        				if (!isSelected) {
        					label.setBackground(lightSelectedColor);
        				}
            			f=italicFont;
        			}
    				label.setFont(f);
		    	}
			}
			return label;
		}

	}
	
	/**
	 * One list row. key looks up the entry in currentProperties, value is the Hashtable taken from
	 * currentProperties when the list was built and read by searchKeys, and the shown text is the
	 * entry's NAME_KEY field.
	 */
	class PropertiesLabel extends JLabel {
		Object key;
		Hashtable value;
		public PropertiesLabel(Object key, Hashtable value) {
			this.key = key;
			this.value = value;
			setText((String)value.get(PropertiesManager.NAME_KEY));
		}
	}
	
	/**
	 * Registers the application name and sets up the preference files that the rest of the program
	 * reads.
	 */
	static class StubApp extends Application {
		StubApp() {
			setApplication("Translate", 1.1f);
			PreferenceManager.initialize("Translate Prefs.pref", "sysclock.cfg");
		}

	}

	
	/**
	 * Creates the five toolbar buttons into the outer frame's fields and connects them to
	 * actionListener; icons load from the resources folder beside the class.
	 */
	class HorizontalToolbar extends Toolbar {
		public HorizontalToolbar() {
			init();
		}
		
		public void init() {
			String s = null;
			
			s = "Open a JAR file.";
			openButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/open.png")), s);
			openButton.setText("Open");
			
			s = "Save a JAR file.";
			saveButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/save.png")), s);
			saveButton.setText("Save");
			
			s = "Previous key.";
			prevButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/prev.png")), s);
			prevButton.setText("Prev");
			
			s = "Next key.";
			nextButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/next.png")), s);
			nextButton.setText("Next");
			
			s = "Check Google Translate.";
			googleButton = new ToolbarButton(new ImageIcon(Translate.class.getResource("resources/google.png")), s);
			googleButton.setText("Google");
						
			add(openButton);
			add(saveButton);
			addSeparator();
			add(prevButton);
			add(nextButton);
			addSeparator();
			add(googleButton);
			
			openButton.addActionListener(actionListener);
			saveButton.addActionListener(actionListener);
			prevButton.addActionListener(actionListener);
			nextButton.addActionListener(actionListener);
			googleButton.addActionListener(actionListener);
		}
	}

	/**
	 * Opens the Google translate page for the original text with English as source and the first
	 * two letters of currentLanguage as target; "pt_BR" gives "pt". The text is URL-encoded as
	 * UTF-8 only when running on Windows, and any failure is printed.
	 */
	private void checkGoogle() {
		if (currentLanguage == null) return;
	       try {
	    	    String check = originalArea.getText();
	    	    String sl = currentLanguage.substring(0,2);
	    	    if (OSTricks.usingWindows) check = URLEncoder.encode(check, "UTF-8");
	    	    String googleURL = "http://translate.google.com/translate_t?text="+check+"&langpair=en|"+sl;


	            OSTricks.openURL(googleURL);
	        } catch(Exception ex) {
	          ex.printStackTrace();
	        }
	}

}
