package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class MiscFileDialog
{
	/**
	 * Are we ignoring the special folders?  This is true on Windows if any
	 * of the special folders is a UNC path.  The file chooser dialogs then
	 * leave the special folders and default directories alone.
	 */
	static boolean ignoreSpecialFolders;
	
	// initialize whether we are ignoring the special folders.
	static {
		ignoreSpecialFolders = false;
		// The Java literal "\\\\" is two backslashes, the UNC prefix. A missing folder is null and
		// counts as no match.
		if (OSTricks.usingWindows && 
				((indexOf(SystemConfiguration.mydocuments, "\\\\") != -1)
				|| (indexOf(SystemConfiguration.desktop, "\\\\") != -1)
				|| (indexOf(SystemConfiguration.mypictures, "\\\\") != -1)
				|| (indexOf(SystemConfiguration.myvideos, "\\\\") != -1)
				|| (indexOf(SystemConfiguration.mymusic, "\\\\") != -1)
				|| (indexOf(SystemConfiguration.myrecentdocuments, "\\\\") != -1)))
		{
			ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
	    	ErrorManager.printOnce("  My Documents: " + SystemConfiguration.mydocuments);
	    	ErrorManager.printOnce("  Desktop: " + SystemConfiguration.desktop);
	    	ErrorManager.printOnce("  My Pictures: " + SystemConfiguration.mypictures);
	    	ErrorManager.printOnce("  My Videos: " + SystemConfiguration.myvideos);
	    	ErrorManager.printOnce("  My Music: " + SystemConfiguration.mymusic);
	    	ErrorManager.printOnce("  My Recent Documents: " + SystemConfiguration.myrecentdocuments);
			
			ignoreSpecialFolders = true;
		}
		
		// Static initializers run in textual order, so this block fills the table before the
		// declaration further down is reached. Giving that declaration an initializer would wipe
		// the entries added here.
		directories = new Hashtable();
		// Default directories are keyed by dialog title, so every dialog with the same title
		// reopens in the last folder chosen through it.
		setDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle"), 
				new File(SystemConfiguration.mydocuments));
		if (SystemConfiguration.myvideos != null)
			setDefaultDirectory(Strings.Get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
	}
	
    /**
     * Null-safe indexOf: a null string gives -1, as if there were no match.
     */
    private static int indexOf(String string, String substring)
    {
    	if (string == null)
    		return -1;
    	return string.indexOf(substring);
    }
    
	static Hashtable directories;
	
	public static void setDefaultDirectory(Object key, File value)
	{
		// Null keys and values are skipped because Hashtable throws on them.
		if (key == null || value == null)
			return;
		directories.put(key, value);
	}
	
	public static File getDefaultDirectory(Object key)
	{
		// Callers mostly pass a dialog title. A title never stored gives null.
		Object obj = directories.get(key);
		if (obj instanceof File)
			return (File) obj;
		return null;
	}
	
	static FileDialog defaultDialog;
	
	private static Hashtable fileDialogTable;
	
	/**
	 * Checks for missing files and warns the user if needed.
	 * Use this if you require that the user have certain files before your
	 * application will work properly.
	 * 
	 * @param frame the application frame to display the warning dialog on.
	 * @param applicationName the name of the application to use in the dialog.
	 * @param requiredFolders the array of essential resource items to check for.
	 */
	public static void showMissingFilesDialog(Frame frame, final String applicationName,
			final String[] requiredFolders)
	{
		// The check runs through StartupDialogManager rather than directly.
		StartupDialogManager.runDialog(new Runnable() {
			public void run() {
				File[] file = new File[requiredFolders.length];
		    	int missingCtr = 0;
		    	int emptyFolders = 0;
		    	for (int i = 0; i < file.length; i++)
		    	{
		    		file[i] = MiscIO.findFile(requiredFolders[i], (PrintStream) null);
		    		if (file[i] != null)
		    		{
		    			// A path that exists but is not a directory counts as missing.
		    			if (!file[i].isDirectory())
		    				file[i] = null;
		    			else
		    			{
		    				int ctr = 0;
		    				
		    				File[] children = file[i].listFiles();
		    				for (int c = 0; children != null && c < children.length; c++)
		    				{
		    					// Hidden entries do not count, so a folder holding only hidden
		    					// files counts as empty.
		    					if (!children[c].isHidden())
		    						ctr++;
		    				}
		    				
		    				if (ctr == 0)
		    					emptyFolders++;
		    			}
		    		}
		    		
		    		if (file[i] == null)
		    			missingCtr++;
		    	}
		    	
		    	// Missing resources take precedence: the empty-folder warning shows only when
		    	// nothing is missing.
		    	if (missingCtr > 0)
		    	{
		    		MessageDialog.showWarningDialog(frame, 
		    				applicationName + Strings.Get("IO.MissingResourcesError"),
		    				"missingResources");
		    	}
		    	else if (emptyFolders > 0)
		    	{
		    		MessageDialog.showWarningDialog(frame, 
		    				applicationName + Strings.Get("IO.EmptyResourcesError"),
		    				"emptyResources");
		    	}
			}
		});
	}
	
	/**
	 * Retrieves the FileDialog for a given host.
	 * One FileDialog is created and cached per host window; a null host
	 * shares a single default dialog.  The mode, title and locale are
	 * updated on every call.
	 * 
	 * @param host who owns the dialog.
	 * @param mode FileDialog.LOAD or FileDialog.SAVE , depending
	 * on whether we are opening a file or saving one.
	 * @param title the title of the dialog.
	 * @return the FileDialog for the host.
	 * @throws IllegalArgumentException if the host is neither a Frame nor a Dialog.
	 */
	public static FileDialog getFileDialog(Window host, int mode, String title)
	{
		if (fileDialogTable == null)
			fileDialogTable = new Hashtable();
		
		FileDialog dialog = null;
		if (host != null)
			dialog = (FileDialog) fileDialogTable.get(host);
		if (dialog == null)
		{
			if (host == null)
			{
				// A null host shares one dialog owned by an invisible Frame that is created once.
				if (defaultDialog == null)
					defaultDialog = new FileDialog(new Frame());
				dialog = defaultDialog;
			}
			else
			{
				if (host instanceof Frame || host == null)
					dialog = new FileDialog((Frame) host);
				else if (host instanceof Dialog)
					dialog = new FileDialog((Dialog) host);
				else
					throw new IllegalArgumentException("unsupported host type: " +
							host.getClass().getName());
				// Each host keeps its own cached dialog, and the table holds the host as key for
				// as long as the class lives.
				fileDialogTable.put(host, dialog);
			}
		}
		
		// The dialog may be a cached one from an earlier call, so mode, title and locale are reset
		// every time.
		dialog.setMode(mode);
		dialog.setTitle(title);
		dialog.setLocale(Strings.GetLocale());
		return dialog;
	}
	
	/**
	 * The chooser is shared between calls. Selecting this empty file clears a selection left from
	 * the previous use.
	 */
	private static File nullfile = new File("");
	private static File[] nullfiles = new File[] { nullfile };
	
	/**
	 * Lets you open a file.
	 *
	 * @param f the file to use as the default opened file.
	 * @param host the window the modal dialog host belongs to.
	 * @param filter the filename filter that indicates what files to open.
	 * @param description the description of the filter, used when the
	 * 			filter is not already a FileFilter.
	 * @return the opened file or null if no file was picked.
	 */
	public static File openFileDialog(File f, Window host,
			FilenameFilter filter, String description)
	{
		return openFileDialog(f,host,filter,Strings.Get("IO.DefaultOpenFileDialogTitle"),description);
	}

	/**
	 * Lets you open a file.
	 *
	 * @param f the file to use as the default opened file.
	 * @param host the window the modal dialog host belongs to.
	 * @param filter the filename filter that indicates what files to open.
	 * @param title the title to use on the modal dialog that appears.
	 * @param description the description of the filter, used when the
	 * 			filter is not already a FileFilter.
	 * @return the opened file or null if no file was picked.
	 */
	public static File openFileDialog(File f, Window host,
			FilenameFilter filter, String title, String description)
	{
		if (title == null)
			title = Strings.Get("IO.DefaultOpenFileDialogTitle");
		
		File defaultDirectory = getDefaultDirectory(title);
		if (defaultDirectory == null)
		{
			defaultDirectory = new File(SystemConfiguration.mydocuments);
		}
		
		// Called before and, in the finally block, after the dialog, so the frame refreshes its
		// controls around the modal session.
		updateControls(host);
		
		try
		{
			if (OSTricks.usingWindows || OSTricks.usingLinux)
			{
				IFileChooser dialog = getStaticFileChooser();
				// setSpecialFoldersReadOnly(true) is paired with the false call after the dialog
				// closes.
				dialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
				if (!ignoreSpecialFolders)
					MiscIO.setSpecialFoldersReadOnly(true);
				dialog.updateUI();
				dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
				dialog.setDialogTitle(title);
				
				if (!ignoreSpecialFolders && defaultDirectory != null)
					dialog.setCurrentDirectory(defaultDirectory);
				
				Dimension d = null;
				// The image preview accessory widens the chooser. The width is cut by half the
				// preview width here and restored at close. d is set only in this branch, and the
				// restore uses the same test.
				if (dialog instanceof JavaFileChooser)
				{
					((JavaFileChooser) dialog).setAccessory(new JFileChooserImagePreview(dialog));
					d = (Dimension) ((JavaFileChooser) dialog).getSize().clone();
					((JavaFileChooser) dialog).setSize(
							new Dimension(d.width - JFileChooserImagePreview.width/2, d.height));
				}
				dialog.setDialogTitle(title);
				dialog.rescanCurrentDirectory();
				// Filters from the previous use of the shared chooser are dropped before this
				// call's filter is set.
				dialog.resetChoosableFileFilters();
				if (filter == null)
				{
					dialog.setFileFilter(dialog.getAcceptAllFileFilter());
				}
				else
				{
					if (!(filter instanceof FileFilter))
						filter = new SimpleFileFilter(filter, description);
					dialog.setFileFilter((FileFilter) filter);
				}
				
				// A given file's parent overrides the remembered default directory.
				if (f != null && f.getParent() != null)
				{
					dialog.setCurrentDirectory(f.getParentFile());
				}
				if (f == null)
				{
					dialog.setSelectedFile(nullfile);
					dialog.setSelectedFiles(nullfiles);
				}
				else
					dialog.setSelectedFile(f);
				
				int response = dialog.showOpenDialog(host);
				if (!ignoreSpecialFolders)
					MiscIO.setSpecialFoldersReadOnly(false);
				
				if (dialog instanceof JavaFileChooser)
				{
					((JavaFileChooser)dialog).setAccessory(null);
					((JavaFileChooser) dialog).setSize(
							new Dimension(d.width, d.height));
				}
							
				
				// Any response other than CANCEL_OPTION with a selection is treated as a pick.
				if (dialog.getSelectedFile() != null && response != JFileChooser.CANCEL_OPTION)
				{
					File file = dialog.getSelectedFile();
					if (!file.exists())
					{
						// Choice 1 reopens the dialog with the same arguments; any other choice
						// returns null.
						int i = MessageDialog.showQuestionDialog(host, 
								Strings.Get("IO.MissingFileError", file.getName()),
								MessageDialog.NO_YES_OPTIONS);
						
	
						if (i == 1)
							return openFileDialog(f, host, filter, title, description);
						return null;
					}
					else
					{
						// Recheck that the selected file is accepted by the filter.
						if (filter != null 
								&& !filter.accept(file.getParentFile(), file.getName()))
						{
							int i = MessageDialog.showQuestionDialog(host, 
									Strings.Get("IO.UnsupportedFileError1") + 
									file.getName()  + 
									Strings.Get("IO.UnsupportedFileError2"),
									MessageDialog.NO_YES_OPTIONS);
							
		
							if (i == 1)
								return openFileDialog(f, host, filter, title, description);
							return null;
							
						}
					}
					
					// Only a successful pick updates the remembered directory for this title.
					setDefaultDirectory(title, file.getParentFile());
					return file;
				}
			}
			else
			{
				FileDialog dialog = getFileDialog(host, FileDialog.LOAD, title);
				dialog.setFilenameFilter(filter);
				
				dialog.setDirectory(defaultDirectory.getAbsolutePath());
				
				if (f != null && f.getParent() != null)
				{
					dialog.setDirectory(f.getParent());
					
				}
				
				if (f != null)
					dialog.setFile(f.getName());
				dialog.setMode(FileDialog.LOAD);
				dialog.pack();
				
				
				// center the dialog and queue a foremost-window lookup
				// before showing it.
				WindowManager.centerWindow(dialog);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() 
					{
						WindowManager.getForemostWindow();
					}
				});
				dialog.show();
				
				// A null file name means the dialog was dismissed.
				if (dialog.getFile() == null)
					return null;
				
				
				
				// Plain concatenation with no separator added, unlike the save path.
				File file = new File(dialog.getDirectory() + dialog.getFile());
				if (file.isDirectory())
				{
					int i = MessageDialog.showQuestionDialog(host, 
							Strings.Get("IO.UnsupportedFileError1") + 
							file.getName()  + 
							Strings.Get("IO.UnsupportedFileError2"),
							MessageDialog.NO_YES_OPTIONS);
					

					if (i == 1)
						return openFileDialog(f, host, filter, title, description);
					return null;
				}
				else
				{
					setDefaultDirectory(title, file.getParentFile());
					return file;
				}
			}
		
			// Reached when the Swing chooser was cancelled or returned no selection.
			return null;

		}
		finally
		{
			updateControls(host);
		}
	}
	private static void updateControls(final Window f)
	{
		if (f instanceof ApplicationFrame)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((ApplicationFrame) f).updateControls();
				}
			});
		}
	}
	
	
	public static File openFolderDialog(File f, Window host, 
			String title)
	{
		if (title == null)
			title = Strings.Get("IO.DefaultFolderChooserDialogTitle");
		IFileChooser dialog = getStaticFileChooser();

		dialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
		if (!ignoreSpecialFolders)
			MiscIO.setSpecialFoldersReadOnly(true);
		// updateUI is skipped on the Mac.
		if (!OSTricks.usingMac)
			dialog.updateUI();
		dialog.setDialogTitle(title);
		if (getDefaultDirectory(title) != null)
		{
			System.out.println("Setting current directory to " + 
					getDefaultDirectory(title));
			dialog.setCurrentDirectory(getDefaultDirectory(title));
		}
		dialog.rescanCurrentDirectory();
		dialog.resetChoosableFileFilters();
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (f != null && f.getParent() != null)
		{
			System.out.println("Setting current directory to " 
					+ f.getParent());
			dialog.setCurrentDirectory(new File(f.getParent()));
		}
		// Even when f is given, the selection is cleared. f only supplies the starting directory.
		if (f == null)
		{
			dialog.setSelectedFile(nullfile);
			dialog.setSelectedFiles(nullfiles);
		}
		else
			dialog.setSelectedFile(nullfile);
			
		int response = JFileChooser.CANCEL_OPTION;
		// Any exception from the dialog is swallowed. response then stays CANCEL_OPTION and the
		// method returns null.
		try
		{
			response = dialog.showOpenDialog(host);
		}
		catch (Exception e)
		{}
		if (!ignoreSpecialFolders)
			MiscIO.setSpecialFoldersReadOnly(false);
		
		
		if (dialog.getSelectedFile() != null && response != JFileChooser.CANCEL_OPTION)
		{
			File file = dialog.getSelectedFile();
			if (file == null)
			{
				dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
				return null;
			}
			// A root directory has no parent, so the root itself is remembered.
			File parent = file.getParentFile();
			if (parent == null)
				parent = file;
			
			// The shared chooser is put back to FILES_ONLY only on this path. Every caller sets
			// its own mode before showing it.
			dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			setDefaultDirectory(title, parent);
			return file;
		}
		
		return null;
	}

	public static IFileChooser getJavaFileChooser()
	{
		// A one-element array carries the chooser out of the runnable, which runs on the event
		// dispatch thread. The true argument makes this call wait for it.
		final IFileChooser[] choosers = new IFileChooser[1];
		Runnable r = new Runnable() {
			public void run()
			{
				choosers[0] = new JavaFileChooser(FileSystemView.getFileSystemView());
				
			    // modify the "New Folder" button on Windows machines
			    // so that it checks if we can write to the folder we are
			    // currently in.  If not, just disable the folder change
			    // button.
			    if (OSTricks.usingWindows)
			    {
			    	// Every property change recomputes whether "New Folder" is enabled for the
			    	// current directory.
			    	choosers[0].addPropertyChangeListener(new PropertyChangeListener()
			    	{
			        public void propertyChange(PropertyChangeEvent e) 
			        {
			        	// on any property change, enable "New Folder" only if the
			        	// current directory is writable or is a special folder.
			        	e.getPropertyName();
			        	String cd = choosers[0].getCurrentDirectory().getPath();
			        	{
			        		// see if our current directory is writable or not
			        		File file = new File(cd);
			        		boolean canWrite = file.canWrite();
			        		if (canWrite)
			        		{
			        			// reportedPaths records each path once, so the message below
			        			// prints at most once per path.
			        			if (!reportedPaths.contains(cd))
			        				reportedPaths.add(cd);
			        		}
			        		else
			        		{
			        			// Special folders can report canWrite false and still be written
			        			// to. They are compared by exact path string.
			        			canWrite = cd.equals(SystemConfiguration.desktop) 
			        						|| cd.equals(SystemConfiguration.mydocuments)
			        						|| cd.equals(SystemConfiguration.myrecentdocuments)
			        						|| cd.equals(SystemConfiguration.mypictures)
			        						|| cd.equals(SystemConfiguration.mymusic);
			        			if (canWrite)
			        			{
			        				if (!reportedPaths.contains(cd))
			        				{
				        				reportedPaths.add(cd);
				        				System.out.println("MiscIO: The path \""+cd+"\" "
				        						+ "can't be written to, but it "
				        						+ "was either My Documents or "
				        						+ "Desktop, so I set canWrite to true.");
			        				}
			        			}
			        			else
			        			{
			        				if (!reportedPaths.contains(cd))
			        					reportedPaths.add(cd);
			        			}
			        		}
			        	
			        		
			        		FileChooserUI fcUI = choosers[0].getUI();
			        		if (fcUI instanceof BasicFileChooserUI)
			        		{
			        			BasicFileChooserUI fileChooserUI =
			        				(BasicFileChooserUI)fcUI;

			        			fileChooserUI.getNewFolderAction().setEnabled(canWrite);
			        		}
			        	}
			        }
			    	});
			    }
			}
		};
		try
		{
			// Any failure is logged and rethrown as a RuntimeException that carries only the
			// message.
			MiscAWT.runInEventDispatchThread(true, r);
		}
		catch (Throwable t)
		{
			ErrorManager.println(t);
			throw new RuntimeException(t.getMessage());
		}
		return choosers[0];
	}
		
	private static IFileChooser _fileChooser = null;
	protected static IFileChooser getStaticFileChooser()
	{	
		// Must be called on the event dispatch thread; otherwise it throws IllegalStateException.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
		
		// A chooser that has reported an error is discarded and rebuilt on the next call.
		if (_fileChooser != null && _fileChooser.hasHadError())
		{
			System.out.println("MiscIO: Error in filechooser; regenerating.");
			_fileChooser = null;
		}
		
		if (_fileChooser == null)
		{
			// The Vista chooser is loaded by name. If loading fails, the error is logged and the
			// Java chooser is used instead. Setting the roaming preference
			// "ignoreVistaFileChooser" skips it.
			if (OSTricks.usingVistaOrLater 
						&& false == PreferenceManager.roaming.getBoolean("ignoreVistaFileChooser", false))
			{			
				try
				{
					Class chooserClass = Class.forName("com.t4l.io.VistaFileChooser");
					_fileChooser = (IFileChooser) chooserClass.newInstance();
				}
				catch (Throwable t)
				{
					ErrorManager.println(t);
				}
			}
			if (_fileChooser == null)
				_fileChooser = getJavaFileChooser();
		}
		return _fileChooser;
	}
	
	/**
	 * Save file dialog.
	 * @param f the file that appears as the default save file.
	 * @param host the window that owns the dialog.
	 * @param name the filename of the default file that appears for saving.
	 * @param defaultSuffix the default suffix for the file to save as.
	 * @return the file to replace or null if no file was picked to replace.
	 */
	public static File saveFileDialog(File f, Window host, 
			String name, String defaultSuffix)
	{
		return saveFileDialog(f, host, Strings.Get("IO.DefaultSaveFileDialogTitle"), 
				name, defaultSuffix);
	}
	public static File saveFileDialog(File f, Window host,
			String title, String name, String defaultSuffix)
	{
		return saveFileDialog(f, host, title, name, defaultSuffix, false);
	}
	public static File saveFolderDialog(File f, Window host,
			String title, String name)
	{
		return saveFileDialog(f, host, title, name, "", true);
	}
	/**
	 * Save file dialog.
	 * @param f the file that appears as the default save file.
	 * @param host the window that owns the dialog.
	 * @param title the title of the dialog.
	 * @param name the filename of the default file that appears for saving.
	 * @param defaultSuffix the default suffix for the file to save as.
	 * @param folderDialog whether a folder is chosen instead of a file.
	 * @return the file to replace or null if no file was picked to replace.
	 */
	public static File saveFileDialog(File f, Window host, 
			String title, String name, String defaultSuffix,
			boolean folderDialog)
	{
		boolean needsToAsk = true;
		
		String directory;
		File dialogDirectory;
		String path;

		if (OSTricks.usingWindows || OSTricks.usingLinux)
		{
			IFileChooser dialog = getStaticFileChooser();
			// On Windows 7 or later, folder saves use a new Java chooser built for this call
			// instead of the shared one.
			if (folderDialog && OSTricks.usingWindows7OrLater)
			{
				dialog = getJavaFileChooser();
			}

			dialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(true);
			dialog.updateUI();
			if (folderDialog)
				dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			else
				dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			dialog.setDialogTitle(title);

			if (!ignoreSpecialFolders)
			{
				if (getDefaultDirectory(title) != null)
					dialog.setCurrentDirectory(getDefaultDirectory(title));
				else
					dialog.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
			}
			dialog.resetChoosableFileFilters();
			
			if (!ignoreSpecialFolders && f != null && f.getParent() != null)
			{
				try {
					dialog.setCurrentDirectory(new File(f.getParent()));
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			if (f == null)
			{
				dialog.setSelectedFile(nullfile);
				dialog.setSelectedFiles(nullfiles);
			}
			else
				dialog.setSelectedFile(f);
			
					
			// A non-blank name replaces the selection taken from f, placed in the chooser's
			// current directory.
			if (name != null && name.trim().length() > 0)
			{
				dialog.setSelectedFile(new File(
						dialog.getCurrentDirectory() +
						File.separator +
						name));
			}
			dialog.rescanCurrentDirectory();
			
			
			int response = dialog.showSaveDialog(host);
			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(false);

			if (dialog.getSelectedFile() != null && response != JFileChooser.CANCEL_OPTION)
			{
				directory = dialog.getSelectedFile().getParent();
				
				dialogDirectory = dialog.getCurrentDirectory();
				path = dialog.getSelectedFile().getAbsolutePath();
				// The Swing path always asks before replacing an existing file.
				needsToAsk = true;
				if (folderDialog)
					dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}
			else
				return null;
		}
		else
		{
			FileDialog dialog = getFileDialog(host, FileDialog.SAVE, title);
			if (getDefaultDirectory(title) != null)
				dialog.setDirectory(getDefaultDirectory(title).getAbsolutePath());
			else
				dialog.setDirectory(SystemConfiguration.mydocuments);
			
			if (f != null && f.getParent() != null)
			{
				dialog.setDirectory(f.getParent());
			}
			
			if (f != null)
				dialog.setFile(f.getName());
			
					
			if (name != null && name.trim().length() > 0)
			dialog.setFile(name);
			
			
			// center the dialog and queue a foremost-window lookup
			// before showing it.
			WindowManager.centerWindow(dialog);
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					WindowManager.getForemostWindow();
				}
			});
			
			dialog.show();
			
			if (dialog.getFile() == null)
				return null;
			
			directory = dialog.getDirectory();
			dialogDirectory = new File(directory);
			if (directory == null)
				directory = "";
			
			directory += File.separatorChar;
			
			path = directory + dialog.getFile();
			
			if (dialog.getFile() == null)
				path = directory + "Untitled";
			// The cached FileDialog is left showing "Untitled" for its next use.
			dialog.setFile("Untitled");
			// The FileDialog path asks about replacing only if a suffix is appended below or the
			// file is not writable.
			needsToAsk = false;
		}
		
		
		String originalPath = path;

		// The suffix check ignores case: "report.TXT" with suffix "txt" stays as it is. Appending
		// changes the name the user confirmed, so replacement is asked again.
		if (defaultSuffix != null && defaultSuffix.length() > 0 
				&& !path.toLowerCase().endsWith("." + (defaultSuffix.toLowerCase())))
		{
			needsToAsk = true;
			path = path + "." + (defaultSuffix);
		}
		
		File newFile = new File(path);
		
		boolean dirCanWrite = MiscIO.canWrite(newFile);
		if (OSTricks.usingWindows && !dirCanWrite)
		{
			// Same special-folder exception as in the chooser listener: an exact string match
			// counts as writable.
			dirCanWrite = directory != null && (directory.equals(SystemConfiguration.desktop) 
						|| directory.equals(SystemConfiguration.mydocuments)
						|| directory.equals(SystemConfiguration.myrecentdocuments)
						|| directory.equals(SystemConfiguration.mypictures)
						|| directory.equals(SystemConfiguration.mymusic));
		}
		
		// reject names like "subfolder/file.txt": if the new file lies in a
		// directory underneath the dialog directory, it is not permitted.
		
		boolean containsFileSeparators = false;
		String dialogPath = dialogDirectory.getAbsolutePath();
		String relativePath = newFile.getAbsolutePath();
		// Example: dialog directory "C:\Docs" and file "C:\Docs\sub\a.txt" give "sub\a.txt". It
		// contains a separator, so the name is rejected. The test is only a string prefix on
		// absolute paths.
		if (relativePath.indexOf(dialogPath) == 0)
		{
			relativePath = relativePath.substring(dialogPath.length());
			if (relativePath.length() > 0)
			{
				if (relativePath.charAt(0) == File.separatorChar)
					relativePath = relativePath.substring(1);
			}
			if (relativePath.indexOf(File.separator) >= 0)
			{
				containsFileSeparators = true;
			}
		}
		
		
		if (!dirCanWrite || !MiscIO.isValidFileName(newFile) || containsFileSeparators)
		{
			String choiceString;
			if (containsFileSeparators)
				choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
			else if (directory == null)
				choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", originalPath);
			else if (!dirCanWrite)
				choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
			else
				choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
			
			// Choice 1 reopens the dialog with the original arguments; any other choice returns
			// null.
			int choice = MessageDialog.showWarningDialog(host, 
					choiceString, 
					MessageDialog.CANCEL_OK_OPTIONS);
			// Waits 100 ms before returning, only on Mac OS X 10.3 (getOS() is MAC_10_3). An interrupted
			// sleep falls back to a yield.
			if (OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) {
					Thread.yield();
				}
			}
			if (choice == 1)
				return saveFileDialog(f, host, title, name, defaultSuffix, folderDialog);
			return null;
		}
		else
		{
		// False for a file that does not exist. It is only used below when the file exists.
		boolean canWrite = exists(newFile) && (newFile.canWrite()) && !MiscIO.isFileLocked(newFile, true);
		
		
			if (exists(newFile) && (needsToAsk || !canWrite))
			{
				if (!canWrite)
				{
					int choice = MessageDialog.showWarningDialog(host,
							Strings.Get("IO.ReplaceFileErrorMessage1") +
							newFile.getName() +
							Strings.Get("IO.ReplaceFileErrorMessage2"),
							MessageDialog.CANCEL_OK_OPTIONS);
					// Reopens with the rejected file as both default file and name, so the user
					// can edit it.
					if (choice == 1)
						return saveFileDialog(newFile, host, title, 
								newFile.getName(), defaultSuffix, folderDialog);
					return null;
				}
				String choiceString = 
					Strings.Get("IO.ReplaceFileMessage1") +
					newFile.getName() +
					Strings.Get("IO.ReplaceFileMessage2");
				
				if (folderDialog)
				{
					choiceString = 
						Strings.Get("IO.ReplaceFolderMessage1") +
						newFile.getName() +
						Strings.Get("IO.ReplaceFolderMessage2");
				}
				int choice = MessageDialog.showQuestionDialog(host,
						choiceString,
						MessageDialog.CANCEL_NO_YES_OPTIONS,
						Strings.Get("IO.FilenameErrorTitle"));
				// Choice 0 or less cancels and 1 reopens. Any other value falls through and
				// accepts replacing the file.
				if (choice <= 0)
					return null;
				if (choice == 1)
					return saveFileDialog(newFile, host, title, 
							newFile.getName(), defaultSuffix, folderDialog);
					
			}
			File parent;
			// remember the chosen directory for this title
			try {
				parent = newFile.getParentFile();
				// A root directory has no parent, so it is remembered itself.
				if (parent == null && newFile.isDirectory())
					parent = newFile;
				if (parent != null)
					setDefaultDirectory(title, parent);
			} catch (Throwable t3) {}
			return newFile;
		}
	}

	public static boolean exists(File file)
	{
		if (file.exists())
			return true;
		return false;
	}
	
	/**
	 * Should we write the file specified?
	 * @param host the frame that owns any dialog shown.
	 * @param parentDirectory the directory to write into.
	 * @param name the name of the new file.
	 * @param folder whether the new file is a folder.
	 * @return
	 * 0 if write the file
	 * 1 if choose new file.
	 * 2 if cancel.
	 */
	public static int shouldWriteNewFile(Frame host, File parentDirectory, String name, boolean folder)
	{
		File newFile = new File(parentDirectory, name);
		
		boolean dirCanWrite = MiscIO.canWrite(newFile);
		String directory = parentDirectory.getAbsolutePath();
		if (OSTricks.usingWindows && !dirCanWrite)
		{
			dirCanWrite = directory.equals(SystemConfiguration.desktop) 
						|| directory.equals(SystemConfiguration.mydocuments)
						|| directory.equals(SystemConfiguration.myrecentdocuments)
						|| directory.equals(SystemConfiguration.mypictures)
						|| directory.equals(SystemConfiguration.mymusic);
		}
		
		boolean containsFileSeparators = false;

		String dialogPath = parentDirectory.getAbsolutePath();
		String relativePath = newFile.getAbsolutePath();
		// Same prefix test as in saveFileDialog. A name such as "sub/a.txt" is rejected.
		if (relativePath.indexOf(dialogPath) == 0)
		{
			relativePath = relativePath.substring(dialogPath.length());
			if (relativePath.length() > 0)
			{
				if (relativePath.charAt(0) == File.separatorChar)
					relativePath = relativePath.substring(1);
			}
			if (relativePath.indexOf(File.separator) >= 0)
			{
				containsFileSeparators = true;
			}
		}
		if (!dirCanWrite || !MiscIO.isValidFileName(newFile) || containsFileSeparators)
		{
			String choiceString;
			if (containsFileSeparators)
				choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", relativePath);
			else if (!dirCanWrite)
				choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
			else
				choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
			
			
			int choice = MessageDialog.showWarningDialog(host, 
					choiceString, 
					MessageDialog.CANCEL_OK_OPTIONS);
			if (OSTricks.usingMac && OSTricks.getOS() == OSTricks.MAC_10_3)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) {
					Thread.yield();
				}
			}
			if (choice == 1)
				return 1;
			return 2;
		}
		else
		{
			if (exists(newFile))
			{
				boolean canWrite = exists(newFile) && (newFile.canWrite()) && !MiscIO.isFileLocked(newFile, true);
				if (!canWrite)
				{
					int choice = MessageDialog.showWarningDialog(host,
							Strings.Get("IO.ReplaceFileErrorMessage1") +
							newFile.getName() +
							Strings.Get("IO.ReplaceFileErrorMessage2"),
							MessageDialog.CANCEL_OK_OPTIONS);
					if (choice == 1)
						return 1;
					return 2;
				}
				String choiceString = 
					Strings.Get("IO.ReplaceFileMessage1") +
					newFile.getName() +
					Strings.Get("IO.ReplaceFileMessage2");
				
				if (folder)
				{
					choiceString = 
						Strings.Get("IO.ReplaceFolderMessage1") +
						newFile.getName() +
						Strings.Get("IO.ReplaceFolderMessage2");
				}
				int choice = JOptionPane.showConfirmDialog(host,
						choiceString,
						Strings.Get("IO.FilenameErrorTitle"),						
						JOptionPane.YES_NO_CANCEL_OPTION);
				// YES means write (0), NO means choose again (1), and cancel or closing the dialog
				// means cancel (2).
				if (choice == JOptionPane.YES_OPTION)
					return 0;
				else if (choice == JOptionPane.NO_OPTION)
					return 1;
				else
					return 2;
			}
			return 0;
		}
	}
	
	/**
	 * Use this method when it is not possible to guarantee
	 * that a file is in it's original spot on the disk.
	 * This method asks the user to locate the file and uses
	 * the specified fileName as the prompt for the dialog.
	 * @param dialogHost dialog host.
	 * @param fileName the file name to use in the prompt.
	 * @return the file picked or null if no file was picked.
	 */
	public static File letUserLocateFile(Window dialogHost, String fileName)
	{
		// The filter is null, so any file can be picked.
		return openFileDialog(null, dialogHost, null, Strings.Get("IO.UseLocateFileMessage") + fileName + "\"", null);
	}


	private MiscFileDialog()
	{
	}

	/**
	 * Updates the string data being used and the default parameters
	 * for the file dialogs so that they reflect the new locale.
	 *
	 * @param l the new locale to use.
	 */
	public static void updateLocale(Locale l)
	{
		Strings.getDefaultStrings().setLocale(l);
		// getStaticFileChooser creates the shared chooser if none exists, so this check never
		// fails. Like that method, this must run on the event dispatch thread.
		if (getStaticFileChooser() != null)
			getStaticFileChooser().setLocale(l);
		if (defaultDialog != null)
			defaultDialog.setLocale(l);
	}

	/**
	 * Paths already seen by the New Folder listener; entries are only ever added.
	 */
	static Vector reportedPaths = new Vector();
}
