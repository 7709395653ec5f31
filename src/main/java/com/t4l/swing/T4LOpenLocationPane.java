package com.t4l.swing;

import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.OpenLocationPane;

import java.awt.Window;
import java.util.Vector;

/**
 * An open pane for files of given suffixes: of the locations the user picks, only the files with
 * one of these suffixes are opened.
 */
public class T4LOpenLocationPane extends OpenLocationPane {
	String[] suffixes;

	public T4LOpenLocationPane(String[] suffixes, boolean multipleSelection) {
		super(multipleSelection);
		this.suffixes = suffixes;
	}

	/**
	 * @return whether a location is a file whose path ends with one of the suffixes (the name of a
	 * media server's item has none).
	 */
	public boolean accepts(IOLocation loc) {
		if (loc.isDirectory())
			return false;
		String path = loc.getPath().toLowerCase();
		for (int a = 0; a < suffixes.length; a++) {
			String s = suffixes[a].toLowerCase();
			if (!s.startsWith("."))
				s = "." + s;
			if (path.endsWith(s))
				return true;
		}
		return false;
	}

	public IOLocation[] showDialog(Window parent, String title) {
		IOLocation[] picked = super.showDialog(parent, title);
		Vector v = new Vector();
		for (int a = 0; a < picked.length; a++) {
			if (accepts(picked[a]))
				v.add(picked[a]);
		}
		return (IOLocation[]) v.toArray(new IOLocation[v.size()]);
	}
}
