package com.obberex.plaf;

import com.obberex.swing.io.LocationBrowser;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;

/**
 * The UI of a LocationBrowser, which shows the contents of the browser's current location (its
 * list model). Subclasses lay out the contents, and are told when they change.
 */
public abstract class LocationBrowserUI extends ComponentUI {

	protected LocationBrowser browser;
	private ListModel listModel;

	ListDataListener listListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			changed();
		}

		public void intervalAdded(ListDataEvent e) {
			changed();
		}

		public void intervalRemoved(ListDataEvent e) {
			changed();
		}

		private void changed() {
			if(SwingUtilities.isEventDispatchThread()) {
				synchronizeDirectoryContents();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronizeDirectoryContents();
					}
				});
			}
		}
	};

	public LocationBrowserUI(LocationBrowser browser) {
		this.browser = browser;
	}

	public void installUI(JComponent c) {
		installGUI(c);
		listModel = browser.getListModel();
		listModel.addListDataListener(listListener);
		synchronizeDirectoryContents();
	}

	public void uninstallUI(JComponent c) {
		listModel.removeListDataListener(listListener);
		c.removeAll();
	}

	/** Adds the components of this UI to the browser. */
	protected abstract void installGUI(JComponent c);

	/** Brings what this UI shows in line with the browser's list model. */
	protected abstract void synchronizeDirectoryContents();
}
