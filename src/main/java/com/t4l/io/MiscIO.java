package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Static helpers for file names, streams, downloads and the shared media folders.
 */
public class MiscIO
{
	/** The shared media folder, resolved once by initialize(). */
	static File mediaRoot;

	/** Characters that may not appear in a file name on any supported system. */
	private static final String ILLEGAL_NAME_CHARACTERS = "\\/:*?\"<>|";

	/**
	 * Resolves the shared media folder so later lookups don't search the disk again.
	 */
	public static void initialize()
	{
		String path = SystemConfiguration.mediaDirectory;
		if (path == null) path = SystemConfiguration.getT4LMediaFolder();
		if (path != null) mediaRoot = new File(path);
	}

	/**
	 * Returns the named folder inside the shared media folder. The folder need not exist.
	 */
	public static File getMediaDirectory(String name)
	{
		if (mediaRoot == null) initialize();
		if (mediaRoot == null) return new File(name);
		return new File(mediaRoot, name);
	}

	public static String getCurrentDirectory()
	{
		return MiscFile.getCurrentDirectory();
	}

	public static File findFile(String name, PrintStream out)
	{
		return MiscFile.findFile(name, out);
	}

	/**
	 * The text after the last dot of the last path element, or "" when there is none.
	 */
	public static String getSuffix(String name)
	{
		if (name == null) return "";
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		if (dot <= slash || dot == name.length() - 1) return "";
		return name.substring(dot + 1);
	}

	public static String getSuffix(String name, boolean toLowercase)
	{
		String s = getSuffix(name);
		return toLowercase ? s.toLowerCase() : s;
	}

	/**
	 * A suffix longer than maxLength is not taken as a suffix, and "" is returned.
	 */
	public static String getSuffix(String name, boolean toLowercase, int maxLength)
	{
		String s = getSuffix(name, toLowercase);
		if (s.length() > maxLength) return "";
		return s;
	}

	public static String getSuffix(File file)
	{
		if (file == null) return "";
		return getSuffix(file.getName());
	}

	public static String getFileNameWithoutSuffix(String name)
	{
		if (name == null) return null;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(slash + 1);
		String suffix = getSuffix(name);
		if (suffix.length() == 0) return name;
		return name.substring(0, name.length() - suffix.length() - 1);
	}

	public static String getFileNameWithoutSuffix(File file)
	{
		if (file == null) return null;
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * The type of a file is its suffix.
	 */
	public static String getFileType(File file, boolean toLowercase)
	{
		if (file == null) return "";
		return getSuffix(file.getName(), toLowercase);
	}

	public static String getFileType(URL url, boolean toLowercase)
	{
		if (url == null) return "";
		return getSuffix(getFileName(url), toLowercase);
	}

	public static String getFileType(AuthenticatingURL url, boolean toLowercase)
	{
		if (url == null) return "";
		return getSuffix(url.getFile(), toLowercase);
	}

	/**
	 * The last element of the url's path, decoded.
	 */
	public static String getFileName(URL url)
	{
		String path = url.getPath();
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		path = path.substring(path.lastIndexOf('/') + 1);
		try
		{
			return java.net.URLDecoder.decode(replaceText(path, "+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			return path;
		}
	}

	/**
	 * The name shown to the user: the localized name when there is one, else the name without
	 * its suffix.
	 */
	public static String getHumanReadableFileName(File file)
	{
		String name = getLocalizedName(file.getName());
		if (name != null) return name;
		name = getFileNameWithoutSuffix(file.getName());
		if (name.length() == 0) return file.getName();
		return name;
	}

	/**
	 * The localized name of a shipped file or folder, or null when the messages hold none.
	 */
	public static String getLocalizedName(String name)
	{
		if (name == null) return null;
		return Strings.Get(name);
	}

	public static String getLocalizedFilename(File file)
	{
		return Strings.GetLocalizedFilename(file);
	}

	public static String replaceText(String text, String oldText, String newText)
	{
		return replaceText(text, oldText, newText, false);
	}

	/**
	 * Replaces every occurrence of oldText.
	 */
	public static String replaceText(String text, String oldText, String newText, boolean ignoreCase)
	{
		if (text == null || oldText == null || oldText.length() == 0) return text;
		String search = ignoreCase ? text.toLowerCase() : text;
		String find = ignoreCase ? oldText.toLowerCase() : oldText;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i = search.indexOf(find);
		while (i != -1)
		{
			sb.append(text.substring(start, i)).append(newText);
			start = i + find.length();
			i = search.indexOf(find, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/**
	 * Drops accents; with webSafe every character but letters, digits, space, '.', '-' and '_'
	 * becomes '_'.
	 */
	public static String normalize(String name, boolean webSafe)
	{
		String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		if (webSafe) s = s.replaceAll("[^A-Za-z0-9 ._\\-]", "_");
		return s;
	}

	public static String[] separateLines(String text)
	{
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while (st.hasMoreTokens())
			v.add(st.nextToken());
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Reads "key=value key2=value2". Values keep their quotes, and a quoted value may hold spaces.
	 */
	public static Hashtable readTable(String s)
	{
		Hashtable t = new Hashtable();
		int i = 0;
		int len = s.length();
		while (i < len)
		{
			while (i < len && Character.isWhitespace(s.charAt(i))) i++;
			int eq = s.indexOf('=', i);
			if (eq == -1) break;
			String key = s.substring(i, eq).trim();
			int j = eq + 1;
			if (j < len && s.charAt(j) == '"')
			{
				int close = s.indexOf('"', j + 1);
				j = (close == -1) ? len : close + 1;
			}
			else
			{
				while (j < len && !Character.isWhitespace(s.charAt(j))) j++;
			}
			t.put(key, s.substring(eq + 1, j));
			i = j;
		}
		return t;
	}

	public static boolean isDirectory(File file, boolean excludeBundles)
	{
		if (file == null || !file.isDirectory()) return false;
		if (excludeBundles && MiscFile.isBundle(file)) return false;
		return true;
	}

	public static File getParentFile(File file)
	{
		return file.getAbsoluteFile().getParentFile();
	}

	/**
	 * Whether a file can be written where file points: the file itself if it exists, else its folder.
	 */
	public static boolean canWrite(File file)
	{
		if (file.exists()) return file.canWrite();
		File parent = getParentFile(file);
		return parent != null && parent.exists() && parent.canWrite();
	}

	public static boolean isValidFileName(File file)
	{
		String name = file.getName();
		if (name.trim().length() == 0) return false;
		if (name.startsWith(".") || name.endsWith(".")) return false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 32 || ILLEGAL_NAME_CHARACTERS.indexOf(c) != -1) return false;
		}
		return true;
	}

	/**
	 * Whether another program (or this one) holds a lock on the file. For reading only, a file
	 * is locked when it can't be opened.
	 */
	public static boolean isFileLocked(File file, boolean forWriting)
	{
		if (file == null || !file.exists() || file.isDirectory()) return false;
		if (!forWriting)
		{
			try
			{
				new FileInputStream(file).close();
				return false;
			}
			catch (IOException e)
			{
				return true;
			}
		}
		if (!file.canWrite()) return false;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(file, "rw");
			FileLock lock = raf.getChannel().tryLock();
			if (lock == null) return true;
			lock.release();
			return false;
		}
		catch (OverlappingFileLockException e)
		{
			return true;
		}
		catch (IOException e)
		{
			return true;
		}
		finally
		{
			try
			{
				if (raf != null) raf.close();
			}
			catch (IOException e) {}
		}
	}

	/**
	 * On Windows the shell shows the special folders with their own names and icons only while
	 * they carry the read-only attribute; the file dialogs set it while they are open.
	 */
	public static void setSpecialFoldersReadOnly(boolean readOnly)
	{
		if (!OSTricks.usingWindows) return;
		String[] folders = { SystemConfiguration.desktop, SystemConfiguration.mydocuments,
				SystemConfiguration.mypictures, SystemConfiguration.mymusic, SystemConfiguration.myvideos };
		for (int i = 0; i < folders.length; i++)
		{
			if (folders[i] == null || !new File(folders[i]).isDirectory()) continue;
			try
			{
				Process p = Runtime.getRuntime().exec(new String[] { "attrib", readOnly ? "+r" : "-r", folders[i] });
				p.waitFor();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static boolean isLink(File file)
	{
		return Files.isSymbolicLink(file.toPath());
	}

	public static BetterFile resolveLink(File file)
	{
		try
		{
			return new BetterFile(file.getCanonicalPath());
		}
		catch (IOException e)
		{
			return BetterFile.getBetterFile(file);
		}
	}

	/**
	 * Returns f if nothing stands there, else the first free "name 2.suffix", "name 3.suffix", ...
	 */
	public static File getUniqueFile(File f)
	{
		if (!f.exists()) return f;
		String name = getFileNameWithoutSuffix(f.getName());
		String suffix = getSuffix(f.getName());
		if (suffix.length() > 0) suffix = "." + suffix;
		int i = 2;
		File file = new File(f.getParentFile(), name + " " + i + suffix);
		while (file.exists())
		{
			i++;
			file = new File(f.getParentFile(), name + " " + i + suffix);
		}
		return file;
	}

	public static long getCRC(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return getCRC(in);
		}
		finally
		{
			in.close();
		}
	}

	public static long getCRC(InputStream in) throws IOException
	{
		CRC32 crc = new CRC32();
		byte[] b = new byte[4096];
		int k = in.read(b);
		while (k != -1)
		{
			crc.update(b, 0, k);
			k = in.read(b);
		}
		return crc.getValue();
	}

	/**
	 * Reads the whole stream; sizeHint (or -1) sizes the first buffer. The stream is left open.
	 */
	public static byte[] readInputStream(InputStream in, FeedbackMonitor monitor, int sizeHint) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(sizeHint > 0 ? sizeHint : 4096);
		readInputStream(out, in, monitor, -1);
		return out.toByteArray();
	}

	/**
	 * Copies in to out. With a monitor and a known length the progress runs from 0 to length,
	 * and a cancel throws UserCancelledException. Neither stream is closed.
	 */
	public static void readInputStream(OutputStream out, InputStream in, FeedbackMonitor monitor, long length) throws IOException
	{
		if (monitor != null)
		{
			if (length > 0)
			{
				monitor.setIndeterminate(false);
				monitor.setMaximum((int) Math.min(length, Integer.MAX_VALUE));
				monitor.setProgress(0);
			}
			else
				monitor.setIndeterminate(true);
		}
		byte[] b = new byte[8192];
		long total = 0;
		int k = in.read(b);
		while (k != -1)
		{
			out.write(b, 0, k);
			total += k;
			if (monitor != null)
			{
				if (monitor.isCancelled()) throw new UserCancelledException();
				if (length > 0) monitor.setProgress((int) Math.min(total, Integer.MAX_VALUE));
			}
			k = in.read(b);
		}
	}

	public static StringBuffer readFile(File file) throws IOException
	{
		return readFile(new FileInputStream(file));
	}

	public static StringBuffer readFile(URL url) throws IOException
	{
		return readFile(url.openStream());
	}

	public static StringBuffer readFile(AuthenticatingURL url) throws IOException
	{
		return readFile(url.openStream());
	}

	/** Reads the text of the stream, then closes it. */
	private static StringBuffer readFile(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		try
		{
			char[] c = new char[4096];
			int k = br.read(c);
			while (k != -1)
			{
				sb.append(c, 0, k);
				k = br.read(c);
			}
		}
		finally
		{
			br.close();
		}
		return sb;
	}

	public static void writeFile(File file, String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes());
		}
		finally
		{
			out.close();
		}
	}

	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			readInputStream(out, in, null, -1);
		}
		finally
		{
			in.close();
		}
	}

	public static void writeURLToOutputStream(URL url, OutputStream out) throws IOException
	{
		InputStream in = url.openStream();
		try
		{
			readInputStream(out, in, null, -1);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the stream into file, or into a new temp file with the given suffix when file is
	 * null. The stream is not closed.
	 */
	public static File readFileFromInputStream(File file, InputStream in, long length, String suffix) throws IOException
	{
		if (file == null) file = FileManager.createTempFile(-1, null, "stream", suffix, true);
		OutputStream out = new FileOutputStream(file);
		try
		{
			readInputStream(out, in, null, length);
		}
		finally
		{
			out.close();
		}
		return file;
	}

	/**
	 * Copies src over dst, and returns whether that worked.
	 */
	public static boolean copyFile(File src, File dst)
	{
		try
		{
			copyFile(src, dst, null, null);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies src over dst, showing note and the progress on the monitor when there is one.
	 */
	public static void copyFile(File src, File dst, FeedbackMonitor monitor, String note) throws IOException
	{
		if (monitor != null && note != null) monitor.setNote(note);
		InputStream in = new FileInputStream(src);
		try
		{
			OutputStream out = new FileOutputStream(dst);
			try
			{
				readInputStream(out, in, monitor, src.length());
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		dst.setLastModified(src.lastModified());
	}

	public static byte[] download(AuthenticatingURL url, FeedbackMonitor monitor) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		download(url, out, monitor);
		return out.toByteArray();
	}

	public static byte[] download(URL url, FeedbackMonitor monitor) throws IOException
	{
		return download(toAuthenticatingURL(url), monitor);
	}

	private static void download(AuthenticatingURL url, OutputStream out, FeedbackMonitor monitor) throws IOException
	{
		if (url.isHTTP())
		{
			com.t4l.net.AuthenticatingURLConnection c = url.openConnection();
			try
			{
				InputStream in = c.getInputStream();
				readInputStream(out, in, monitor, c.getResponseContentLength());
				in.close();
			}
			finally
			{
				c.close();
			}
		}
		else
		{
			InputStream in = url.getURI().toURL().openStream();
			try
			{
				readInputStream(out, in, monitor, -1);
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Saves the url into dest, or into a new temp file named after the url when dest is null,
	 * and returns the file written.
	 */
	public static File downloadURL(AuthenticatingURL url, File dest, FeedbackMonitor monitor) throws IOException
	{
		if (dest == null)
		{
			String name = url.getFile();
			dest = FileManager.createTempFile(-1, null, getFileNameWithoutSuffix(name), getSuffix(name), true);
		}
		OutputStream out = new FileOutputStream(dest);
		try
		{
			download(url, out, monitor);
		}
		finally
		{
			out.close();
		}
		return dest;
	}

	public static File downloadURL(URL url, File dest, FeedbackMonitor monitor) throws IOException
	{
		return downloadURL(toAuthenticatingURL(url), dest, monitor);
	}

	public static File downloadURLToTempFile(AuthenticatingURL url, FeedbackMonitor monitor) throws IOException
	{
		return downloadURL(url, null, monitor);
	}

	public static File downloadURLToTempFile(URL url, FeedbackMonitor monitor) throws IOException
	{
		return downloadURL(url, null, monitor);
	}

	private static AuthenticatingURL toAuthenticatingURL(URL url) throws IOException
	{
		try
		{
			return new AuthenticatingURL(url);
		}
		catch (URISyntaxException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
