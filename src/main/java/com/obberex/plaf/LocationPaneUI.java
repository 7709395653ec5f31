package com.obberex.plaf;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationBrowser;
import com.obberex.swing.io.LocationPane;
import com.t4l.util.WatchableVector;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;

/**
 * The UI of a LocationPane: a LocationBrowser of the pane's current location, with a commit and a
 * cancel button. When one of them ends the pane's work, the pane's client property RESULT_KEY is
 * set to RESULT_COMMIT or RESULT_CANCEL (listeners of that property hear of it) and the dialog the
 * pane is in is hidden.
 */
public abstract class LocationPaneUI extends ComponentUI {

	public static final String RESULT_KEY = "LocationPane.result";
	public static final String RESULT_COMMIT = "commit";
	public static final String RESULT_CANCEL = "cancel";

	protected LocationPane locationPane;
	protected LocationBrowser browser;
	protected JButton commitButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
	protected JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==commitButton) {
				if(commitButtonPressed())
					finish(RESULT_COMMIT);
			} else {
				finish(RESULT_CANCEL);
			}
		}
	};

	ChangeListener historyListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateCommitButton();
		}
	};

	public LocationPaneUI(LocationPane locationPane) {
		this.locationPane = locationPane;
		browser = new LocationBrowser(locationPane.getLocationHistory(), locationPane.getSelectionModel(), locationPane.getGraphicCache());
		browser.setUI(new TileLocationBrowserUI(browser));
	}

	private void finish(String result) {
		locationPane.putClientProperty(RESULT_KEY, result);
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		if(w instanceof Dialog)
			w.setVisible(false);
	}

	/**
	 * Called when the commit button is pressed.
	 * @return whether the pane's work is done: here, whether a location shows.
	 */
	protected boolean commitButtonPressed() {
		return locationPane.getLocationHistory().getLocation()!=null;
	}

	/** Enables the commit button when a location is shown. */
	protected void updateCommitButton() {
		commitButton.setEnabled(locationPane.getLocationHistory().getLocation()!=null);
	}

	public void installUI(JComponent c) {
		locationPane.putClientProperty(RESULT_KEY, null);
		commitButton.addActionListener(buttonListener);
		cancelButton.addActionListener(buttonListener);
		locationPane.getLocationHistory().addChangeListener(historyListener);
		installGUI(c);
		if(locationPane.getLocationHistory().getLocation()==null)
			locationPane.getLocationHistory().append(getDefaultDirectory());
		updateCommitButton();
	}

	public void uninstallUI(JComponent c) {
		commitButton.removeActionListener(buttonListener);
		cancelButton.removeActionListener(buttonListener);
		locationPane.getLocationHistory().removeChangeListener(historyListener);
		c.removeAll();
	}

	/** Adds the controls of this UI to the pane. */
	protected abstract void installGUI(JComponent c);

	/**
	 * Asks the user for the name of a new folder in the current location.
	 * @return the name, or null if no folder should be made.
	 */
	protected abstract String getNewFolderName();

	/** The location the pane shows first. */
	public abstract IOLocation getDefaultDirectory();

	/**
	 * Adds to a vector a location and then its parents up to the root, each as soon as it is
	 * known: the parents are looked up on this thread, not on the event dispatch thread.
	 */
	protected static class LoadPathThread extends Thread {
		IOLocation location;
		WatchableVector dest;

		public LoadPathThread(IOLocation location, WatchableVector dest) {
			super("LoadPathThread");
			this.location = location;
			this.dest = dest;
		}

		public void run() {
			IOLocation loc = location;
			while(loc!=null) {
				dest.add(loc);
				loc = loc.getParent();
			}
		}
	}
}
