/*
 * Main window of a page-based project editor. It holds one WBDocument, whose canvas group of pages
 * is listed in a storyboard and edited in a preview canvas panel, with an inspector and a library
 * panel in tabs on the right. Menu items, toolbar buttons and whiteboard tools all feed one
 * actionListener, which picks a branch by comparing the event source with fields of
 * WebBlenderActions and then calls updateControls to recompute what is enabled. Saving, importing
 * files as pages, opening remote projects and downloading audio run on new threads, and dialogs or
 * repaints are handed back to the event dispatch thread. Edits go through the frame's
 * ActionManager so they can be undone, and a listener on that manager clears the cached thumbnails
 * of changed pages.
 */
package com.t4l.wb;

import com.obberex.print.PrintLayout;
import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.border.PartialLineBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.WhiteboardToolPanel;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.export.SitePublisher;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.FileLockException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.URLResource;
import com.t4l.online.K12Share;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.WarningPreference;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.T4LOpenLocationPane;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;
import com.t4l.wb.editor.WBExternalWebContentDialog;
import com.t4l.wb.editor.WBHandleEditor;
import com.t4l.wb.preferences.MediaEmbedPreference;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Implements Localizable through updateLocale, which swaps the strings locale and rebuilds
 * locale-bound UI. The document manager comes from getSimpleDocumentManager, which this frame
 * keeps limited to its single file editor.
 */
public class WebBlenderFrame extends ApplicationFrame implements HasDocumentManager, Localizable{
	private static final long serialVersionUID = 1L;

	/** the maximum number of project windows that may be open at once (read from the preferences) */
	public static final int OPEN_FRAME_LIMIT  = PreferenceManager.roaming.getInt("webblender.document.limit", 5);
	
	/**
	 * Created on the first batch-converter request and kept, so later requests reuse the same
	 * dialog.
	 */
	JDialog batchConverterDialog;
	/**
	 * Key on the document root under which saveFile stores whether rulers are visible and
	 * loadDocument reads it back.
	 */
	String myRulerKey = "rulersVisible";
	/**
	 * Localized once at class load, so a later locale change does not update this text.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("newTextBoxText");
	
	protected FileDocumentEditor fileDocumentEditor;
	protected SimpleDocumentManager documentManager;
	/**
	 * Created on the first call and then reused, so every caller shares the same manager for this
	 * frame.
	 */
	public SimpleDocumentManager getSimpleDocumentManager() {
		if (documentManager == null) {
			documentManager = new SimpleDocumentManager(this);
		}
		return documentManager;
	}
	/**
	 * Undo and redo history for this window; it is handed to the file document editor and is the
	 * manager whose dirty flag drives the save and revert actions.
	 */
	protected ActionManager actionManager = new ActionManager();
	
	/**
	 * Selection model shared with the file document editor; it rewrites a requested selection
	 * before storing it.
	 */
	protected SimpleSelectionModel selectionModel = new SimpleSelectionModel(){
		
		@Override
		public boolean setSelection(DocumentNode[] nodes) {
			// An empty or null selection is turned into a selection of the shown page, so
			// selectionModel.setSelection(null) is the usual way to clear a selection to the page
			// itself; with no page shown the selection becomes empty.
			if (nodes == null || nodes.length == 0) {
				VisualCanvas canvas = WebBlenderFrame.this.getCanvas();
				if (canvas != null) {
					nodes = new DocumentNode[] {canvas};
				} else {
					nodes = new DocumentNode[0];
				}
			}
			boolean warning = false;
			for (int i = 0; i < nodes.length; i++) {
				// the canvas group itself is never selected; select the current canvas instead
				if (nodes[i] instanceof VisualCanvasGroup) {
					// The entry is replaced inside the caller's array, so a caller that keeps the
					// array sees the canvas in place of the group. The debug warning and stack
					// dump print at most once per call.
					VisualCanvas canvas = WebBlenderFrame.this.getCanvas();
					nodes[i] = canvas;
					if (!warning) {
						if (Debugger.isDebugging()) {
							warning = true;
							System.err.println("Warning: the canvas group is being selected.");
							Thread.dumpStack();
						}
					}
				}
			}
			return super.setSelection(nodes);
		}
	};
	

    /**
     * Tab buttons for the right panel; showLibraryPanel and showInspector click them, and
     * updateControls enables them.
     */
    LocalizedToggleButton libraryButton = new LocalizedToggleButton("libraryTabTitle");
	LocalizedToggleButton inspectorButton = new LocalizedToggleButton("optionsTabTitle");

	/**
	 * One project per window: opening another project while this one is in use creates a new frame
	 * instead of a tab.
	 */
	public boolean supportsTabbedDocuments() {
		return false;
	}

	public DefaultTreeModel getTreeModel(){return null;}
	
	WebBlenderActions actions;

	/**
	 * The document shown in this window. loadDocument redefines it in place through define rather
	 * than replacing the object, so references to doc stay valid.
	 */
	WBDocument doc = new WBDocument();
	
	HorizontalToolbar horizontalToolbar;
	/**
	 * Holds the tabbed pane with the inspector and library; layoutFrame places it in the column
	 * right of the split pane.
	 */
	JPanel rightPanel = new JPanel(new GridBagLayout());
	
	/** the preview panel */
	protected WebBlenderPreview preview;
	
	WhiteboardToolPanel whiteboardToolPanel;
	
	/**
	 * the preview/vertical storyboard split
	 */
	JSplitPane splitPane;

	/**
	 * horizontal or vertical storyboard of page canvases
	 */
	protected WBStoryboard storyboard;

	/**
	 * the fields and functions for the contextual tabs
	 */
	WebBlenderInspector inspector;
	
	WebBlenderLibraryPanel libraryPanel;
	JDialog pics4learningBrowser;
	
	public Inspector getInspector() {
		return inspector;
	}
	/**
	 * Both methods click the toggle buttons, so switching tabs runs the same code as a user click.
	 */
	public void showInspector(){inspectorButton.doClick();}
	public void showLibraryPanel(){libraryButton.doClick();}
	public boolean useDefaultObjectMenu(){return false;}
	
	LocalizedMenu objectMenu;
	public LocalizedMenu getObjectMenu() {
		if (objectMenu == null) {
			objectMenu = new LocalizedMenu(Strings.getDefaultStrings(), "objectMenuName");
		}
		return objectMenu;
	}

	public boolean canCopyCanvases(){return true;}
	
	protected WebBlenderLibraryPanel createLibraryPanel() {
		return new WebBlenderLibraryPanel(this);
	}
	int previewMode = VisualCanvasPanel.NO_MODE;
	/**
	 * Created lazily by addCanvas(File[]) or getDefaultCanvas when a theme is set, and reused;
	 * each use calls setTheme with the current theme first.
	 */
	ThemeReader themeReader;
	protected File[] openFileList = null;
	/**
	 * Built on the first add-image-or-movie request and kept; whether animation files are accepted
	 * is fixed by DSMiddleMan.isDSJavaWorking() at that moment.
	 */
	FilenameFilter addImageOrMovieFilter;

	/** offers to "save as" after the current file could not be saved because it is locked */
	Runnable askToSaveAsRunnable = new Runnable() {
		public void run() {
			JFrame frame = WebBlenderFrame.this;
			DocumentEditor docEditor = getDocumentEditor();
			String documentName = docEditor.getName();
			String text = Strings.Get("FileDocumentEditor.fileLockErrorMessage", documentName);
			String title = Strings.Get("ErrorManager.DialogTitle");
			// The options are in cancel-then-OK order, so index 1 means the user chose OK.
			int i = MessageDialog.showQuestionDialog(frame, text, MessageDialog.CANCEL_OK_OPTIONS, title);
			// Sends a synthetic event whose source is saveProjectAs through actionListener, so
			// this runs the same background Save As path as the menu item.
			if (i == 1) {
				actionListener.actionPerformed(new ActionEvent(actions.saveProjectAs, 0, "Save As"));
			}
		}
	};

	/**
	 * Single dispatcher for menu items, toolbar buttons and whiteboard tools; branches compare the
	 * source by identity with action fields or menu items.
	 */
	protected ActionListener actionListener = new ActionListener() {
		// One timestamp shared by the add-text and add-netcast branches, so a text box added 300
		// ms before a netcast request blocks that request too.
		long lastAddedText = 0;

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// buttons are identified by their action, except image buttons
			if (!(source instanceof ImageButton) && source instanceof AbstractButton) {
				// Buttons built from an action report the action as source, so one branch serves
				// both the menu item and the toolbar button for the same action.
				Action action = ((AbstractButton)source).getAction();
				if (action != null) {
					source = action;
				}
			}
			// With the verbose preference on, reflection over the public fields of actions prints
			// the name of the field that matches the source; fields that cannot be read are
			// skipped.
			if (PreferenceManager.roaming.getBoolean("verbose", false)) {
				Field[] fields = actions.getClass().getFields();
				for (int i = 0; i < fields.length; i++) {
					try {
						if (source == fields[i].get(actions)) {
							System.out.println("selected actions." + fields[i].getName());
						}
					} catch (Throwable t) {
						// ignore
					}
				}
			}
			// Captured before any branch runs. Branches above the playbackMode check work in both
			// modes; undo, clipboard, tools and insert branches below it are skipped while the
			// preview is in playback.
			boolean playbackMode = preview.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
			try {
				if (source == actions.modePlayback || source == actions.whiteboardModePlayback) {
					// Clearing first makes the selection model fall back to the shown page before
					// the panel switches to playback.
					selectionModel.setSelection(null);
					preview.setMode(VisualCanvasPanel.PLAYBACK_MODE);
				} else if (source == actions.modeEdit || source == actions.whiteboardModeEdit) {
					selectionModel.setSelection(null);
					setMode(actions.arrowTool);
				} else if (source == actions.modeFullscreen) {
					// Called before each branch that opens a dialog, file chooser or window.
					WindowManager.preparingDialog();
					try {
						WebBlenderPreview.showFullScreen(WebBlenderFrame.this, preview.getDocumentEditor(), getCanvas());
					} catch (IllegalStateException ex) {
						ErrorManager.println(ex);
					}
				} else if (source == actions.zoomToWidth) {
					// The zoomMode client property is read back by updateControls to select the
					// fit or width toggle; the panel's property listener also calls updateControls
					// when it changes.
					getVisualCanvasPanel().putClientProperty("zoomMode", "ZOOM TO WIDTH");
				} else if (source == actions.zoomToFit) {
					getVisualCanvasPanel().putClientProperty("zoomMode", "ZOOM TO FIT");
				} else if (source == actions.unselect) {
					selectionModel.setSelection(null);
				} else if (source == actions.prevPage && doc.getGroup().getPreviousCanvas(getCanvas()) != null) {
					// This branch runs only when a previous page exists; on the first page the
					// condition fails, no later branch matches, and the event has no effect
					// besides updateControls.
					getSelectionModel().setSingleSelection(doc.getGroup().getPreviousCanvas(getCanvas()));
				} else if (source == actions.nextPage && doc.getGroup().getNextCanvas(getCanvas()) != null) {
					getSelectionModel().setSingleSelection(doc.getGroup().getNextCanvas(getCanvas()));
				} else if (source == actions.firstPage) {
					getSelectionModel().setSingleSelection(doc.getGroup().getFirstCanvas());
				} else if (source == actions.lastPage) {
					getSelectionModel().setSingleSelection(doc.getGroup().getLastCanvas());
				} else if (source == actions.saveProject) {
					WindowManager.preparingDialog();
					// Saving runs off the event dispatch thread. A FileLockException only sets a
					// flag; the Save As offer is queued to the event dispatch thread after the
					// save attempt ends.
					Thread t = new Thread() {
						public void run() {
							boolean doSaveAs = false;
							try {
								FileDocumentEditor docEditor = (FileDocumentEditor) documentManager.getSelectedDocumentEditor();
								docEditor.save();
							} catch (FileLockException ex) {
								ErrorManager.println(ex);
								doSaveAs = true;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (doSaveAs) {
								SwingUtilities.invokeLater(askToSaveAsRunnable);
							}
						}
					};
					t.start();
				} else if (source == actions.saveProjectAs) {
					WindowManager.preparingDialog();
					Thread t = new Thread() {
						public void run() {
							boolean doSaveAs = false;
							try {
								WebBlenderFileDocumentEditor docEditor = (WebBlenderFileDocumentEditor) documentManager.getSelectedDocumentEditor();
								// Save As clears the saved file so save() has to ask for a
								// destination, and stores the previous file as lastSavedFile so
								// saveFile seeds the dialog with it.
								File prevSavedFile = docEditor.getSavedFile();
								docEditor.setLastSavedFile(prevSavedFile);
								docEditor.setSavedFile(null);
								try {
									docEditor.save();
								} catch (FileLockException ex) {
									ErrorManager.println(ex);
									doSaveAs = true;
								} catch (UserCancelledException ex) {
									// cancelled
								}
								// If the dialog was cancelled or the save failed without choosing
								// a file, the previous file is put back so the project keeps its
								// old location.
								if (docEditor.getSavedFile() == null) {
									docEditor.setSavedFile(prevSavedFile);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (doSaveAs) {
								SwingUtilities.invokeLater(askToSaveAsRunnable);
							}
						}
					};
					t.start();
				} else if (source == actions.saveProjectAsTemplate) {
					WindowManager.preparingDialog();
					saveProjectAsTemplate();
				} else if (source == actions.openProject) {
					WindowManager.preparingDialog();
					// Counts visible project windows; at the limit an error is shown instead of
					// the open dialog.
					if (count() >= OPEN_FRAME_LIMIT) {
						MessageDialog.showErrorDialog(frame, Strings.Get("WebBlender.overflow"));
					} else {
						try {
							open();
						} catch (Exception ex) {
							ErrorManager.println(ex);
						}
					}
				} else if (source == actions.closeProject) {
					WindowManager.preparingDialog();
					// Counts visible WebBlenderFrame instances among all AWT frames to decide
					// whether this is the last project window.
					Frame[] f = Frame.getFrames();
					int ctr = 0;
					for (int i = 0; i < f.length; i++) {
						if (f[i] instanceof WebBlenderFrame && f[i].isVisible()) {
							ctr++;
						}
					}
					// the last window stays open and only closes its project
					if (ctr == 1) {
						askToCloseProject();
					} else {
						WindowManager.tryToClose(WebBlenderFrame.this, true);
					}
				} else if (source == actions.revertProject) {
					WindowManager.preparingDialog();
					try {
						((FileDocumentEditor) documentManager.getSelectedDocumentEditor()).revertFile();
					} catch (Exception ex) {
						ErrorManager.println(ex);
					}
				} else if (source == actions.exportProjectToHTML
						|| source == actions.exportProjectToFlash
						|| source == actions.exportProjectToPDF) {
					// Only HTML export warns about netcasts without links; Flash and PDF skip that
					// check but still run the missing-linked-file check.
					boolean checkNetcastURLs = source == actions.exportProjectToHTML;
					SitePublisher sitePublisher = createSitePublisher(checkNetcastURLs);
					WindowManager.preparingDialog();
					VisualDocumentEditor docEditor = getDocumentEditor();
					String name = docEditor.getName();
					// Falls back to a localized default name when the project has none; name is
					// not used further in this branch.
					if (name == null || name.length() == 0) {
						name = Strings.Get("HTMLWriter.DefaultPublishName");
					}
					// The background and foreground master pages are passed separately so the
					// publisher can combine them with each exported page.
					VisualCanvas background = doc.getBackgroundPage();
					VisualCanvas foreground = doc.getForegroundPage();
					if (source == actions.exportProjectToHTML) {
						HTMLSavePane savePane = new HTMLSavePane(docEditor, "", "share.html");
						String title = Strings.getDefaultStrings().get("SaveAsDialogTitle", "HTML");
						IOLocation loc = savePane.showDialog("publishDialog.type", WebBlenderFrame.this, title);
						if (loc != null) {
							// A destination whose name ends in .zip, compared in lower case, is
							// published as an archive; any other location is written as files.
							if (loc.getName().toLowerCase().endsWith(".zip")) {
								sitePublisher.publishZIP(background, foreground, getPublishingCanvases(), loc);
							} else {
								sitePublisher.publishFile(background, foreground, getPublishingCanvases(), loc);
							}
						}
					} else if (source == actions.exportProjectToFlash) {
						T4LSaveLocationPane savePane = new HTMLSavePane(docEditor, "", "share.swf");
						String title = Strings.getDefaultStrings().get("SaveAsDialogTitle", "SWF");
						IOLocation loc = savePane.showDialog("publishDialog.type", WebBlenderFrame.this, title);
						if (loc != null) {
							if (loc.getName().toLowerCase().endsWith(".zip")) {
								sitePublisher.publishSWFZIP(background, foreground, getPublishingCanvases(), loc);
							} else {
								sitePublisher.publishSWF(background, foreground, getPublishingCanvases(), loc);
							}
						}
					} else if (source == actions.exportProjectToPDF) {
						// Unlike the HTML and Flash panes, this pane is built with a pdf type
						// argument.
						T4LSaveLocationPane savePane = new HTMLSavePane(docEditor, "pdf", "share.pdf");
						String title = Strings.getDefaultStrings().get("SaveAsDialogTitle", "PDF");
						IOLocation loc = savePane.showDialog("publishDialog.type", WebBlenderFrame.this, title);
						if (loc != null) {
							sitePublisher.publishPDF(doc.getBackgroundPage(), doc.getForegroundPage(),
									getPublishingCanvases(), loc);
						}
					}
				} else if (source == actions.exportProjectToImages) {
					WindowManager.preparingDialog();
					ImageSaveLocationPane d = new ImageSaveLocationPane(WebBlenderFrame.this, getDocumentEditor());
					d.showDialog("publishDialog.type");
				} else if (source == actions.exportProjectToPrint || source == actions.print) {
					WindowManager.preparingDialog();
					PrintLayout printLayout = new PrintLayout();
					WBPrintDialog dialog = new WBPrintDialog(WebBlenderFrame.this, getDocumentEditor(), printLayout);
					dialog.setVisible(true);
				} else if (source == actions.newProject) {
					WindowManager.preparingDialog();
					if (count() >= OPEN_FRAME_LIMIT) {
						MessageDialog.showErrorDialog(frame, Strings.Get("WebBlender.overflow"));
					} else {
						newProject();
					}
				} else if (source == actions.batchConverterItem) {
					// On the first request the dialog is only created by makeDialog; later
					// requests call setVisible(true) on the stored dialog.
					if (batchConverterDialog == null) {
						batchConverterDialog = SimpleBatchConverter.makeDialog(WebBlenderFrame.this,
								Strings.Get("batchConverterTitle"),
								new LocalizedString.Basic(Strings.getDefaultStrings(), "batchConverterMessage"));
					} else {
						batchConverterDialog.setVisible(true);
					}
				} else if (source == actions.myK12ShareItem) {
					showMyK12ShareDialog();
				} else if (source == actions.preferences) {
					showPreferences();
				} else if (playbackMode) {
					// editing actions are ignored during playback
					if (Debugger.isDebugging()) {
						System.out.println("unhandled action: " + source);
					}
				} else if (source == actions.undo) {
					actionManager.undo();
				} else if (source == actions.redo) {
					actionManager.redo();
				} else if (source == actions.paste) {
					paste();
				} else if (source == actions.selectAll) {
					selectAll();
				} else if (source == actions.duplicate) {
					duplicate();
				} else if (source == actions.unselect) {
					unselect();
				} else if (source == actions.delete) {
					delete(false);
				} else if (source == actions.copy) {
					copy();
				} else if (source == actions.cut) {
					cut();
				} else if (source == guidesClearItem) {
					// The clear-guides menu item has no action, so it is matched by identity;
					// clearing is skipped when there is no panel or the guides are locked.
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					if (vcp != null && !vcp.getGuides().areLocked()) {
						vcp.clearGuides();
					}
				} else if (source == actions.arrowTool
						|| source == actions.pencilTool
						|| source == actions.polygonTool
						|| source == actions.addShape) {
					// All four drawing tools go through setMode, which also selects the shown page
					// for the drawing modes.
					setMode((AbstractAction) source);
				} else if (source == actions.addPageNew) {
					addCanvas(true, true);
				} else if (source == actions.addPageFile) {
					try {
						// A null file means nothing was chosen; the file may be a single file or,
						// through addCanvas(File), a folder.
						File file = libraryPanel.browseForFile(false);
						if (file == null) {
							throw new UserCancelledException();
						}
						addCanvas(file);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (source == actions.addPageFolder) {
					WindowManager.preparingDialog();
					try {
						File file = MiscFileDialog.openFolderDialog(null, WebBlenderFrame.this, null);
						if (file == null) {
							throw new UserCancelledException();
						}
						addCanvas(file);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (source == actions.addPageProjectFile) {
					WindowManager.preparingDialog();
					try {
						File file = MiscFileDialog.openFileDialog(null, WebBlenderFrame.this,
								Tech4Learning.getWBFileFilter(),
								WebBlender.getApplicationName() + Strings.Get("fileFiltersFiles"));
						if (file == null) {
							throw new UserCancelledException();
						}
						addCanvas(file);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (source == actions.addText || source == actions.whiteboardAddText) {
					// ignore repeated requests within half a second
					long currentTime = System.currentTimeMillis();
					// Example: a second click 300 ms after the first add is ignored because 300 <
					// 500. The timestamp is taken after addText returns, so the half second counts
					// from the end of the previous add.
					if (currentTime - lastAddedText >= 500) {
						addText();
						lastAddedText = System.currentTimeMillis();
					}
				} else if (source == actions.addNetcast || source == actions.whiteboardAddNetcast) {
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastAddedText >= 500) {
						addNetcast();
						lastAddedText = System.currentTimeMillis();
					}
				} else if (source == actions.addImageMovieFile || source == actions.whiteboardAddImageMovieFile) {
					WindowManager.preparingDialog();
					if (addImageOrMovieFilter == null) {
						// Animation files are accepted only when DSMiddleMan reports its Java
						// layer working at the time the filter is first built.
						if (DSMiddleMan.isDSJavaWorking()) {
							addImageOrMovieFilter = new CombinedFilenameFilter(
									Tech4Learning.getGraphicImageMovieSWFFileFilter(),
									VisualAnimationMember.FILE_FILTER,
									Strings.Get("Tech4Learning.SupportedFiles"));
						} else {
							addImageOrMovieFilter = new CombinedFilenameFilter(
									Tech4Learning.getGraphicImageMovieSWFFileFilter(),
									Strings.Get("Tech4Learning.SupportedFiles"));
						}
					}
					File file = MiscFileDialog.openFileDialog(null, frame, addImageOrMovieFilter,
							Strings.Get("addImageOrMovie"));
					// Throwing here jumps to the UserCancelledException handler below, so nothing
					// is added and the tool mode is left unchanged.
					if (file == null) {
						throw new UserCancelledException();
					}
					// The file is passed to the library panel as if picked from the library, so it
					// is inserted by the same code as library items, then the arrow tool is
					// restored.
					libraryPanel.fileSelected(file.getName(), file, null);
					setMode(actions.arrowTool);
				} else if (source == actions.addYouTube) {
					// Each external content type is a string passed to the web content dialog,
					// which builds the member.
					addExternalWebContent("YouTube");
				} else if (source == actions.addWixie) {
					addExternalWebContent("Wixie");
				} else if (source == actions.addTeacherTube) {
					addExternalWebContent("TeacherTube");
				} else if (source == actions.addT4LConnect) {
					addExternalWebContent("Connect");
				}
			} catch (UserCancelledException ex) {
				// cancelled
			} finally {
				// Runs after every branch, including cancelled ones and ones that throw, so
				// enablement always reflects the new state.
				updateControls();
			}
		}
	};
	
	/**
	 * Factory for the preview panel; the constructor calls it after creating fileDocumentEditor,
	 * which it receives.
	 */
	protected WebBlenderPreview createWebBlenderPreview() {
		return new WebBlenderPreview(this, fileDocumentEditor);
	}
	/**
	 * The publisher validates the project before export: it may warn about netcasts without links
	 * and ask about links to files that no longer exist, and cancelling either step throws
	 * UserCancelledException to stop the export.
	 */
	protected SitePublisher createSitePublisher(final boolean checkNetcastURLs) {
		return new SitePublisher(this) {
			@Override
			public void checkProjectValidity(SitePublisher.ExportWriterGenerator generator) {
				// The group is taken from the parent of the shown page, so validation needs a page
				// on screen.
				VisualCanvasGroup myGroup = (VisualCanvasGroup) WebBlenderFrame.this.getCanvas().getParent();
				VisualCanvas[] v2 = myGroup.getCanvases();

				// NETCAST STUFF
				boolean isK12Share = false;
				// When the export goes to a K12ShareLocation the netcast link warning is skipped
				// entirely.
				if (generator instanceof SitePublisher.LocationExportWriterGenerator) {
					IOLocation location = ((SitePublisher.LocationExportWriterGenerator)generator).location;
					isK12Share = location instanceof K12ShareLocation;
				}
				if (!isK12Share) {
					// throw up a dialog if there are netcasts without links
					int netcastMissingLink = 0;
					// The count stays zero unless checkNetcastURLs is true, so only HTML export
					// can trigger this warning.
					for (int i = 0; i < v2.length; i++) {
						VisualMember[] m = v2[i].getMembers();
						for (int j = 0; j < m.length; j++) {
							if (checkNetcastURLs) {
								if (m[j] instanceof VisualNetcast) {
									String link = ((VisualNetcast) m[j])
											.getChannel().getNetcastLink();
									if (link == null || link.length() == 0) {
										netcastMissingLink++;
									}
								}
							}
						}
					}
					if (netcastMissingLink > 0) {
						int m = MessageDialog.showWarningDialog(
								WebBlenderFrame.this,
								Strings.Get("netcastPublishMissingText"),
								Strings.Get("netcastPublishMissingTitle"),
								MessageDialog.CANCEL_OK_OPTIONS);
						// Any answer other than OK, index 1 in cancel-then-OK order, cancels the
						// export.
						if (m != 1) {
							throw new UserCancelledException();
						}
						// short pause on Mac OS X 10.3
						if (OSTricks.usingOSX103) {
							try {
								Thread.sleep(150);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				// LINKED WITHOUT SAVING STUFF
				FileDocumentEditor docEditor=WebBlenderFrame.this.getDocumentEditor();
				// May be null for a project never saved; the missing-file dialog receives it as
				// is.
				File savedFile = docEditor==null ? null : docEditor.getSavedFile();
				// Maps each missing linked File to a Vector of members that link to it; a member
				// with two links to the same missing file appears twice in that file's list.
				Hashtable missingFilesToMember = new Hashtable();
				for (int i = 0; i < v2.length; i++) {
					VisualMember[] m = v2[i].getMembers();
					for (int j = 0; j < m.length; j++) {
						Hyperlink[] links = m[j].getLinks();
						for(int k = 0; k < links.length; k++) {
							if (links[k].getObject() instanceof File) {
								File mFile = (File)links[k].getObject();
								if (!mFile.exists()) {
									Vector memberList = (Vector)(missingFilesToMember.get(mFile));
									if (memberList==null) {
										memberList = new Vector();
										missingFilesToMember.put(mFile, memberList);
									}
									memberList.add(m[j]);
								}
							}
						}
					}
				}
				if (!missingFilesToMember.isEmpty()) {
					WBMissingFileDialog wbMFD = new WBMissingFileDialog(WebBlenderFrame.this, 
						missingFilesToMember, savedFile);
					// When the dialog reports isEmpty, its links are assigned without showing it;
					// otherwise it is shown and a cancel reported afterwards aborts publishing.
					if (wbMFD.isEmpty()) {
						wbMFD.assignLinks();
					} else {
						wbMFD.setVisible(true);
						if (wbMFD.isCancelled()) {
							throw new UserCancelledException();
						}
					}
				}
			}
		};
	}
	
	protected void showMyK12ShareDialog() {
		MyK12ShareLocationPane.showDialog(this);
	}
	
	protected void saveProjectAsTemplate() {
		// Runs on a new thread because saveFile may show a blocking file dialog on the event
		// dispatch thread.
		Thread t = new Thread() {
			public void run() {
				try {
					VisualCanvasGroup vcg = getGroup();
					// Asks for a 300 by 300 preview image on the first page through a transient
					// value, which is not saved as document data.
					vcg.getCanvas(0).setTransientValue("export.large.preview", new Dimension(300, 300));	
				    WebBlenderFileDocumentEditor docEditor = (WebBlenderFileDocumentEditor) documentManager.getSelectedDocumentEditor();
				    File prevSavedFile = docEditor.getSavedFile();
				    docEditor.setLastSavedFile(prevSavedFile);
				    // With the template flag set, saveFile writes the file and returns before
				    // changing the saved file or clean state, clearing the flag itself.
				    docEditor.setTemplate(true); 
				    docEditor.setSavedFile(null);
				    try {
				    	docEditor.saveFile(Tech4Learning.SHARE_3_TEMPLATE);
				    } catch (UserCancelledException ee) {
				    	// cancelled
				    } finally {
				    	// Always restores the project's own file, so saving a template never
				    	// changes where later saves of the project go.
				    	docEditor.setSavedFile(prevSavedFile);
				    }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Per-frame key-value store behind get and set; a null value is never stored.
	 */
	Hashtable currentSettings = new Hashtable();
	public Object get(Object key, Object defaultValue) {
		Object obj = currentSettings.get(key);
		if (obj == null) obj = defaultValue;
		return obj;
	}
	/**
	 * Returns whether the stored state changed. Example: set("a", 1) returns true, a second
	 * set("a", 1) returns false because the values are equal, and set("a", null) returns true once
	 * and then false.
	 */
	public boolean set(
			Object key,
			Object value
	) {
		if (value == null) {
			if (currentSettings.containsKey(key)){
				currentSettings.remove(key);
				return true;
			} else {
				return false;
			}
		} else {
			if (!currentSettings.containsKey(key)) {
				currentSettings.put(key, value);
				return true;
			} else {
				Object oldValue= currentSettings.put(key, value);
				// Same object or equal value both count as no change, though the new object is
				// still stored.
				if (oldValue == value) {
					return false;
				} else if (oldValue.equals(value)) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
	
	public void setFilter() {
		// Applies a single Negative filter to every selected member of the selected editor and
		// marks each one dirty; all members share the same filter array.
		DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
		if (docEditor == null) return;
		Object[] selection = docEditor.getSelectionModel()
			.getSelection();
		ImageFilter[] filter = new ImageFilter[] {
			new Negative()
		};
		for(int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = (VisualMember)selection[i];
				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}
		
	}
	
	/**
	 * 
	 * @return the primary document
	 */
	public WBDocument getDocument(){
		return doc;
	}
	
	protected void newProject() {
		// An empty window is reused for the new project; otherwise a new frame is opened, whose
		// constructor loads its own empty project.
		if (preview.getCanvas() == null) {
			loadDocument(null, null);
		} else {
			WebBlenderFrame c = new WebBlenderFrame();
			c.pack();
			c.setVisible(true);
		}
	}
	
	private void validateDocumentEditor() {
		// Puts this frame's editor back into the manager and selects it if it was removed, for
		// example by closeProject.
		if (!documentManager.containsDocumentEditor(fileDocumentEditor)) {
			documentManager.addDocumentEditor(fileDocumentEditor);
			documentManager.setSelectedDocumentEditor(fileDocumentEditor);
		}
		// Removes every other editor; the index only advances past an editor that is kept, because
		// removal shifts the later ones down.
		for(int i = 0; i < documentManager.getDocumentEditorCount(); ) {
			FileDocumentEditor d = (FileDocumentEditor)documentManager.getDocumentEditor(i);
			if (d != fileDocumentEditor) {
				documentManager.removeDocumentEditor(d);
			} else {
				i++;
			}
		}
	}
	
	protected void closeProject() {
		// The steps run in this order: empty the document, detach the preview, drop the theme,
		// clear the storyboard, remove and reset the editor, then rebuild the workspace. With no
		// page shown, updateControls disables most actions.
		doc.getRoot().removeAll();
		doc.getGroup().removeAll();
		preview.setCanvas(null);
		preview.setMode(VisualCanvasPanel.NO_MODE);
		setTheme(null);

		storyboard.setGroups(null, null);
		WebBlenderFileDocumentEditor editor = (WebBlenderFileDocumentEditor)getDocumentEditor();
		// Removed from the manager before reset; validateDocumentEditor adds it back on the next
		// load.
		getSimpleDocumentManager().removeDocumentEditor(editor, false);
		editor.reset();
		resetWorkspace();
	}

	protected void askToCloseProject() {
		// The close question runs on a new thread; if closing is allowed, closeProject is run on
		// the event dispatch thread and this thread waits for it.
		Thread askToCloseThread = new Thread() {
			public void run() {
				boolean canClose =
					WindowManager.askToClose(fileDocumentEditor, true, frame);
				if (canClose) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								closeProject();
							}
						});
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		};
		askToCloseThread.start();
	}
	
    public void addTable(int columnCount, int rowCount) {
    	// VisualTable takes rows first, while this method takes columns first, so the arguments
    	// are swapped here.
    	VisualTable table = new VisualTable(
    		rowCount, columnCount
        );
    	add(table, null, 0);
    }

    public void addText() {
    	if (getCanvas() == null) return;
    	
        Point2D desiredCenter = getCenterForNewTextBox();
        // A null center means no place was found for the text box, and nothing is added.
        if (desiredCenter==null) return;
        
    	VisualTextBox tb = new VisualTextBox(
    		"", true		
        );
    	addTextBox(tb, desiredCenter);
    }
    
    public void addTextBox(VisualTextBox tb, Point2D desiredCenter) {
    	// Formats the box with the default text style, wraps it in a scroll pane and inserts that
    	// pane at the requested center, then returns to the arrow tool.
    	formatDefaultTextbox(tb);
    	VisualScrollPane sp = VisualScrollPane.create(
			tb, false, false, null
        );
    	add(sp, desiredCenter, 0);
    	setMode(actions.arrowTool);
    }
    
    public void addNetcast() {
    	VisualNetcast netcast = new VisualNetcast(
        );
        add(netcast, null, 0);
    }
    
    public void addExternalWebContent(final String type) {
    	// The dialog runs off the event dispatch thread; a null member means no content was
    	// chosen.
    	MiscAWT.runOffEventDispatchThread(false, new Runnable() {
        	public void run() {
        		VisualWebBrowserMember content = WBExternalWebContentDialog.getMember(type, WebBlenderFrame.this);
        		if (content != null) {
        			add(content, null, 0);
        		}
        	}
        });
    }
    
    protected String getDefaultFileExtension() {
    	return Tech4Learning.SHARE_3_FILE;
    }
    
    /**
     * Shared by all frames, so names keep counting across windows.
     */
    static int emptyCanvasCounter = 0;

    /**
     * Synchronized because frames can ask for names from different threads. Example: the first
     * call returns the localized default name, the second that name plus " 2", the third plus "
     * 3".
     */
    protected static synchronized String getDefaultGroupName() {
    	String groupName = Strings.Get("defaultSiteName");
    	emptyCanvasCounter++;
    	if (emptyCanvasCounter > 1) {
    		groupName = groupName + " " + emptyCanvasCounter;
    	}
    	return groupName;
    }
    
    /**
     * Add the specified file or folder's files as canvases
     * @param file the file or folder
     */
    public void addCanvas(File file) {
		if (file.isDirectory()) {
			// listFiles returns null when the folder cannot be read, which is treated as an empty
			// folder; the files are then sorted with NaturalFileComparator(true) before the
			// import.
			File[] files = file.listFiles();
			if (files == null) {
				files = new File[0];
			}
			Arrays.sort(files, new NaturalFileComparator(true));
			
			addCanvas(files);
		} else {
			addCanvas(new File[] {file});
		}    	
    }

	public DocumentNode parse(File file, FeedbackPanel monitor, boolean revert, boolean shouldFinish) throws Exception {
		// Animation files become animation members; readable image types become an image member;
		// if reading the image throws, the file falls through to the superclass parser.
		if (VisualAnimationMember.supportsFile(file)) {
			return VisualAnimationMember.createMember(file, getRepaintable(), monitor);
		} else if (ImageUtilities.supportsReadingFileType(MiscIO.getFileType(file, true))) {
			try {
				VisualMember[] m = VisualMember.createVisualMember(file, monitor);
				return m[0];
			} catch (Exception ex) {
				//ignore
			}
		}
		return super.parse(file, monitor, revert, shouldFinish);
	}
	
    public void addCanvas(final File[] files) {
    	// Imports run on a new thread with a progress panel; each file becomes a page, and pages
    	// are added together at the end.
    	Thread addCanvasThread = new Thread() {
    		public void run() {
		        		// With no page shown, the thread ends at once by throwing
		        		// NonReportableException.
		        		if (getCanvas() == null) {
		        			throw new NonReportableException(Strings.Get("WebBlender.addToAllEditorNoOpenDocsError"));
		        		}
				
				FeedbackPanel feedbackMonitor = showFeedbackMonitor(
					Strings.Get("importingFilesMessage1"),
					Strings.Get("importingFilesTitle")
				);
				try {
					// One step per file plus one for the final adding step.
					feedbackMonitor.setMaximum(files.length+1);
					Vector newCanvases = new Vector();
					Vector newCanvasThumbnailStates = new Vector();
					
					// Sorts the caller's array in place with the default comparator before the
					// loop.
					Arrays.sort(files, new NaturalFileComparator());
					
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						// Directories, unreadable files and the index icon file are skipped
						// without counting as an error.
						if (file.isDirectory() || !file.canRead() || FileLabel.INDEX_ICON.equals(file.getName())) {
							continue;
						}
						if (feedbackMonitor.isCancelled()) throw new UserCancelledException();
						feedbackMonitor.setNote(Strings.Get("importingFilesMessage2", file.getName()));
						feedbackMonitor.setProgress(i);
						String fname = MiscIO.getHumanReadableFileName(file);
						Object obj = null;
						Object audioFromFile = null;
						
						URL theme = getTheme();
						// With a theme set, every file except a project file is laid on a themed
						// page by the theme reader; project files bypass the theme so their own
						// pages are kept.
						if (theme != null && !Tech4Learning.getWBFileFilter().accept(file.getParentFile(), file.getName())) {
							if (themeReader == null) themeReader = new ThemeReader();
							themeReader.setTheme(theme);
							obj = themeReader.getPageCanvas(file, null);
						} else {
							if (!file.isDirectory() && file.canRead() && !file.isHidden()) {
								try {
									if (VisualAnimationMember.supportsFile(file)) {
										VisualMember m = VisualAnimationMember.createMember(file, getRepaintable(), feedbackMonitor);
										obj = m;
									} else if (!Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
										try {
											VisualMember[] m = VisualMember.createVisualMember(file, feedbackMonitor);
											obj = m[0];
											audioFromFile = ((VisualMember)obj).getValue(AudioUtilities.KEY_AUDIO);
										} catch (Exception ex) {
											// ignore
										}
									}
									// Anything not yet converted goes through parse, which may
									// return a member, a page or a whole group.
									if (obj == null) {
										obj = parse(file, feedbackMonitor, false, false);
									}
									// A single parsed page is flattened into one member so it can
									// be placed on a new page; its audio is kept to put on that
									// page.
									if (obj instanceof VisualCanvas) {
										audioFromFile = ((VisualCanvas)obj).getValue(AudioUtilities.KEY_AUDIO);
										obj = ((VisualCanvas)obj).convertToVisualMember(true);
									}
								} catch (Exception e) {
									// User-facing errors stop the whole import; any other failure
									// is logged and that file is skipped because obj stays null.
									if (e instanceof UserFriendlyException)
										throw (UserFriendlyException)e;
									ErrorManager.println(e);
								}
							}
						}
						// Text boxes are wrapped in a scroll pane with the box's bounds, showing a
						// vertical scroll bar when the pane supports one.
						if (obj instanceof VisualTextBox) {
							Rectangle2D r = ((VisualTextBox)obj).getBounds(false, false);
							VisualScrollPane vsp = VisualScrollPane.create(
								(VisualTextBox)obj, false, false, null
							);
							vsp.setBounds(r);
							if (vsp.isVerticalScrollBarCapable()) {
								vsp.setVerticalScrollBarVisible(true);
							}
							obj = vsp;
						} else if (obj instanceof VisualGroup) {
							((VisualGroup)obj).setClipArt(true);
						}
						
						// Each new page's thumbnail is rendered at this size and passed to
						// ImageUtilities.checkinImage.
						Dimension thumbnailSize = new Dimension(100, 100);
						
						if (obj instanceof VisualCanvas) {
							((VisualCanvas)obj).setName(fname);
							if (thumbnailSize != null) {
								ImageUtilities.checkinImage(
									((VisualCanvas)obj).getThumbnail(null, thumbnailSize, false)
								);
							}
							// The thumbnail state is recorded in the same order as the pages, so
							// the states can be restored by index after the add action finishes.
							Object state = ((VisualCanvas)obj).getThumbnailState();
							newCanvasThumbnailStates.add(state);
							((VisualCanvas)obj).setThumbnailState(state);
							((VisualCanvas)obj).cache();
							newCanvases.add(obj);
						} else if (obj instanceof VisualMember) {
							VisualMember m = (VisualMember)obj;
							VisualCanvas c;
							// With a theme, the theme reader builds the page around the member;
							// otherwise a default page is made, the member is fitted to it and any
							// audio from the file is set on the page.
							if (theme != null) {
								c = themeReader.getPageCanvas(m, null, file.getName());
							} else {
								getDefaultPageBounds();
								c = getDefaultCanvas();
								fitMemberOnCanvas(c, m);
								c.add(m, true);
								if (audioFromFile != null) {
									c.setValue(AudioUtilities.KEY_AUDIO, audioFromFile);
								}
							}

							c.setName(fname);
							if (thumbnailSize != null) {
								ImageUtilities.checkinImage(
									c.getThumbnail(null, thumbnailSize, false)
								);
							}
							Object state = c.getThumbnailState();
							newCanvasThumbnailStates.add(state);
							c.setThumbnailState(state);
							c.cache();
							newCanvases.add(c);
						} else if (obj instanceof VisualCanvasGroup) {
							VisualCanvas[] c = ((VisualCanvasGroup)obj).getCanvases();
							for (int k = 0; k < c.length; k++) {
								// master pages of an imported project are skipped
								String parentType = (String)c[k].getParent().getValue("master.group.page.type");
									// Pages whose parent is marked as the master group are
									// skipped, so master pages of an imported project are not
									// added as pages.
									boolean ignorePage = "masterGroup".equals(parentType);
								if (!ignorePage) {
									if (thumbnailSize != null) {
										ImageUtilities.checkinImage(
											c[k].getThumbnail(null, thumbnailSize, false)
										);
									}
									Object state = c[k].getThumbnailState();
									newCanvasThumbnailStates.add(state);
									c[k].setThumbnailState(state);
									c[k].cache();
									newCanvases.add(c[k]);
								}
							}
						}
					}
					if (themeReader != null) themeReader.cache();
							// newCanvases and newCanvasThumbnailStates grow together, so vc[i]
							// matches state i below.
							VisualCanvas[] vc = (VisualCanvas[])newCanvases.toArray(
								new VisualCanvas[newCanvases.size()]
							);
							if (vc.length > 0) {
								feedbackMonitor.setNote(Strings.Get("Adding"));
								feedbackMonitor.setProgress(vc.length);
				
								// Added as one undoable action without changing the selection.
								addCanvas(vc, true, false);
				
								// Waits for the add to finish so the thumbnail states are set
								// after the action has run.
								actionManager.waitForActionsToFinish();
				
								for (int i = 0; i < vc.length; i++) {
									vc[i].setThumbnailState(newCanvasThumbnailStates.get(i));
								}
							} else {
								// When no file produced a page, the progress panel closes first
								// and the message is shown later on the event dispatch thread.
								feedbackMonitor.finish();
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										MessageDialog.showMessageDialog(WebBlenderFrame.this, Strings.Get("NoSupportedFiles"));
									}
							});
				
							}
				} finally {
							// Runs whether the import finished, failed or was cancelled: the
							// storyboard is painted on the event dispatch thread, waiting for it
							// to finish, and the progress panel closes.
							MiscAWT.runInEventDispatchThread(true, new Runnable() {
								public void run() {
									storyboard.paintImmediately(storyboard.getBounds());
								}
					});
							feedbackMonitor.finish();
						}
    		}
    	};
    	addCanvasThread.start();
    }
    long addCanvasTimer = 0;
    long addCanvasDelay = 750;
    /**
     * Static count of frames created in this run; thisIsFirstFrame is true only for the first
     * frame constructed.
     */
    static int frameCtr = 0;
    int myFrameCtr = frameCtr++;
    boolean thisIsFirstFrame = myFrameCtr == 0;
    boolean neverOpenedFile = true;
    /**
     * Raised while updateControls runs and lowered in its finally block, so it is non-zero only
     * during an update.
     */
    int adjustingControls = 0;
    JFrame frame;
    
    public void add(
		VisualMember[] m,
		Point2D loc,
		int type,
		boolean center,
		boolean resize,
		boolean transparent
    ) {
		// Members can only be added while a page is shown; otherwise a non-reported error is
		// thrown.
		VisualCanvas canvas = getCanvas();
		if (canvas == null) {
			throw new NonReportableException(Strings.Get("WebBlender.addToAllEditorNoOpenDocsError"));
		}
	
    	// Each member is unlocked. A text box with fancy fills or not web safe must be made web
    	// safe or turned into a shape; text boxes are then wrapped in a scroll pane, and groups
    	// other than netcasts are marked as clip art when type is 0.
    	for (int i = 0; i < m.length; i++) {
			Object obj = m[i].getTransientValue("source");
			if (obj instanceof File) {
			}
			m[i].setLocked(false);
    		if (m[i] instanceof VisualTextBox) {
    			VisualTextBox vtb = (VisualTextBox)m[i];
    			if (vtb.hasFancyFills() || !vtb.isWebSafe()) {
    				int msg = MessageDialog.showQuestionDialog(
    					this, Strings.Get("ConvertUnsupportedText"), new String[] {
    						Strings.Get("ConvertToText"),
    						Strings.Get("ConvertToClipart")
    					},
    					null
    				);
    				// Choice 0 makes the text web safe and it is still wrapped below; choice 1
    				// replaces it with a shape and skips the wrapping; closing the dialog cancels
    				// the whole add.
    				if (msg == 0) {
    					vtb.makeWebSafe();
    				} else if (msg == 1) {
    					m[i] = vtb.toShape();
    					continue;
    				} else {
    					throw new UserCancelledException();
    				}
    				
    			}
    			// The scroll pane takes the text box's current bounds so the wrap does not move or
    			// resize it.
    			Rectangle2D r = vtb.getBounds(false, false);
    			VisualScrollPane vsp = VisualScrollPane.create(
        			m[i], false, false, null
        		);
        		vsp.setBounds(r);
        		if (vsp.isVerticalScrollBarCapable()) {
        			vsp.setVerticalScrollBarVisible(true);
        		}
    			m[i] = vsp;
    		} else if (m[i] instanceof VisualGroup && type == 0 && !(m[i] instanceof VisualNetcast)) {
    			((VisualGroup)m[i]).setClipArt(true);
    		}
		}
    	
    	super.add(
    		m, loc, type, center, resize, transparent
		);
    }

    public VisualCanvas getDefaultCanvas(){
    	// Example: with 3 pages this asks for a page named as the 4th, moving past any number
    	// whose name is already taken.
    	return getDefaultCanvas(doc.getGroup().getCanvasCount()+1, true);
    }
    
    public VisualCanvas getDefaultCanvas(int newPageIndex, boolean createUniqueName) {
    	VisualCanvas c;
    	URL theme = getTheme();
        if (theme != null) {
        	if (themeReader == null) {
        		themeReader = new ThemeReader();
        	}
            themeReader.setTheme(theme);
        }
        if (theme != null) {
			// With a theme, the theme reader makes a blank themed page; a null result means the
			// theme could not produce one and an error with a localized message is thrown.
			c = themeReader.getPageCanvas((VisualMember)null, null, "");
			if (c == null) {
				throw new IllegalArgumentException(Strings.Get("themeCreationError"));
			}
        } else {
        	VisualCanvas contentsPage = doc.getContentsPage();
        	// Without a theme, a new page is a clone of the contents master page.
        	c = (VisualCanvas)contentsPage.cloneNode();
        }
    	c.setName(
    		newCanvasName(newPageIndex, createUniqueName)	
		);
    	// New pages start with the background fill inactive.
    	c.setBackgroundFillActive(false);
		return c;
    }
    
	public Rectangle2D getDefaultPageBounds() {
		// Preference keys share.page.width and share.page.height give the fallback page size.
		int w = PreferenceManager.roaming.getInt("share.page.width", 768);
		int h = PreferenceManager.roaming.getInt("share.page.height", 1024);
		// The page preferences, 768 by 1024 by default, are used only when no page is shown.
		// Otherwise the shown page's size wins.
		if (preview != null && preview.getCanvas() != null) {
			w = preview.getCanvas().getWidth();
	   		h = preview.getCanvas().getHeight();
		}
		return new Rectangle2D.Double(0, 0, w, h);
	}

    public void addCanvas(boolean undoable, boolean selectAfterAdd) {
    	addCanvas(getDefaultCanvas(), undoable, selectAfterAdd);
    }

    public void addCanvas(
    	VisualCanvas canvas,
    	boolean undoable,
    	boolean selectAfterAdd
    ) {
    	addCanvas(
    		new VisualCanvas[] {canvas},
    		undoable,
    		selectAfterAdd
		);
    }
    
    public VisualCanvas getBackgroundMasterPage(){
        return doc.getBackgroundPage();
    }
    public VisualCanvas getContentsMasterPage(){
        return doc.getContentsPage();
    }
    public VisualCanvas getForegroundMasterPage(){
        return doc.getForegroundPage();
    }

    public void addCanvas(
    	VisualCanvas[] canvas,
    	boolean undoable,
    	boolean selectAfterAdd
    ) {
		// Shapes still being drawn are committed first so they land on the current page before
		// pages change.
		AbstractModeListener.ShapeAddingMode[] modes =
			AbstractModeListener.ShapeAddingMode.get(preview);
		for (int i = 0; i < modes.length; i++) {
			modes[i].commitShape();
		}
	
		// resize canvases to the document's page size if necessary
		float docWidth = (float)(doc.getBackgroundPage().getWidth());
		// Pages of another size are scaled to the background master page's size. Example: a 1024
		// by 768 page added to a 768 by 1024 document gets ratios 0.75 and about 1.333; its
		// contents are moved by that transform and it becomes 768 by 1024.
		float docHeight = (float)(doc.getBackgroundPage().getHeight());
		for (int i = 0; i < canvas.length; i++) {
			// Clearing the master type makes copied master pages ordinary pages.
			canvas[i].setValue("master.group.page.type", null);
			if (canvas[i].getWidth()!=docWidth
				|| canvas[i].getHeight()!=docHeight) {
				double widthRatio = ((double)docWidth)/((double)canvas[i].getWidth());
				double heightRatio = ((double)docHeight)/((double)canvas[i].getHeight());
				RectangularTransform transform = new RectangularTransform(
					widthRatio, heightRatio, 0, 0
				);

				canvas[i].moveContents(transform);
				canvas[i].setWidth(docWidth);
				canvas[i].setHeight(docHeight);
			}
		}
	
		// insert after the current canvas or the last selected canvas
		int index = -1;
		// With a preview but no page shown the new pages go in at index 1; with no preview the
		// index stays -1 and they go in at index 0.
		if (preview != null &&
			preview.getCanvas() == null){
			index = 0;
		} else if (preview != null) {
			// Otherwise they go after the shown page, or after the last selected page if that is
			// further on. Example: showing page 2 with page 5 also selected gives index 5, so the
			// pages go in at index 6.
			index = doc.getGroup().getIndexOfCanvas(
				preview.getCanvas()
			);
			Object[] obj = getSortedSelection();
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas)obj[i];
					int vcindex = doc.getGroup().getIndexOfCanvas(vc);
					if (vcindex > index) {
						index = vcindex;
					}
				}
			}
		}
    	try {
    		DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			// One AddAction inserts every page at index+1 in the document's group.
			AddAction addAction = new AddAction(
				docEditor, doc.getGroup(),
				canvas, index+1, false, 0
			);
			// The hook calls updateControls so page-dependent actions refresh when the add runs.
			addAction.addActionHook( 
				new Runnable() {
					public void run(){
						updateControls();
					}
				}
			);
			// The undoable path goes through the editor's action manager; the selectAfterAdd flag
			// is only applied on the direct path.
			if (undoable) {
				docEditor.getActionManager().perform(addAction);
			} else {
				// Runs the action without recording it for undo.
				addAction.doAction();
				if( selectAfterAdd ){	selectionModel.setSelection(canvas);}
			}
    	} catch (LockedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public String newCanvasName(int i, boolean createUniqueName){
    	// Numbering starts at 1, so index 0 is treated as 1.
    	if (i == 0){ i++;}
    	String ret = null;
    	// Tries the localized page name followed by i, and with createUniqueName increases i until
    	// no page has that name. Example: asking for 2 when the 2nd and 3rd names are taken
    	// returns the 4th.
    	while (ret == null){
        	String test = Strings.Get("defaultPageName") + " " + (i);
        	if (!createUniqueName || uniquePageName(test)) {
        		ret = test;
        	}
    		i++;
    	}
    	return ret;
    }
	private boolean uniquePageName(String name) {
		// A null name counts as unique; otherwise every page name in the group is compared with
		// equals.
		if (name == null) return true;
		VisualCanvasGroup vcg = getGroup();
		boolean ret = true;
		for (int i = 0; i < vcg.getCanvasCount(); i++) {
			if (name.equals(vcg.getCanvas(i).getName())) {
				ret = false;
			}
		}
		return ret;
	}
    public Repaintable getRepaintable() {
    	return preview.getRepaintable();
    }

	public VisualCanvasGroup getMasterGroup() {
		return doc.getMasterGroup();
	}
	public void layoutPastedObjects(VisualMember[] m) {
		// Replaces entries of the given array: pasted text boxes are spell-checked, aligned with
		// alignment 0, made web safe and wrapped in a scroll pane; each member is then fitted to
		// and centered on the shown page.
		VisualCanvas c = getCanvas();
		for (int i = 0; i < m.length; i++) {
			if (m[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) m[i];
				t.checkSpelling();
				// Alignment is set only for bare text boxes, not for text already inside a scroll
				// pane.
				t.setAlignment(0);
				if (!t.isWebSafe()) {
					t.makeWebSafe();
				}
				
				// The true argument here differs from the other wrap calls in this class, which
				// pass false in that position; the vertical scroll bar is hidden when the pane
				// cannot show one.
				m[i] = VisualScrollPane.create(m[i], false, true, null);
				if (!((VisualScrollPane)m[i]).isVerticalScrollBarCapable()) {
    				((VisualScrollPane)m[i]).setVerticalScrollBarVisible(false);
    			}
			} else if (m[i] instanceof VisualScrollPane && 
					((VisualScrollPane)m[i]).getChildAt(0) instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) ((VisualScrollPane)m[i]).getChildAt(0);
				t.checkSpelling();
				if (!t.isWebSafe()) {
					t.makeWebSafe();
				}
			}
			
			// Fitting runs before centering so the member is centered at its final size.
			fitMemberOnCanvas(c, m[i]);
			c.center(m[i]);
		}
		
	}
    
    public void pasteObjects(final Object[] obj) {
    	// URLs are loaded off the event dispatch thread
    	if (SwingUtilities.isEventDispatchThread()
    		&& obj != null
    		&& obj.length == 1
    		&& obj[0] instanceof URL
    	) {
    		// A single URL pasted on the event dispatch thread is handled again on a new thread,
    		// because loading it may take time.
    		Thread thread = new Thread() {
	    		public void run() {
					pasteObjects(obj);	    			
	    		}
	    	};
	    	thread.start();
	    	return;
    	}
    	// When the first object is a file, all entries are treated as files; folders are expanded
    	// into their image and text files so their contents can become pages.
    	if (obj[0] instanceof File) {
    		Vector folderFiles = new Vector();
    		boolean folderMessage = false;
    		boolean needToReturn = false;
    		for (int i = 0; i < obj.length; i++) {
    			File file = (File)obj[i];
    			
    			if (file.isDirectory()) {
    				File[] list = file.listFiles();
					if (list == null) {
						list = new File[0];
					}
					Arrays.sort(list, new NaturalFileComparator(true));
					// An empty folder stops the whole paste with an error.
					if (list.length == 0) {
						MessageDialog.showErrorDialog(frame, Strings.Get("FolderEmpty"));
						return;
					}
    				Vector fileList = new Vector();
    				for (int j = 0; j < list.length; j++) {
    					// Only regular files accepted by the image or text filters are kept; a
    					// folder with none stops the paste.
    					if (list[j].isFile() &&
    						(Tech4Learning.getGraphicImageFileFilter().accept(list[j].getParentFile(), list[j].getName()) ||
							Tech4Learning.getTextFileFilter().accept(list[j].getParentFile(), list[j].getName()))) {
    							fileList.add(list[j]);
    					}
    				}
    				if (fileList.size() == 0) {
    					MessageDialog.showErrorDialog(frame, Strings.Get("NoSupportedFiles"));
    					return;
    				} else if (!folderMessage) {
    					// The confirmation is asked only for the first folder; contents of later
    					// folders are appended without asking.
    					folderMessage = true;
    					StringBuffer message = new StringBuffer();
    					message.append(Strings.Get("WebBlenderPreview.DropFolderMessage"));
    					message.append("\n\n");
    					message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption"));
    					int m = MessageDialog.showDialog(
    						frame, Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),
    						MessageDialog.WARNING_ICON,
    						message.toString(),
    						null,
    						MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS), null, null, null, true
    					);
    					// Options are in no-then-yes order, so 1 means yes; no cancels the whole
    					// paste.
    					if (m == 1) {
    	    					for (int k = 0; k < fileList.size(); k++) {
    	    						folderFiles.add(fileList.elementAt(k));
    	    					}
    					} else {
    						return;
    					}
    				} else {
    					// just append
    					for (int k = 0; k < fileList.size(); k++) {
    						folderFiles.add(fileList.elementAt(k));
    					}
					}
    				// Marks that at least one folder was seen; plain files pasted with folders are
    				// collected too and become pages along with the folder contents.
    				needToReturn  = true;
    			} else {
    				folderFiles.add(file);
    			}
    		}
    		// With no folder among the files, the files fall through and are pasted as members on
    		// the current page.
    		if (needToReturn && folderFiles.size() > 0) {
    			addCanvas((File[])folderFiles.toArray(
    					new File[folderFiles.size()]
    			));
    			return;
    		}
    	}
    	// Counts pages and members so a mixed paste can be refused; each array of members counts
    	// for its length.
    	int canvasCtr = 0, memberCtr = 0;
    	for (int i = 0; i < obj.length; i++) {
    		if (Debugger.getMask(Debugger.CLIPBOARD_MASK) && obj[i] != null) {
    			System.out.println("Pasting Object " + obj[i].getClass());
    		}
	
    		if (obj[i] != null) {
    			// A whole group of pages cannot be pasted; the paste stops with an error.
    			if (obj[i] instanceof VisualCanvasGroup) {
    				MessageDialog.showErrorDialog(
    					this,
    					WebBlender.getApplicationName() +
    					Strings.Get("pasteErrorMessage")
    				);
    				return;
    			} else if ( obj[i] instanceof VisualCanvas){
    				canvasCtr++;
    			} else if (obj[i] instanceof VisualMember) {
    				memberCtr++;
    			} else if (obj[i] instanceof VisualMember[]) {
				memberCtr += ((VisualMember[])obj[i]).length;
    			} else if (obj[i] instanceof AuthenticatingURL) {
    				// An AuthenticatingURL becomes a linked text box of host plus path, added
    				// directly; it is not counted, so it does not take part in the member paste
    				// below.
    				AuthenticatingURL url = (AuthenticatingURL)obj[i];
    				String s = (url.getURI().getHost() + url.getURI().getPath());
    				VisualTextBox tb = new VisualTextBox(s, false);
    				tb.setLink(new Hyperlink(s));
    				formatDefaultTextbox(tb);
    				addTextBox(tb, null);
    			} else {
    				// Any other object is converted by the member factory and replaced in obj by
    				// the resulting array; URLs get an indeterminate progress panel that the user
    				// can cancel.
    				Object oldObject = obj[i];
    				obj[i] = null;
					FeedbackMonitor pm = null;
					if (oldObject instanceof URL) {
						pm = showFeedbackMonitor(
								0,
								Strings.Get("ApplicationFrame.LoadingFileProgressMessage"),
								pasteButton.getText()
								);
						pm.setIndeterminate(true);
					}
					try {
						VisualMember m[] = VisualMember.createVisualMember(oldObject, pm);
						if (pm != null) {
							// A cancelled download ends the paste without an error; the finally
							// block closes the panel.
							if (pm.isCancelled()) {
								return;
							}
							pm.finish();
							pm = null;
						}
						obj[i] = m;
						layoutPastedObjects(m);
						memberCtr += m.length;
					} catch (Exception e) {
						ErrorManager.println(e);
					} finally {
						if (pm != null) {
							pm.finish();
						}
					}
					// If conversion failed, the whole paste stops after an error message.
					if (obj[i] == null) {
						System.err.println("Unsupported object class: " + oldObject.getClass().getName());
						MessageDialog.showErrorDialog(
							this,
							WebBlender.getApplicationName()
							+ Strings.Get("clipboardReadErrorMessage")
						);
						return;
					}
				}
			}
		}
		// Nothing pasteable was found.
		if (memberCtr == 0 && canvasCtr == 0) return;
		// Members and pages cannot be pasted together, since members go on a page and pages go
		// into the group.
		if (memberCtr != 0 && canvasCtr != 0) {
			System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n"
					+ "memberCtr = " + memberCtr
					+ " canvasCtr = " + canvasCtr);
			MessageDialog.showErrorDialog(
				this,
				WebBlender.getApplicationName()
				+ Strings.Get("clipboardPasteErrorMessage")
			);
			return;
		}
		if (memberCtr > 0) { 
			// with several canvases selected, the members are pasted into each of them
			boolean pasteMultipleFlag = false;
			// With more than one selected page, the members are added to each selected page.
			Object[] selectedCanvases = selectionModel.getSelection(VisualCanvas.class);
			if( 1<selectedCanvases.length ){ pasteMultipleFlag= true; }
			// A copy of the selection array, so filterParents does not change the array returned
			// by the selection model.
			DocumentNode[] parents = (DocumentNode[])selectedCanvases.clone();
			VisualMember[] m = new VisualMember[memberCtr];
			DocumentNode[] children =  new DocumentNode[memberCtr];
			
			// Reused as the write index while filling m and children.
			memberCtr = 0;
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualMember) {
					if (obj[i] instanceof VisualAnimationMember) {
						((VisualAnimationMember)obj[i]).setRepaintable(getRepaintable());
					}
					if(pasteMultipleFlag){
						children[memberCtr] = (DocumentNode)obj[i];
					}
					m[memberCtr++] = (VisualMember)obj[i];
				} else if (obj[i] instanceof VisualMember[]) {
					VisualMember[] array = (VisualMember[])obj[i];
					for ( int k=0; k<array.length; k++ ){
						if (array[k] instanceof VisualAnimationMember) {
							((VisualAnimationMember)array[k]).setRepaintable(getRepaintable());
						}
						if( pasteMultipleFlag ){
							children[memberCtr] = (DocumentNode)array[k];
						}
						m[memberCtr++] = array[k];
					}
				}
			}

			if(pasteMultipleFlag){
				// filterParents removes parents that should not receive the children; the add is
				// one undoable action through this frame's action manager.
				parents = AddToMultipleAction.filterParents(parents, children);
				
				try {
					AddToMultipleAction multipleAction = new AddToMultipleAction(
							getDocumentEditor(), 
							parents, 
							children, -1, false, 1 );
					// A locked target only prints a message; nothing is pasted.
					actionManager.perform(multipleAction);
				} catch (LockedException e) {
					System.out.println("In WebBlenderFrame.pasteObjects(), a LockedException occurred trying to AddToMultipleAction");
				}
				
			} else {
				// Type 1 means add does not mark pasted groups as clip art, which it does only for
				// type 0.
				add(
					m,
					null,
					1,
					false,
					false,
					false
				);
			}
		}
		if (canvasCtr > 0) {
			// At this point there are no members, so every entry is taken as a page.
			VisualCanvas[] c = new VisualCanvas[canvasCtr];
			canvasCtr = 0;
			for (int i = 0; i < obj.length; i++) {
				c[canvasCtr++] = (VisualCanvas)obj[i];
			}
			// Pages cannot be pasted while the master page list is shown.
			if (storyboard.isMasterListVisible()) {
				MessageDialog.showErrorDialog(this, Strings.DEFAULT.get("WebBlenderFrame.pastePageIntoMasterList"));
				return;
			}
			
			addCanvas(c, true, true);
		}
    }
    
    public WBStoryboard getStoryboard() {
    	return storyboard;
    }
    
	/**
	 * Shows an open dialog and opens the chosen project; projects that are not local files
	 * are first downloaded to a temporary file.
	 */
	protected void open() {
		// Project and template files of both formats can be opened.
		String[] suffixes = 
			new String[] {
				Tech4Learning.SHARE_3_FILE,
				Tech4Learning.SHARE_3_TEMPLATE,
				Tech4Learning.WEBBLENDER_FILE,
				Tech4Learning.WEBBLENDER_TEMPLATE
		};
		T4LOpenLocationPane pane = new T4LOpenLocationPane(suffixes, false);
		pane.setUI(new NovelOpenPaneUI(pane));
		// An empty array means the dialog was cancelled.
		final IOLocation[] loc = pane.showDialog(
			this,
			Strings.DEFAULT.get("IO.DefaultOpenFileDialogTitle")
		);
		if (loc.length > 0) {
			final IOLocation location = loc[0];
			Thread open = new Thread(
				"opening \""
					+ location.getName()
					+ "\""
			) {
				public void run() {
					File file;
					// Local files are opened directly; any other location is first copied into a
					// temporary file with the same suffix.
					if (location instanceof FileLocation) {
						file = ((FileLocation)location).getFile();
					} else {
						try {
							// The suffix is kept so the opener sees the right file type.
							String suffix = MiscIO.getSuffix(location.getPath());
							File tempFile = FileManager.createTempFile(
								-1, null, "download", suffix, true
							);
							tempFile.createNewFile();
							FileOutputStream out = null;
							try {
								out = new FileOutputStream(tempFile);
								MiscIO.writeURLToOutputStream(location.getURL(), out);
							} finally {
								try {
									if (out != null) {
										out.close();
									}
								} catch (IOException e) {
									// ignore
								}
							}	
							file = tempFile;
						} catch (IOException e) {
							// Download failures are wrapped in an unchecked exception because
							// run() cannot throw IOException; it ends the opening thread.
							RuntimeException e2 = new RuntimeException();
							e2.initCause(e);
							throw e2;
						}
					}
					WebBlenderFrame.this.open(file);
				}
			};
			open.start();
		}
	}

    public String[] getPreferredClipboardTypes() {
    	// Clipboard formats in the order this window prefers them, Java objects first and plain
    	// text last.
    	return new String[] {
    		"java object",
    		"animation",
    		"styled text",
    		"image files",
    		"image",
    		"files",
    		"plain text"
    	};
    }

	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		// Only files whose suffix matches, ignoring case, one of the five project or template
		// types go into the recent documents list.
		String suffix = MiscIO.getSuffix(file);
		if (!suffix.equalsIgnoreCase(Tech4Learning.SHARE_3_FILE)
				&& !suffix.equalsIgnoreCase(Tech4Learning.SHARE_3_TEMPLATE)
				&& !suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE)
				&& !suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_TEMPLATE)
				&& !suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDERSHARE_FILE)) {
			return false;
		}
		return true;
	}

	public boolean loadDocument(Object obj, File file, boolean resultOfRevert, String creator,
			FeedbackMonitor cancellable) {
		// A cancelled load returns false before anything changes.
		if (cancellable != null && cancellable.isCancelled()) {
			return false;
		}
		// Must run on the event dispatch thread because it changes Swing components and the
		// document in place.
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new TechnicalException("this method should be called from the EDT");
		}
		DocumentNode node = (DocumentNode)obj;
		// A throw-away document can be replaced in this window without opening another one.
		boolean isThrowAway = doc.isThrowAway();
		// When this window already shows a kept project and this is not a revert, the document
		// gets a default group name and opens in a new frame, replacing any name it had.
		if (!resultOfRevert && !isThrowAway && preview.getCanvas() != null) {
			// this window already shows a project, so open the document in a new window
			node.setName(getDefaultGroupName());
			WebBlenderFrame newFrame = new WebBlenderFrame();
			newFrame.loadDocument(node, file);
			newFrame.pack();
			newFrame.setVisible(true);
		} else {
			// Reverts, empty windows and throw-away documents load into this window.
			loadDocument(node, file);
		}
		return true;
	}

	public void loadDocument(DocumentNode root, File file) {
		// templates are opened as new, unsaved documents
		if (file != null && Tech4Learning.getWBTemplateFileFilter().accept(file.getParentFile(), file.getName())) {
			// Templates are loaded with no file, so saving them asks for a new location instead of
			// overwriting the template.
			file = null;
		}
		// The old group is cached before the document is redefined.
		if (doc.getGroup() != null) {
			doc.getGroup().cache();
		}
		doc.define(root, fileDocumentEditor);
		if (root != null) {
			VisualCanvas[] vc = ((VisualCanvasGroup)doc.getRoot()).getCanvases();
			for (int i = 0; i < vc.length; i++) {
				// re-apply the lock state
				boolean locked = vc[i].isLocked();
				// Toggling the lock off then back to its saved value re-applies the lock state on
				// each loaded page.
				vc[i].setLocked(false);
				vc[i].setLocked(locked);
			}
			if (vc.length > 0 && vc[0] != null) {
				setSelectedCanvas(vc[0]);
			}
		}
		// A root without a name gets the next default group name.
		if (doc.getRoot().getName() == null || doc.getRoot().getName().length() == 0) {
			doc.getRoot().setName(getDefaultGroupName());
		}
		// Makes the manager hold only this frame's editor before the editor is bound to the new
		// file and document.
		validateDocumentEditor();
		getDocumentEditor().setSavedFile(file);
		getDocumentEditor().setDocument(doc.getRoot().getDocument());
		// A document always has at least one page; an empty one gets a default page.
		if (doc.getGroup().getCanvasCount() == 0) {
			VisualCanvas vc = getDefaultCanvas();
			doc.getGroup().add(vc);
		}
		// Marks the loaded state as saved, so the fresh project is not dirty.
		actionManager.savePerformed();
		VisualCanvas[] vc = doc.getGroup().getCanvases();
		// Lock state is re-applied again on the final page list, which may include the page just
		// added.
		for (int i = 0; i < vc.length; i++) {
			boolean locked = vc[i].isLocked();
			vc[i].setLocked(false);
			vc[i].setLocked(locked);
		}
		// The first page is shown, the storyboard gets the page and master groups, and the first
		// page is selected.
		getVisualCanvasPanel().setCanvas(doc.getGroup().getCanvas(0));
		storyboard.setGroups(doc.getGroup(), doc.getMasterGroup());
		selectionModel.setSelection(new DocumentNode[] {doc.getGroup().getCanvas(0)});
		updateFrameTitle();
		preview.putClientProperty("zoomMode", preview.getDefaultZoom());
		// Rulers are turned on only when the stored flag reads true; otherwise their current state
		// is left alone.
		Object ob = doc.getRoot().getValue(myRulerKey);
		if (ob != null && ob.toString() == "true") {
			setRulersVisible(true);
		}
		updateFrameTitle();
		// Calls updateFrameTitle and updateControls, refreshes the inspector and resets the action
		// manager last, after the new document is in place.
		resetWorkspace();
	}

	public void setTheme(URL theme) {
		// The theme is stored on the page group under "theme", wrapped as a URLResource; null
		// removes it.
		if (theme == null) {
			getGroup().setValue("theme", null);
		} else {
			getGroup().setValue("theme", new URLResource(theme));
		}
	}

	public URL getTheme() {
		if (getGroup() == null) {
			return null;
		}
		// A plain URL stored under "theme" is rewritten as a URLResource before being returned.
		Object v = getGroup().getValue("theme");
		if (v != null) {
			// a plain URL is converted to a URLResource
			if (v instanceof URL) {
				setTheme((URL)v);
				return (URL)v;
			}
			if (v instanceof URLResource) {
				return ((URLResource)v).getURL();
			}
		}
		return null;
	}

	public String getOpenDocumentName() {
		// With no page shown there is no open document name.
		if (preview != null && preview.getCanvas() == null) {
			return null;
		}
		return super.getOpenDocumentName();
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return preview;
	}

	public void setSelectedCanvas(VisualCanvas canvas) {
		preview.setCanvas(canvas);
	}

	private void resetWorkspace() {
		// If pages exist but none is shown, the first page is selected and shown.
		if (doc.getGroup().getCanvasCount() > 0 && preview.getCanvas() == null) {
			VisualCanvas canvas = doc.getGroup().getCanvas(0);
			getSelectionModel().setSingleSelection(canvas);
			preview.setCanvas(canvas);
		}
		updateFrameTitle();
		updateControls();
		inspector.updateSheet();
		// Reset happens after the controls refresh, as the last step of rebuilding the workspace.
		actionManager.reset();
	}

	private void setSelected(Action action, boolean b) {
		// Updates the selected state of the action's button in the toolbar and its items in the
		// file, edit, view and insert menus.
		horizontalToolbar.setSelected(action, b);
		MiscAWT.setSelected(fileMenu, action, b);
		MiscAWT.setSelected(editMenu, action, b);
		MiscAWT.setSelected(viewMenu, action, b);
		MiscAWT.setSelected(insertMenu, action, b);
	}
    
	public WebBlenderFrame() {
		// Both static settings below apply to every canvas panel and image in the run, not just
		// this window.
		super("Share");
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
		VisualImage.MAX_DIMENSION = new Dimension(1024, 768);
		setIconImage();
				

		// Besides keeping the leading selection's page visible, the listener leaves a drawing mode
		// when the new selection does not fit it. Example: in shape mode with no shape being
		// drawn, selecting one ordinary page keeps the mode, while selecting a member switches to
		// the arrow tool.
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				guaranteeLeadingVisible();
				Object[] obj = selectionModel.getSelection();
				// leave a drawing tool when something other than the current canvas is selected
				if (
					getVisualCanvasPanel() != null &&
					(
						getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE
						|| getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE
						|| getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
					)
				) {
					// With a shape in progress the mode is kept only while the selection is
					// exactly the shown page.
					boolean switchToArrow = true;
					VisualMember currentShape = getVisualCanvasPanel().getModeShape();
					// A transition canvas does not count as a page that keeps a drawing mode.
					if( obj.length == 1 ){
						if( currentShape==null ){
							if( obj[0] instanceof VisualCanvas && !(obj[0] instanceof TransitionCanvas) ){
								switchToArrow = false;
							}
						} else if( obj[0] == getVisualCanvasPanel().getCanvas() ){
							switchToArrow = false;
						}
					}
					
					
					if( switchToArrow ){
						setMode(actions.arrowTool);
					}
				}
			}
		});
		// Several inner classes use frame as the dialog owner.
		frame = this;
		// The editor is created before the preview, since createWebBlenderPreview passes it to the
		// preview.
		fileDocumentEditor = new WebBlenderFileDocumentEditor(actionManager, null, null);
		documentManager.addDocumentEditor(fileDocumentEditor);
		documentManager.setSelectedDocumentEditor(fileDocumentEditor);
		// The window does not close by itself; closing goes through the close-project branch and
		// WindowManager.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Actions must exist before menus and toolbars, which are built from them and send events
		// to actionListener.
		actions = new WebBlenderActions(true, actionListener);

		// Entering a drawing mode shows the inspector. When the panel's current shape changes, a
		// clone is colorized at 26 by 26 pixels and used, padded by 3, as the shape button's icon.
		preview = createWebBlenderPreview();
		preview.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("mode")) {
					if 	(	preview.getMode() == VisualCanvasPanel.FREEHAND_MODE
							|| preview.getMode() == VisualCanvasPanel.POLYGON_MODE
							|| preview.getMode() == VisualCanvasPanel.SHAPE_MODE
						){

						showInspector();
					}
				} else if (evt.getPropertyName().equals("shape change")) {
					VisualMember m = preview.getShape();
					if (m != null) {
						m = (VisualMember)m.cloneNode();
						BufferedImage b = CoolShapes.colorize(
							m, 26, 26
						);
						addShapeButton.setIcon(new PaddedIcon(
							new ImageIcon(b), 3));
					}
				}
			}
		});
		fileDocumentEditor.setVisualCanvasPanel(preview);
		
		// The popup must exist before HorizontalToolbar.init attaches it to the shape button.
		extraShapesPopup = new WBShapePopup(this);
		
		// Zoom mode and drawing mode changes both refresh the enabled controls.
		preview.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("zoomMode")) {
					updateControls();
				} else if (e.getPropertyName() == "mode") {
					updateControls();
				}
			}
		});
		preview.getContentPanel().addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				// A double click on the canvas opens the inspector tab, except in playback.
				if (e.getClickCount() == 2) {
					if (preview.getMode() != VisualCanvasPanel.PLAYBACK_MODE) {
						showInspector();
					}
				}
					
			}

			public void mousePressed(MouseEvent e) {
				
			}

			public void mouseReleased(MouseEvent e) {
				
			}

			public void mouseEntered(MouseEvent e) {
				
			}

			public void mouseExited(MouseEvent e) {
				
			}
			
		});
		// The editor repaints through the preview's repaintable.
		fileDocumentEditor.setRepaintable(preview.getRepaintable());
		if (doc.getGroup() != null) {
			fileDocumentEditor.getSelectionModel().setSingleSelection(
				doc.getGroup().getCanvas(0)
			);
		}
		// Build order matters: the menu bar needs libraryPanel for its view controls, the toolbar
		// reads menu-independent buttons, and the whiteboard panel reuses the menus, so each part
		// is built after the parts it uses.
		storyboard = new WBStoryboard(this);
		storyboard.setHorizontal(false);
		inspector = new WebBlenderInspector(this);
		
		libraryPanel = createLibraryPanel();
		initializeMenuBar();
		horizontalToolbar = new HorizontalToolbar();
		initializeShapes();
		
		whiteboardToolPanel = createWhiteboardToolPanel();
		
		// The storyboard sits left of the canvas panel in a horizontal split.
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, storyboard, getVisualCanvasPanel());
		layoutFrame();
		pack();
		// The action manager is bound to the editor once the window is laid out.
		actionManager.setDocumentEditor(fileDocumentEditor);
		// clear cached thumbnails of the canvases an action changed
		actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				com.t4l.action.Action src = (com.t4l.action.Action)e.getSource();
				if (src == null) return;
				// A combined action is checked part by part, so each changed page loses its cached
				// thumbnails.
				if (src instanceof CombinedAction) {
					CombinedAction combinedAction = (CombinedAction)src;
					com.t4l.action.Action[] actions = combinedAction.getActions();
					for (int i = 0; i < actions.length; i++) {
						evaluate(actions[i]);
					}
				} else {
					evaluate(src);
				}

			}

			private void evaluate(com.t4l.action.Action action) {
				// Removals clear every page's thumbnails; other actions clear only the pages
				// holding their changed components.
				if (action instanceof RemoveAction) {
					doc.getGroup().clearThumbnails();
				} else {
					Object[] obj = action.getChangedObjects(false);
					for (int i = 0; i < obj.length; i++) {
						if (obj[i] instanceof VisualComponent) {
							VisualCanvas vc = ((VisualComponent)obj[i]).getCanvas();
							if (vc != null) {
								vc.clearThumbnails();
							}
						}
					}
				}
			}
		});
		
		// Preferences are set up before the first updateControls so the controls reflect them.
		preferencesPrepare();
		updateControls();
		guaranteeLeadingVisible();
		registerAccessibleKeystrokes();

		// The library is initialized with this frame and the registration code.
		LibraryUtils.initialize(
			this,
			WebBlenderRegistrar.global.getCode()
		);
		// Menu enablement depends on which window is foremost, so every window change refreshes
		// the controls.
		updateMenuListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateControls();
			}
		};
		WindowManager.addWindowChangeListener(updateMenuListener);
		
		// Every new window starts with an empty project, which loadDocument fills with one default
		// page.
		loadDocument(null, null);
		whiteboardToolPanel.setBorder(new PartialLineBorder(Color.gray, true, true, false, false));
		// The listener watches the panel's zoom property and the spinner's changes; update copies
		// the panel's zoom into the spinner once at start.
		getVisualCanvasPanel().addPropertyChangeListener(zoomSpinnerListener);
		zoomSpinner.addChangeListener(zoomSpinnerListener);
		zoomSpinnerListener.update();
		
		// Binds the editor to the group's document after loading.
		fileDocumentEditor.setDocument(doc.getGroup().getDocument());
		
		updateControls();
	}
	
	private void layoutFrame() {
		Container contents = getContentPane();
		// Clears and rebuilds the content pane, so it can run again when the whiteboard tools are
		// toggled.
		contents.removeAll();
		contents.setLayout(new GridBagLayout());
		
		horizontalToolbar.init();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Row 0 holds the toolbar across all columns; a gridwidth of 0 equals
		// GridBagConstraints.REMAINDER.
		gbc.gridwidth = 0;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 8, 5, 8);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		contents.add(horizontalToolbar, gbc);

		gbc.gridx = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridy = 1;
		// Row 1 holds the split pane over two columns and takes all extra space; the right panel
		// sits at column 2 and only grows vertically.
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.fill = GridBagConstraints.BOTH;
		contents.add(splitPane, gbc);
		
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		
		contents.add(rightPanel, gbc);
		rightPanel.removeAll();
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		// The tab pane pairs the inspector button with the inspector and the library button with
		// the library panel.
		rightPanel.add(WBTabButtonUI.createTabbedPane(
				new AbstractButton[]{inspectorButton, libraryButton}, 
				new JComponent[]{inspector, libraryPanel}), gbc);
		gbc.weighty = 0;
		gbc.gridy++;
		// Re-applies the saved button size, since init rebuilt the toolbar.
		setLargeButtons(PreferenceManager.roaming.getBoolean("WebBlender.largeButtons", true));
	}
	
	private void registerAccessibleKeystrokes() {
		// ctrl+shift+1..5 move the focus between the main areas of the window
		JComponent c = (JComponent)getContentPane();
		// Keys bound for the whole focused window, so they work wherever focus is inside the
		// frame.
		InputMap inputMap = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = c.getActionMap();
		// Ctrl+Shift+1 to 5 reach the toolbar, storyboard, canvas panel, inspector and library
		// panel in that order.
		int modifiers = KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK;
		
		KeyStroke key;
		key = KeyStroke.getKeyStroke(KeyEvent.VK_1, modifiers);
		inputMap.put(key, key);
		actionMap.put(key, new ShiftFocusAction(horizontalToolbar));
		
		key = KeyStroke.getKeyStroke(KeyEvent.VK_2, modifiers);
		inputMap.put(key, key);
		actionMap.put(key, new ShiftFocusAction(storyboard));
		
		key = KeyStroke.getKeyStroke(KeyEvent.VK_3, modifiers);
		inputMap.put(key, key);
		actionMap.put(key, new ShiftFocusAction(getVisualCanvasPanel()));

		key = KeyStroke.getKeyStroke(KeyEvent.VK_4, modifiers);
		inputMap.put(key, key);
		actionMap.put(key, new ShiftFocusAction(getInspector()));
		
		key = KeyStroke.getKeyStroke(KeyEvent.VK_5, modifiers);
		inputMap.put(key, key);
		actionMap.put(key, new ShiftFocusAction(libraryPanel));
	}
    
	protected void initializeMenuBar() {
		// Builds the menus in bar order: file, edit, view, insert, object, window and help, with a
		// debug menu added last.
		insertMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuInsert");
		fileMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuFile");
		menuBar.add(fileMenu);
	
		// Built before the other items, then added after revert.
		JMenuItem closeItem = actions.makeMenuItem(actions.closeProject, false);
		fileMenu.add(actions.makeMenuItem(actions.newProject, false));
		fileMenu.add(actions.makeMenuItem(actions.openProject, true));
		fileMenu.add(actions.makeMenuItem(actions.revertProject, false));
		fileMenu.add(closeItem);
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.saveProject, false));
		fileMenu.add(actions.makeMenuItem(actions.saveProjectAs, true));
		fileMenu.add(actions.makeMenuItem(actions.saveProjectAsTemplate, true));
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.print, true));
		fileMenu.addSeparator();
		JMenu menu1 = new LocalizedMenu(
			actions.exportProject,
			Strings.getDefaultStrings(),
			(String)actions.exportProject.getValue("resource name")
		);
		menu1.add(actions.makeMenuItem(actions.exportProjectToHTML, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToFlash, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToPDF, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToImages, true));
		menu1.add(actions.makeMenuItem(actions.exportProjectToPrint, true));
		
		fileMenu.add(menu1);
		
		// The cloud sharing item is added only when K12Share reports itself enabled.
		if (K12Share.isEnabled()) {
			fileMenu.add(actions.makeMenuItem(actions.myK12ShareItem, true));
		}
		fileMenu.add(actions.makeMenuItem(actions.batchConverterItem,true));		

		// The exit item is added only when ExitManager returns an action for it.
		Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			exitMenuItem = new LocalizedMenuItem(exitAction, Strings.getDefaultStrings(), "exit");
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
		}
		editMenu = actions.makeEditMenu(this);
		menuBar.add(editMenu);

		viewMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuView");
		rulersItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuShowRulers");
		guidesItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuShowGuides");
		guidesLockItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuLockGuides");
		guidesSnapItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "menuSnapToGuides");
		guidesClearItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "menuClearGuides");

		nextPageItem = actions.makeMenuItem(actions.nextPage, false);
		prevPageItem = actions.makeMenuItem(actions.prevPage, false);
		whiteboardToolsItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "PixieFrame.UseWhiteboardTools");
		// The whiteboard item starts from the saved preference and writes it back through
		// itemListener.
		whiteboardToolsItem .setSelected(PreferenceManager.roaming.getBoolean("ApplicationFrame.ShowWhiteboardTools", false));
		editMenuItem = actions.makeMenuItem(actions.modeEdit, false);
		previewMenuItem = actions.makeMenuItem(actions.modePlayback, false);
		rulersItem.addItemListener(itemListener);
		guidesItem.addItemListener(itemListener);
		guidesSnapItem.addItemListener(itemListener);
		guidesLockItem.addItemListener(itemListener);
		whiteboardToolsItem .addItemListener(itemListener);
		
		viewMenu.add(rulersItem);
		viewMenu.addSeparator();
		viewMenu.add(guidesItem);
		viewMenu.add(guidesSnapItem);
		viewMenu.add(guidesLockItem);
		viewMenu.add(guidesClearItem);
		viewMenu.addSeparator();
		viewMenu.add(editMenuItem);
		viewMenu.add(previewMenuItem);
		viewMenu.addSeparator();
		viewMenu.add(nextPageItem);
		viewMenu.add(prevPageItem);
		viewMenu.addSeparator();
		// Menu items for handle editing come from the frame's handle editor and are enabled by
		// updateControls.
		JMenuItem[] handleItems = WBHandleEditor.get(this).getMenuItems();
		for (int i = 0; i < handleItems.length; i++) {
			viewMenu.add(handleItems[i]);
		}
		// Adds actionListener to every view menu item at once; the items removed below are handled
		// by their own actions or by itemListener, and keeping the listener would handle them
		// twice.
		MiscAWT.addActionListener(viewMenu, actionListener);
		if (libraryPanel != null) {
			viewLibraryMenu = libraryPanel.addViewControls(viewMenu, true);
		}
		
		// these items are handled by their actions or the item listener
		nextPageItem.removeActionListener(actionListener);
		// The check-box items change state through itemListener only.
		prevPageItem.removeActionListener(actionListener);
		rulersItem.removeActionListener(actionListener);
		guidesItem.removeActionListener(actionListener);
		guidesSnapItem.removeActionListener(actionListener);
		guidesLockItem.removeActionListener(actionListener);

		menuBar.add(viewMenu);
	
		// The shortcut starts on the preview item; updateControls moves it to the edit item during
		// playback.
		previewMenuItem.setAccelerator(
			KeyStroke.getKeyStroke(
				KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask
			)
		);
		
		insertMenu.add(actions.makeMenuItem(actions.addText, false));
		insertMenu.add(actions.makeMenuItem(actions.addImageMovieFile, false));
		insertMenu.add(actions.makeMenuItem(actions.addNetcast, false));
		insertMenu.add(actions.makeMenuItem(actions.addWixie, false));
		insertMenu.add(actions.makeMenuItem(actions.addYouTube, false));
		insertMenu.add(actions.makeMenuItem(actions.addT4LConnect, false));
		insertMenu.add(actions.makeMenuItem(actions.addTeacherTube, false));
		insertMenu.addSeparator();
		
		JMenu menu2 = new LocalizedMenu(
			actions.addPageSub,
			Strings.getDefaultStrings(),
			(String)actions.addPageSub.getValue("resource name")
		);
		
		menu2.add(actions.makeMenuItem(actions.addPageNew, false));
		menu2.add(actions.makeMenuItem(actions.addPageFolder, true));
		menu2.add(actions.makeMenuItem(actions.addPageFile, true));
		menu2.add(actions.makeMenuItem(actions.addPageProjectFile, true));
		insertMenu.add(menu2);
		menuBar.add(insertMenu);
		objectMenu = getObjectMenu();
		menuBar.add(objectMenu);

		windowMenu = WindowMenu.createJMenu(this);
		menuBar.add(windowMenu);
	
		JMenu helpMenu = new LocalizedMenu(
			Strings.getDefaultStrings(), "menuHelp"
		);
		
		ResourceMenuItem r = null;
		
		// Windows uses a different help path key than other platforms.
		if (OSTricks.usingWindows) {
			r = new ResourceMenuItem(
				Strings.getDefaultStrings(),
				"WebBlenderFrame.menuHelpItem",
				"WebBlenderFrame.menuHelpPathWindows"
			);
		} else {
			r = new ResourceMenuItem(
				Strings.getDefaultStrings(),
				"WebBlenderFrame.menuHelpItem",
				"WebBlenderFrame.menuHelpPath"
			);
		}
		helpMenu.add(r);

		r = new ResourceMenuItem(
			Strings.getDefaultStrings(),
			"WebBlenderFrame.menuHomePage",
			"WebBlenderFrame.menuUpdatesAndNewsURL"
		);
		helpMenu.add(r);
		// The update check gets the product code, major version and full version.
		r = createCheckForUpdatesMenuItem(
			"SH",
			(int)WebBlender.getApplicationMajorVersion(),
			WebBlender.getApplicationVersion()
		);
		helpMenu.add(r);
		helpMenu.addSeparator();
		
		// The about item may be null, in which case its separator is also left out.
		aboutItem = getAboutMenuItem();
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		r = new ResourceMenuItem(
			Strings.getDefaultStrings(),
			"Recipes4Success",
			"Recipes4SuccessURL"
		);
		helpMenu.add(r);
		menuBar.add(helpMenu);
		// The debug menu is built against the menu bar itself.
		new DebugMenu(menuBar);
		setJMenuBar(menuBar);
		
		updateControls();
	}
	
	protected JMenuItem getAboutMenuItem() {
		LocalizedString aboutText = new LocalizedString.Complex()
			.append(new LocalizedString.Basic(
				Strings.getDefaultStrings(), "infoVersion"
			))
			.append(" " + WebBlender.versionString + "." + BuildInfo.buildNumber)
			.append("\n\n")
			.append(new LocalizedString.Basic(
				Strings.getDefaultStrings(), "infoCopyright1"
			));

		// The white and yellow colors are passed to the about dialog for its display.
		return AboutDialogManager.createAboutMenuItem(
			this,
			Tech4Learning.class.getResource("wb/resources/wbabout.png"),
			WebBlenderRegistrar.global,
			Strings.getDefaultStrings(),
			"menuAboutWebBlenderDots",
			"menuAboutWebBlender",
			aboutText,
			Color.white, new Color(0xfff348)
		);
	}
	    
	public boolean isDirty() {
		// The frame itself always reports clean; save state comes from the action manager, which
		// updateControls reads.
		return false;
	}
	
	protected void handlePreferencesUpdate() {
		// A preference change refreshes the library panel when it exists.
		if (libraryPanel != null) {
			libraryPanel.update();
		}
	}
	
	protected Collection getDefinedPreferences() {
		
		// Starts from the general preferences, drops print handling, then adds media embed,
		// drawing shape, warning and sound and video settings.
		Vector prefs = ApplicationFrame.makeGeneralPrefs(this);
		int i = 0;
		// The index only advances when nothing was removed, since removal shifts later entries
		// down.
		while (i < prefs.size()) {
			Object obj = prefs.get(i);
			if (obj instanceof PrintHandlingPreference) {
				prefs.remove(i);
			} else {
				i++;
			}
		}
		prefs.add(new MediaEmbedPreference());
		prefs.add(new DrawingShapePreference());
		prefs.add(new WarningPreference());
		prefs.add(new SoundAndVideoPreference(
			AudioUtilities.VALUE_QUALITY_LOW, false, false		
		));
		return prefs;
	}
	public void setLargeButtons(boolean b) {
		// Before the toolbar exists this does nothing, and the preference is not written.
		if (horizontalToolbar == null) return;
		if (!b) {
			actions.setUsingMenuIcons(false);
			horizontalToolbar.setLargeIcon(false);
			horizontalToolbar.setTextVisible(false);
		} else {
			actions.setUsingMenuIcons(true);
			horizontalToolbar.setLargeIcon(true);
			horizontalToolbar.setTextVisible(true);
		}
		
		// The chosen size is written back to the roaming preferences.
		PreferenceManager.roaming.setBoolean("WebBlender.largeButtons", b);
	}

	public VisualShapeControls getVisualShapeControls() {
		// Read from the selected editor under "visual shape controls"; null when no editor is
		// selected.
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			return (VisualShapeControls)docEditor.get("visual shape controls", null);
		}
		return null;
	}
	
	/**
	 * Static, so the seven shape snippets are added to the global shape list once per run, no
	 * matter how many windows open. setMode relies on the first of them as the default shape.
	 */
	static private boolean addedGlobalShapes = false;
	private ChangeListener updateMenuListener;
	
	protected void initializeShapes() {
		if (!addedGlobalShapes) {
			addedGlobalShapes = true;
			CoolShapes.global.add(
				new URL[] {
					WebBlenderFrame.class.getResource("resources/circle.snippet"),
					WebBlenderFrame.class.getResource("resources/square.snippet"),
					WebBlenderFrame.class.getResource("resources/triangle.snippet"),
					WebBlenderFrame.class.getResource("resources/star.snippet"),
					WebBlenderFrame.class.getResource("resources/cross.snippet"),
					WebBlenderFrame.class.getResource("resources/diamond.snippet"),
					WebBlenderFrame.class.getResource("resources/roundedRect.snippet")
				}		
			);
		}
	}
	
	public boolean isMasterListVisible() {
		return storyboard.isMasterListVisible();
	}
	    
    protected boolean selectionContainsTableCell() {
    	// True when any leaf of the selection is inside a table; duplicate is disabled then.
    	Object[] objs = getSelectionModel().getLeafObjects();
    	for (int i = 0; i < objs.length; i++) {
    		DocumentNode v = (DocumentNode)objs[i];
    		if (v.isDescendantOf(VisualTable.class)) {
				return true;
			}
    	}
    	return false;
    }
    
    public void updateControls() {
		// Returns early until the constructor has built the actions and toolbar.
		if (actions == null || horizontalToolbar == null) return;
		// The counter is raised for the whole update and lowered in the finally block even if an
		// update step throws.
		adjustingControls++;
		try {
			ActionManager actionManager = getActionManager();
			VisualCanvas canvas =
				(preview != null) ? preview.getCanvas() : null;
	
			SelectionModel selectionModel = getSelectionModel();
			DocumentNode[] selection =
				(selectionModel != null) ? selectionModel.getSelection() : new DocumentNode[0];
	
			VisualCanvas[] selectedCanvases = (selectionModel != null)
				? 	(VisualCanvas[])selectionModel.getSelection(VisualCanvas.class)
				: new VisualCanvas[0];
			
			FileDocumentEditor docEditor = getDocumentEditor();
			Guides guides = (canvas != null) ? canvas.getGuides() : null;
			File file = (docEditor != null) ? docEditor.getSavedFile() : null;
			
			// Menus are enabled only in the foremost window, so another project window's menus
			// gray out.
			boolean windowActive =
				WindowManager.getForemostWindow() == this;
			boolean previewMode =
				(preview != null && preview.getMode() == VisualCanvasPanel.PLAYBACK_MODE);
	
			boolean isDirty =
				(actionManager != null) ? actionManager.isDirty() : false;
			// Undo and redo are off during playback even when history exists.
			boolean canUndo = 
				(actionManager != null && actionManager.canUndo() && !previewMode ) ? true : false;
			boolean canRedo = 
				( actionManager != null && actionManager.canRedo() && !previewMode) ? true : false;
			boolean multiplePages =
				(doc.getGroup() != null && doc.getGroup().getCanvasCount() > 1);
			// Any locked component in the selection blocks duplicate, delete and cut.
			boolean isLocked = false;
			for (int i = 0; i < selection.length; i++) {
				if (
						(selection[i] instanceof VisualComponent) &&
						((VisualComponent)selection[i]).isLocked()
				) {
					isLocked = true;
				}
			}
			// Revert needs unsaved changes and a file on disk to go back to.
			boolean canRevert =
				isDirty && docEditor != null && docEditor.getSavedFile() != null;
	
			boolean selectionContainsTableCell = selectionContainsTableCell();
			// Dirty state and file are also published on the root pane client properties.
			getRootPane().putClientProperty(
				"Window.documentModified", new Boolean(isDirty)
			);
			getRootPane().putClientProperty(
				"Window.documentFile", file
			);
	
			actions.openProject.setEnabled(true);
			actions.closeProject.setEnabled(canvas != null);
			actions.revertProject.setEnabled(canRevert);
			actions.saveProject.setEnabled(isDirty);
			actions.saveProjectAs.setEnabled(canvas != null);
			actions.saveProjectAsTemplate.setEnabled(canvas != null);
	
			actions.exportProject.setEnabled(canvas != null);
			
			actions.batchConverterItem.setEnabled(true);
			
	
			actions.copy.setEnabled(
				!previewMode && canvas != null && selection.length > 0
			);
			actions.paste.setEnabled(!previewMode && canvas != null);
			
			// With the master page list shown and pages selected, duplicate, delete and cut are
			// all off.
			if ( storyboard.isMasterListVisible() && selectedCanvases.length>0 ) {
				
				actions.duplicate.setEnabled( false );
				actions.delete.setEnabled( false );
				actions.cut.setEnabled( false );
			} else {
				actions.duplicate.setEnabled(!previewMode
						&& canvas != null && !isLocked && !selectionContainsTableCell 
						&& selection.length > 0);
				// Pages can be deleted or cut only when the document has more than one page.
				// Example: with one page and that page selected, delete stays off; with a member
				// selected, it is on.
				actions.delete.setEnabled(!previewMode
						&& canvas != null && !isLocked
						&& (selectedCanvases.length == 0 || multiplePages)
						&& selection.length > 0
						);
				actions.cut.setEnabled(!previewMode
						&& canvas != null && !isLocked && (selectedCanvases.length == 0
								|| multiplePages) && selection.length > 0);
			}
			
			actions.selectAll.setEnabled(!previewMode && canvas != null);
			// Unselect is on for any non-empty selection except one consisting of exactly one
			// page.
			actions.unselect.setEnabled(
				(selection.length != selectedCanvases.length || selectedCanvases.length != 1)
				&& (selection.length > 0)
			);
			actions.undo.setEnabled(canUndo);
			actions.redo.setEnabled(canRedo);
			actions.modeFullscreen.setEnabled(canvas != null);
			actions.addShape.setEnabled(canvas != null && !previewMode);
			actions.arrowTool.setEnabled(canvas != null && !previewMode);
			actions.pencilTool.setEnabled(canvas != null && !previewMode);
			actions.polygonTool.setEnabled(canvas != null && !previewMode);
			actions.addShape.setEnabled(canvas != null && !previewMode);
			actions.addText.setEnabled(canvas != null && !previewMode);
			actions.addNetcast.setEnabled(canvas != null && !previewMode);
			actions.addTable.setEnabled(canvas != null && !previewMode);
			actions.addImageMovieFile.setEnabled(canvas != null && !previewMode);
			
			actions.addWixie.setEnabled(canvas != null && !previewMode);
			actions.addYouTube.setEnabled(canvas != null && !previewMode);
			actions.addT4LConnect.setEnabled(canvas != null && !previewMode);
			actions.addTeacherTube.setEnabled(canvas != null && !previewMode);
			
			// Adding pages is off while the master page list is shown.
			actions.addPageSub.setEnabled(canvas != null && !previewMode && !storyboard.isMasterListVisible());
			
			actions.addPageNew.setEnabled(canvas != null && !previewMode && !storyboard.isMasterListVisible());
			
			actions.addPageFile.setEnabled(
				canvas != null && !previewMode  && !storyboard.isMasterListVisible()
			);
			actions.addPageFolder.setEnabled(
				canvas != null && !previewMode && !storyboard.isMasterListVisible()
			);
			actions.addPageProjectFile.setEnabled(
				canvas != null && !previewMode  && !storyboard.isMasterListVisible()
			);
			
			actions.zoomToFit.setEnabled(canvas!=null);
			actions.zoomToWidth.setEnabled(canvas!=null);
			zoomSpinner.setEnabled(canvas!=null);
			// The zoom label exists only outside low resolution mode.
			if( !Application.LOW_RESOLUTION_MODE ){
				zoomLabel.setEnabled(canvas!=null);
			}
			
			storyboard.setEnabled(canvas != null);
			preview.setEnabled(canvas != null);
	
			libraryButton.setEnabled(canvas != null  && !previewMode);
			inspectorButton.setEnabled(canvas != null);
			inspector.setEnabled(canvas!=null );

			// File and edit menus need only an active window; view, insert and object menus also
			// need a shown page.
			fileMenu.setEnabled(windowActive);
			editMenu.setEnabled(windowActive);
			viewMenu.setEnabled(windowActive && canvas != null);
			insertMenu.setEnabled(windowActive && canvas != null);
			objectMenu.setEnabled(windowActive && canvas != null);
			windowMenu.setEnabled(windowActive);
			// Page navigation needs the view menu enabled, more than one page and the normal page
			// list.
			actions.nextPage.setEnabled(viewMenu.isEnabled() && multiplePages && !storyboard.isMasterListVisible());
			actions.prevPage.setEnabled(viewMenu.isEnabled() && multiplePages && !storyboard.isMasterListVisible() );
			
			actions.print.setEnabled ( canvas != null ) ;
			actions.modeEdit.setEnabled(canvas!=null && previewMode );
			actions.modePlayback.setEnabled(canvas!=null && !previewMode );

			whiteboardToolPanel.setEnabled(canvas!=null);
			
			// Without a page, or during playback, the inspector tab is shown.
			if (canvas == null || previewMode) {
				showInspector();
			}
	
			boolean rulers = areRulersVisible();
	
			guidesItem.setSelected(guides != null && guides.areVisible());
			guidesLockItem.setSelected(guides != null && guides.areLocked());
			guidesSnapItem.setSelected(guides != null && guides.isGuideSnapOn());
			// Guide visibility can be toggled when rulers are shown or guides exist; clear needs
			// visible, unlocked guides and at least one guide.
			guidesItem.setEnabled(
				rulers || (guides != null && guides.getGuidesCount() > 0)
			);
			guidesLockItem.setEnabled(guides != null && guides.getGuidesCount() > 0);
			guidesSnapItem.setEnabled(guides != null && guides.getGuidesCount() > 0);
			guidesClearItem.setEnabled(
				guides != null && guides.areVisible() && !guides.areLocked() && guides.getGuidesCount() > 0
			);
			rulersItem.setSelected(viewMenu.isEnabled() && rulers);
			rulersItem.setEnabled(viewMenu.isEnabled());
	
			// the same shortcut toggles between edit and preview
			if (previewMode) {
				// The same shortcut moves between items: in playback it returns to editing,
				// otherwise it starts playback.
				editMenuItem.setAccelerator(
					KeyStroke.getKeyStroke(
						KeyEvent.VK_BACK_QUOTE,
						ActionList.shortcutKeyMask)	
				);
				previewMenuItem.setAccelerator(null);
			} else {
				editMenuItem.setAccelerator(null);
				previewMenuItem.setAccelerator(
					KeyStroke.getKeyStroke(
						KeyEvent.VK_BACK_QUOTE,
						ActionList.shortcutKeyMask
					)	
				);
			}
			
			// The shape toggle is selected exactly when the panel is in shape mode.
			setSelected(
				actions.addShape, preview.getMode() == VisualCanvasPanel.SHAPE_MODE
			);
			
			// Pages can be deleted from the storyboard only while editing the normal page list.
			storyboard.setDeletable(
				!previewMode && !storyboard.isMasterListVisible()
			); 
			
			// The fit and width toggles mirror the panel's zoomMode property set by the zoom
			// branches.
			String mode = (String)preview.getClientProperty("zoomMode");
			zoomFitButton.setSelected("ZOOM TO FIT".equals(mode));
			zoomWidthButton.setSelected("ZOOM TO WIDTH".equals(mode));			
			
			storyboard.getMasterPagesButton().setEnabled(
					canvas != null);
			
			storyboard.getPagesButton().setEnabled(
					canvas != null);
			
			// Handle menu items follow the view menu and are off during playback.
			JMenuItem[] handleItems = WBHandleEditor.get(this).getMenuItems();
			for (int i = 0; i < handleItems.length; i++) {
				handleItems[i].setEnabled(viewMenu.isEnabled() && !previewMode);
			}
			viewLibraryMenu.setEnabled(viewMenu.isEnabled());
		} finally {
			// Balances the increment at the start.
			adjustingControls--;
		}
	}

	public boolean usesMagnificationSlider() {
		return true;
	}
	
	public void selectAll() {
		// The canvas panel gets focus and a chance to select all itself; only when it reports
		// false are the shown page's children selected.
		VisualCanvasPanel vcp = preview;
		if (vcp != null) {
		    vcp.getContentPanel().requestFocus();
			if (vcp.selectAll()) {
				return;
			}
		}
		// Falls back to selecting every direct child of the shown page in the selected editor.
		VisualCanvas vc = getCanvas();
		if (vc != null) {
			DocumentNode[] children = vc.getChildArray();
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			docEditor.getSelectionModel().setSelection(children);
		}
	}
	
	public boolean deletedSelectionWouldEmptyGroup(){
		// True when the number of selected pages equals the page count. Example: with 3 pages,
		// selecting all 3 returns true and selecting 2 returns false.
		int gcount = doc.getGroup().getCanvasCount();
		int count = 0;
		Object[] sel = selectionModel.getSelection();
		for( int i=0; i<sel.length; i++ ){
			if( sel[i] instanceof VisualCanvas ){
				count++;
			}
		}
		return count==gcount;
	}
	
	protected void deleteSelection(boolean fromKey) {
		// Master pages are removed from the selection first, and the trimmed selection is written
		// back.
		DocumentNode[] selection = getSelectionModel().getSelection();
		// An empty remainder means only master pages were selected, and nothing is deleted.
		selection = removeMasterPages( selection );
		if( selection.length == 0 ){
			return;
		}
		getSelectionModel().setSelection( selection );
		
		int canvasCount = 0;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualCanvas) {
				canvasCount++;
			}
		}
		// The delete key is ignored for page selections while the canvas has focus.
		if (fromKey && (canvasCount > 0) && preview.getContentPanel().hasFocus()) {
			return;
		}
		if (fromKey && (canvasCount > 0)) {
			// With the warning preference on, deleting pages by key asks first; only the first
			// option, yes, continues.
			if (PreferenceManager.roaming.getBoolean("warnUserBeforeDeletingPage", false)){
				int i = MessageDialog.showDialog(
					this, MessageDialog.getWarningTitleText(),
					MessageDialog.WARNING_ICON,
					Strings.DEFAULT.get("Share.warnUserBeforeDeletingPage"), null,
					new String[] {
						MessageDialog.getYesText(),
						MessageDialog.getNoText()
					},
					null, null, null, true);
				if (i != 0) {
					return;
				}
			}
		}
		// deleting every page replaces them with a single new page
		if( deletedSelectionWouldEmptyGroup() ){ 
			
			// Deleting every page replaces them with one new page through a single undoable
			// ReplaceAction, so the document never ends up without pages.
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
	        if (docEditor == null) { return; }
	        try { 
				// The new page uses index 1 without the uniqueness check, since all old pages are
				// being replaced.
				com.t4l.action.Action action = new ReplaceAction(
					docEditor, doc.getGroup().getCanvases(), getDefaultCanvas(1, false)
				);
					docEditor.getActionManager().perform(action);
				} catch (LockedException ex) {
					// ignore
				}
		}else {
			super.deleteSelection(fromKey);
		}
	}
	
	protected DocumentNode[] removeMasterPages(DocumentNode[] array) {
		// Entries that are the master group or its direct children are set to null in the caller's
		// array, and the rest are copied in order into a shorter array.
		int ctr = 0;
		for( int i=0; i<array.length; i++ ){
			if( array[i] == doc.getMasterGroup() ||
					array[i].getParent() == doc.getMasterGroup() ){
				array[i] = null;
			} else {
				ctr++;
			}
		}
		DocumentNode[] newArray = new DocumentNode[ctr];
		ctr=0;
		
		for( int i=0; i<array.length; i++ ){
			if( array[i]!=null ){
				newArray[ctr++]=array[i];
			}
		}
		return newArray;
	}
    
    protected boolean duplicateSelection(boolean offset) {
    	// Selected pages are cloned and added after the selection as one undoable add; otherwise
    	// the superclass duplicates members.
    	Object[] obj = getSortedSelection();
        Vector clones = null;
        for (int i = 0; i < obj.length; i++) {
        	if (obj[i] instanceof VisualCanvas) {
        		if (clones == null) clones = new Vector();
        		clones.add(((VisualCanvas)obj[i]).cloneNode());
        	}
        }
        if (clones != null) {
            addCanvas((VisualCanvas[])clones.toArray(new VisualCanvas[clones.size()]), true, true);
            return true;
        }
        return super.duplicateSelection(offset);
    }
    
    public VisualCanvasGroup getGroup(){
    	return doc.getGroup();
    }
    
    /**
     * Created on first use by getSortedSelection.
     */
    SelectionComparator selectionComparator;
    
    /**
     * Orders nodes by a position value: the node's index in its parent plus the index of each
     * ancestor, summed up to the page group or a root. Example: a member at index 2 on the page at
     * index 1 scores 3.
     */
    class SelectionComparator implements Comparator {
    	public int compare(Object arg0, Object arg1) {
    		if (arg0 instanceof DocumentNode && arg1 instanceof DocumentNode) {
    			DocumentNode node0 = (DocumentNode)arg0;
    			DocumentNode parent0 = node0.getParent();
    			int index0 = parent0.getIndex(node0);
    			// Climbing stops at the document's page group or at a node whose parent is null.
    			while (parent0.getParent() != null && parent0 != doc.getGroup()) {
    				DocumentNode child0 = parent0;
    				parent0 = parent0.getParent();
    				index0 += parent0.getIndex(child0);
    			}
    			DocumentNode node1 = (DocumentNode)arg1;
    			DocumentNode parent1 = node1.getParent();
    			int index1 = parent1.getIndex(node1);
    			while (parent1.getParent() != null && parent1 != doc.getGroup()) {
    				DocumentNode child1 = parent1;
    				parent1 = parent1.getParent();
    				index1 += parent1.getIndex(child1);
    			}
    			// Non-node arguments compare as equal.
    			return index0 - index1;
    		} else {
    			return 0;
    		}
    	}
    }
    
    private DocumentNode[] getSortedSelection() {
    	// Sorts the selection with SelectionComparator and returns a new array.
    	if (selectionComparator == null) {
    		selectionComparator = new SelectionComparator();
    	}
       	DocumentNode[] obj = selectionModel.getSelection();
       	if (obj == null) return null;
       	// The list is backed by the selection array, so the sort reorders that array.
       	List selection = Arrays.asList(obj);
    	Collections.sort(selection, selectionComparator);
    	obj = DocumentNodeUtils.toDocumentNodeArray(selection);
    	return obj;
    }

	/**
	 * Returns the canvases to publish: all canvases, or, if the group's
	 * "PublishingPreference.publish" value is true, only those reachable by links from the first canvas.
	 */
	public VisualCanvas[] getPublishingCanvases() {
		// Without the flag all pages are published; with it, a depth-first walk starts at the
		// first page and follows links to other pages, collecting each page once.
		VisualCanvasGroup myGroup = getGroup();
		VisualCanvas[] v = myGroup.getCanvases();
		boolean onlyPublishLinkedPages = false;
		// The flag is used only when it is a Boolean.
		Object obj = myGroup.getValue("PublishingPreference.publish");
		if (obj != null && obj instanceof Boolean) {
			onlyPublishLinkedPages = (Boolean)obj;
		}
		VisualCanvas[] vc = null;
		if (onlyPublishLinkedPages) {
			Vector a = new Vector();
			a.add(v[0]);
			Stack canvasesToCheck = new Stack();
			Vector checkedCanvases = new Vector();
			canvasesToCheck.push(v[0]);
			while (!canvasesToCheck.isEmpty()) {
				VisualCanvas cur = (VisualCanvas)canvasesToCheck.pop();
				checkedCanvases.add(cur);
				ArrayList members = new ArrayList();
				members.addAll(Arrays.asList(cur.getMembers()));
				// Pages with master pages active also follow links on the background and
				// foreground master pages.
				if (cur.isMasterPageActive()) {
					members.addAll(Arrays.asList(doc.getBackgroundPage().getMembers()));
					members.addAll(Arrays.asList(doc.getForegroundPage().getMembers()));
				}
				VisualMember[] m = (VisualMember[])members.toArray(new VisualMember[members.size()]);
				for (int j = 0; j < m.length; j++) {
					Vector ob = getAllMemberLinks(m[j], cur, null);
					for (int k = 0; k < ob.size(); k++) {
						Hyperlink link = (Hyperlink)ob.get(k);
						// Links are resolved relative to the page being checked; only links that
						// resolve to a page are followed.
						Object linkObject = link.getResolvedObject(cur);
						if (linkObject instanceof VisualCanvas) {
							if (!a.contains(linkObject)) {
								a.add(linkObject);
							}
							// checkedCanvases stops a page from being pushed twice, so link cycles
							// end.
							if (!checkedCanvases.contains(linkObject)) {
								checkedCanvases.add(linkObject);
								canvasesToCheck.push(linkObject);
							}
						}
					}
				}
			}
			vc = (VisualCanvas[])a.toArray(new VisualCanvas[a.size()]);
		} else {
			vc = v;
		}
		// The pages are sorted back into document order before export.
		DocumentNode[] sorted = DocumentNodeUtils.sort(vc);
		vc = (VisualCanvas[])DocumentNodeUtils.convertArrayTo(sorted, VisualCanvas.class);
		if (vc.length > 0) {
			// Each page's publish name is cleared and then set to its preferred HTML name.
			vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
			vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPreferredHTMLName(vc[0]));
			for (int i = 1; i < vc.length; i++) {
				vc[i].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
				vc[i].setValue(HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPreferredHTMLName(vc[i]));
			}
		}
		return vc;
	}

	/** collects the links of a member and all of its descendants */
	private Vector getAllMemberLinks(VisualMember m, VisualCanvas relativeTo, Vector vector) {
		// Links are collected depth first over the member and its member descendants; a link
		// already in the vector is not added again.
		if (vector == null) {
			vector = new Vector();
		}
		Hyperlink[] links = m.getLinks();
		for (int i = 0; i < links.length; i++) {
			if (!vector.contains(links[i])) {
				vector.add(links[i]);
			}
		}
		// Only children that are members are searched.
		DocumentNode[] k = m.getChildArray();
		for (int i = 0; i < k.length; i++) {
			if (k[i] instanceof VisualMember) {
				vector = getAllMemberLinks((VisualMember)k[i], relativeTo, vector);
			}
		}
		return vector;
	}
    
    public VisualCanvasPanel getPreview() {
    	return preview;
    }

	private void setMode(AbstractAction src) {
		// The action is stored on the panel first. The arrow tool clears the mode and puts the
		// transform controls into scaling; the drawing tools set their mode and then select the
		// shown page, which the selection listener accepts without leaving the mode.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		vcp.setAction(src);
		if (src == actions.arrowTool) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
			setTransformControlsMode(VisualTransformControls.MODE_SCALING);
		} else if (src == actions.pencilTool) {
			vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
			selectionModel.setSelection(new DocumentNode[]{
				vcp.getCanvas()
			});
	    } else if (src == actions.polygonTool) {
			vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
			selectionModel.setSelection(new DocumentNode[]{
				vcp.getCanvas()
			});
	    } else if (src == actions.addShape) {
			vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
			selectionModel.setSelection(new DocumentNode[]{
				vcp.getCanvas()
			});
			// Shape mode with no shape yet uses the first global shape.
			if (vcp.getShape() == null) {
				vcp.setShapeMode(CoolShapes.global.getVisualShapes()[0]);
			}
		}
		// The toolbar toggles are refreshed after the mode changes.
		updateModeButtons();
	}

	private void setTransformControlsMode(int mode) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			VisualTransformControls vtc = (VisualTransformControls)docEditor.get("visualTransformControls", null);
			// Repaints only when the controls report that their mode changed.
			if (vtc != null && vtc.setMode(mode)) {
				vcp.repaint();
			}
		}
	}

	ToolbarButton addShapeButton;

    ToolbarButton addTableButton;
    ToolbarButton addTextButton;
    ToolbarButton addImageButton;
    ToolbarButton addNetcastButton;
	
    ToolbarButton zoomWidthButton;
    ToolbarButton zoomFitButton;
    /**
     * Zoom in percent: starts at 100, ranges from 25 to 1000, steps by 10.
     */
    JSpinner zoomSpinner = new JSpinner( 
    		new SpinnerNumberModel(100, 25, 1000, 10));
  
    ToolbarButton cutButton;
    ToolbarButton copyButton;
    ToolbarButton pasteButton;
    ToolbarButton undoButton;
    ToolbarButton addPageButton;
    ToolbarButton showButton;

    ToolbarButton pencilButton;
    ToolbarButton polygonButton;
    ToolbarButton arrowToolButton;
    
    JPopupMenu extraShapesPopup;

	public void updateModeButtons() {
		// Each tool button is selected when the panel's mode matches its tool.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		arrowToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.NO_MODE);
		addShapeButton.setSelected(vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
		pencilButton.setSelected(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE);
		polygonButton.setSelected(vcp.getMode() == VisualCanvasPanel.POLYGON_MODE);
	}
	
	protected void setIconImage() {
		// Off Mac, the frame icon is loaded and stored in a shared static field before being set.
		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning.getImage("wb/resources/wb_frame.png");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	/** makes sure the canvas containing the leading selection is shown */
	private void guaranteeLeadingVisible() {
		// Does nothing without a leading selection.
		Object obj = selectionModel.getLeadingSelection();
		if (obj == null) {
			return;
		}
		// Only components are handled; the shown page is switched to the component's page.
		if (obj instanceof VisualComponent) {
			VisualCanvas vc = ((VisualComponent)obj).getCanvas();
			// A component with no page has its parent chain and a stack trace printed for
			// diagnosis instead.
			if (vc == null) {
				// the component is not on any canvas; report its ancestry
				for (DocumentNode n = (VisualComponent)obj; n != null; n = n.getParent()) {
					if (n instanceof DocumentNode) {
						System.err.println(n + " (" + n.getClass().getName() + ") "
								+ ((DocumentNode)obj).getUniqueID());
					} else {
						System.err.println(n + " (" + n.getClass().getName() + ")");
					}
				}
				System.err.println(Strings.Get("canvasObjectError", obj.getClass().getName()));
				String s = ErrorManager.getStackTrace();
				ErrorManager.printOnce(s);
			}
			if (vc != null && preview != null) {
				preview.setCanvas(vc);
			}
		}
	}

	public WebBlenderActions getActions() {
		return actions;
	}

	public JMenuItem[][] getRulerContextualMenuItems() {
		// Groups of ruler and guide items for the ruler's context menu.
		JMenuItem[][] array = {
			{rulersItem},
			{guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem}
		};
		return array;
	}

	/**
	 * Every media library source starts on.
	 */
	public boolean getMediaLibraryDefaultState(String key) {
		return true;
	}

	public String[] getMediaLibraryKeys() {
		Vector v = new Vector();
		v.add(LibraryPanel.KEY_MYDOCUMENTS);
		v.add(LibraryPanel.KEY_MYPICTURES);
		v.add(LibraryPanel.KEY_MYVIDEOS);
		v.add(LibraryPanel.KEY_ANIMATIONS);
		v.add(LibraryPanel.KEY_BUTTONS);
		v.add(LibraryPanel.KEY_CAMERA);
		v.add(LibraryPanel.KEY_CLIPART);
		v.add(LibraryPanel.KEY_PHOTOS);
		v.add(LibraryPanel.KEY_SOUNDS);
		v.add(LibraryPanel.KEY_ITUNES);
		v.add(LibraryPanel.KEY_TUTORIALS);
		v.add(LibraryPanel.KEY_PICS4LEARNING);
		v.add(LibraryPanel.KEY_MEDIASERVER);
		v.add(LibraryPanel.KEY_DVCAMERA);
		// One extra library key is added only on Mac.
		if (OSTricks.usingMac) {
			v.add(LibraryPanel.KEY_IPHOTO);
		}
		return (String[])v.toArray(new String[v.size()]);
	}

	/** @return the number of visible project windows */
	public static int count() {
		// Counts only frames that WindowManager reports as visible.
		Frame[] f = WindowManager.getVisibleFrames();
		int n = 0;
		for (int i = 0; i < f.length; i++) {
			Frame fr = f[i];
			if (fr instanceof WebBlenderFrame) {
				n++;
			}
		}
		return n;
	}

	public VisualCanvasGroup getTitlePage(VisualCanvasGroup vcg) {
		// Pages named "title" in any case are moved into a new group after their text is
		// localized. With several such pages a new group is made for each and only the last is
		// returned; with none, null is returned.
		VisualCanvasGroup group = null;
		VisualCanvas[] vc = vcg.getCanvases();
		for (int i = 0; i < vc.length; i++) {
			String name = vc[i].getName().toLowerCase();
			if (name.equals("title")) {
				group = new VisualCanvasGroup(false);
				ThemeReader.localizeTextComponents(vc[i]);
				group.add(vc[i]);
			}
		}
		return group;
	}

	public void updateLocale(Locale l) {
		// Updates the default strings and the document root first, then rebuilds the preferences
		// dialog if it was prepared.
		Strings.getDefaultStrings().setLocale(l);
		doc.getRoot().updateLocale(l);
		if (prefDialog != null) {
			prefDialog = null;
			preferencesPrepare();
		}
		// rebuild the about item so its text uses the new locale
		if (aboutItem != null) {
			// The about item is rebuilt in the same menu position so its text picks up the new
			// locale.
			Container aboutParent = aboutItem.getParent();
			Component[] components = aboutParent.getComponents();
			int aboutIndex = Arrays.asList(components).indexOf(aboutItem);
			aboutParent.remove(aboutIndex);
			aboutItem = getAboutMenuItem();
			aboutParent.add(aboutItem, aboutIndex);
		}
		doc.updateLocale(l);
	}

	public AudioEntry createAudioEntry(File file, String name) {
		// Audio entries never loop. Without either media layer working, a four-argument
		// constructor with a 0.0 last value is used.
		try {
			AudioEntry r;
			if (!QTMiddleMan.isQTJavaWorking() && !DSMiddleMan.isDSJavaWorking()) {
				r = new AudioEntry(0.0, file, name, 0.0);
			} else {
				r = new AudioEntry(0.0, file, name);
			}
			r.setLooping(false);
			return r;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean addAudio(File file, String name, boolean promptUserToReplaceAudio) {
		// A null file skips the replacement question; declining replacement returns true without
		// changes.
		try {
			VisualCanvas canvas = getCanvas();
			AudioEntry oldEntry = canvas.getAudioEntry();
			if (oldEntry != null && file != null) {
				String text = Strings.Get("workspace.replaceAudio", oldEntry.getName(), name);
				boolean ok = MessageDialog.showWarningDialog(this, text, true);
				if (!ok) {
					return true;
				}
			}
			AudioEntry entry = createAudioEntry(file, name);
			if (entry == null) {
				return false;
			}
			// Setting audio on the shown page goes through the action manager, so it can be
			// undone.
			SetAudio action = new SetAudio(null, new Object[] {getCanvas()}, null, entry, null);
			getDocumentEditor().getActionManager().perform(action);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void addAudio(final URL url, final String name, boolean promptUserToReplaceAudio) {
		// The replace question is asked on the calling thread before downloading begins.
		VisualCanvas canvas = getCanvas();
		AudioEntry oldEntry = canvas.getAudioEntry();
		if (oldEntry != null && url != null) {
			String text = Strings.Get("workspace.replaceAudio", oldEntry.getName(), name);
			boolean ok = MessageDialog.showWarningDialog(this, text, true);
			if (!ok) {
				return;
			}
		}
		// download the audio to a temporary file first
		Thread t = new Thread() {
			// The download runs on a new thread with a progress panel and a temporary file.
			public void run() {
				String s = url.toString();
				// The file name is the URL text after its last slash.
				String fileName = s.substring(s.lastIndexOf("/") + 1);
				FeedbackMonitor pm = showFeedbackMonitor(0.0f, "Reading File: " + fileName, "Reading File");
				try {
					String type = MiscIO.getFileType(url, true);
					fileName = MiscIO.getFileNameWithoutSuffix(fileName);
					// A given name replaces the name taken from the URL.
					if (name != null) {
						fileName = name;
					}
					File file = FileManager.createTempFile(-1, null, fileName, type, true);
					MiscIO.downloadURL(url, file, pm);
					if (pm.isCancelled()) {
						throw new UserCancelledException();
					}
					// A name left in the shared drag table overrides both; the table is then
					// cleared for the next drag.
					String dragname = (String)VisualMember.DRAG_HASHTABLE.get("name");
					VisualMember.DRAG_HASHTABLE.clear();
					if (dragname != null) {
						fileName = dragname;
					}
					AudioEntry r;
					if (!QTMiddleMan.isQTJavaWorking() && !DSMiddleMan.isDSJavaWorking()) {
						r = new AudioEntry(0.0, file, fileName, 0.0);
					} else {
						r = new AudioEntry(0.0, file, fileName);
					}
					r.setLooping(false);
					r.setName(fileName);
					pm.finish();
					SetAudio action = new SetAudio(null, new Object[] {getCanvas()}, null, r, null);
					getDocumentEditor().getActionManager().perform(action);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The panel is closed on both success and failure, even though success already
					// closed it.
					pm.finish();
				}
			}
		};
		t.start();
	}
	
	/**
	 * One listener serves both directions, panel zoom to spinner and spinner to panel.
	 */
	ZoomListener zoomSpinnerListener = new ZoomListener();
	
	/** keeps the zoom spinner and the canvas panel's zoom in sync */
	class ZoomListener implements PropertyChangeListener, ChangeListener{
		/**
		 * Non-zero while update sets the spinner, so the spinner's own change event is not sent
		 * back to the panel.
		 */
		private int updating = 0;
		public void update(){
			updating++;
			try {
				double m = getVisualCanvasPanel().getZoom();
				// Example: zoom 0.333 becomes 33.3, adding 0.5 and truncating gives 33; zoom 12
				// becomes 1200 and is clamped to the maximum of 1000.
				m *= 100;
				int i = (int)(m + 0.5);
				SpinnerNumberModel model = (SpinnerNumberModel)zoomSpinner.getModel();
				if (i < ((Number)model.getMinimum()).intValue()) { 
					i = ((Number)model.getMinimum()).intValue();
				}
				if (i > ((Number)model.getMaximum()).intValue()) { 
					i = ((Number)model.getMaximum()).intValue();
				}
				zoomSpinner.setValue(new Integer(i));
			} finally {
				updating--;
			}
		}
		
		/**
		 * Only the panel's zoom property updates the spinner.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			if( evt.getPropertyName().equals("zoom")) {
				update();
			}
		}
	
		public void stateChanged(ChangeEvent e) {
			// Ignores events caused by update.
			if( updating>0){ return; }
			Number n = (Number)zoomSpinner.getValue();
			// Example: a spinner value of 150 sets a zoom of 1.5.
			float z = n.floatValue()/100f;
			getVisualCanvasPanel().setZoom(z);
		}
	}

    /**
     * File editor for this window; it uses the frame's document manager and selection model, hides
     * master pages from page numbering, and writes the project root to a zipped XML file.
     */
    class WebBlenderFileDocumentEditor extends FileDocumentEditor {
        public WebBlenderFileDocumentEditor(
                ActionManager actionManager,
                File file,
                VisualCanvasPanel vcp)
        {
            super(
                documentManager,
                selectionModel,
                actionManager,
                null,
                file,
                vcp
            );
        }
        /**
         * Components on master pages belong to no single page, so they get no page index.
         */
        public int[] getPageIndexForComponent(
                VisualComponent vc)
        {
        	if( vc.isDescendantOf(WebBlenderFrame.this.doc.getMasterGroup())){
        		return new int[0];
        	}
            return super.getPageIndexForComponent(vc);
        }
        /**
         * Page names and counts come from the normal page group, not the master group.
         */
        public String getPageName(int index) {
            return WebBlenderFrame.this.doc.getGroup().getCanvas(index).getName();
        }

		/**
		 * Reverting needs a saved file and a confirmation; the file is unlocked and reloaded with
		 * the revert flag so loadDocument reuses this window.
		 */
		public void revertFile(){
			File f = getSavedFile();
			if( f==null ){
				MessageDialog.showErrorDialog(
						WebBlenderFrame.this,
						Strings.Get("revertError"));
				return;
			}

			boolean b = MessageDialog.showWarningDialog(
					WebBlenderFrame.this,
					Strings.Get("revertWarning"), true);
			if( !b ){ return; }
			
			if( f!=null ){
				// The lock is released before loading the same file again.
				setFileLocking(f, false);
				WebBlenderFrame.this.load(f, true);
			}
		}
		/**
		 * After the superclass reset the editor is bound to the current group's document again.
		 */
		public void reset() {
			super.reset();
			setDocument( WebBlenderFrame.this.getGroup().getDocument() );
		}
		/**
		 * With master pages active a page's components are the background page's, then the page's
		 * own, then the foreground page's.
		 */
		public VisualComponent[] getPage(int index) {
			try {
				VisualCanvas page = WebBlenderFrame.this.doc.getGroup().getCanvas(index);
				if (page.isMasterPageActive()) {
					VisualComponent[] bkgndComponents = getPage(WebBlenderFrame.this.doc.getBackgroundPage());
					VisualComponent[] components = getPage(page);
					VisualComponent[] frgndComponents = getPage(WebBlenderFrame.this.doc.getForegroundPage());
					return merge(bkgndComponents, merge(components, frgndComponents));
				} else {
					return getPage(page);
				}
			} catch (RuntimeException e) {
				// The failing index is printed before the exception is thrown again.
				System.err.println("index = " + index);
				throw e;
			}
		}
		/**
		 * Copies array1 then array2 into a new array of their combined length.
		 */
		private VisualComponent[] merge(VisualComponent[] array1, VisualComponent array2[]) {
			VisualComponent[] newArray = new VisualComponent[array1.length + array2.length];
			System.arraycopy(array1, 0, newArray, 0, array1.length);
			System.arraycopy(array2, 0, newArray, array1.length, array2.length);
			return newArray;
		}
		public int getPageCount() {
			return WebBlenderFrame.this.doc.getGroup().getCanvasCount();
		}
		/**
		 * Destination proposed the next time the save dialog opens; set by Save As and the
		 * template save.
		 */
		File lastSavedFile = null;
		public File getLastSavedFile(){
			return lastSavedFile;
		}
		

		public void setLastSavedFile( File file ){
			lastSavedFile = file;
		}
		
		
		/**
		 * Saves with the frame's default project extension.
		 */
		public boolean saveFile(){
			return saveFile(WebBlenderFrame.this.getDefaultFileExtension());
		}
		
		/**
		 * Shows a save dialog when there is no file or it cannot be written, writes the root as
		 * zipped XML, then updates the saved file, clean state, recent list, title and root name.
		 * On cancel or failure the original file is put back.
		 */
		public boolean saveFile(final String ext) {
			File save = null;
			boolean ret = false;
			FeedbackPanel feedbackMonitor = null;
			// Kept so every failure path can restore the file.
			File originalFile = getSavedFile();
			try {
				save = getSavedFile();
				// ask for a destination if there is no writable file yet
		        if (save == null || !save.canWrite()) {
					// Unlocks the current file before asking for a new one.
					setFileLocking(save, false);
		            final File[] destination = new File[1];
				    // The dialog starts from lastSavedFile and the project name.
				    destination[0] = getLastSavedFile();
		    	    final String name = WebBlenderFrame.this.doc.getRoot().getName();
				    // When the site save dialog has no default folder yet, it borrows the general
				    // save dialog's folder.
				    if(MiscFileDialog.getDefaultDirectory(Strings.Get("saveSiteAs"))==null){
				    	MiscFileDialog.setDefaultDirectory(
				    			Strings.Get("saveSiteAs"), MiscFileDialog.getDefaultDirectory( Strings.Get("IO.DefaultSaveFileDialogTitle")) );
				    }
				    // The dialog runs on the event dispatch thread and this thread waits for the
				    // answer.
				    MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							destination[0] =
								MiscFileDialog.saveFileDialog(
									destination[0],
									WebBlenderFrame.this,
									Strings.Get("saveSiteAs"),
									name,
									ext
							);
						}
					});
				    System.out.println("Saving: MiscIO return " + destination[0]);
		    		
				    // A null answer means the dialog was cancelled.
				    if (destination[0] == null) {
		        		throw new UserCancelledException();
		        	}
		        	save = destination[0];
		        }
			
		        System.out.println("Saving to " + save.getAbsolutePath());
				// The old file's lock is released before writing.
				setFileLocking(getSavedFile(), false);
				
				// Indeterminate, as the writer reports no total.
				feedbackMonitor = showFeedbackMonitor(
					Strings.Get("savingSiteProgressMessage"),
					Strings.Get("savingSiteProgressTitle")
				);
				feedbackMonitor.setIndeterminate(true);
				
				// Ruler visibility is stored on the root before writing so it is saved with the
				// file.
				WebBlenderFrame.this.doc.getRoot().setValue(myRulerKey, 
					new Boolean(areRulersVisible()));
	
				// The writer gets the root along with the destination name and path.
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(WebBlenderFrame.this.doc.getRoot(), save.getName(), save.getPath()));
				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				
				// a template is written without becoming the document's file
				if (isTemplate()) {
					// A template save ends here: the flag is cleared and the project keeps its own
					// file and dirty state.
					feedbackMonitor.finish();
					setTemplate(false);
					return true;
				} else {
					// The writer's file becomes the project's file.
					setSavedFile(writer.file);
				}
				
				// Marks the current state as saved, then records the file as recently opened and
				// refreshes the title.
				WebBlenderFrame.this.actionManager.savePerformed();
				RecentDocumentList.get().documentOpened(
					getSavedFile(),
					System.currentTimeMillis()
				);
				updateFrameTitle();
				feedbackMonitor.finish();
				// The root takes the file name without its suffix as the project name.
				String fileName = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				WebBlenderFrame.this.doc.getRoot().setName(fileName);
	
				ret = true;
			} catch (UserCancelledException ex) {
				if( feedbackMonitor!=null ){
					feedbackMonitor.finish();
				}
	    		// A cancelled dialog leaves the project's file unchanged.
	    		setSavedFile(originalFile);
			} catch (FileLockException ex) {
				ErrorManager.println(ex);
				if( feedbackMonitor!=null ){
					feedbackMonitor.setVisible(false);
				}
		    		setSavedFile(originalFile);
				// On a lock failure the Save As offer is queued to the event dispatch thread.
				SwingUtilities.invokeLater(askToSaveAsRunnable);
			}catch (Exception ex) {
		    	if( feedbackMonitor!=null ){
					feedbackMonitor.setVisible(false);
				}
		    	setSavedFile(originalFile);
		        // Other failures show a localized error with the exception's message and are
		        // logged.
		        ErrorManager.showErrorDialog(
		        	Strings.Get("saveError") + " " + ex.getLocalizedMessage()
		        );
		        ErrorManager.println(ex);
		    }
		    // The progress panel is closed on every path that opened it.
		    if( feedbackMonitor!=null ){
		    	feedbackMonitor.finish();
		    }
		    return ret;
		}
    }

	/**
	 * Created with the frame and filled by initializeMenuBar.
	 */
	JMenuBar menuBar = new JMenuBar();
	JMenu editMenu;
	JMenu viewMenu;
	LocalizedMenuItem nextPageItem;
	LocalizedMenuItem prevPageItem;
	LocalizedMenu viewLibraryMenu;
	JCheckBoxMenuItem rulersItem;
	JCheckBoxMenuItem guidesItem;
	JCheckBoxMenuItem guidesLockItem;
	JCheckBoxMenuItem guidesSnapItem;
	JCheckBoxMenuItem whiteboardToolsItem;
	/**
	 * Handles the check-box items of the view menu; nothing happens without a panel and a shown
	 * page.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			WebBlenderPreview vcp = (WebBlenderPreview)getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			// Guide changes apply to the shown page's guides.
			if (vc == null || vcp == null) return;

			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
			} else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());
			} else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());
			} else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
			} else if (e.getSource() == whiteboardToolsItem) {
				// The whiteboard choice is saved, then the panel is updated and the frame laid out
				// again.
				PreferenceManager.roaming.setBoolean("ApplicationFrame.ShowWhiteboardTools", whiteboardToolsItem.isSelected());
				whiteboardToolPanel.update();
				layoutFrame();
			}
			// Controls are refreshed and the panel repainted after any change.
			updateControls();
			vcp.repaint();
		}
	};
	JMenuItem guidesClearItem;
	JMenu insertMenu;
	JMenu fileMenu;
	JMenuItem aboutItem;
	JMenuItem exitMenuItem;
	JMenuItem editMenuItem;
	JMenuItem previewMenuItem;
	LocalizedMenu windowMenu;
	LocalizedLabel zoomLabel;

	/**
	 * Local button variables shadow the toolbar fields, so these whiteboard buttons do not replace
	 * them. It must run after initializeMenuBar, as it reuses the file, edit, view, insert and
	 * object menus.
	 */
	private WhiteboardToolPanel createWhiteboardToolPanel() {
		ToolbarButton addShapeButton = actions.makeToolbarButton(actions.whiteboardAddShape, true, false);
		// The whiteboard shape and table buttons get their own new popups.
		addShapeButton.setPopupMenu(new WBShapePopup(this));
		ToolbarButton addTableButton = actions.makeToolbarButton(actions.whiteboardAddTable, true, false);
		addTableButton.setPopupMenu(new WBTablePopup(this));
		return new WhiteboardToolPanel(
				new ToolbarButton[][]{
						new ToolbarButton[]{
								actions.makeToolbarButton(actions.whiteboardModeEdit, true, false),
								actions.makeToolbarButton(actions.whiteboardModePlayback, true, false),
						},
						new ToolbarButton[]{
								actions.makeToolbarButton(actions.whiteboardAddText, true, false),
								actions.makeToolbarButton(actions.whiteboardAddImageMovieFile, true, false),
								actions.makeToolbarButton(actions.whiteboardAddNetcast, true, false),
								addShapeButton,
								addTableButton,
						},
				},
				new JMenuItem[][] {
						new JMenuItem[] {}
				},
				new JMenu[][] {
						new JMenu[] {
								fileMenu,
								editMenu,
								viewMenu,
								insertMenu,
								objectMenu
						}
				}
				) {
			private static final long serialVersionUID = 1L;

			// Enables or disables the whiteboard insert actions together.
			public void setToolsEnabled(boolean b) {
				WebBlenderFrame.this.actions.whiteboardAddText.setEnabled(b);
				WebBlenderFrame.this.actions.whiteboardAddNetcast.setEnabled(b);
				WebBlenderFrame.this.actions.whiteboardAddShape.setEnabled(b);
				WebBlenderFrame.this.actions.whiteboardAddTable.setEnabled(b);
				WebBlenderFrame.this.actions.whiteboardAddImageMovieFile.setEnabled(b);
			}
			@Override
			public Color getBackgroundColor() {
				// A null background color is returned.
				return null;
			}
			@Override
			public Color getForegroundColor() {
				return MiscAWT.getDarkenedBackgroundColor();
			}
		};
	}
	
	/**
	 * Main toolbar. Its buttons are created from actions by init, which the constructor and
	 * layoutFrame both call, so each layout replaces the button fields with new buttons.
	 */
	class HorizontalToolbar extends Toolbar {
		private static final long serialVersionUID = 1L;
		
		public HorizontalToolbar() {
			// The dark panel color is set on the content pane and the toolbar itself is left
			// non-opaque.
			init();
			getContentPane().setBackground(Application.darkPanel);
			setOpaque(false);
		}
		
		public void init() {
			// Removes the old buttons before rebuilding them.
			removeAll();
			
			cutButton = actions.makeToolbarButton(actions.cut, false, false, true);
			copyButton = actions.makeToolbarButton(actions.copy, false, false, true);
			pasteButton = actions.makeToolbarButton(actions.paste, false, false, true);
			undoButton = actions.makeToolbarButton(actions.undo, false, false, true);
			addPageButton = actions.makeToolbarButton(actions.addPageNew, false, false, true);
			showButton = actions.makeToolbarButton(actions.modeFullscreen, false, false, true);
			pencilButton = actions.makeToolbarButton(actions.pencilTool, false, false, true);
			polygonButton = actions.makeToolbarButton(actions.polygonTool, false, false, true);
		    arrowToolButton = actions.makeToolbarButton(actions.arrowTool, false, false, true);
			
		    // The shape button is created here; its popup is extraShapesPopup, which must already
		    // exist.
		    addShapeButton = actions.makeToolbarButton(actions.addShape, false, false, true);
		    addTableButton = actions.makeToolbarButton(actions.addTable, false, false, true);
		    addTextButton = actions.makeToolbarButton(actions.addText, false, false, true);
		    addNetcastButton = actions.makeToolbarButton(actions.addNetcast, false, false, true);
		    addImageButton = actions.makeToolbarButton(actions.addImageMovieFile, false, false, true);
		    
		    zoomWidthButton = actions.makeToolbarButton(actions.zoomToWidth, false, false, true );
		    zoomFitButton = actions.makeToolbarButton(actions.zoomToFit, false, false, true );
		    
			add(actions.makeToolbarButton(actions.openProject, false, false, true));
			add(actions.makeToolbarButton(actions.saveProject, false, false, true));
			addSeparator();
			add(copyButton);
			add(pasteButton);
			add(undoButton);
			addSeparator();
		    // Export appears as a popup button listing the five export actions.
		    add(actions.makeToolbarPopup(actions.exportProject,
		    	new AbstractAction[] {
		    		actions.exportProjectToHTML,
		    		actions.exportProjectToFlash,
		    		actions.exportProjectToPDF,
		    		actions.exportProjectToImages,
		    		actions.exportProjectToPrint
				},
		    	new boolean[] {
		    		true,
		    		true,
		    		true,
		    		true,
		    		true
		    	},
		    	false, false, false, false, true
		    ));
			add(showButton);
			addSeparator();
			add(addPageButton);
		    addSeparator();

		    add(arrowToolButton);
			add(pencilButton);
			add(polygonButton);
		    add(addShapeButton);
		    add(addTextButton);
		    add(addNetcastButton);
		    add(addTableButton);
		    
		    addSeparator();
		    add(createZoomPanel());
		    // The same shape popup instance is reattached each time init runs; the table popup is
		    // new each time.
		    addShapeButton.setPopupMenu(extraShapesPopup);
		    
		    addTableButton.setPopupMenu(new WBTablePopup(WebBlenderFrame.this));
		}
		
		private JPanel createZoomPanel() {
			// The spinner and the width and fit buttons sit in one row, with a label below
			// spanning the row.
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(0, 2, 0, 2);
			
			p.add(zoomSpinner, c);
			c.gridx++;
			p.add(zoomWidthButton, c);
			c.gridx++;
			p.add(zoomFitButton, c);
			
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.CENTER;
			
			c.gridy++;
			// The label is only created outside low resolution mode, which is why updateControls
			// checks the same flag before using it.
			if( !Application.LOW_RESOLUTION_MODE ){
				zoomLabel = new LocalizedLabel(new LocalizedString.Basic("WebBlender.toolbar.zoomLabel"));
				p.add( zoomLabel, c);
				zoomLabel.setFont(zoomWidthButton.getFont());
			}
			// Capped at its preferred size so the toolbar does not stretch the zoom panel.
			p.setMaximumSize(p.getPreferredSize());
			p.setOpaque(false);
			return p;
		}
	}


}
