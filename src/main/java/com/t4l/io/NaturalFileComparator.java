/*
 * Orders File objects for display by comparing, with a case-insensitive NaturalStringComparator,
 * the parent path joined to the name without its suffix, or to the localized name when requested.
 * On Windows, directories sort before files.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;

public class NaturalFileComparator implements Comparator {
	boolean useLocalization = false;

	public NaturalFileComparator() {
		this(false);
	}

	public NaturalFileComparator(boolean useLocalization) {
		nc.setCaseSensitive(false);
		this.useLocalization = useLocalization;
	}

	NaturalStringComparator nc = new NaturalStringComparator();

	public int compare(Object obj1, Object obj2) {
		File f1 = (File) obj1;
		File f2 = (File) obj2;
		// The folders-first rule applies only on Windows; elsewhere directories mix with files by
		// name.
		if (OSTricks.usingWindows) {
			if (f1.isDirectory() && !f2.isDirectory())
				return -1;
			if (f2.isDirectory() && !f1.isDirectory())
				return 1;
		}
		// Because the suffix is dropped, "a.txt" and "a.png" in the same folder compare as equal.
		String s1 = f1.getParent() + File.separator;
		if (useLocalization)
			s1 += Strings.GetLocalizedFilename(f1);
		else
			s1 += MiscIO.getFileNameWithoutSuffix(f1);
		String s2 = f2.getParent() + File.separator;
		if (useLocalization)
			s2 += Strings.GetLocalizedFilename(f2);
		else
			s2 += MiscIO.getFileNameWithoutSuffix(f2);
		return nc.compare(s1, s2);
	}
}
