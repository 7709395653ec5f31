/*
 * Editor logic for the drop shadows of selected document nodes. The getters read from one shadowed
 * object: the leading selection, or else the first shadowed node in the selection, with a scroll
 * pane replaced by its first child. If there is no such object they return fixed defaults. Each
 * setter builds a SetShadowAction over all shadowed selected nodes and performs it through the
 * document editor's action manager. When the document root holds a "shadow angle" value, the
 * single-property setters go through setShadow instead and send a complete set of values. A
 * listener refreshes the components after each SetShadowAction event.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public abstract class ShadowEditor extends Editor {
	/**
	 * Class names seen by recordShadow. A null call later clears the "shadow." entry of each one.
	 * The vector is created on the first call.
	 */
	private Vector registeredTypes;

	public ShadowEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// Components are refreshed only for events whose source is a SetShadowAction. Other
		// document events do not update the shadow controls.
		getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetShadowAction) {
					updateComponents();
				}
			}
		});
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(false);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasDropShadow;
	}

	/**
	 * Stores a DropShadowState snapshot under "shadow." plus the class name, for obj and then
	 * depth-first for each child node. A later node of the same class overwrites the earlier one's
	 * snapshot. Passing null sets every registered key to null.
	 */
	public void recordShadow(Object obj) {

		if (registeredTypes == null) {
			registeredTypes = new Vector();
		}
		String key = null;
		// The type is registered before the editor check, so it is recorded even when there is no
		// document editor.
		if (obj != null) {
			key = obj.getClass().getName();
			if (!registeredTypes.contains(key)) {
				registeredTypes.add(key);
			}
		}
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		if (obj instanceof HasDropShadow) {
			docEditor.set("shadow." + key, new DropShadowState(
					(HasDropShadow) obj));
		} else if (obj == null && docEditor != null) {
			for (int i = 0; i < registeredTypes.size(); i++) {
				key = (String) registeredTypes.get(i);
				docEditor.set("shadow." + key, null);
			}
		}
		if (obj instanceof DocumentNode) {
			DocumentNode node = (DocumentNode) obj;
			int count = node.getChildCount();
			for (int i = 0; i < count; i++) {
				recordShadow(node.getChildAt(i));
			}
		}
	}

	public DocumentNode getShadowObject() {
		// The leading selection takes priority. Only if it has no shadow is the selection searched
		// in order.
		DocumentNode obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof HasDropShadow) {
			return obj;
		}
		DocumentNode[] s = selectionModel.getSelection();
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof HasDropShadow) {
				return s[i];
			}
		}
		return null;
	}

	public DocumentNode[] getShadowObjects() {
		DocumentNode[] s = selectionModel.getSelection();
		for (int i = 0; i < s.length; i++) {
			// A scroll pane is replaced by its first child, so the shadowed content inside it is
			// what gets filtered.
			if (s[i] instanceof VisualScrollPane) {
				s[i] = s[i].getChildAt(0);
			}
		}
		// The HasDropShadow class is resolved by name once and then cached in the static field.
		return DocumentNodeUtils.isolateInstancesOf(s, (hasDropShadowClass != null ? hasDropShadowClass : (hasDropShadowClass = classForName("com.t4l.awt.HasDropShadow"))));
	}

	public boolean isShadowActive() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return false;
		}
		return hds.isShadowActive();
	}

	/**
	 * True only when a shadowed object exists and its document root has a "shadow angle" value.
	 * With no selection, hds is null and instanceof fails.
	 */
	public boolean isGlobal() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds instanceof DocumentNode) {
			Document root = ((DocumentNode) hds).getDocument();
			if (root.getValue("shadow angle") != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The defaults when nothing is shadowed are gray, alpha 1, diffusion 0.5, offset 0.5 and theta
	 * 0.
	 */
	public Color getShadowColor() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return Color.gray;
		}
		return hds.getShadowColor();
	}

	public float getShadowAlpha() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return 1.0f;
		}
		return hds.getShadowAlpha();
	}

	public float getShadowDiffusion() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return .5f;
		}
		return hds.getShadowDiffusion();
	}

	public float getShadowOffset() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return .5f;
		}
		return hds.getShadowOffset();
	}

	public float getShadowTheta() {
		HasDropShadow hds = (HasDropShadow) getShadowObject();
		if (hds == null) {
			return 0f;
		}
		return hds.getShadowTheta();
	}

	public void setShadowActive(boolean active, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] obj;
		try {
			obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					active, eventKey);
			// The selection after the action is set to the selection before it, so performing the
			// action leaves the selection unchanged.
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	public void setShadowColor(Color color, Object eventKey) {
		// The global path rebuilds every value from the current getters and replaces only the
		// color. It also passes active=true, so changing the color turns the shadow on.
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), getShadowDiffusion(),
					color, getShadowTheta(), getShadowOffset(), eventKey);
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode hds = getShadowObject();
			// This check runs before the action is built, so an empty or unshadowed selection
			// throws instead of performing an empty action.
			if (hds == null) {
				throw new RuntimeException(
						"No shadowed object is in the current selection.");
			}
			DocumentNode[] obj;
			try {
				obj = getShadowObjects();
				SetShadowAction action;
				action = new SetShadowAction(docEditor, obj, color, eventKey);
				action
						.setSelectionAfterAction(action
								.getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	public void setShadowAlpha(float alpha, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, alpha, getShadowDiffusion(),
					getShadowColor(), getShadowTheta(), getShadowOffset(),
					eventKey);
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode hds = getShadowObject();
			if (hds == null) {
				throw new RuntimeException(
						"No shadowed object is in the current selection.");
			}
			DocumentNode[] obj;
			try {
				obj = getShadowObjects();
				// setShadowDiffusion uses this same float constructor with 1. The int tells
				// SetShadowAction which property the float belongs to: 2 for alpha, 1 for
				// diffusion.
				SetShadowAction action = new SetShadowAction(docEditor, obj,
						alpha, 2, eventKey);
				action
						.setSelectionAfterAction(action
								.getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	public void setShadowDiffusion(float diffusion, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), diffusion,
					getShadowColor(), getShadowTheta(), getShadowOffset(),
					eventKey);
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode hds = getShadowObject();
			if (hds == null) {
				throw new RuntimeException(
						"No shadowed object is in the current selection.");
			}
			DocumentNode[] obj;
			try {
				obj = getShadowObjects();
				SetShadowAction action = new SetShadowAction(docEditor, obj,
						diffusion, 1, eventKey);
				action
						.setSelectionAfterAction(action
								.getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Offset and angle always change together in one action. On the global path, offset is passed
	 * as the displacement.
	 */
	public void setShadowPosition(float offset, float angle, Object eventKey) {
		if (isGlobal()) {
			setShadow(true, true, getShadowAlpha(), getShadowDiffusion(),
					getShadowColor(), angle, offset, eventKey);
		} else {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode hds = getShadowObject();
			if (hds == null) {
				throw new RuntimeException(
						"No shadowed object is in the current selection.");
			}
			DocumentNode[] obj;
			try {
				obj = getShadowObjects();
				SetShadowAction action = new SetShadowAction(docEditor, obj,
						offset, angle, eventKey);
				action
						.setSelectionAfterAction(action
								.getSelectionBeforeAction());
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
	}

	/**
	 * Sets every shadow property in one action, whether or not the document is global. The
	 * argument order differs from SetShadowAction's names: transparency is what getShadowAlpha
	 * supplies, and angle comes before displacement.
	 */
	public void setShadow(boolean global, boolean active, float transparency,
			float diffusion, Color color, float angle, float displacement,
			Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode hds = getShadowObject();
		if (hds == null) {
			throw new RuntimeException("No shadowed object is in the current selection.");
		}
		DocumentNode[] obj;
		try {
			obj = getShadowObjects();
			SetShadowAction action = new SetShadowAction(docEditor, obj,
					global, active, transparency, diffusion, color, angle,
					displacement, eventKey);
			action
					.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	static Class hasDropShadowClass;

	/**
	 * A ClassNotFoundException is wrapped as the cause of a NoClassDefFoundError. The static cache
	 * lookup can then run inline without a checked exception.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
