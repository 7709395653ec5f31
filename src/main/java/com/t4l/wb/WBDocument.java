/*
 * Holds a document's page tree. The root group contains a "pages" group of canvases and a master
 * group with background, contents and foreground canvases, and each is found by the string stored
 * under PAGE_TYPE. define either adopts an existing root and locates those parts by tag, or wraps
 * a flat or newly created canvas group in a new root and builds fresh master pages. isThrowAway
 * tells whether a freshly created, untouched document may be discarded. updateLocale renames the
 * master pages from localized strings.
 */
package com.t4l.wb;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.Locale;

public class WBDocument implements Localizable {

	/**
	 * Transient key on the root, set to TRUE only when define built the document from a null root.
	 */
	private static String DEFAULT_EMPTY_DOC = "default empty doc";

	public static final String MASTER_GROUP_TYPE = "masterGroup";
	public static final String FOREGROUND_PAGE_TYPE = "foregroundPage";
	public static final String BACKGROUND_PAGE_TYPE = "backgroundPage";
	public static final String CONTENTS_PAGE_TYPE = "contentsPage";
	public static final String PAGES_TYPE = "pages";
	/**
	 * Key under which every tagged node stores its role string; getChild matches on it.
	 */
	protected static final String PAGE_TYPE = "master.group.page.type";

	////////////////////////////////////////////////////////
	//
	//		members
	//
	private VisualCanvasGroup root;
	DocumentEditor docEditor;

	private VisualCanvasGroup pages;
	private VisualCanvasGroup masterGroup;
	private VisualCanvas backgroundMasterPage;
	private VisualCanvas foregroundMasterPage;
	private VisualCanvas contentsMasterPage;

	public VisualCanvas getContentsPage() {
		return contentsMasterPage;
	}

	public VisualCanvas getForegroundPage() {
		return foregroundMasterPage;
	}

	public VisualCanvas getBackgroundPage() {
		return backgroundMasterPage;
	}

	public VisualCanvasGroup getGroup() {
		return pages;
	}

	public VisualCanvasGroup getMasterGroup() {
		return masterGroup;
	}

	public DocumentNode getRoot() {
		return root;
	}

	/**
	 * True only if the document is flagged as a default empty document, is not dirty, has had no
	 * actions performed, and is not backed by a file that exists on disk.
	 */
	public boolean isThrowAway() {

		// is this a default document?
		// i.e., does it have a value
		// for DEFAULT_EMPTY_DOC == true?

		Boolean emptyDoc = (Boolean) getRoot().getTransientValue(DEFAULT_EMPTY_DOC);
		// Adopted trees never receive the flag, so they fall through to false.
		if (emptyDoc != null)
			if (emptyDoc.booleanValue()) {

				// it's a default document.

				// does the document have unsaved changes?
				// If so, do not throw it away.

				ActionManager 	actionManager = docEditor.getActionManager();

				if (actionManager.isDirty())
					return false;

				// has this document ever had any action performed on it?

				if (actionManager.getPerformedActionCount() > 0)
					return false;

				// This uses the editor known to the action manager, and the local variable shadows
				// the field.
				DocumentEditor docEditor = actionManager.getDocumentEditor();
				if (docEditor instanceof FileDocumentEditor) {

					// is this document associated with a file
					// on disk which does exist?

					File file = ((FileDocumentEditor) docEditor).getSavedFile();
					// A saved file that has since been deleted does not prevent discarding.
					if (file != null)
						if (file.exists())

					return false;
				}

				// at this point, we can throw away the doc.

				return true;
			}

		return false;
	}

	// To bootstrap a new doc, pass a null root to define().

	public void define(DocumentNode newRoot, FileDocumentEditor docEditor) {

		// Records whether the root was created here, so isThrowAway can later recognise an
		// untouched new document.
		Boolean 	empty = Boolean.FALSE;
		if (newRoot == null) {

			newRoot 	= new VisualCanvasGroup(true);
			empty = Boolean.TRUE;
	    }

		if (!(newRoot instanceof VisualCanvasGroup))
			throw new IllegalArgumentException("Unsupported root type ("
				+ newRoot.getClass().getName() + ")");

		VisualCanvasGroup 	rootGroup 	= (VisualCanvasGroup) newRoot;

		// A root with no child groups is taken as the pages group itself and wrapped in a new
		// root.
		if (!rootGroup.containsGroups()) {

			// wrap the empty canvasGroup in a new graphics selector tree.

			root = new VisualCanvasGroup(true);

			root.add(newRoot);
			// The tag lets getChild find this group as the pages group when the tree is next
			// defined.
			newRoot.setValue(PAGE_TYPE, PAGES_TYPE);	// if we wrapped a doc, pages are its root

			pages = rootGroup;

			// root must already be assigned, because initMasterPages sizes from it and attaches
			// the master group to it.
			this.initMasterPages();

			// This branch returns early, skipping updateLocale at the end, because initMasterPages
			// has already called it.
			root.setTransientValue(DEFAULT_EMPTY_DOC, empty);
	    	this.docEditor = docEditor;
	    	return;
		}

		// A grouped root must contain both tagged groups and all three tagged master canvases; any
		// missing part raises a NullPointerException with no message.
		VisualCanvasGroup  	tPages 			= (VisualCanvasGroup) getChild(newRoot, PAGES_TYPE);
		VisualCanvasGroup 	tMaster 		= (VisualCanvasGroup) getChild(newRoot, MASTER_GROUP_TYPE);

		if (tPages == null)
			throw new NullPointerException();
		if (tMaster == null)
			throw new NullPointerException();

		VisualCanvas 	tContents 	= (VisualCanvas) getChild(tMaster, CONTENTS_PAGE_TYPE);
		VisualCanvas 	tForeground = (VisualCanvas) getChild(tMaster, FOREGROUND_PAGE_TYPE);
		VisualCanvas 	tBackground = (VisualCanvas) getChild(tMaster, BACKGROUND_PAGE_TYPE);

		if (tContents == null)
			throw new NullPointerException();
		if (tForeground == null)
			throw new NullPointerException();
		if (tBackground == null)
			throw new NullPointerException();

		// assign members

		root 					= rootGroup;
		pages 					= tPages;
		masterGroup 			= tMaster;
		contentsMasterPage		= tContents;
		foregroundMasterPage	= tForeground;
		backgroundMasterPage	= tBackground;

	    this.docEditor = docEditor;
		this.updateLocale(null);
	}

	/**
	 * Uses the root's first canvas if it has one; otherwise it uses the preference sizes, falling
	 * back to 768×1024.
	 */
	public Dimension getSize() {
		VisualCanvas	canvas	= null;
		if (root.getCanvasCount() != 0) {
			canvas = root.getCanvas(0);
		}
		if (canvas == null) {
			// take default from preferences, or if no prefs, init with default value
			
			int	w = PreferenceManager.roaming.getInt("share.page.width", 768);
			int	h = PreferenceManager.roaming.getInt("share.page.height", 1024);
			return new Dimension(w, h);
		} else {
			return new java.awt.Dimension(canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * Builds three canvases of the same size. Only the background keeps its fills, so the contents
	 * and foreground layers show through. The add order sets the layer order: background, then
	 * contents, then foreground. Any existing master group is removed first, so the root never
	 * holds two.
	 */
	protected void initMasterPages()
	{
		Dimension 	size 				= this.getSize();

		masterGroup 				= new VisualCanvasGroup(true);								// collect them here
		backgroundMasterPage 		= new VisualCanvas(Color.white, size.width, size.height, true);	// background layer
		contentsMasterPage			= new VisualCanvas(Color.white, size.width, size.height, false);	// contents layer
		foregroundMasterPage 		= new VisualCanvas(Color.white, size.width, size.height, false);	// foreground layer

		foregroundMasterPage.setBackgroundFillActive(false);
		foregroundMasterPage.setBackgroundFillActive(false);
		contentsMasterPage.setBackgroundFillActive(false);

		foregroundMasterPage.setFillActive(false);
		contentsMasterPage.setFillActive(false);

		masterGroup.setValue(PAGE_TYPE, MASTER_GROUP_TYPE);
		foregroundMasterPage.setValue(PAGE_TYPE, FOREGROUND_PAGE_TYPE);
		backgroundMasterPage.setValue(PAGE_TYPE, BACKGROUND_PAGE_TYPE);
		contentsMasterPage.setValue(PAGE_TYPE, CONTENTS_PAGE_TYPE);

		masterGroup.add(backgroundMasterPage);
		masterGroup.add(contentsMasterPage);
		masterGroup.add(foregroundMasterPage);

		VisualCanvasGroup oldMasterGroup = (VisualCanvasGroup) getChild(root, MASTER_GROUP_TYPE);
		if (oldMasterGroup != null)
			root.remove(oldMasterGroup);
				
		root.add(masterGroup);
		this.updateLocale(null);
	}

	/**
	 * Linear scan of direct children only, returning the first match or null. Untagged children
	 * never match, because their value is null. childKey must not be null.
	 */
	protected static DocumentNode getChild(DocumentNode node, String childKey) {

		for (int i = 0; i < node.getChildCount(); i++) {

			String canvasType = (String) node.getChildAt(i).getValue(PAGE_TYPE);
			if (childKey.equals(canvasType))
				return node.getChildAt(i);
		}
		return null;
	}

    /**
     * Called only after the master pages exist. With a null locale, the default strings keep their
     * current locale.
     */
    public void updateLocale(Locale locale) {
    
		Strings	strings	= Strings.getDefaultStrings();
		if (locale != null)
			strings.setLocale(locale);

		this.getForegroundPage().setName(strings.get("foregroundMasterPageName"));
		this.getBackgroundPage().setName(strings.get("backgroundMasterPageName"));
        this.getContentsPage().setName(strings.get("contentsMasterPageName"));
    }
}
