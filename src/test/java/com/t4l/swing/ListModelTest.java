/*
 * Checks two list models and the ListDataEvents they send. SortedListModel keeps its elements in
 * its comparator's order, and SimpleListModel can show another model's elements backwards,
 * translating that model's events to the inverted indices. The recorder logs each event as its
 * kind and index range, and contents joins the elements into one string for comparison.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class ListModelTest {
	final Vector events = new Vector();

	ListDataListener recorder = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			events.add("added " + e.getIndex0() + "-" + e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			events.add("removed " + e.getIndex0() + "-" + e.getIndex1());
		}

		public void contentsChanged(ListDataEvent e) {
			events.add("changed " + e.getIndex0() + "-" + e.getIndex1());
		}
	};

	static String contents(javax.swing.ListModel m) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < m.getSize(); a++) {
			sb.append(m.getElementAt(a));
		}
		return sb.toString();
	}

	@Test
	public void sortedModelKeepsItsComparatorsOrder() {
		SortedListModel model = new SortedListModel();
		model.setComparator(Collections.reverseOrder());
		// Both batches land in comparator order, so c slots between d and b.
		model.addAll(new Object[] { "b", "d", "a" });
		model.addAll(new Object[] { "c" });
		assertEquals("dcba", contents(model));

		model.addListDataListener(recorder);
		// A null comparator keeps the current order instead of resorting, and sends no event.
		model.setComparator(null);
		assertEquals("dcba", contents(model));
		// A reverse of a reverse order sorts ascending, so the whole list flips and one changed
		// event covers indices 0 to 3.
		model.setComparator(Collections.reverseOrder(Collections.reverseOrder()));
		assertEquals("abcd", contents(model));
		// Removing an absent element returns false and sends no event.
		assertFalse(model.removeElement("x"));
		model.removeElement("b");
		assertEquals("acd", contents(model));
		// Only two events were sent: the resort, and a single removal of b at index 1.
		assertEquals("[changed 0-3, removed 1-1]", events.toString());
	}

	@Test
	public void invertedModelShowsAndReportsTheUnderlyingModelBackwards() {
		DefaultListModel inner = new DefaultListModel();
		inner.addElement("a");
		inner.addElement("b");
		inner.addElement("c");
		SimpleListModel model = new SimpleListModel(inner, true);
		assertEquals("cba", contents(model));
		model.addListDataListener(recorder);
		// Appending d to the inner model puts it first in the inverted view, reported as added at
		// 0; removing inner index 0, the a, is reported at inverted index 3, the last of four.
		inner.addElement("d");
		inner.remove(0);
		assertEquals("dcb", contents(model));
		assertEquals("[added 0-0, removed 3-3]", events.toString());
		// Turning inversion off shows the inner order again.
		model.setInverted(false);
		assertEquals("bcd", contents(model));
	}
}
