package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * The file chooser calls MiscFileDialog makes, so that a platform chooser can stand in for a
 * JFileChooser. The methods are those of JFileChooser.
 */
public interface IFileChooser
{
	public void putClientProperty(Object key, Object value);

	public void updateUI();

	public void setLocale(java.util.Locale l);

	public FileChooserUI getUI();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void setDialogTitle(String title);

	public void setFileSelectionMode(int mode);

	public File getCurrentDirectory();

	public void setCurrentDirectory(File dir);

	public void rescanCurrentDirectory();

	public void resetChoosableFileFilters();

	public FileFilter getAcceptAllFileFilter();

	public void setFileFilter(FileFilter filter);

	public File getSelectedFile();

	public void setSelectedFile(File file);

	public void setSelectedFiles(File[] files);

	public int showOpenDialog(Component parent) throws HeadlessException;

	public int showSaveDialog(Component parent) throws HeadlessException;

	/** Whether the chooser failed while it was shown, and should be replaced. */
	public boolean hasHadError();
}
