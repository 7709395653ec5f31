package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WatchableProperties;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public class SimpleDocumentEditor implements VisualDocumentEditor {

	SelectionModel selectionModel;

	ActionManager actionManager;

	Repaintable repaintable;

	PreferenceManager preferences;

	WatchableProperties table;

	DocumentManager manager;

	Document document;

	String name = "Untitled";
	
	VisualCanvasPanel vcp;


	/**
	 * Default constructor.
	 */
	public SimpleDocumentEditor() {
		// Builds its own collaborators; the repaintable stays null until setRepaintable is called.
		manager = new SimpleDocumentManager(null);
		selectionModel = new SimpleSelectionModel();
		actionManager = new ActionManager();
		preferences = PreferenceManager.roaming;
		repaintable = null;
	}

	/**
	 * Pseudo-constructor.  This sets the fields of the DocumentEditor.
	 * 
	 * @param documentManager 
	 * @param selectionModel  
	 * @param actionManager   
	 * @param preferences   
	 * @param repaintable
	 */
	public SimpleDocumentEditor(DocumentManager documentManager, 
			SelectionModel selectionModel,
			ActionManager actionManager,
			PreferenceManager preferences,
			Repaintable repaintable) {
		this.selectionModel = selectionModel;
		this.manager = documentManager;
		this.actionManager = actionManager;
		this.preferences = preferences;
		this.repaintable = repaintable;
	}

	/**
	 * Returns the name of this DocumentEditor instance.
	 * 
	 * @return The name of this DocumentEditor instance.
	 */
	public String getName() {
		return name;
	}

	public boolean setName(String documentName) {
		if (documentName==null)
			return false;
		if (name.equals(documentName))
			return false;
		name = documentName;
		return true;
	}

	/**
	 * Returns true if the name of this document can be changed.
	 * 
	 * @return true if this document's name can be changed
	 */
	public boolean isRenameable() {
		return true;
	}

	public boolean isDirty() {
		return false;
	}

	public boolean save() {
		return true;
	}

	/**
	 * Returns the DocumentManager for this DocumentEditor instance.
	 * 
	 * @return 
	 */
	public DocumentManager getDocumentManager() {
		return manager;
	}

	/**
	 * Convenience method which simply forwards the call to 
	 * this.getDocumentManager().getRootFrame().
	 * 
	 *@return The parent DocumentManager's JFrame instance, or null if there is no manager
	 */
	public JFrame getRootFrame() {
		if (manager == null) {
			return null;
		} else {
			return manager.getRootFrame();
		}
	}

	/**
	 * Returns the selection model associated with this editor.
	 * 
	 * @return 
	 */
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public PreferenceManager getPreferenceManager() {
		return preferences;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	/**
	 * A key that was never set and a key set to null both give defaultValue, since set never
	 * stores null.
	 */
	public Object get(Object key, Object defaultValue) {
		if (table == null)
			return defaultValue;
		else {
			Object obj = table.get(key);
			if (obj == null)
				return defaultValue;
			else
				return obj;
		}
	}

	/**
	 * A null value removes the key. Returns true only when the stored state changed; oldObject
	 * cannot be null because null is never stored.
	 */
	public boolean  set(Object key, Object newValue) {
		if (table == null) 
			table = new WatchableProperties();
		if (newValue == null)
			if (table.containsKey(key)) {
				table.remove(key);
				return true;
			} else {
				return false;
			}
		if (table.containsKey(key)) {
			Object oldObject = table.get(key);
			table.put(key,newValue);
			return !oldObject.equals(newValue);
		} else {
			table.put(key,newValue);
			return true;
		}
	}

	/**
	 * Sets the repaintable for this DocumentEditor.
	 */
	public void setRepaintable(Repaintable repaintable) {
		this.repaintable = repaintable;
	}

	/**
	 * Resets the action manager of this DocumentEditor.
	 */
	public void reset() {
		actionManager.reset();
	}

	/**
	 * After release the getters return null and reset cannot be called, since it uses
	 * actionManager.
	 */
	public void release() {

		manager = null;
		actionManager = null;
		preferences = null;
		repaintable = null;
		table = null;
	}


	public void addChangeListener(ChangeListener changeListener) {
		// the table is created lazily, so make sure it exists before registering
		if (table == null)
			table = new WatchableProperties();
		table.addChangeListener(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		if (table == null)
			return;
		table.removeChangeListener(changeListener);
	}

	/**
	 * Gets the associated Document.
	 * 
	 * @return The associated Document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Sets the Document to be associated with this DocumentEditor 
	 * 
	 * @param doc the Document to set
	 * @return false if it's already edited by this guy.
	 */
	public boolean  setDocument(Document doc) {

		// doc must be non-null unless the current document is also null.
		if (doc == document)
			return false;

		this.document = doc;
		// Stored on the document so the static get(Document) can find its editor.
		doc.setTransientValue("docEditor",this);

		return true;
	}

	public static DocumentEditor get(Document doc) {
		return (DocumentEditor)doc.getTransientValue("docEditor");
	}
	

	/**
	 * An animation root holds the canvas group as its first child.
	 */
	protected VisualCanvasGroup getVisualCanvasGroup() {
		DocumentNode node = getDocument().getRoot();
		if (node instanceof VisualTreeAnimation) {
			return (VisualCanvasGroup)node.getChildAt(0);
		} else if (node instanceof VisualCanvasGroup) {
			return (VisualCanvasGroup)node;
		} else {
			return null;
		}
	}
	
	/**
	 * Without a canvas group, the panel's single canvas serves as page 0 whatever index is given.
	 */
	public VisualComponent[] getPage(int index) {
		VisualCanvasGroup vcg = getVisualCanvasGroup();
		if (vcg != null) {
			return getPage(vcg.getCanvas(index));
		} else if (vcg == null && vcp != null && vcp.getCanvas() != null) {
			return getPage(vcp.getCanvas());
		} else {
			return new VisualComponent[0];
		}
	}

	/**
	 * Throws when there are no pages; the size comes from page 0's canvas only.
	 */
	public int getPageWidth() {
		if (getPageCount() == 0) {
			throw new RuntimeException();
		}
		VisualComponent[] page = getPage(0);
		return page[0].getCanvas().getWidth();
	}

	public int getPageHeight() {
		if (getPageCount() == 0) {
			throw new RuntimeException();
		}
		VisualComponent[] page = getPage(0);
		return page[0].getCanvas().getHeight();
	}

	public String getPageName(int index) {
		VisualComponent[] components = getPage(index);
		for (int i=0;i<components.length;i++) {
			if (components[i] instanceof VisualCanvas) {
				return components[i].getName();
			}
		}
		return null;
	}

	/**
	 * Element 0 is the canvas itself, followed by its children: a canvas with 3 children gives 4
	 * elements.
	 */
	protected VisualComponent[] getPage(VisualCanvas vc) {
		VisualComponent[] array = new VisualComponent[vc.getChildCount()+1];
		array[0] = vc;
		for (int i=0;i<vc.getChildCount();i=i+1) {
			array[i+1] = (VisualMember)vc.getChildAt(i);
		}
		return array;
	}

	public int getPageCount() {
		VisualCanvasGroup vcg = getVisualCanvasGroup();
		if (vcg != null) {
			return vcg.getCanvasCount();
		} else if (vcg == null && vcp != null && vcp.getCanvas() != null) {
			return 1;
		} else {
			return 0;
		}
	}

	public int[] getPageIndexForComponent(VisualComponent vc) {
		Vector pages = new Vector();

		for (int i=0;i<getPageCount();i=i+1) {
			VisualComponent[] page = getPage(i);
			for (int j=0;j<page.length;j=j+1) {
				if (page[j] == vc || page[j].isAncestorOf(vc)) {
					pages.add(new Integer(i));
					break;
				}
			}
		}

		int[] array = new int[pages.size()];

		for (int i=0;i<pages.size();i=i+1) {
			array[i] = ((Integer)pages.get(i)).intValue();
		}

		return array;
	}

	/**
	 * Returns the VisualCanvasPanel, if one was set.
	 */
	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}
}
