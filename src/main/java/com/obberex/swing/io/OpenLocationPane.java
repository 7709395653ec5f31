package com.obberex.swing.io;

import com.obberex.plaf.LocationPaneUI;

import java.awt.Window;

/**
 * A pane for picking locations to open.
 */
public class OpenLocationPane extends LocationPane
{
	private static final long serialVersionUID = 1L;

	public OpenLocationPane(boolean multipleSelection)
	{
		this(new LocationHistory(), new IOSelectionModel(multipleSelection), new GraphicCache());
	}

	public OpenLocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache)
	{
		super(history, selectionModel, graphicCache);
	}

	public LocationPaneUI getLocationPaneUI()
	{
		return (LocationPaneUI) ui;
	}

	/**
	 * Returns the locations picked: the selection, or else the location shown. None if the
	 * user cancelled.
	 */
	public IOLocation[] showDialog(Window parent, String title)
	{
		if (!showDialogAndWait(parent, title)) return new IOLocation[0];
		IOLocation[] selection = selectionModel.getSelection();
		if (selection.length > 0) return selection;
		IOLocation loc = history.getLocation();
		if (loc == null) return new IOLocation[0];
		return new IOLocation[] { loc };
	}
}
