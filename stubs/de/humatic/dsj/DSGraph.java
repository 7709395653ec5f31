/*
 * Plain stand-in for DirectShow for Java's DSGraph: makes the graphs that write movies.
 */
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSGraph extends DSFiltergraph {
	DSGraph(String path, int flags, PropertyChangeListener listener) {
		super(path, flags, listener);
	}

	/**
	 * A graph that writes the frames drawn on its surfaces, at fps frames a second, to the file
	 * at path.
	 */
	public static JavaSourceGraph createJavaSourceGraph(int flags, int sources, int width, int height, float fps,
			String path, DSFilterInfo output, boolean audio, PropertyChangeListener listener) {
		return new JavaSourceGraph(flags, width, height, fps, path, output, listener);
	}
}
