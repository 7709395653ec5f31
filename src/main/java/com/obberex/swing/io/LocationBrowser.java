package com.obberex.swing.io;

import com.obberex.plaf.LocationBrowserUI;
import com.obberex.swing.BasicCancellable;
import com.obberex.util.WatchableVector;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the children of the current location of a history. It shares the history, selection
 * and icon cache of the pane it sits in; its look is left to its LocationBrowserUI.
 * <p>The children are listed on a thread of their own into the list model, which a move to
 * another location empties and refills.
 */
public class LocationBrowser extends JComponent
{
	private static final long serialVersionUID = 1L;

	protected final LocationHistory history;

	protected final IOSelectionModel selectionModel;

	protected final GraphicCache graphicCache;

	final WatchableVector children = new WatchableVector();

	BasicCancellable listing;

	ChangeListener historyListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			refresh(false, true);
		}
	};

	public LocationBrowser(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache)
	{
		this.history = history;
		this.selectionModel = selectionModel;
		this.graphicCache = graphicCache;
		history.addChangeListener(historyListener);
		refresh(false, true);
	}

	public LocationHistory getLocationHistory()
	{
		return history;
	}

	public IOSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	public GraphicCache getGraphicCache()
	{
		return graphicCache;
	}

	/** The children of the current location, as far as they are listed. */
	public ListModel getListModel()
	{
		return children;
	}

	/**
	 * @param clearIcons whether the icons are looked up again
	 * @param relist whether the children are listed again
	 */
	public synchronized void refresh(boolean clearIcons, boolean relist)
	{
		if (clearIcons) graphicCache.clear();
		if (!relist) return;
		if (listing != null) listing.cancel();
		children.clear();
		final IOLocation loc = history.getLocation();
		if (loc == null) return;
		final BasicCancellable cancellable = new BasicCancellable();
		listing = cancellable;
		Thread thread = new Thread("Listing " + loc.getName())
		{
			public void run()
			{
				WatchableVector found = new WatchableVector();
				loc.listChildren(found, cancellable);
				synchronized (LocationBrowser.this)
				{
					if (!cancellable.isCancelled()) children.addAll(found);
				}
				cancellable.finish();
			}
		};
		thread.start();
	}

	public void setUI(LocationBrowserUI ui)
	{
		super.setUI(ui);
	}

	public LocationBrowserUI getUI()
	{
		return (LocationBrowserUI) ui;
	}
}
