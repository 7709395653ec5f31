package com.t4l.io;

import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//This implementation of FileManager keeps a log of the temp files it creates so they can be deleted at shutdown.
//Files still listed in the log are also removed the next time the manager is initialized, so files
//are cleaned up even if the Java program was not gracefully shutdown.
//Temporary files are created in batches and handed out one at a time.
public class FileManager
{
	/**
	 * Run by the JVM at shutdown. deleteTempFiles compares the current thread with this one so
	 * that it shows no progress dialog while shutting down.
	 */
	private static Thread shutdownHookThread = new Thread()
	{
		public void run()
		{
			FileManager.deleteTempFiles();
		}
	};

	private static Object fileManagerLock = new Object();

	static FileLogger tempFileLogger;

	static File tempFileLog;

	private static boolean initialized = false;

	private static boolean initializationResult = false;

	/**
	 * When set, the user is warned once if the temp folder runs short of space.
	 */
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;

	/** Free bytes below which the temp folder counts as short of space. */
	static long LOW_DISK_SPACE = 100L * 1024L * 1024L;

	private static boolean warnedForLowDiskSpace = false;

	/** Every file handed out by createTempFile or createTempFolder. */
	static Vector createdFiles = new Vector();

	/**
	 * Initializes the filemanager for use, it is only initialized once.
	 * Subsequent calls return the result of the first initialization.
	 * @param logName the name of the temp file log, or null for the default name
	 * @return whether the initialization was successful
	 */
	public static synchronized boolean initialize(String logName)
	{
		// The flag is set before any work is done, so a failed or nested call still counts as the
		// one initialization. The nested case is createTempFile calling initialize. Later calls
		// return the first result.
		if (initialized) return initializationResult;
		initialized = true;

		try
		{
			if (logName == null) logName = "JavaTempFiles.log";
			// If tempFileLog is already assigned, no logger is opened and no shutdown hook is
			// registered, but the result is still true.
			if (tempFileLog == null)
			{
				tempFileLog = getTempFileLog(logName);
				try
				{
					// If this fails, tempFileLogger stays null and new temp files are not logged.
					tempFileLogger = new FileLogger(tempFileLog, false);
				}
				catch (Exception ex)
				{
					ErrorManager.println(ex);
				}
				// Entries left in the log by an earlier run that did not shut down cleanly are
				// deleted before the new session adds any.
				if (tempFileLog != null && tempFileLog.exists())
				{
					deleteTempFiles();
				}

				Runtime.getRuntime().addShutdownHook(shutdownHookThread);
				if (tempFileLog != null)
				{
					System.out.println("Temp File Log located at: " + tempFileLog.getAbsolutePath());
				} else
				{
					System.out.println("No temp file log was created.");
				}
			}
			initializationResult = true;
			return initializationResult;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			initializationResult = false;
			return initializationResult;
		}
	}

	/**
	 * Candidates are tried in order: the path stored in the roaming preferences, then logName in
	 * the roaming preferences folder, then a new system temp file. The first two are only used if
	 * writable. Returns null if all three fail.
	 */
	protected static File getTempFileLog(String logName)
	{
		File result = null;
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.getString("FileManager.tempFileLog", null) != null)
		{
			result  = new File(PreferenceManager.roaming.getString("FileManager.tempFileLog", null));
			if(result.exists() && result.canWrite()) return result;
		}
		result = new File(SystemConfiguration.roamingPreferencesFolder, logName);
		if(result.exists() && result.canWrite()) return result;
		try 
		{
			result.createNewFile();
			if(result.canWrite()) return result;
		}
		catch (IOException e) 
		{
			System.err.println("An error occurred while trying to create the temp file log: \"" + result.getAbsolutePath() + "\".");
			ErrorManager.println(e);
		}

		try 
		{
			// The suffix has no leading dot, so the name ends in "log" rather than ".log".
			return File.createTempFile("TempFileLog", "log");
		} 
		catch (IOException e) 
		{
			System.err.println("An error occurred while trying make the temp file log itself a temporary file");
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Deletes every file listed in the log and rewrites the log with only the entries that threw.
	 * Runs at initialization and from the shutdown hook.
	 */
	public static void deleteTempFiles()
	{
		if (tempFileLog == null) return;
		if (!tempFileLog.exists()) return;

		//Read the temp files into a vector
		String s = "";
		Vector v = new Vector();
		try
		{
			FileReader fr = new FileReader(tempFileLog);
			BufferedReader br = new BufferedReader(fr);
			s = br.readLine();
			while (s != null)
			{
				v.add(s);
				s = br.readLine();
			}
			br.close();
			fr.close();
			//Delete the temp files then save again
			FeedbackPanel feedback = null;
			JDialog dialog = null;
			// A progress dialog is only shown for more than 50 entries, and never while the system
			// is closing.
			if (v.size() > 50 && !WindowManager.systemClosing && Thread.currentThread() != shutdownHookThread)
			{
				feedback = new FeedbackPanel("Cleaning Up...", 0, v.size());
				JFrame dummy = null;
				if (Tech4Learning.frameIconImage != null)
				{
					dummy = new JFrame();
					dummy.setIconImage(Tech4Learning.frameIconImage);
				}
				// The dialog is modal, so show() blocks. It is shown later on the event thread so that
				// this loop keeps running.
				dialog = new JDialog(dummy, true);
				final JDialog myDialog = dialog;
				dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				dialog.setContentPane(feedback);
				dialog.pack();
				dialog.setLocationRelativeTo(null);

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						myDialog.show();
					}
				});
			}

			int i = 0;
			//entries that could not be processed stay in the vector and are written back to the log
			int ctr = 0;
			// An entry leaves the list once delete() has been called, whatever delete() returns.
			// Only an exception keeps it, and then i moves past it.
			while (i < v.size())
			{
				if (feedback != null) feedback.setProgress(ctr++);
				s = v.get(i).toString();
				int before = v.size();

				File tempFile = new File(s);
				try
				{
					if (tempFile.exists()) tempFile.delete();
					v.remove(i);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				//only increment the counter if the file was not removed from the vector
				if (v.size() == before) i++;
				// Gives other threads, such as the event thread, a chance to run between files.
				Thread.yield();
			}
			if (feedback != null) feedback.finish();

			// Hidden after the show queued above, not disposed: a window closed while no frame
			// shows yet makes WindowManager quit the program.
			if (dialog != null)
			{
				final JDialog finishedDialog = dialog;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						finishedDialog.hide();
					}
				});
			}
			tempFileLog.delete();
			tempFileLog.createNewFile();
			for (int j = 0; j < v.size(); j++)
			{
				tempFileLogger.println(v.get(j).toString());
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a key built from folder, name and suffix to a Vector of files already created but not
	 * yet handed out. It is only touched while holding fileManagerLock.
	 */
	static Hashtable extraFiles = new Hashtable();

	/**
	 * Creates a temporary file named "random" with the suffix "tmp" in the default
	 * temp folder. The file is logged so it is deleted at shutdown.
	 * @return a temporary file or null if it could not be created
	 */
	public static File createTempFile() throws IOException
	{
		return createTempFile(-1, null, "random", "tmp", true);
	}

	/**
	 * Creates a temporary file in the tempSubFolder specified.
	 * If name is null "tmp" is used as the name
	 * If name is longer than 11 it is cropped
	 * Names shorter than 3 characters are padded with "x"
	 * @param preferredSuffix if null or empty the extension of the name is used as the suffix
	 * and removed from the name; if the name has no extension "tmp" is used
	 * @param deleteOnExit if true the file is taken from a logged batch of temp files that
	 * are deleted at shutdown
	 * @return a temporary file or null if it could not be created
	 */
	public static File createTempFile(File tempSubFolder, String preferredName, String preferredSuffix, boolean deleteOnExit) throws IOException
	{
		File temp = null;
		
		//It is useful to initialize to ensure that the modification log is being updated (added to the shutdown hook, etc.)
		initialize(null);
		synchronized (fileManagerLock)
		{
			try
			{
				if (preferredName == null) preferredName = "tmp";
				if (preferredSuffix != null && preferredSuffix.startsWith("."))
					preferredSuffix = preferredSuffix.substring(1);
				if (preferredSuffix == null || preferredSuffix.length() == 0)
				{
					preferredSuffix = MiscIO.getSuffix(preferredName);
					if (preferredSuffix == null || preferredSuffix.length() == 0)
					{
						preferredSuffix = "tmp";
					} else
					{
						// The extension and its dot are removed from the name. For example, if the
						// suffix found is "jpg", "photo.jpg" becomes "photo".
						preferredName = preferredName.substring(0, preferredName
								.lastIndexOf("."
										+ preferredSuffix));
					}
				}
				// A name of 12 or more characters is cut to 10. For example, "abcdefghijkl"
				// becomes "abcdefghij", while an 11-character name is kept whole.
				if (preferredName.length() > 11) preferredName = preferredName.substring(0,
						10);

				if (deleteOnExit)
				{
						// The key is built after cropping but before padding. A null folder
						// appears as "null" in it.
						final String key = new StringBuffer().append(tempSubFolder).append(File.separator).append(preferredName).append(".").append(preferredSuffix).toString();
						Vector holding = (Vector)extraFiles.get(key);
						
						//At the start there will be no files in the vector.
						if(holding == null)
						{
							holding = new Vector(50);
							extraFiles.put(key, holding);
						}
						//If there are no temp files left we prepare another 50.
						if(holding.size() == 0)
						{
							// File.createTempFile rejects prefixes shorter than 3 characters. For
							// example, "ab" becomes "abx".
							while(preferredName.length() < 3)
							{
								preferredName += "x";
							}
							// All 50 files are created and logged before any is returned, and the
							// log is saved once per batch. If creation fails partway, the files
							// already made stay in holding.
							for(int i = 0; i < 50; i++)
							{
								temp = File.createTempFile(preferredName, "." + preferredSuffix, tempSubFolder);
								if (tempFileLogger != null)	tempFileLogger.println(temp.getPath());
								holding.add(temp);
							}
							if (tempFileLogger != null)	tempFileLogger.saveLog();
						}
						
						//Hand out the next prepared file
						temp = (File)holding.remove(0);
					}
					else
					{
						// Files made here are not logged, so they are not removed at shutdown.
						while(preferredName.length() < 3)
						{
							preferredName += "x";
						}
						temp = File.createTempFile(preferredName, "." + preferredSuffix, tempSubFolder);
					}

				return temp;
			} catch (IOException ex)
			{
				System.err.println("File: " + temp);
				if(temp != null) System.err.println("file.exists(): " + temp.exists() + " file.canWrite(): " + temp.canWrite() + " file.canRead(): " + temp.canRead());
				System.err.println("Parent: " + tempSubFolder);
				if(tempSubFolder != null) System.err.println("parent.exists(): " + tempSubFolder.exists() + " parent.canWrite(): " + tempSubFolder.canWrite() + " parent.canRead(): " + tempSubFolder.canRead());
				System.err.println("Suffix: " + preferredSuffix);
				System.err.println("Name: " + preferredName);
				System.err.println("The following error occurred while trying to create a temp file:");
				ex.printStackTrace();
				return null;

			}
		}
	}

	/**
	 * The folder of this session's seeded files, made on first use. Seeds are IDs that repeat in
	 * other programs and sessions, so their files are kept apart from the shared temp folder.
	 */
	static File seededFolder;

	/**
	 * Creates a temporary file. With a seed other than -1 the file's name is built from the
	 * seed, so the same seed gives back the same file: it is reused rather than piling up. Without
	 * a tempSubFolder the file is made in this session's own folder.
	 */
	public static File createTempFile(long seed, File tempSubFolder, String preferredName, String preferredSuffix, boolean deleteOnExit) throws IOException
	{
		File temp;
		if (seed == -1)
		{
			temp = createTempFile(tempSubFolder, preferredName, preferredSuffix, deleteOnExit);
		}
		else
		{
			initialize(null);
			if (preferredName == null) preferredName = "tmp";
			if (preferredSuffix == null || preferredSuffix.length() == 0) preferredSuffix = "tmp";
			if (preferredSuffix.startsWith(".")) preferredSuffix = preferredSuffix.substring(1);
			synchronized (fileManagerLock)
			{
				if (tempSubFolder == null && seededFolder == null)
				{
					seededFolder = createTempFolder("seeded");
					seededFolder.deleteOnExit();
				}
			}
			File folder = tempSubFolder != null ? tempSubFolder : seededFolder;
			temp = new File(folder, preferredName + Long.toHexString(seed) + "." + preferredSuffix);
			synchronized (fileManagerLock)
			{
				if (temp.createNewFile() && deleteOnExit && tempFileLogger != null)
				{
					tempFileLogger.println(temp.getPath());
					tempFileLogger.saveLog();
				}
			}
		}
		if (temp != null)
		{
			createdFiles.add(temp);
			checkDiskSpace(temp.getParentFile());
		}
		return temp;
	}

	/**
	 * Creates an empty temporary folder, logged so it is deleted at shutdown.
	 */
	public static File createTempFolder(String preferredName) throws IOException
	{
		File file = createTempFile(-1, null, preferredName, "dir", false);
		if (file == null) throw new IOException("The temporary folder \"" + preferredName + "\" could not be created.");
		file.delete();
		if (!file.mkdir()) throw new IOException("The temporary folder \"" + file.getAbsolutePath() + "\" could not be created.");
		synchronized (fileManagerLock)
		{
			if (tempFileLogger != null)
			{
				tempFileLogger.println(file.getPath());
				tempFileLogger.saveLog();
			}
		}
		return file;
	}

	/**
	 * Whether file was made by this manager in this session.
	 */
	public static boolean isTempFile(File file)
	{
		if (file == null) return false;
		if (createdFiles.contains(file)) return true;
		return createdFiles.contains(file.getAbsoluteFile());
	}

	private static void checkDiskSpace(File folder)
	{
		if (!WARN_FOR_LOW_DISK_SPACE || warnedForLowDiskSpace || folder == null) return;
		long free = folder.getUsableSpace();
		if (free <= 0 || free >= LOW_DISK_SPACE) return;
		warnedForLowDiskSpace = true;
		final String message = Strings.Get("FileManager.LowDiskSpaceMessage", folder.getAbsolutePath());
		System.err.println("Low disk space in " + folder.getAbsolutePath() + ": " + free + " bytes free");
		if (message == null || GraphicsEnvironment.isHeadless()) return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(null, message, null, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

}
