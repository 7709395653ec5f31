/*
 * Builds a canvas holding two shapes and checks DocumentNodeUtils on arrays of those nodes:
 * picking roots and leaves, sorting into document order and filtering by type. A second test
 * checks that the canvas's document finds nodes by ID. It also checks that a node whose requested
 * ID is taken gets a new one once it is added.
 */
package com.t4l.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;

import org.junit.Test;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

public class DocumentNodeUtilsTest {

	@Test
	public void rootsLeavesAndDocumentOrder() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 100, false);
		VisualShape a = new VisualShape();
		VisualShape b = new VisualShape();
		canvas.add(a);
		canvas.add(b);

		DocumentNode[] roots = DocumentNodeUtils.filterRootObjects(new DocumentNode[] { b, canvas, a });
		// Both shapes are children of the canvas, so it is the only root. The leaves keep their
		// input order, b then a.
		assertArrayEquals(new DocumentNode[] { canvas }, roots);
		assertArrayEquals(new DocumentNode[] { b, a }, DocumentNodeUtils.filterLeafObjects(new DocumentNode[] { b, canvas, a }));
		// Document order puts the parent first and then its children in the order they were added,
		// whatever the input order.
		assertArrayEquals(new DocumentNode[] { canvas, a, b }, DocumentNodeUtils.sort(new DocumentNode[] { b, a, canvas }));
		// The array keeps the caller's component type, so it can be cast back.
		VisualMember[] members = (VisualMember[]) DocumentNodeUtils.isolateInstancesOf(new DocumentNode[] { canvas, b }, VisualMember.class);
		assertArrayEquals(new VisualMember[] { b }, members);
	}

	@Test
	public void insertedNodesAreFoundByIdAndNeverShareOne() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 100, false);
		VisualShape a = new VisualShape();
		canvas.add(a);
		// Adding a node registers it with the canvas's document, so its ID finds it.
		assertSame(a, canvas.getDocument().getObjectID(a.getID()));

		VisualShape copy = new VisualShape();
		// Before being added, the copy holds the same ID as a. Adding it to the canvas gives it a
		// new ID and leaves a's ID and lookup unchanged.
		copy.requestID(a.getID());
		assertEquals(a.getID(), copy.getID());
		canvas.add(copy);
		assertNotEquals(a.getID(), copy.getID());
		assertSame(copy, canvas.getDocument().getObjectID(copy.getID()));
		assertSame(a, canvas.getDocument().getObjectID(a.getID()));
	}
}
