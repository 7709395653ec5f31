package com.t4l.visual;

import com.obberex.geom.Clipper;
import com.obberex.geom.RectangleReader;
import com.t4l.TechnicalException;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;
import com.t4l.raster.looks.Look;
import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents a group consisting of multiple {@linkplain VisualComponent}'s.
 *<p>
 * The underlying table stores a key called "untransformed member outline" which holds a GeneralPath of the member's outline without the group's transform
 * applied to it. The keys "transformed member outline" and "transformed member bounds" cache the outline and bounds with the transform applied.
 */
public abstract class AbstractVisualGroup extends VisualMember implements Serializable {
/**
 * Values under these keys may be a GeneralPath, an EfficientArea, another Shape or a Rectangle2D;
 * clone copies each kind.
 */
protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
private static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";
private static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";
	
	/** When true, groups hide their children in the tree node view.
	 */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;
	 
	
	/** Creates a new default instance of Group */
	protected AbstractVisualGroup() {}


	/**
	 * The group should be constructed and placed in its final location.
	 *<p>
	 * The array of members to be grouped should all be in the same relative positions in translated space.
	 *<p>
	 * Only the top level objects selected will be grouped.  If members have already been grouped, they may not be in the same location on each axis.
	 * If they are not in the same location and the group is a top-level object meaning that it will have no parent group, the transform for the group
	 * and its member objects must be set after construction.
	 *<p>
	 * If the group will be a subgroup inside another group, no additional operations are required because the group will inherit the appropriate transform from
	 * its parent group.
	 * 
	 * @param obj the array of objects to be grouped.
	 * @param docReader the reader to get the saved data for the object, will be null if there is no data other than the constructor variables.
	 * @param groupProperties values to set on the group, may be null.
	 * @param resources the resources used while loading.
	 */
	protected AbstractVisualGroup(
		Object[] obj,
		StaxDocumentReader docReader,
		Hashtable groupProperties,
		Hashtable resources) {
		boolean wasLocked = false;
		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}

		// Saved keys are loaded first so the saved lock state can be remembered. The group is then
		// unlocked for the rest of construction and relocked at the end.
		if (docReader != null) {
			loadKeys(docReader, resources);
			wasLocked = isLocked();
			setLocked(false);
		}

		if (groupProperties != null) {
			Enumeration keys = groupProperties.keys();
			while (keys.hasMoreElements()) {
				try {
					String key = (String) keys.nextElement();
					Object value = groupProperties.get(key);
					setValue(key, value, true);
				} catch (Exception e) {
					// Properties that can't be applied are skipped.
				}
			}
			wasLocked = wasLocked || isLocked();
			setLocked(false);
		}

		DocumentNode parent = null;

		Vector kiddos = new Vector();
		if (obj != null) {
			for (int i = 0; i < obj.length; i++) {
				// Null entries are skipped. Any other object that is not a VisualMember aborts
				// construction.
				if (!(obj[i] instanceof VisualMember) && obj[i] != null) {
					throw new IllegalArgumentException(new StringBuffer().append(
						"At least one of the objects being grouped was not a VisualMember.  The object at index ").append(
						i).append(" was a ").append(obj[i].getClass().getName()).append(".").toString());
				}
				if (obj[i] instanceof VisualMember) {
					// A member whose parent differs from an earlier member's aborts construction.
					try {
						DocumentNode p = ((VisualMember) obj[i]).getParent();
						if (p != null) {
							if (parent == null)
								parent = p;
							else if (parent != p)
								throw new IllegalArgumentException(
									"When grouping objects, all the objects being grouped must have the same parent.");
							p.remove((VisualMember) obj[i]);
						}

						kiddos.add(obj[i]);
					} catch (IllegalArgumentException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}
		this.addAll(-1, kiddos);

		if (docReader == null) { // Only consolidate when creating a new group, not when loading one.
			consolidateLooks();
			consolidateAnimation();
		}

		// The group starts locked if it was saved locked or if any child, at any depth, is locked.
		wasLocked = wasLocked || areAnyChildrenLocked(this);
		Shape shape = null;
		shape = (Shape) this.getValue(UNTRANSFORMED_OUTLINE_KEY);

		// The saved outline was read into a local first, because this call clears it along with
		// the transformed caches. It is then stored back unless the document version is below 0.1,
		// in which case the outline is rebuilt from the children.
		clearCachedShapes(true);

		boolean writtenInOldVersion = false;
		if (docReader != null)
			writtenInOldVersion = docReader.getDocumentInternalVersion() < 0.1f;
		if ((shape != null) && !writtenInOldVersion) {
			// The stored outline must be a GeneralPath: recalculateOutline resets and refills it
			// in place, and getUntransformedOutline casts to GeneralPath.
			if (!(shape instanceof GeneralPath)) shape = new GeneralPath(shape);
			this.setValue(UNTRANSFORMED_OUTLINE_KEY,
				shape);
		} else
			recalculateOutline();

		// The caches are filled here, before the lock state is restored.
		getTransformedBounds();
		getUntransformedBounds();
		getTransformedOutline();
		getUntransformedOutline();
		setLocked(wasLocked);
		return;

	}

	/**
	 * The group should be constructed and placed in its final location.
	 *<p>
	 * The array of members to be grouped should all be in the same relative positions in translated space.
	 *<p>
	 * Only the top level objects selected will be grouped.  If members have already been grouped, they may not be in the same location on each axis.
	 * If they are not in the same location and the group is a top-level object meaning that it will have no parent group, the transform for the group
	 * and its member objects must be set after construction.
	 *<p>
	 * If the group will be a subgroup inside another group, no additional operations are required because the group will inherit the appropriate transform from
	 * its parent group.
	 * 
	 * @param obj the array of objects to be grouped.
	 * @param tag the tag to get the saved data for the object, will be null if there is no data other than the constructor variables.
	 * @param resources the resources used while loading.
	 */
	protected AbstractVisualGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		boolean wasLocked = false;
		Shape shape = null;
		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}
		if (tag != null) {
			loadKeys(tag, resources);
			wasLocked = isLocked();
			setLocked(false);
		}

		DocumentNode parent = null;

		Vector kiddos = new Vector();
		if (obj != null) {
			for (int i = 0; i < obj.length; i++) {
				if (!(obj[i] instanceof VisualMember) && obj[i] != null) {
					throw new IllegalArgumentException(new StringBuffer().append(
						"At least one of the objects being grouped was not a VisualMember.  The object at index ").append(
						i).append(" was a ").append(obj[i].getClass().getName()).append(".").toString());
				}
				if (obj[i] instanceof VisualMember) {
					try {
						DocumentNode p = ((VisualMember) obj[i]).getParent();

						if (p != null) {
							if (parent == null)
								parent = p;
							else if (parent != p)
								throw new IllegalArgumentException(
									"When grouping objects, all the objects being grouped must have the same parent.");
							p.remove((VisualMember) obj[i]);
						}

						kiddos.add(obj[i]);
					} catch (IllegalArgumentException e) {
						throw e;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		}

		this.addAll(-1, kiddos);

		if (tag == null) { // Only consolidate when creating a new group, not when loading one.
			consolidateLooks();

			consolidateAnimation();

		}

		wasLocked = wasLocked || areAnyChildrenLocked(this);
		shape = (Shape) this.getValue(UNTRANSFORMED_OUTLINE_KEY);

		clearCachedShapes(true);
		boolean writtenInOldVersion = false;
		if (tag != null)
			writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag) < 0.1f;
		if ((shape != null) && !writtenInOldVersion) {
			if (!(shape instanceof GeneralPath))
				shape = new GeneralPath(shape);
			this.setValue(UNTRANSFORMED_OUTLINE_KEY,
				shape);
		} else
			this.recalculateOutline();

		getTransformedBounds();
		getUntransformedBounds();
		getTransformedOutline();
		getUntransformedOutline();
		setLocked(wasLocked);
		return;

	}


	/** Custom serialization of this class.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	} // end method writeObject



	/** Custom deserialization of this class; also reapplies the tree view setting.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);

		// The static flag is applied again here, so deserialized groups follow its current value.
		if (HIDE_CHILDREN_OF_GROUPS) {
			setHidingChildrenInTreeNodeView(true);
		}
	} // end method readObject



	/**
	 * Sets the object animation for the group if all the components agree on the animation and its option,
	 * then deactivates the animation of the children.
	 */
	protected void consolidateAnimation() {
		VisualMember m = (VisualMember) getChildAt(0);
		if (m == null)
			return;
		boolean animated = m.isAnimated();

		String animation = null;
		String animationOption = null;
		if (animated && (m.getObjectAnimation() != null)) {

			ManagedObjectAnimation animationObj = m.getObjectAnimation();
			animation = animationObj.getName();
			animationOption = animationObj.getOption();
		}

		boolean canConsolidate = true;

		// Consolidation needs every child to match the first in its animated flag and, when
		// animated, in animation name and option; null values compare equal.
		for (int i = 1; canConsolidate && (i < getChildCount()); i++) {
			m = (VisualMember) getChildAt(i);
			if (animated != m.isAnimated()) {
				canConsolidate = false;
			} else if (animated)
				// since we know both are enabled
				if ((m.getObjectAnimation() == null)
					|| !StringUtils.equals(animation, m.getObjectAnimation().getName())
					|| !StringUtils.equals(animationOption, m.getObjectAnimation().getOption())) {
					canConsolidate = false;
				}
		}

		if (canConsolidate) {
			String[] possibilities = ObjectAnimationManager.getNames(new VisualMember[] { this });
			// If the group cannot use the shared animation, the group gets none.
			if (!ArrayUtils.contains(possibilities, animation)) { // if the object we are consolidating TO cannot support the
										// animation of the selected objects, the group object
										// itself can't be animated
				animated = false;
			}
			if (animated && (animation != null)) {
				this.setObjectAnimation(new ManagedObjectAnimation(this, animation, animationOption));
			}
		}
		// Child animations are deactivated whether or not consolidation succeeded.
		for (int i = 0; i < getChildCount(); i++) {
			m = (VisualMember) getChildAt(i);
			m.setObjectAnimationActive(false);
		}
	}


	/** Sets the look for the group if all the components say the same thing regarding looks.
	*/
	protected void consolidateLooks() {
		VisualMember m = (VisualMember) getChildAt(0);
		if (m == null)
			return;
		Look look = m.getLook(MOUSE_NULL);

		// Layout-only groups return before comparing, so their children keep their own looks.
		if (isLayoutOnly(this)) { // if this is a layout only
			return; // we don't want to consolidate looks
		}
		boolean canConsolidate = true;
		for (int i = 1; (i < getChildCount()) && canConsolidate; i++) {

			m = (VisualMember) getChildAt(i);
			Look l = m.getLook(MOUSE_NULL);
			if (!look.isEquivalentTo(l)) {
				canConsolidate = false;
			}
		}
		if (canConsolidate) {

			Look emptyLook = new Look();
			// Each of modes 0 to 2 receives the first child's mode-0 look. The children are then
			// reset to a new default Look in all three modes.
			for (int i = 0; i < 3; i++) {
				int mode = 0;

				if (i == 1) {
					mode = 1;
				}
				if (i == 2) {
					mode = 2;
				}

				getLook(mode).assign(look);
			}
			for (int i = 0; i < getChildCount(); i++) {
				m = (VisualMember) getChildAt(i);
				for (int j = 0; j < 3; j++) {
					int mode = 0;

					if (j == 1) {
						mode = 1;
					}
					if (j == 2) {
						mode = 2;
					}

					m.getLook(mode).assign(emptyLook);
				}
			}
		}
	}


	/** Sets the alpha for the group if all the components say the same thing regarding alphas. Not used currently.
	 */
	protected void consolidateAlpha() {
		VisualMember m = (VisualMember) getChildAt(0);

		float alpha = m.getAlpha();
		boolean canConsolidate = true;

		for (int i = 1; i < getChildCount(); i++) {

			m = (VisualMember) getChildAt(i);

			// Alphas within 0.01 count as equal. For example, 0.5 and 0.505 consolidate, while 0.5
			// and 0.52 do not. This method needs at least one child.
			if (Math.abs(alpha - m.getAlpha()) > .01) {
				canConsolidate = false;
			}

		}

		if (canConsolidate) {

			this.setAlpha(alpha);

			for (int i = 0; i < getChildCount(); i++) {

				m = (VisualMember) getChildAt(i);
				// Children are set to 1 so the group's alpha alone applies.
				m.setAlpha(1);
			}
		}
	}



	/** Checks if a node or any of its childen are locked.
		*/
	private boolean areAnyChildrenLocked(VisualComponent n) {
		if (n.isLocked())
			return true;

		for (int i = 0; i < n.getChildCount(); i++) {
			VisualComponent t = (VisualComponent) n.getChildAt(i);
			if (areAnyChildrenLocked(t))
				return true;
		}
		return false;
	}



	/** Returns a copy of this node.  Do not override this method
	 */
	public DocumentNode cloneNode() {
		try {
			Class clazz = this.getClass();

			// Subclasses must declare a no-argument constructor. It may be non-public because
			// access is forced on it.
			Constructor[] constructors = clazz.getDeclaredConstructors();
			Constructor constructor = null;
			for (int i = 0; i < constructors.length; i++) {
				if (constructors[i].getParameterTypes().length == 0) {
					constructor = constructors[i];

					constructor.setAccessible(true);
				}
			}

			if (constructor == null)
				throw new NoSuchMethodException();

			AbstractVisualGroup g =
				(AbstractVisualGroup) constructor.newInstance();

			// The ID is read before assignMember and requested again afterwards, so the copy asks
			// for this node's ID.
			long id = getID();
			g.assignMember(this, true);
			g.clone(this, TRANSFORMED_OUTLINE_KEY, false);
			// Only the untransformed outline is copied through EfficientArea for arbitrary shapes;
			// the transformed caches use GeneralPath copies.
			g.clone(this, UNTRANSFORMED_OUTLINE_KEY, true);
			g.clone(this, TRANSFORMED_BOUNDS_KEY, false);
			g.requestID(id);
			return g;

		} catch (NoSuchMethodException e) {
			System.err.println(
				new StringBuffer().append("this.getClass() = ").append(getClass().getName()).toString());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InstantiationException e) {
			System.err.println(
				new StringBuffer().append("this.getClass() = ").append(getClass().getName()).toString());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (IllegalAccessException e) {
			System.err.println(
				new StringBuffer().append("this.getClass() = ").append(getClass().getName()).toString());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		} catch (InvocationTargetException e) {
			System.err.println(
				new StringBuffer().append("this.getClass() = ").append(getClass().getName()).toString());
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}


	/** Updates this node to be exactly the node specified as a parameter.  No references are changed.
	 * @param obj the group to which this group should be made equivalent.  Do not override this method!
	 */
	public void assign(Object obj) {
		if (obj == null)
			throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object.");
		if (!(obj instanceof AbstractVisualGroup))
			throw new IllegalArgumentException(new StringBuffer().append(
				"VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \"").append(
				obj.getClass().getName()).append("\".").toString());
		// A locked group silently ignores the assignment and is not marked dirty.
		if (isLocked())
			return;

		AbstractVisualGroup g = (AbstractVisualGroup) obj;
		long id = g.getID();
		clearCachedShapes(true);
		assignMember(g, true);
		// Each cached shape is replaced with a fresh copy of itself after assignMember, so this
		// group holds its own instances.
		clone(TRANSFORMED_OUTLINE_KEY, false);
		clone(UNTRANSFORMED_OUTLINE_KEY, false);
		clone(TRANSFORMED_BOUNDS_KEY, false);
		requestID(id);

		setDirty(true);
		return;
	}


	/** Clears all the cached shapes for this node.  Every time we update a member, we must remember to call this method.
	 * @param includeUntransformedOutline true to also clear the outline without the transform applied; the transformed
	 *		outline and bounds are always cleared.
	 */
	public void clearCachedShapes(boolean includeUntransformedOutline) {
		if (includeUntransformedOutline) {
			setValue(UNTRANSFORMED_OUTLINE_KEY, null, true);
		}
		setValue(TRANSFORMED_OUTLINE_KEY, null, true);
		setValue(TRANSFORMED_BOUNDS_KEY, null, true);
	}


	/** Replaces the value of the named key with a copy of itself.
	*/
	private void clone(String key, boolean useArea) {
		clone(this, key, useArea);
	} // end method clone


	private void clone(AbstractVisualGroup g, String key, boolean useArea) {
		Object obj = g.getValue(key);
		// Rectangle2D is tested before the general Shape case so that cached bounds stay
		// rectangles. Other shapes become an EfficientArea or a GeneralPath depending on useArea.
		if (obj instanceof EfficientArea) {
			setValue(key, ((EfficientArea) obj).clone(), true);
		} else if (obj instanceof Rectangle2D) {
			setValue(key, ((Rectangle2D) obj).clone(), true);
		} else if (obj instanceof GeneralPath) {
			setValue(key, ((GeneralPath) obj).clone(), true);
		} else if (obj instanceof Shape) {
			if (useArea) {
				System.err.println(new StringBuffer().append(
					"Cloning VisualGroup (key=\"").append(key).append(
					"\"): Using Area to clone Shape, this is slow and shouldn't be used but is not critical. Shape class is: ").append(obj.getClass()).toString());
				setValue(key, new EfficientArea((Shape) obj), true);
			} else {
				setValue(key, new GeneralPath((Shape) obj), true);
			}
		} else if (obj != null) {
			throw new IllegalArgumentException(obj.getClass().getName());
		}
	} // end method clone



	/** Called when the outline of the group must be recalculated.  The outline is the union of the
	* transformed and clipped outlines of all the child objects.
	*/
	public synchronized void recalculateOutline() {
		// The lock is lifted for the rebuild and restored in finally, so the original state
		// returns even when the empty-outline exception is thrown.
		boolean wasLocked = isLocked();
		setLocked(false);
		try {
			Shape shape = (Shape) this.getValue(UNTRANSFORMED_OUTLINE_KEY);
			GeneralPath result = null;

			EfficientArea untransformedMemberOutline = new EfficientArea();
			// The cached path object is reused and refilled, so any holder of the earlier
			// reference sees the new outline.
			if (shape instanceof GeneralPath) {
				result = ((GeneralPath) shape);
				result.reset();
				result.setWindingRule(Path2D.WIND_EVEN_ODD);		//everything pretty much depends on its doing it by even/odd, not non-zero.
			} else {
				result = new GeneralPath();
			}
			setValue(UNTRANSFORMED_OUTLINE_KEY, result, true);

			// A group with no children keeps an empty outline without error. A group whose
			// children add nothing throws below, after the cache already holds the emptied path.
			if (getChildCount() == 0) {
				return;
			}
			AffineTransform myTransform = getTransform();
			float m = (float)Math.max(Math.abs(myTransform.getScaleX()), Math.abs(myTransform.getScaleY()));

			new EfficientArea();
			for (int i = 0; i < getChildCount(); i++) {
				Object obj = getChildAt(i);
				boolean isGroup = obj instanceof AbstractVisualGroup;

				Shape newShape = null;
				if (obj instanceof VisualImage) {
					newShape = ((VisualImage) obj).getOutline(true);
				}
				else {
					if (isGroup) {
						newShape = ((AbstractVisualGroup) obj).getUntransformedOutline();
					} 
					else {
						newShape = ((VisualMember) obj).getUntransformedOutline(false);
					}
				}

				Shape strokedShape = null;
				// Strokes are added only for non-group children; a subgroup's outline already
				// includes its own children's strokes.
				if (!isGroup && (obj instanceof HasStroke) && ((HasStroke)obj).isStrokeActive())
					strokedShape = ((HasStroke)obj).getStrokedShape();
				AffineTransform t = ((VisualMember) obj).getTransform();
				// An image's outline comes placed by its look and clipped already; its clipping, kept in
				// the image's own space, is not applied to it again.
				Shape untransformedClipping = obj instanceof VisualImage ? null : ((VisualMember) obj).getClipping();

				Rectangle2D clippingRect = null;
				EfficientArea clippingArea = null;
				if (untransformedClipping != null) {

					Shape clipping = t.createTransformedShape(untransformedClipping);
					// A rectangular clip takes the faster Clipper path. Any other clip shape
					// converts to null here and is intersected as an area instead.
					clippingRect = RectangleReader.convert(clipping);
					if (clippingRect == null) {
						clippingArea = new EfficientArea(clipping);
					}

				}

				addToOutline(t, newShape, clippingRect, clippingArea, untransformedMemberOutline);
				if (strokedShape != null) {
					addToOutline(t, strokedShape, clippingRect, clippingArea, untransformedMemberOutline);
				}

			}
			if (untransformedMemberOutline.isEmpty())
				throw new TechnicalException("The outline is empty.");
			result.append(untransformedMemberOutline, true);
		} finally {
			setLocked(wasLocked);
		}

		return;

	} // end method recalculateOutline

	private static void addToOutline(AffineTransform t, Shape newShape, Rectangle2D clippingRect, EfficientArea clippingArea,
		EfficientArea untransformedMemberOutline) {
		EfficientArea scratch = null;
		// Transforming the area directly is used only when the transform qualifies and the shape
		// is already an EfficientArea. Otherwise the shape is transformed first and then
		// converted.
		if (EfficientArea.isEfficientTransform(t) && (newShape instanceof EfficientArea)) {
			scratch = new EfficientArea(newShape);
			scratch.transform(t);
		} else {
			scratch = new EfficientArea(t.createTransformedShape(newShape));
		}

		if (clippingRect != null) {										//clip to the rectangle
			GeneralPath clippedPath = Clipper.clipToRect(scratch, clippingRect);
			scratch.reset();
			scratch.add(new EfficientArea(clippedPath));
		} else if (clippingArea != null) {
			scratch.intersect(clippingArea);
		}
		// flatten the shape before adding it to the outline
		GeneralPath p = new GeneralPath();
		// A flatness of 0.05 replaces curves with line segments that stay within 0.05 units of the
		// curve, so the stored outline contains only straight segments.
		p.append(scratch.getPathIterator(null, .05f), false);
		scratch.reset();
		scratch.add(new EfficientArea(p));
		untransformedMemberOutline.add(scratch);
	}

	/** Returns a copy of the outline of this object WITHOUT the transform applied.
		*/
	public synchronized Shape getUntransformedOutline(boolean includeStroke) {
		// includeStroke has no effect here; the outline already holds the active strokes of
		// non-group children.
		return new GeneralPath(getUntransformedOutline());
	} // end method getUntransformedOutline



	@Override
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else {
			// A supplied dest is cleared and switched to even-odd before the outline is appended;
			// a null dest gets a new path.
			dest.reset();
			dest.setWindingRule(Path2D.WIND_EVEN_ODD);		//everything pretty much depends on its doing it by even/odd, not non-zero.
		}
		dest.append(getUntransformedOutline(), true);
		return dest;
	}


	/** Returns the bounds of this object with the transform applied, cached so that we don't have to recalculate
	* the transformed bounds repeatedly.
	*/
	protected Rectangle2D getTransformedBounds() {
		Object obj = getValue(TRANSFORMED_BOUNDS_KEY);
		// Same rule as the outline: a non-rectangle cached value is converted to its bounds for
		// this call only. The returned rectangle is the cached instance.
		if (!(obj instanceof Rectangle2D) && (obj != null)) {
			obj = MiscAWT.getBounds((Shape) obj, null, null);
		}
		Rectangle2D r = (Rectangle2D) obj;

		if (r == null) {
			Shape r2 = getTransformedOutline();
			if (r2 != null) {
				r = MiscAWT.getBounds(r2, null, null);
				setValue(TRANSFORMED_BOUNDS_KEY, r, true);
			}
		}

		return r;
	}


	/** Returns the outline of the member WITHOUT any transforms applied, recalculating it if it isn't cached.
	*/
	protected GeneralPath getUntransformedOutline() {
		Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);

		// A cached value that is not a GeneralPath is converted for this call only and is not
		// stored back. When the value is a GeneralPath, the cached instance itself is returned,
		// and callers that mutate it change the cache.
		if (!(obj instanceof GeneralPath) && (obj != null)) {
			obj = new GeneralPath((Shape) obj);
		}

		GeneralPath untransformedMemberOutline = (GeneralPath) obj;
		if (untransformedMemberOutline == null) {
			this.recalculateOutline();
			untransformedMemberOutline = (GeneralPath) getValue(UNTRANSFORMED_OUTLINE_KEY);
		}
		return untransformedMemberOutline;
	} // end method getUntransformedOutline


	/** Returns the outline of the member with its transform applied, cached after the first call.
	*/
	protected Shape getTransformedOutline() {

		Object obj = getValue(TRANSFORMED_OUTLINE_KEY);

		Shape transformedMemberOutline = (Shape) obj;

		if (transformedMemberOutline == null) {

			AffineTransform transform = getTransform();

			transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
			setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);

		}

		return transformedMemberOutline;
	} // end method getTransformedOutline



	/** Returns a new copy of the bounds of this object WITHOUT the transform applied.
	*/
	public Rectangle2D getUntransformedBounds() {

		GeneralPath area = getUntransformedOutline();

		return MiscAWT.getBounds(area, null, null);
	}


	/** Translates the children and the "untransformed outline" of the member so the outline reflects the new location.  This method does not update the transform*/

	public synchronized void translateMember(double dx, double dy) {
		// A locked group ignores the move entirely; neither the children nor the outline shift.
		if (isLocked())
			return;

		GeneralPath outline = getUntransformedOutline();
		for (int i = 0; i < getChildCount(); i++) {
			Object obj = getChildAt(i);
			((VisualMember) obj).translate(dx, dy);
		}


		// This is the cached instance, transformed in place. For example, dx=5, dy=-2 moves an
		// outline point at (10,10) to (15,8). The group's transform is left unchanged.
		//translate the outline
		outline.transform(AffineTransform.getTranslateInstance(dx, dy));
		setValue(UNTRANSFORMED_OUTLINE_KEY, outline, true);

		//clear the cached outline and bounds with the transform applied
		setValue(TRANSFORMED_OUTLINE_KEY, null, true);
		setValue(TRANSFORMED_BOUNDS_KEY, null, true);
		return;
	}


	public void translate(double dx, double dy) {
		if (isLocked())
			return;

		// The translated bounds and outline are computed before super.translate and written back
		// afterwards, so the caches stay valid without being recomputed from the new transform.
		Rectangle2D transformedBounds = getTransformedBounds();
		transformedBounds = (Rectangle2D) MiscAWT.translate(transformedBounds, dx, dy);
		Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(), dx, dy);
		setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);

		super.translate(dx, dy);

		// restore the translated cache after the superclass update
		setValue(TRANSFORMED_OUTLINE_KEY, transformedMemberOutline, true);

		setValue(TRANSFORMED_BOUNDS_KEY, transformedBounds, true);

	}


	/** Returns a clone of the outline of the member.
	*/
	public Shape getOutline(boolean includeStroke) {
		// Always returns a copy, so callers cannot alter the cached transformed outline.
		Shape shape = getTransformedOutline();
		if (shape instanceof GeneralPath) {
			return (Shape) (((GeneralPath) shape).clone());
		}
		return new GeneralPath(shape);
	}
	
	@Override
	public void paintMember(float pixelsPerUnit, Graphics2D g) {
		//do nothing, no member type. 
	}



	/**
	 * Returns true if an object's only contribution to look is to lay out child shapes. For example, we want a certain number of columns and
	 * the text of each is unique. Returns false if there is a uniform look or framing or any one look considered separate.
	 * Clip art and groups inside a table are never layout only.
	 */
	public static boolean isLayoutOnly(AbstractVisualGroup group) {
		// Clip art, groups inside a table, and groups with their own enabled animation sequence
		// are never layout only.
		if (VisualGroup.isClipArt(group) || (group.getParentTable(group) != null)) {
			return false;
		} else {
			if (group.isObjectAnimationSupported() && (group.getObjectAnimationSequence() != null) && group.getObjectAnimationSequence().isEnabled()) {
				return false;
			}
			Hyperlink groupLink = group.getLink();
			// A missing link is treated as an empty Hyperlink, so null and empty links compare
			// equal.
			if (groupLink == null)
				groupLink = new Hyperlink();
			Hyperlink childrenLink = null;
			for (int i = 0; i < group.getChildCount(); i++) {
				VisualMember m = (VisualMember) group.getChildAt(i);
				// Any one child that is not a shape, group or image, or that has an enabled
				// animation, modes, several links, a link differing from its siblings, or an
				// active non-default look effect, makes the group layout only.
				if ((!(m instanceof VisualShape) && !(m instanceof VisualGroup) && !(m instanceof VisualImage))) {
					// table, text boxes, etc.
					return true;
				}
				if (m instanceof VisualGroup) {	//test that subgroup is NOT layout table
					if (isLayoutOnly((VisualGroup)m))
						return true;
				}
				if (m.isObjectAnimationSupported() && (m.getObjectAnimationSequence() != null)
					&& m.getObjectAnimationSequence().isEnabled()) {
					return true;
				}
				if (m.hasModes()) {
					return true;
				}
				Hyperlink[] links = m.getLinks();
				if (links.length > 1) {
					return true;
				}
				Hyperlink thisChildLink = links.length == 0 || links[0] == null ? new Hyperlink() : links[0];
				if (i == 0) {
					childrenLink = thisChildLink;
				} else {
					if (!childrenLink.equals(thisChildLink)) {
						return true;
					}
				}
				Look look = m.getLook(MOUSE_NULL);
				if (look != null && !look.isDefault() && look.getEffect().isActive() && !look.getEffect().isDefault()) {
					return true;
				}
			}
			if (!groupLink.equals(childrenLink) && childrenLink.getType() != Hyperlink.TYPE_NONE) {
				return true; // the children share a link that differs from the group's own link
			}
			return false;
		}
	}
}
