package com.obberex.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with a dot and a given suffix, in any case.
 */
public class SuffixFilenameFilter implements FilenameFilter {

	String suffix;

	/** @param suffix the suffix without its dot, such as "properties". */
	public SuffixFilenameFilter(String suffix) {
		this.suffix = "." + suffix.toLowerCase();
	}

	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(suffix);
	}
}
