/*
 * Edits plain text boxes and "text bubbles": groups tagged with TEXT_BUBBLE_KEY that hold a
 * stroked shape and a text box. getSelectedNodes maps each accepted leaf to its enclosing bubble.
 * setTextBubble builds one template from a bubble resource URL, or a plain VisualTextBox when the
 * URL is null. It clones that template for each selected node, carries over text, geometry, flip,
 * looks, animation and stroke, and swaps the nodes in with one combined ReplaceAction. flip and
 * setStrokeWidth also run undoable actions and then recompute the outline of each affected bubble.
 * Class objects are looked up on first use and cached in static fields.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.HashSet;

import javax.swing.SwingConstants;

public abstract class TextBubbleEditor extends Editor {	
	/**
	 * The stored value is the bubble's source URL. A node whose value here is null is not treated
	 * as a bubble by isTextBubble or getParentBubble.
	 */
	public static String TEXT_BUBBLE_KEY = "text.bubble.key";
	/**
	 * Each resource path is resolved against the lazily loaded com.t4l.Tech4Learning class,
	 * through the shared tech4LearningClass cache. getResource yields null if the resource is
	 * absent.
	 */
	protected URL squareURL = 
		(tech4LearningClass == null 
		? (tech4LearningClass = loadClass("com.t4l.Tech4Learning"))
		: tech4LearningClass).getResource("resources/bubbles/square.button");
	protected URL circleURL = 
		(tech4LearningClass == null 
		? (tech4LearningClass = loadClass("com.t4l.Tech4Learning"))
		: tech4LearningClass).getResource("resources/bubbles/circle.button");
	protected URL cloudURL = 
		(tech4LearningClass == null 
		? (tech4LearningClass = loadClass("com.t4l.Tech4Learning"))
		: tech4LearningClass).getResource("resources/bubbles/cloud.button");
	/**
	 * Caches filled on first use through loadClass, so each name is looked up once per class
	 * loader.
	 */
	static Class visualGroupClass;
	static Class tech4LearningClass;
	static Class visualTableClass;
	
	/**
	 * A scroll pane is judged by its first child. A text box counts only when no ancestor group is
	 * a button; bubbles are left to isTextBubble.
	 */
	public static boolean isTextOrTextBubble(Object obj) {
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		DocumentNode node = (DocumentNode)obj;
		if (obj instanceof VisualTextBox) {
			return !isInsideButton(node);
		} else if (obj instanceof VisualHTMLTextBox) {
			return !isInsideButton(node);
		} else if (isTextBubble(obj)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Climbs every ancestor up to the root and stops at the first VisualGroup whose isButton() is
	 * true.
	 */
	public static boolean isInsideButton(DocumentNode node) {
		DocumentNode p = node.getParent();
		while (p != null) {
			if (p instanceof VisualGroup && ((VisualGroup)p).isButton()) return true;
			p = p.getParent();
		}
		return false;
	}
	
	/**
	 * A group qualifies only through a non-null TEXT_BUBBLE_KEY value, whereas any VisualBubble
	 * that also has text always qualifies.
	 */
	public static boolean isTextBubble(Object obj) {
		if (obj instanceof VisualGroup) {
			Object val = ((VisualGroup)obj).getValue(TEXT_BUBBLE_KEY);
			return val != null;
		} else if (obj instanceof VisualBubble && obj instanceof HasText) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * For a VisualBubble, child 1 stands in for the member when it has text. Groups are scanned
	 * from the last child back to the first, so the last text box wins; scroll panes are unwrapped
	 * to child 0. The result is null when nothing matches.
	 */
	public static VisualTextBox getTextBox(VisualMember m) {
		if (m instanceof VisualBubble && m.getChildAt(1) instanceof HasText) {
			m = (VisualMember)m.getChildAt(1);
		} 
		if (m instanceof VisualTextBox) {
			return (VisualTextBox)m;
		} else if (m instanceof VisualScrollPane) {
			return (VisualTextBox)m.getChildAt(0);
		} else if (m instanceof VisualGroup) {
			VisualGroup g = (VisualGroup)m;
			int childCount = g.getChildCount();
			for (int i = childCount - 1; i >= 0; i--) {
				DocumentNode node = g.getChildAt(i);
				if (node instanceof VisualScrollPane) {
					node = ((VisualScrollPane)node).getChildAt(0);
				}
				if (node instanceof VisualTextBox) {
					return (VisualTextBox)node;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Unlike getTextBox, the scan runs first to last, so the earliest stroked child wins. A member
	 * that is itself HasStroke is returned as is.
	 */
	public static HasStroke getShape(VisualMember m) {
		if (m instanceof HasStroke) {
			return (HasStroke)m;
		} else if (m instanceof VisualGroup) {
			VisualGroup g = (VisualGroup)m;
			int childCount = g.getChildCount();
			for (int i = 0; i < childCount; i++) {
				DocumentNode node = g.getChildAt(i);
				if (node instanceof VisualScrollPane) {
					node = ((VisualScrollPane)node).getChildAt(0);
				}
				if (node instanceof HasStroke) {
					return (HasStroke)node;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * The selection is narrowed with isolateInstancesOf against VisualGroup. Failures are printed
	 * and swallowed, so the caller gets no signal.
	 */
	public void setStrokeWidth(float newWidth, Object eventKey) {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode[] nodes = DocumentNodeUtils.isolateInstancesOf(
				getSelectedNodes(),
				(visualGroupClass == null 
				? (visualGroupClass = loadClass("com.t4l.visual.VisualGroup"))
				: visualGroupClass));			
			SetStrokeAction action = new SetStrokeAction(docEditor, nodes, newWidth, SetStrokeAction.TYPE_CHANGE_WIDTH, eventKey);
			// Keeps the selection unchanged across the width change.
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			// Each changed node is mapped to its enclosing bubble, or kept when it has none, so a
			// stroke changed on a bubble's inner shape still refreshes that bubble's outline.
			action.addActionHook(new ActionHook() {
				public void run(Action action) {
					DocumentNode[] nodes = action.getChangedObjects();
					for (int i = 0; i < nodes.length; i++) {
						DocumentNode node = getParentBubbleOrSelf(nodes[i]);
						if (node instanceof AbstractVisualGroup) {
							((AbstractVisualGroup)node).recalculateOutline();
						}
					}
				}
			});
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the old text box's contents into the new one while keeping the new box's own
	 * geometry. Each side may be a text box or a scroll pane wrapping one.
	 */
	private void duplicateTextBox(VisualMember oldMember, VisualMember newMember) {
		VisualTextBox newText = null;
		VisualTextBox oldText = null;
		if (oldMember instanceof VisualTextBox) {
			oldText = (VisualTextBox)oldMember;
		} else if (oldMember instanceof VisualScrollPane) {
			oldText = (VisualTextBox)((VisualScrollPane)oldMember).getChildAt(0);
		}
		if (newMember instanceof VisualTextBox) {
			newText = (VisualTextBox)newMember;
		} else if (newMember instanceof VisualScrollPane) {
			newText = (VisualTextBox)((VisualScrollPane)newMember).getChildAt(0);
		}
		
		// Bounds and transform are read before assign and written back after it, so the new box
		// keeps its place whatever assign copies.
		Rectangle2D oldBounds = newText.getBounds(false, false);
		AffineTransform originalTransform = newText.getTransform();
		newText.assign(oldText);
		newText.setTransform(originalTransform);
		newText.setBounds(oldBounds);
	}
	
	public final void flipHorizontal() {
		flip(true);
	}

	public final void flipVertical() {
		flip(false);
	}
	
	/**
	 * Transform controls get the first chance. If they report that they handled the flip, no
	 * action is built here.
	 */
	protected void flip(boolean horizontal) {
		VisualTransformControls vtc = getVisualTransformControls();
		if (vtc != null) {
			if (horizontal && vtc.flipHorizontal()) {
				return;
			} else if (!horizontal && vtc.flipVertical()) {
				return;
			}
		}
		try {
			VisualMember[] nodes = getSelectedNodes();
			Rectangle2D[] flipRects = new Rectangle2D[nodes.length];
			AffineTransform[] originalTextTransforms = new AffineTransform[nodes.length];
			VisualTextBox[] textBoxes = new VisualTextBox[nodes.length];
			VisualMember[] shapes = new VisualMember[nodes.length];
			// Each node's text box bounds serve as its flip rectangle, and its current transform
			// is saved for the second action.
			for (int i = 0; i < nodes.length; i++) {
				textBoxes[i] = getTextBox(nodes[i]);
				flipRects[i] = textBoxes[i].getBounds();
				originalTextTransforms[i] = textBoxes[i].getTransform();
				shapes[i] = (VisualMember)getShape(nodes[i]);
			}
			DocumentEditor d = getDocumentEditor();
			FlipAction flipAction = new FlipAction(d, shapes, horizontal, flipRects);
			// Hands the saved transforms back to the text boxes within the same combined action,
			// so a single undo reverts both the flip and the text.
			SetTransformAction transformAction = new SetTransformAction(d, textBoxes, originalTextTransforms, true, null);
			// Outlines are recomputed after both do and undo, so a bubble's outline follows its
			// shape in both directions.
			Action action = new CombinedAction(flipAction, transformAction) {
				private static final long serialVersionUID = 2683125724179096095L;

				protected void doWork() throws Exception {
					super.doWork();
					recalculateOutlines();
				}

				protected void undoWork() throws Exception {
					super.undoWork();
					recalculateOutlines();
				}
				
				private void recalculateOutlines() {
					// Only the flip's changed shapes are walked. Shapes not inside a bubble are
					// skipped.
					Action flip = getActions()[0];
					// Index 0 is flipAction, since it is passed first to the constructor.
					DocumentNode[] nodes = flip.getChangedObjects();
					for (int i = 0; i < nodes.length; i++) {
						DocumentNode g = getParentBubble(nodes[i]);
						if (g instanceof AbstractVisualGroup) {
							((AbstractVisualGroup)g).recalculateOutline();
						}
					}
				}
			};
			// After the flip the selection is the one taken before it.
			action.setSelectionAfterAction(flipAction.getSelectionBeforeAction());
			d.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}
	
	/**
	 * Returns null when there is no document editor, or when nothing is stored under
	 * "visualTransformControls".
	 */
	protected VisualTransformControls getVisualTransformControls() {
		DocumentEditor d = getDocumentEditor();
		if (d == null) return null;
		return (VisualTransformControls)d.get("visualTransformControls", null);
	}
	
	/**
	 * Turning bubbles on reapplies the URL that setTextBubble last stored on the canvas, falling
	 * back to the square bubble. Turning them off converts the selection back to plain text boxes.
	 */
	protected void setTextBubbleState(boolean state, boolean fromDetailedPanel) {
		if (state) {
			URL last = (URL)appFrame.getCanvas().getTransientValue("last.text.bubble");
			if (last == null) last = squareURL;
			setTextBubble(last, fromDetailedPanel);
		} else {
			setTextBubble(null, fromDetailedPanel);
		}
	}
	
	public TextBubbleEditor(ApplicationFrame frame) {
		super(frame);
	}
	
	/**
	 * Objects inside a VisualTable are refused even when they are text or bubbles.
	 */
	public boolean acceptsObject(DocumentNode obj)
	{
		return isTextOrTextBubble(obj) 
		&& !obj.isDescendantOf(
			visualTableClass == null 
				? (visualTableClass = loadClass("com.t4l.visual.VisualTable"))
				: visualTableClass);
	}

	public boolean acceptsSelection()
	{
		return acceptsLeafNodesInSelection(false);
	}

	/**
	 * Returns the performed action. It returns null when nothing needs to change, when the
	 * resource yields no member, or when building the replacements fails.
	 */
	protected Action setTextBubble(URL src, boolean fromDetailedPanel) {
		VisualMember[] nodes = getSelectedNodes();
		
		// first check to see if they are all the same
		String curShape = null;
		// Example: two nodes both tagged with the square URL, with src also square, stay matched
		// and return null. If one node is untagged, allMatch turns false and every node is
		// rebuilt.
		boolean allMatch = true;
		for (int i = 0; i < nodes.length; i++) {
			Object val = nodes[i].getValue(TEXT_BUBBLE_KEY);
			if (val != null) {
				if (curShape != null && !curShape.equals(val.toString())) {
					allMatch = false;
					break;
				} else {
					curShape = val.toString();
				}
			} else {
				allMatch = false;
				break;
			}
		}
		// No-op when every node is tagged and already uses src. Untagged nodes break the match.
		// URLs are compared by their string form.
		if (allMatch && curShape != null && src != null && curShape.equals(src.toString())) {
			return null;
		}

		VisualMember newShape = null;
		// A null src gives a plain text box whose tag is null, so the replacement is no longer a
		// bubble.
		if (src == null) {
			newShape = new VisualTextBox();
		} else {
			VisualMember[] createdMembers = null;
			try {
				createdMembers = VisualMember.createVisualMember(src, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Creation errors were printed above; the result is treated the same as an empty list,
			// and nothing changes.
			if (createdMembers == null || createdMembers.length == 0 || createdMembers[0] == null) {
				return null;
			}
			newShape = createdMembers[0];
			newShape.setValue("button", Boolean.TRUE);
		}
		newShape.setLocked(false);
		newShape.setValue(TEXT_BUBBLE_KEY, src);
		try {
			Action[] actions = new Action[nodes.length];
			VisualMember[] newObjects = new VisualMember[nodes.length];
			DocumentEditor docEditor = getDocumentEditor();
			for (int i = 0; i < nodes.length; i++) {
				VisualMember oldMember = nodes[i];
				// A text box wrapped in a scroll pane is replaced together with its wrapper.
				if (oldMember instanceof VisualTextBox && oldMember.getParent() instanceof VisualScrollPane) {
					oldMember = (VisualMember)oldMember.getParent();
				}
				// Each node gets its own clone, so the replacements share no state with the
				// template or with one another.
				VisualMember newMember = (VisualMember)newShape.cloneNode();
				newObjects[i] = newMember;
				
				// When converting to plain text, the old text is copied straight onto the new box,
				// which is then aligned to the top.
				if (newMember instanceof VisualTextBox) {
					VisualTextBox oldText = getTextBox(oldMember);
					newMember.assign(oldText);
					((VisualTextBox)newMember).setVerticalAlignment(SwingConstants.TOP);
				} else {
					VisualTextBox oldText = getTextBox(oldMember);			
					VisualTextBox newText = getTextBox(newMember);
					// Only an existing bubble has a shape whose flip must carry over to the new
					// shape.
					if (isTextBubble(oldMember)) {						
						HasStroke oldShape = getShape(oldMember);
						
						// find out if the old shape is flipped
						AffineTransform shapeTransform = null;
						if (oldShape instanceof VisualShape) {
							shapeTransform = ((VisualShape)getShape(oldMember)).getAppliedTransform();
						} else {
							shapeTransform = ((VisualMember)getShape(oldMember)).getTransform();
						}
						double sx = 1.0, sy = 1.0;
						// The small tolerance keeps rounding noise near zero from counting as a
						// flip; only the sign of each scale is used.
						if (shapeTransform.getScaleX() < -0.0001) {
							sx = -1.0;
						} 
						if (shapeTransform.getScaleY() < -0.0001) {
							sy = -1.0;
						}
						
						// apply the flip on the new shape
						if (sx < 0 || sy < 0) {
							Rectangle2D flipRectangle = getTextBox(newMember).getBounds();
							double centerX = flipRectangle.getX() + flipRectangle.getWidth()/2;
							double centerY = flipRectangle.getY() + flipRectangle.getHeight()/2;
							
							AffineTransform translate1 = AffineTransform.getTranslateInstance(-centerX, -centerY);
							AffineTransform flip = AffineTransform.getScaleInstance(sx, sy);
							AffineTransform translate2 = AffineTransform.getTranslateInstance(centerX, centerY);
							AffineTransform combined = new AffineTransform();
							combined.concatenate(translate2);
							combined.concatenate(flip);
							combined.concatenate(translate1);
							((CanTransform)getShape(newMember)).transform(combined);
						}
					}
					
					// fit the bubble to its own text area, then copy the old text into it
					Rectangle2D newBounds = newText.getBounds();
					newMember.setBounds(newBounds);
					// the bubble's text area takes the old text's place and size
					newMember.setBounds(new RectangularTransform(newText.getBounds(), oldText.getBounds()).transform(newMember.getBounds()));
					// The text is copied only after the bubble is sized, and duplicateTextBox
					// keeps the new box's geometry, so the sizing above stands.
					duplicateTextBox(oldText, newText);
					newText.setVerticalAlignment(SwingConstants.CENTER);
					((VisualGroup)newMember).setClipArt(true);
				}
			
				// Carries over the normal, pressed and rollover looks.
				newMember.setLook(VisualMember.MOUSE_NULL, oldMember.getLook(VisualMember.MOUSE_NULL));
				newMember.setLook(VisualMember.MOUSE_PRESSED, oldMember.getLook(VisualMember.MOUSE_PRESSED));
				newMember.setLook(VisualMember.MOUSE_ROLLOVER, oldMember.getLook(VisualMember.MOUSE_ROLLOVER));
				// Animation is copied only when the old member has one. The active flag is set
				// before the animation object itself.
				if (oldMember.hasObjectAnimation()) {
					newMember.setObjectAnimationActive(oldMember.isObjectAnimationActive());
					newMember.setObjectAnimation(oldMember.getObjectAnimation());
				}
				// Stroke settings are copied only when both members have a stroked shape;
				// otherwise the template's stroke remains.
				HasStroke oldStroke = getShape(oldMember);
				HasStroke newStroke = getShape(newMember);
				if (oldStroke != null && newStroke != null) {
					newStroke.setStroke(oldStroke.getStroke());
					newStroke.setStrokeActive(oldStroke.isStrokeActive());
					newStroke.setStrokePaint(oldStroke.getStrokePaint());
				}
										
				// The outline is recomputed after geometry, flip and stroke are final.
				if (newMember instanceof AbstractVisualGroup) {
					((AbstractVisualGroup)newMember).recalculateOutline();
				}
					
				// IDs are made unique against the old member's document before the clone takes its
				// place.
				DocumentNodeUtils.guaranteeUniqueID(newMember, oldMember.getDocument());
				
				actions[i] = new ReplaceAction(docEditor, oldMember, newMember);		
			}			

			// One combined action makes the whole conversion a single undo step.
			CombinedAction action = new CombinedAction(actions);
			docEditor.getActionManager().perform(action);
			// Only real bubble URLs are remembered, so switching back to plain text keeps the last
			// bubble shape for setTextBubbleState.
			if (src != null) {
				appFrame.getCanvas().setTransientValue("last.text.bubble", src);
			}
			return action;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Accepted leaves are replaced by their enclosing bubble. The set drops duplicates, so two
	 * leaves of one bubble yield a single entry, and the result follows HashSet order, not
	 * selection order.
	 */
	public VisualMember[] getSelectedNodes() {
		HashSet set = new HashSet();
		DocumentNode[] array = selectionModel.getLeafObjects();
		for (int i = 0; i < array.length; i++) {
			if (acceptsObject(array[i])) {
				VisualMember member = (VisualMember)array[i];				
				DocumentNode p = getParentBubble(member);
				if (p != null) {
					member = (VisualMember)p;
				}
				if (!set.contains(member)) {
					set.add(member);
				}
			}
		}				
		return (VisualMember[])set.toArray(new VisualMember[set.size()]);
	}
	
	/**
	 * Returns the nearest ancestor carrying a bubble tag, never m itself. It returns null for a
	 * null node or when the root is reached.
	 */
	public static DocumentNode getParentBubble(DocumentNode m) {
		if (m == null) {
			return null;
		}
		DocumentNode parent = m.getParent();
		if (parent == null) {
			return null;
		}
		
		if (parent.getValue(TEXT_BUBBLE_KEY) != null) {
			return parent;
		}
		return getParentBubble(parent);
	}
	
	public static DocumentNode getParentBubbleOrSelf(DocumentNode m) {
		DocumentNode bubble = getParentBubble(m);
		if (bubble != null) return bubble;
		else return m;
	}
	
	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
