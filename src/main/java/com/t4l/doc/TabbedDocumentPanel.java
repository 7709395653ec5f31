/*
 * Shows one closable tab for each visual document editor of a MutableDocumentManager and keeps tab
 * selection and editor selection in step. Changes to the manager's list queue syncWithDocManager
 * on the Swing event queue, which builds any missing tabs and resets the tab list. Selection
 * changes queue selectTabRunnable instead. Each editor stores its tab under TAB_KEY, and each tab
 * stores its editor as a client property.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.swing.TabbedComponentPanel;
import com.t4l.swing.tabs.ClosableJTab;
import com.t4l.swing.tabs.JTab;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class TabbedDocumentPanel extends TabbedComponentPanel {

	//Object associated with each tab	
	public final static String TAB_KEY = "tabbedPanel.tabKey";
	private final static String DOCUMENT_EDITOR_KEY = "document editor key";

	MutableDocumentManager docManager;
	/**
	 * Runs later on the event queue. If the selected editor has no tab yet, it yields for up to
	 * 300 ms waiting for a queued sync to attach one. If no tab appears, it gives up without
	 * selecting anything.
	 */
	Runnable selectTabRunnable = new Runnable() {

		long threshold = 300;

		public void run() {
			DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
			if (docEditor != null) {
				JTab tab = (JTab) docEditor.get(TAB_KEY, null);
				if (tab == null) {
					long startTime = System.currentTimeMillis();
					while (tab == null
						&& (System.currentTimeMillis() - startTime) < threshold) {
						Thread.yield();
						tab = (JTab) docEditor.get(TAB_KEY, null);
					}
					//waited long enough; give up
					if (tab == null)
						return;
				}
				selectTab(tab);
			}
		}
	};
	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			SwingUtilities.invokeLater(selectTabRunnable);
		}
	};
	/**
	 * When the tab belongs to an editor other than the selected one, only the manager is updated.
	 * The manager's change event then comes back through selectTabRunnable, the editors now match,
	 * and the superclass selects the tab.
	 */
	public void selectTab(JTab tab) {
		DocumentEditor d = (DocumentEditor) tab.getClientProperty(DOCUMENT_EDITOR_KEY);
		if (docManager.getSelectedDocumentEditor() != d) {
			docManager.setSelectedDocumentEditor(d);
			
		} else {
			super.selectTab(tab);
		}
	}
	ListDataListener listListener = new ListDataListener() {
		private Runnable syncRunnable = new Runnable() {
			public void run() {
				syncWithDocManager();
			}
		};

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}
		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
		public void contentsChanged(ListDataEvent e) {
			SwingUtilities.invokeLater(syncRunnable);
		}
	};
	public TabbedDocumentPanel(MutableDocumentManager docManager) {
		this(docManager, null);
	}
	public TabbedDocumentPanel(MutableDocumentManager docManager, JComponent emptyPanel) {
		super(emptyPanel);
		this.docManager = docManager;
		docManager.addChangeListener(selectionListener);
		docManager.addListDataListener(listListener);
		syncWithDocManager();
	}

	/**
	 * Editors with no canvas panel get no tab. Their slot in the array, like that of a null
	 * editor, stays null when the array is passed to setTabs.
	 */
	private void
		syncWithDocManager()
		{
		//creates tabs for editors that lack one and marks the selected editor's tab
		VisualDocumentEditor[] docEditor = new VisualDocumentEditor[docManager.getDocumentEditorCount()];
		JTab[] tabs = new JTab[docEditor.length];
		DocumentEditor selectedEditor = docManager.getSelectedDocumentEditor();
		for (int i = 0; i < docEditor.length; i++) {
			docEditor[i] = (VisualDocumentEditor)docManager.getDocumentEditor(i);
			if (docEditor[i] == null) continue;
			tabs[i] = (JTab) docEditor[i].get(TAB_KEY, null);
			if ((tabs[i] == null) && (docEditor[i].getVisualCanvasPanel() != null)) {
				tabs[i] = addDocument(docEditor[i], docEditor[i].getVisualCanvasPanel());
			}
			if (tabs[i] != null) {
				if (selectedEditor == docEditor[i])
					tabs[i].setSelected(true);
				else
					tabs[i].setSelected(false);
			}
		}
		setTabs(tabs);
	}
	/**
	 * Linear search by reference over the current DocumentTab instances.
	 */
	public JTab getTab(DocumentEditor docEditor) {
		JTab[] tabs = getTabs();
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] instanceof DocumentTab
				&& ((DocumentTab) tabs[i]).getDocumentEditor() == docEditor) {
				return tabs[i];
			}
		}
		return null;
	}

	private JTab addDocument(DocumentEditor doc, Component component) {
		String chosenName = doc.getName();
		JTab tab = new DocumentTab(this, chosenName, doc);
		setTabName(tab, chosenName);
		// The tab is stored on the editor before the MDI frame updates its tab title, so the frame
		// can already find it.
		doc.set(TAB_KEY, tab);
		if (doc.getRootFrame()
			instanceof com.t4l.doc.swing.MDIApplicationFrame) {
			((com.t4l.doc.swing.MDIApplicationFrame) doc.getRootFrame()).updateTabTitle();
		}
		tab.putClientProperty(DOCUMENT_EDITOR_KEY, doc);
		
		add(tab, component);
		return tab;
	}
	public String setTabName(JTab tab, String desiredName) {
		String chosenName = desiredName;
		tab.setName(chosenName);
		return chosenName;
	}
	/**
	 * Tabs must come through addDocument so that both keys are set.
	 */
	public Component add(String title, Component component) {
		throw new UnsupportedOperationException(
			"Use the addDocument() method with a TabbedDocumentPanel.");
	}

	class SimpleClosableJTab extends ClosableJTab {
		public SimpleClosableJTab(TabbedComponentPanel t, String s) {
			super(t, s);
		}
		/**
		 * Removes only the tab and leaves the document manager untouched.
		 */
		public void close() {
			removeTab(this);
		}
	}

	class DocumentTab extends ClosableJTab {
		public DocumentEditor getDocumentEditor() {
			return docEditor;
		}
		DocumentEditor docEditor;
		public DocumentTab(
			TabbedComponentPanel t,
			String chosenName,
			DocumentEditor docEditor) {
			super(t, chosenName);
			this.docEditor = docEditor;
		}
		/**
		 * Counts pending close requests, so a second close is ignored while the first is still
		 * waiting on the user's answer.
		 */
		private int closingRequest = 0;
		protected Runnable closeRunnable = new Runnable() {
			public void run() {
				docManager.removeDocumentEditor(docEditor);
			}
		};
		/**
		 * Runs off the event thread, so the save prompt for a dirty editor can block. A confirmed
		 * or clean close is queued back onto the event thread, and the pending count is always
		 * released.
		 */
		protected Runnable askToCloseRunnable = new Runnable() {
			public void run() {
				try {
					boolean close = false;
					if (docEditor.isDirty()) {
						//ask to close
						Frame host =
							com.t4l.awt.MiscAWT.getFrameAncestor(DocumentTab.this);
						boolean b =
							com.t4l.window.WindowManager.askToClose(
								docEditor,
								true,
								host);
						if (b) {
							close = true;
						}
					} else {
						close = true;
					}
					if (close) {
						SwingUtilities.invokeLater(closeRunnable);
					}
				} finally {
					closingRequest--;
				}
			}
		};
		public synchronized void close() {
			if (closingRequest > 0)
				return;
			closingRequest++;
			MiscAWT.runOffEventDispatchThread(false, true, askToCloseRunnable);
		}
	}
}
