package com.obberex.swing.io;

import com.obberex.plaf.LocationPaneUI;

import java.awt.Event;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A component for browsing locations: its history, its selection and its icon cache. The
 * look is left to its LocationPaneUI.
 * <p>In a dialog (see showDialogAndWait) the UI ends the dialog by setting the client property
 * LocationPaneUI.RESULT_KEY and hiding the dialog.
 */
public abstract class LocationPane extends JComponent
{
	private static final long serialVersionUID = 1L;

	public static final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

	public static final KeyStroke commandPeriodKey = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, Event.META_MASK);

	protected final LocationHistory history;

	protected final IOSelectionModel selectionModel;

	protected final GraphicCache graphicCache;

	boolean directory = false;

	public LocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache)
	{
		this.history = history;
		this.selectionModel = selectionModel;
		this.graphicCache = graphicCache;
		updateUI();
	}

	/** Whether folders rather than files are picked. Fires "directory". */
	public void setDirectory(boolean b)
	{
		boolean old = directory;
		directory = b;
		firePropertyChange("directory", old, b);
	}

	public boolean isDirectory()
	{
		return directory;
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

	public void setUI(LocationPaneUI ui)
	{
		super.setUI(ui);
	}

	public abstract LocationPaneUI getLocationPaneUI();

	/**
	 * Shows this pane in a modal dialog, and returns whether the UI ended it by committing
	 * (see LocationPaneUI.RESULT_KEY).
	 */
	protected boolean showDialogAndWait(Window parent, String title)
	{
		putClientProperty(LocationPaneUI.RESULT_KEY, null);
		JDialog dialog = new JDialog(parent, title, JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		dialog.getContentPane().add(this);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		dialog.getContentPane().remove(this);
		dialog.dispose();
		return LocationPaneUI.RESULT_COMMIT.equals(getClientProperty(LocationPaneUI.RESULT_KEY));
	}
}
