/*
 * Sorts library entries by weight, then container status, then natural name order. Labels are
 * unwrapped to their resource objects so that mixed kinds of entry compare alike.
 */
package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;

import java.util.Comparator;

/**
 * Orders library entries: those with a weight (0 or more) first, lighter before heavier; then
 * containers before single items, then by name in natural order. Takes labels, resource objects
 * and ExtendedURLs.
 */
public class LibraryFileLabelComparator implements Comparator {
	NaturalStringComparator names = new NaturalStringComparator(false);

	public int compare(Object o1, Object o2) {
		int w1 = getWeight(o1);
		int w2 = getWeight(o2);
		if (w1 != w2) {
			// An unweighted entry sorts after a weighted one: weights -1 and 3 return 1, putting
			// the 3 first. Weights 2 and 5 return -1. Equal weights, including two -1s, fall
			// through to the next test.
			if (w1 < 0 || w2 < 0)
				return w1 < 0 ? 1 : -1;
			return w1 < w2 ? -1 : 1;
		}
		boolean c1 = isContainer(o1);
		boolean c2 = isContainer(o2);
		if (c1 != c2)
			return c1 ? -1 : 1;
		return names.compare(getName(o1), getName(o2));
	}

	private static Object unwrap(Object o) {
		if (o instanceof LibraryResourceLabel)
			return ((LibraryResourceLabel) o).getLibraryObject();
		return o;
	}

	private static int getWeight(Object o) {
		o = unwrap(o);
		if (o instanceof ResourceObject)
			return ((ResourceObject) o).getWeight();
		return -1;
	}

	private static boolean isContainer(Object o) {
		Object u = unwrap(o);
		if (u instanceof ResourceObject)
			return ((ResourceObject) u).isResourceContainer();
		// A URL counts as a container when it is a query.
		if (u instanceof ExtendedURL)
			return ((ExtendedURL) u).isQuery();
		if (u instanceof ResourceLabel)
			return ((ResourceLabel) u).isContainer();
		return false;
	}

	private static String getName(Object o) {
		// A label's shown text takes precedence over its object's name.
		if (o instanceof ResourceLabel && ((ResourceLabel) o).getText() != null)
			return ((ResourceLabel) o).getText();
		Object u = unwrap(o);
		String name = null;
		if (u instanceof ResourceObject)
			name = ((ResourceObject) u).getName();
		else if (u instanceof ExtendedURL)
			name = ((ExtendedURL) u).getName();
		if (name == null)
			name = String.valueOf(u);
		return name;
	}
}
