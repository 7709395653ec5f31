/*
 * Decides which files a file chooser or directory listing shows, from the type string
 * MiscIO.getFileType reports and from switches for images, movies and audio plus a list of extra
 * type names. One accept method serves the Swing FileFilter, java.io.FileFilter and FilenameFilter
 * contracts; the directory-and-name variant builds a File and delegates to it. getDescription
 * turns the same switches and extras into a label for the chooser.
 */
package com.t4l.io;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.image.ImageUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeSet;

import javax.swing.filechooser.FileFilter;

public class MediaFilter extends FileFilter implements FilenameFilter,
		java.io.FileFilter {
	boolean allowImages;

	boolean allowMovies;

	boolean allowAudio;

	String[] extras;

	public MediaFilter(boolean allowImages, boolean allowMovies,
			boolean allowAudio, String[] extras) {
		this.allowImages = allowImages;
		this.allowMovies = allowMovies;
		this.allowAudio = allowAudio;
		// Extras are stored lowercased and compared with equals in accept, so a reported type
		// matches an extra only when it is in lowercase too; a null array leaves extras null,
		// which both methods treat as having no extras.
		if (extras != null) {
			this.extras = new String[extras.length];
			for (int i = 0; i < extras.length; i++)
				this.extras[i] = extras[i].toLowerCase();
		}
	}

	public String getDescription() {
		// The TreeSet sorts the extras and drops duplicates, so {"txt", "pdf", "txt"} becomes
		// [pdf, txt].
		TreeSet list = new TreeSet();
		if (extras != null)
			for (int i = 0; i < extras.length; i++)
				list.add(extras[i]);
		String[] array = (String[]) list.toArray(new String[list.size()]);
		String s = "";
		if (allowImages || allowMovies || allowAudio)
			s = "Supported media";
		if (array.length == 1) {
			s += " and " + array[0] + " documents";
		} else if (array.length == 0) {
			s += "";
		} else {
			// With images allowed and extras [pdf, txt], this loop gives "Supported media, pdf"
			// and the next line finishes it as "Supported media, pdf and txt documents".
			for (int i = 0; i < array.length - 1; i++)
				s += (s.length() > 0 ? ", " : "") + array[i];
			s += " and " + array[array.length - 1] + " documents";
		}
		return s;
	}

	public boolean accept(File file) {
		String type = MiscIO.getFileType(file, true);
		// The APPL check runs before the directory check, so anything reporting that type is
		// hidden even when it is a directory.
		if (type.equals("APPL"))
			return false;
		// Other directories are always accepted so the user can still browse into them.
		if (file.isDirectory())
			return true;
		if (allowMovies && MovieUtilities.supportsReadingFileType(type))
			return true;
		if (allowImages && ImageUtilities.supportsReadingFileType(type))
			return true;
		if (allowAudio && AudioUtilities.supportsReadingFileType(type))
			return true;
		if (extras != null)
			for (int i = 0; i < extras.length; i++)
				if (type.equals(extras[i]))
					return true;
		return false;
	}

	public final boolean accept(File dir, String name) {
		File file = new File(dir, name);
		return accept(file);
	}
}
