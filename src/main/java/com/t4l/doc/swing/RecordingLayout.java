/*
 * Keeps one table, shared by all instances, from component to its stretch flag. Every addRow call
 * fills it and isStretched reads it back; separators, gaps and clear leave it untouched.
 */
package com.t4l.doc.swing;

import com.obberex.inspector.InspectorLayout;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * An InspectorLayout that places nothing: it only records which components were added to be
 * stretched across their column.
 */
public class RecordingLayout implements InspectorLayout {
	/**
	 * Weak keys let a component that is referenced nowhere else drop out of the table. A later
	 * addRow for the same component overwrites its flag.
	 */
	private static Map stretched = new WeakHashMap();

	public static boolean isStretched(JComponent component) {
		// Comparing with Boolean.TRUE gives false, without unboxing a null, for a component that
		// was never recorded.
		return Boolean.TRUE.equals(stretched.get(component));
	}

	private static void record(JComponent component, boolean stretch) {
		if (null != component) {
			stretched.put(component, Boolean.valueOf(stretch));
		}
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		record(component, stretch);
	}

	/**
	 * Only the control's flag is recorded; the identifier is not recorded.
	 */
	public void addRow(JComponent identifier, JComponent control, boolean stretch) {
		record(control, stretch);
	}

	public void addRow(JComponent identifier, JComponent control, boolean stretch, JComponent trailer) {
		record(control, stretch);
	}

	public JSeparator addSeparator() {
		return new JSeparator();
	}

	public void addGap() {
	}

	public void clear() {
	}
}
