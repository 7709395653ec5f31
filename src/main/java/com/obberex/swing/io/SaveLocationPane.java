package com.obberex.swing.io;

import com.obberex.plaf.BasicSaveLocationPaneUI;
import com.obberex.plaf.LocationPaneUI;
import com.t4l.error.ErrorManager;

import java.awt.Window;
import java.io.IOException;

import javax.swing.JComponent;

/**
 * A pane for picking where to save: a folder, and a name with a suffix. The pane may save a
 * folder instead of a file (see setDirectory), and may show an accessory.
 */
public class SaveLocationPane extends LocationPane
{
	private static final long serialVersionUID = 1L;

	String saveName = "";

	JComponent accessory;

	public SaveLocationPane()
	{
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
	}

	public SaveLocationPane(LocationHistory history, IOSelectionModel selectionModel, GraphicCache graphicCache)
	{
		super(history, selectionModel, graphicCache);
	}

	public LocationPaneUI getLocationPaneUI()
	{
		return (LocationPaneUI) ui;
	}

	/** The name offered for the new file, without its suffix. Fires "saveName". */
	public void setSaveName(String name)
	{
		String old = saveName;
		saveName = name;
		firePropertyChange("saveName", old, name);
	}

	public String getSaveName()
	{
		return saveName;
	}

	/**
	 * The suffix the saved file gets, without the dot; null or "" for none. It is the "suffix"
	 * client property, so setting either fires "suffix".
	 */
	public void setSuffix(String suffix)
	{
		putClientProperty("suffix", suffix);
	}

	public String getSuffix()
	{
		return (String) getClientProperty("suffix");
	}

	/** A component shown with the pane, or null. Fires "accessory". */
	public void setAccessory(JComponent c)
	{
		JComponent old = accessory;
		accessory = c;
		firePropertyChange("accessory", old, c);
	}

	public JComponent getAccessory()
	{
		return accessory;
	}

	/**
	 * Returns the location to save to, or null if the user cancelled.
	 */
	public IOLocation showDialog(Window parent, String title)
	{
		if (!showDialogAndWait(parent, title)) return null;
		try
		{
			return ((BasicSaveLocationPaneUI) ui).getSaveLocation();
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			throw new RuntimeException(e);
		}
	}
}
