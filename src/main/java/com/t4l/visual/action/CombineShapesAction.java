/*
 * Checks that the selected shapes all sit directly on one canvas, and passes that canvas to
 * ChangeObjectsAction as the changed object. Its runnable joins every shape's outline, taken in
 * canvas space, into one Area and builds a new VisualShape from it. The new shape copies fill,
 * stroke and name from the shape with the highest child index, the originals are removed, and the
 * new shape is inserted where that top shape was. Fewer than two shapes throw after the super
 * call.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.geom.Area;

/**
 * Replaces the selected shapes of a canvas with one shape covering all of them, which takes the
 * fill and stroke of the top one and its place.
 */
public class CombineShapesAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public CombineShapesAction(DocumentEditor docEditor, DocumentNode[] selection) throws LockedException {
		this(docEditor, DocumentNodeUtils.isolateInstancesOf(selection, VisualShape.class), 0);
	}

	/**
	 * The extra int only keeps this constructor's signature apart from the public one, which also
	 * takes a DocumentNode array.
	 */
	private CombineShapesAction(DocumentEditor docEditor, final DocumentNode[] shapes, int unused) throws LockedException {
		// canvasOf throws if the shapes do not share a VisualCanvas parent; it runs before the
		// two-shape check.
		super(docEditor, canvasOf(shapes), new Runnable() {
			public void run() {
				VisualCanvas canvas = (VisualCanvas) shapes[0].getParent();
				Area area = new Area();
				VisualShape top = null;
				int index = -1;
				for (int i = 0; i < shapes.length; i++) {
					VisualShape s = (VisualShape) shapes[i];
					// Each outline goes through its shape's transform, so the union is in the
					// canvas's coordinates.
					area.add(new Area(s.getTransform().createTransformedShape(s.getUntransformedOutline(false))));
					if (canvas.getIndex(s) > index) {
						index = canvas.getIndex(s);
						top = s;
					}
				}
				VisualShape combined = new VisualShape(area);
				combined.setFill(top.getFill());
				combined.setFillActive(top.isFillActive());
				combined.setStroke(top.getStroke());
				combined.setStrokePaint(top.getStrokePaint());
				combined.setStrokeActive(top.isStrokeActive());
				combined.setName(top.getName());
				for (int i = 0; i < shapes.length; i++) {
					canvas.remove(shapes[i]);
				}
				// Example: shapes at indices 2, 5 and 7 give index 7; once the three are removed,
				// 7 - 3 + 1 = 5 is the slot just above everything that lay below the top shape.
				canvas.insert(combined, Math.min(index - shapes.length + 1, canvas.getChildCount()), false);
			}
		});
		if (shapes.length < 2) throw new IllegalArgumentException("At least two shapes are needed.");
	}

	/** The canvas of the shapes, which must all be on the same canvas. */
	static DocumentNode[] canvasOf(DocumentNode[] members) {
		// An empty array passes without error and yields no canvas.
		if (members.length == 0) return new DocumentNode[0];
		DocumentNode canvas = members[0].getParent();
		for (int i = 0; i < members.length; i++) {
			// The canvas test sits in the loop, so even a single member whose parent is not a
			// VisualCanvas throws.
			if (members[i].getParent() != canvas || !(canvas instanceof VisualCanvas)) {
				throw new IllegalArgumentException("The members must all lie directly on one canvas.");
			}
		}
		return new DocumentNode[] { canvas };
	}
}
