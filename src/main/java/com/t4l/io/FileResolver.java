/*
 * Relocates a missing file reference when a document saved in one place is opened from another, on
 * the assumption that the referenced file moved along with it. Each File path is split into a
 * FileTreePath of names, using a separator guessed from the path text and the count of separators
 * at its start. The constructor parses the saved and opened locations once. resolve finds the
 * leading names shared by a missing file and the saved location. When the layout fits, it grafts
 * the rest of the missing file's path onto the opened file's directory.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.util.Vector;

import javax.swing.tree.TreePath;

public class FileResolver
{
	public static class UnrecognizedPathException extends Exception
	{

		private static final long serialVersionUID = 1L;

		public UnrecognizedPathException()
		{
			super();
		}

		public UnrecognizedPathException(String message, Throwable cause)
		{
			super(message, cause);
		}

		public UnrecognizedPathException(String message)
		{
			super(message);
		}

		public UnrecognizedPathException(Throwable cause)
		{
			super(cause);
		}

	}

	/**
	 * Counts the run of separators at the start, e.g. 2 for "//a/b"; returns the full length for a
	 * path made only of separators.
	 */
	private static int countLeadingSeparators(String path, char separator)
	{
		int sum = 0;
		for (int index = 0; index < path.length(); index++)
		{
			if (path.charAt(index) != separator) return sum;
			sum++;
		}
		return sum;
	}

	/**
	 * Holds a path's names as components, keeping the separator and leading separator count so
	 * getFile can rebuild a string in the same form.
	 */
	static class FileTreePath extends TreePath
	{

		private static final long serialVersionUID = 1L;
		final char separator;
		final int leadingSeparators;

		public FileTreePath(String path, char separator)
		{
			this(parsePath(path, separator), separator, countLeadingSeparators(path, separator));
		}

		/**
		 * Rejects a null component with NullPointerException and an empty one with
		 * IllegalArgumentException, each with the index as message; empty ones come from doubled
		 * or trailing separators.
		 */
		private FileTreePath(String[] path, char separator, int leadingSeparators)
		{
			super(path);
			this.separator = separator;
			this.leadingSeparators = leadingSeparators;
			for (int index = 0; index < path.length; index++)
			{
				if (path[index] == null)
				{
					throw new NullPointerException(index + "");
				}
				if (path[index].length() == 0)
				{
					throw new IllegalArgumentException(index + "");
				}
			}
		}

		/**
		 * Copies all but the last component, keeping separator and leading count; it needs at
		 * least two components, since TreePath rejects an empty array.
		 */
		public FileTreePath getParentFilePath()
		{
			Object[] path = getPath();
			String[] newPath = new String[path.length - 1];
			for (int index = 0; index < newPath.length; index++)
			{
				newPath[index] = path[index].toString();
			}
			return new FileTreePath(newPath, separator, leadingSeparators);
		}

		public FileTreePath getChildFilePath(String childName)
		{
			Object[] path = getPath();
			String[] newPath = new String[path.length + 1];
			for (int index = 0; index < path.length; index++)
			{
				newPath[index] = path[index].toString();
			}
			newPath[newPath.length - 1] = childName;
			return new FileTreePath(newPath, separator, leadingSeparators);
		}

		/**
		 * Rebuilds the path as leading separators, then components joined by the separator: 1
		 * leading '/' with [x, img, p.png] gives "/x/img/p.png".
		 */
		public File getFile()
		{
			StringBuffer sb = new StringBuffer();
			for (int index = 0; index < leadingSeparators; index++)
			{
				sb.append(separator);
			}
			Object[] obj = getPath();
			for (int index = 0; index < obj.length; index++)
			{
				sb.append(obj[index].toString());
				if (index != obj.length - 1) sb.append(separator);
			}
			return new File(sb.toString());
		}

		/**
		 * Longest run of equal leading components, compared case-sensitively with equals; null
		 * when the first components differ. Leading separator counts are not compared.
		 */
		private TreePath getCommonPath(FileTreePath other)
		{
			int i = Math.min(getPathCount(), other.getPathCount());
			Vector v = new Vector();
			for (int index = 0; index < i; index++)
			{
				if (getPathComponent(index).equals(other.getPathComponent(index)))
				{
					v.add(getPathComponent(index));
				} else
				{
					break;
				}
			}
			if (v.size() == 0) return null;
			String[] array = (String[])v.toArray(new String[v.size()]);
			return new TreePath(array);
		}
	}

	/**
	 * Strips leading separators, then splits on each separator and keeps empty pieces: "//a/b"
	 * gives [a, b], "a//b" gives [a, "", b], "a/" gives [a, ""].
	 */
	private static String[] parsePath(String path, char separator)
	{
		int k = countLeadingSeparators(path, separator);
		path = path.substring(k);
		Vector v = new Vector();
		int newIndex;
		for (int i = -1; i < path.length(); i = newIndex)
		{
			newIndex = path.indexOf(separator, i + 1);
			if (newIndex == -1)
			{
				v.add(path.substring(i + 1));
				return (String[])v.toArray(new String[v.size()]);
			}
			v.add(path.substring(i + 1, newIndex));
		}
		return (String[])v.toArray(new String[v.size()]);
	}

	/**
	 * Parsed once at construction; resolve compares against savedPath and builds results under
	 * openedPath's parent.
	 */
	final FileTreePath savedPath;
	final FileTreePath openedPath;

	/**
	 * If either file cannot be resolved to a FileTreePath an UnrecognizedPathException will be thrown
	 */
	public FileResolver(File openedFile, File savedFile) throws UnrecognizedPathException
	{
		// Runtime failures while parsing, such as an empty component, are logged to stderr with
		// both files and rethrown wrapped in UnrecognizedPathException.
		try
		{
			savedPath = createTreePath(savedFile);
			openedPath = createTreePath(openedFile);
		}
		catch (RuntimeException e)
		{
			System.err.println("openedFile: " + openedFile);
			System.err.println("savedFile: " + savedFile);
			UnrecognizedPathException e2 = new UnrecognizedPathException(e);
			throw e2;
		}
	}

	private FileTreePath createTreePath(File f) throws UnrecognizedPathException
	{
		// The separator is the first character that is not a letter, digit, whitespace, '.' or
		// ':', so "C:\dir\a.txt" uses '\' and "/a/b" uses '/'. A bare name like "a.txt" has none
		// and is rejected.
		String path = f.getPath();
		//The first character that is not part of a name is taken as the separator
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < path.length(); index++)
		{
			char c = path.charAt(index);
			if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && c != '.' && c != ':')
			{
				sb.append(c);
			}
		}
		if (sb.length() == 0)
		{
			throw new UnrecognizedPathException("");
		}
		return new FileTreePath(path, sb.charAt(0));
	}

	public File resolve(File incomingFile, boolean onlyReturnExistingFiles)
	{
		// A file that exists is returned as given; only a missing file is relocated.
		if (!incomingFile.exists())
		{
			try
			{
				//Generate a FileTreePath for this incoming file
				FileTreePath incomingPath = createTreePath(incomingFile);

				TreePath commonPath = incomingPath.getCommonPath(savedPath);
				if (commonPath == null)
				{
					return incomingFile;
				}

				int differenceInSavedPath = savedPath.getPathCount() - commonPath.getPathCount();
				int differenceInIncomingPath = incomingPath.getPathCount() - commonPath.getPathCount();
				// Applies only when the saved file sits directly inside the common directory and
				// the incoming file lies below it; other layouts return incomingFile unchanged.
				if (differenceInSavedPath == 1)
				{
					//If the savedPath is exactly one level longer then the common path - this indicates that the file hierarchy
					//of the incoming file may be the same as the original file if it is moved to the location of the
					//opened file
					if(differenceInIncomingPath > 0)
					{
						// Example: saved /a/b/doc, opened /x/doc, incoming /a/b/img/p.png. The
						// common part is [a, b] and the saved path is one deeper, so /x plus [img,
						// p.png] gives /x/img/p.png.
						FileTreePath resolvedPath = openedPath.getParentFilePath();
						for(int index = commonPath.getPathCount(); index < incomingPath.getPathCount(); index++)
						{
							resolvedPath = resolvedPath.getChildFilePath(incomingPath.getPathComponent(index).toString());
						}
						File resolvedFile = resolvedPath.getFile();
						// With onlyReturnExistingFiles false the candidate is returned even if
						// missing; with true, a missing candidate falls back to incomingFile.
						if(!onlyReturnExistingFiles || resolvedFile.exists())
						{
							return resolvedFile;
						}
					}
				}
				return incomingFile;
			}
			catch (UnrecognizedPathException e3)
			{
				// A path with no separator is logged through ErrorManager and left unresolved.
				ErrorManager.println(e3);
				return incomingFile;
			}
		}
		return incomingFile;
	}
}
