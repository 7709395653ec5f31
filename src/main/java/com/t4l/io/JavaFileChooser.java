package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * The Swing file chooser. It remembers when showing it failed, so that MiscFileDialog makes a
 * new one.
 */
public class JavaFileChooser extends JFileChooser implements IFileChooser
{
	private static final long serialVersionUID = 1L;

	boolean hadError = false;

	public JavaFileChooser(FileSystemView fsv)
	{
		super(fsv);
	}

	public int showDialog(Component parent, String approveButtonText) throws HeadlessException
	{
		try
		{
			return super.showDialog(parent, approveButtonText);
		}
		catch (RuntimeException e)
		{
			hadError = true;
			throw e;
		}
	}

	public boolean hasHadError()
	{
		return hadError;
	}
}
