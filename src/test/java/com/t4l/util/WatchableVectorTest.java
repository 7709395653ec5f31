/*
 * Checks that WatchableVector reports each change to its ListDataListeners with the changed index
 * range, recorded as strings in the shared events list. It also checks moving and replacing
 * elements by value. The remaining tests cover WatchableWeakStack, expected to find its elements
 * by value for contains, get, remove, toIndex and replaceAll. They also cover
 * WeaklyReferencedListener, which forwards calls and equals another wrapper of the same listener.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class WatchableVectorTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test starts with an empty
	 * list.
	 */
	final Vector events = new Vector();

	WatchableVector watched() {
		WatchableVector v = new WatchableVector();
		v.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				events.add("add " + e.getIndex0() + "-" + e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				events.add("remove " + e.getIndex0() + "-" + e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e) {
				events.add("change " + e.getIndex0() + "-" + e.getIndex1());
			}
		});
		return v;
	}

	@Test
	public void listenersHearEachChangeWithItsIndexes() {
		WatchableVector v = watched();
		v.add("a");
		v.addAll(Arrays.asList(new String[] { "b", "c" }));
		v.insertElementAt("x", 1);
		v.remove("b");
		v.clear();
		// Trace: "a" at 0 gives 0-0, and b and c land at 1-2. x inserted at 1 gives 1-1 and pushes
		// b to index 2, so removing b gives 2-2. clear then removes the three left as 0-2.
		assertEquals(Arrays.asList(new String[] { "add 0-0", "add 1-2", "add 1-1", "remove 2-2", "remove 0-2" }), events);
		assertEquals(0, v.getSize());
	}

	@Test
	public void listenersAreToldOfTheRowsThatRemainAfterRemoveAll() {
		WatchableVector v = watched();
		v.addAll(Arrays.asList(new String[] { "a", "b", "c" }));
		events.clear();
		v.removeAll(Arrays.asList(new String[] { "b" }));
		// removeAll reports every old row removed, 0-2, then reports the remaining rows added
		// back, 0-1.
		assertEquals(Arrays.asList(new String[] { "remove 0-2", "add 0-1" }), events);
		assertEquals(Arrays.asList(new String[] { "a", "c" }), v);
	}

	@Test
	public void toIndexMovesElementsInOrderAndReplaceAllReportsChange() {
		WatchableVector v = watched();
		v.replaceAll(Arrays.asList(new String[] { "a", "b", "c", "d" }));
		// The given elements move to index 0 in the order given, d then c, and a and b follow.
		assertTrue(v.toIndex(new Object[] { "d", "c" }, 0));
		assertEquals(Arrays.asList(new String[] { "d", "c", "a", "b" }), v);
		// An element that is not in the vector makes toIndex return false.
		assertFalse(v.toIndex(new Object[] { "d", "c", "missing" }, 0));
		// This replaceAll over the range 1, 4 of the array returns false, and c is still second
		// afterward.
		assertFalse(v.replaceAll(new Object[] { "x", "d", "c", "a", "b" }, 1, 4));
		assertEquals("c", v.getElementAt(1));
	}

	@Test
	public void weakStackAndWeakListenersMatchByReferent() {
		Object o = new Object();
		WatchableWeakStack stack = new WatchableWeakStack();
		stack.add(o);
		assertTrue(stack.contains(o));
		assertEquals(o, stack.get(0));

		final int[] calls = new int[1];
		javax.swing.event.ChangeListener l = new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				calls[0]++;
			}
		};
		Vector listeners = new Vector();
		listeners.add(new WeaklyReferencedListener(l));
		((WeaklyReferencedListener)listeners.get(0)).stateChanged(null);
		assertEquals(1, calls[0]);
		// Vector.remove uses equals, so a new wrapper of the same listener must equal the stored
		// one for the list to empty.
		listeners.remove(new WeaklyReferencedListener(l));
		assertEquals(0, listeners.size());
	}

	@Test
	public void weakStackRemovesAndMovesElementsByValue() {
		Object a = new Object(), b = new Object();
		WatchableWeakStack stack = new WatchableWeakStack();
		stack.add(a);
		stack.add(b);
		// Moving b to index 0 puts it ahead of a, so removing b by value leaves a first.
		assertTrue(stack.toIndex(new Object[] { b }, 0));
		assertEquals(b, stack.get(0));
		assertTrue(stack.remove(b));
		assertEquals(a, stack.get(0));
	}

	@Test
	public void weakStackFindsWhatReplaceAllStored() {
		Object a = new Object();
		WatchableWeakStack stack = new WatchableWeakStack();
		stack.replaceAll(Arrays.asList(new Object[] { a }));
		assertTrue(stack.contains(a));
		// The array form over the range 0, 1 with the same single element returns false.
		assertFalse(stack.replaceAll(new Object[] { a }, 0, 1));
	}

	@Test
	public void weakStackPeeksAndPopsItsElements() {
		Object a = new Object();
		WatchableWeakStack stack = new WatchableWeakStack();
		stack.push(a);
		// peek returns the pushed element, and pop then returns it too.
		assertEquals(a, stack.peek());
		assertEquals(a, stack.pop());
	}
}
