package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Changes the stroke of the selected objects through SetStrokeActions. Like the fill (see
 * FillableEditor), the stroke of the shape last selected is remembered, per document editor and
 * separately for freehand drawing, normal editing and the other drawing modes, so the next shape
 * drawn gets the same stroke.
 */
public abstract class StrokeEditor extends Editor {

	/**
	 * The stroke remembered for a drawing mode.
	 */
	static class RecordedStroke implements HasStroke {
		Stroke stroke = new BasicStroke(1);
		Paint paint = Color.black;
		boolean active = true;

		public Stroke getStroke() {
			return stroke;
		}

		public void setStroke(Stroke s) {
			stroke = s;
		}

		public Paint getStrokePaint() {
			return paint;
		}

		public void setStrokePaint(Paint p) {
			paint = p;
		}

		public boolean isStrokeActive() {
			return active;
		}

		public void setStrokeActive(boolean b) {
			active = b;
		}

		/**
		 * A recorded stroke strokes no shape.
		 */
		public Shape getStrokedShape() {
			return null;
		}
	}

	public StrokeEditor(ApplicationFrame appFrame, int[] vcpModes) {
		super(appFrame, vcpModes);
		// On every selection change the lead stroke is recorded for the current mode.
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				DocumentNode lead = getSelectionModel().getLeadingSelection();
				if (lead instanceof HasStroke) {
					recordStroke((HasStroke) lead, getVisualCanvasPanel());
				}
			}
		});
	}

	public boolean acceptsSelection() {
		if (appFrame.isCaptureMode()) {
			return false;
		}
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Drawing modes edit the recorded stroke, so the selection is not consulted.
		if (vcp != null && (vcp.getMode() == VisualCanvasPanel.SHAPE_MODE || vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
				|| vcp.getMode() == VisualCanvasPanel.POLYGON_MODE)) {
			return true;
		}
		return acceptsAllObjects(getSelectionModel().getLeafObjects(), true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasStroke;
	}

	/**
	 * The selected leaves that have a stroke.
	 */
	protected VisualMember[] getHasStrokes() {
		DocumentNode[] nodes = SetStrokeAction.isolateHasStrokes(getSelectionModel().getLeafObjects());
		VisualMember[] members = new VisualMember[nodes.length];
		System.arraycopy(nodes, 0, members, 0, nodes.length);
		return members;
	}

	private HasStroke getLeadStroke() {
		Object lead = getLeadingSelection();
		if (lead instanceof HasStroke) {
			return (HasStroke) lead;
		}
		return null;
	}

	public Stroke getStroke() {
		HasStroke s = getLeadStroke();
		return s == null ? null : s.getStroke();
	}

	public Paint getStrokePaint() {
		HasStroke s = getLeadStroke();
		return s == null ? Color.black : s.getStrokePaint();
	}

	public float getStrokeWidth() {
		Stroke s = getStroke();
		return s == null ? 0 : SetStrokeAction.getStrokeWidth(s);
	}

	public boolean isStrokeActive() {
		HasStroke s = getLeadStroke();
		return s != null && s.isStrokeActive();
	}

	private void perform(Action action) {
		getDocumentEditor().getActionManager().perform(action);
	}

	public void setStrokeWidth(float width, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), width, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setStrokePaint(Paint p, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), (DocumentNode[]) getHasStrokes(), p, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setStrokeActive(boolean b) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), b));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setStrokeOpacity(int opacity, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), (DocumentNode[]) getHasStrokes(), opacity, SetStrokeAction.TYPE_CHANGE_OPACITY, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setJoinType(int type) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), (DocumentNode[]) getHasStrokes(), type, SetStrokeAction.TYPE_CHANGE_JOIN, null));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setCapType(int type) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), (DocumentNode[]) getHasStrokes(), type, SetStrokeAction.TYPE_CHANGE_CAP, null));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * @param type one of SetStrokeAction's STROKE_TYPE_ values
	 */
	public void setStrokeType(int type) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), (DocumentNode[]) getHasStrokes(), type, SetStrokeAction.TYPE_CHANGE_STROKE, null));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Dashes with dashes and gaps of the given length.
	 */
	public void setDashSize(float dashSize, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), new float[] { dashSize, dashSize }, SetStrokeAction.TYPE_CHANGE_DASH, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setCalligraphyAngle(float angle, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), angle, SetStrokeAction.TYPE_CHANGE_CALLIGRAPHY_ANGLE, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setWaveAmplitude(float amplitude, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), amplitude, SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void setWaveLength(float length, Object eventKey) {
		try {
			perform(new SetStrokeAction(getDocumentEditor(), getHasStrokes(), length, SetStrokeAction.TYPE_CHANGE_WAVE_LENGTH, eventKey));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Records the stroke for the current mode of this editor's canvas panel.
	 */
	public void recordStroke(HasStroke s) {
		recordStroke(s, getVisualCanvasPanel());
	}

	/**
	 * Returns the stroke recorded for the panel's current mode; with no panel, a fresh default
	 * that is not kept.
	 */
	public static HasStroke getRecordedStroke(VisualCanvasPanel vcp) {
		return getRecordedStroke(vcp, true);
	}

	/**
	 * As getRecordedStroke(vcp); without create, null when no stroke was recorded for the mode.
	 */
	public static HasStroke getRecordedStroke(VisualCanvasPanel vcp, boolean create) {
		if (vcp == null) {
			return new RecordedStroke();
		}
		int mode = vcp.getMode();
		String modeID;
		if (mode == VisualCanvasPanel.FREEHAND_MODE) {
			modeID = "freehand";
		} else if (mode == VisualCanvasPanel.NO_MODE) {
			modeID = "normal";
		} else {
			modeID = "other";
		}
		DocumentEditor docEditor = vcp.getDocumentEditor();
		RecordedStroke r = (RecordedStroke) docEditor.get("stroke." + modeID, null);
		if (r == null && create) {
			r = new RecordedStroke();
			docEditor.set("stroke." + modeID, r);
		}
		return r;
	}

	public static void recordStroke(HasStroke s, VisualCanvasPanel vcp) {
		if (vcp == null || s == null) {
			return;
		}
		HasStroke r = getRecordedStroke(vcp);
		if (r == s) {
			return;
		}
		r.setStroke(s.getStroke());
		r.setStrokePaint(s.getStrokePaint());
		r.setStrokeActive(s.isStrokeActive());
	}

	public static void assignRecordedStroke(HasStroke s, VisualCanvasPanel vcp) {
		HasStroke r = getRecordedStroke(vcp);
		s.setStroke(r.getStroke());
		s.setStrokePaint(r.getStrokePaint());
		s.setStrokeActive(r.isStrokeActive());
	}
}
