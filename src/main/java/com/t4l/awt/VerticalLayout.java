/*
 * Places every child of a container at its preferred size, spreading the children vertically by
 * the relative alignment value of each child's VerticalConstraint and horizontally by one fixed
 * fraction. Constraints are registered as component and constraint entries through
 * addLayoutComponent(Component, Object). layoutContainer first scans all children for the lowest
 * and highest alignment, then maps each child's alignment into the range 0 to 1 and positions it.
 * Every child must have a VerticalConstraint registered before layout, or layout throws. All three
 * size queries return the Dimension given to the constructor.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Vector;

/**
 * This Layout Manager places components vertically according to
 * their VerticalConstraint.  Add objects to this layout manager with
 * addLayoutComponent(Component, Object), passing a VerticalConstraint.
 */
public class VerticalLayout implements LayoutManager2 {
	/**
	 * The size reported as minimum, preferred and maximum layout size.
	 */
	Dimension preferredSize;
	
	/**
	 * The alignment forced upon elements.
	 */
	float horizontalAlignment;
	
	/**
	 * The constraints list.
	 */
	Vector list;
	
	public VerticalLayout(Dimension preferredSize, float horizontalAlignment) {
		this.preferredSize = preferredSize;
		this.horizontalAlignment = horizontalAlignment;
	}
	
	class Entry {
		Component component;
		Object constraints;
		/**
		 * Both arguments must be non-null, so a null result from matches always means no match.
		 */
		public Entry(Component component, Object constraints) {
			if (component == null) {
				throw new IllegalArgumentException();
			}
			if (constraints == null) {
				throw new IllegalArgumentException();
			}
			this.component = component;
			this.constraints = constraints;
		}
		/**
		 * Matches by identity or equals, returning this entry's constraints or null.
		 */
		public Object matches(Object obj) {
			if (component == obj || component.equals(obj)) {
				return constraints;
			}
			return null;
		}
	}
	/**
	 * A component that is already registered has its constraints replaced rather than gaining a
	 * second entry, so the lookups below find at most one entry per component.
	 */
	public void addLayoutComponent(Component c, Object constraints) {
		if (list == null) {
			list = new Vector();
		}
		for (int i = 0; i < list.size(); i++) {
			Entry e = (Entry) list.get(i);
			if (e.matches(c) != null) {
				e.constraints = constraints;
				return;
			}
		}
		list.add(new Entry(c, constraints));
	}
	/**
	 * Returns 0 ie, left aligned.
	 */
	public float getLayoutAlignmentX(Container target) {
		return 0;
	}
	/**
	 * Returns 0.5, ie, vertically centered.
	 */
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}
	public void invalidateLayout(Container target) {
	}
	public Dimension maximumLayoutSize(Container target) {
		return preferredSize;
	}
	public Dimension minimumLayoutSize(Container target) {
		return preferredSize;
	}
	public Dimension preferredLayoutSize(Container target) {
		return preferredSize;
	}
	/**
	 * Removes only the first matching entry, which is enough because add keeps one entry per
	 * component.
	 */
	public void removeLayoutComponent(Component c) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Object obj = ((Entry) list.get(i)).matches(c);
				if (obj != null) {
					list.remove(i);
					return;
				}
			}
		}
	}
	/**
	 * Always throws, so constraints can only be registered through the Object overload.
	 */
	public void addLayoutComponent(String name, Component c) {
		throw new RuntimeException("Do not use addLayoutComponent(String,Component) to add objects to a VerticalLayout.  Instead use addLayoutObject(Component,VerticalConstraint).");
	}
	public void layoutContainer(Container target) {
		float min = 0;
		float max = 0;
		boolean started = false;
		
		// The first pass seeds min and max from the first child through the started flag, so no
		// sentinel values are needed.
		for (int i = 0; i < target.getComponentCount(); i++) {
			Component c = target.getComponent(i);
			Object constraints = getConstraints(c);
			if (constraints == null) {
				throw new RuntimeException("Illegal attempt to layout a container with a VerticalLayout: there was at least one object without a valid constraint: " + c);
			}
			if (!(constraints instanceof VerticalConstraint)) {
				throw new RuntimeException("Illegal attempt to layout a container with a VerticalLayout: there was at least one object with a constraint of type \"" + constraints.getClass().getName() + "\".  The constraints in a VerticalLayout must be of type \"com.t4.awt.VerticalConstraint\".");
			}
			VerticalConstraint v = (VerticalConstraint) constraints;
			if (started) {
				min = Math.min(min, v.alignment);
				max = Math.max(max, v.alignment);
			} else {
				started = true;
				min = v.alignment;
				max = v.alignment;
			}
		}
		
		int h = target.getHeight();
		int w = target.getWidth();
		
		for (int i = 0; i < target.getComponentCount(); i++) {
			Component c = target.getComponent(i);
			VerticalConstraint v = (VerticalConstraint) getConstraints(c);
			// Normalizes the alignment against the range found above; for alignments 1, 3 and 5,
			// the child at 3 gets f = (3 - 1) / (5 - 1) = 0.5.
			float f = (v.alignment - min) / (max - min);
			
			Dimension d = c.getPreferredSize();
			c.setSize(d);
			
			// With a container height of 200, a preferred height of 40 and f = 0.5, y = (200 - 40)
			// * 0.5 = 80.
			int y = (int) ((h - d.height) * f);
			// A horizontalAlignment of 0 puts the child on the left edge and 1 on the right edge;
			// for a width of 300, a child width of 100 and 0.5, x = 100.
			int x = (int) ((w - d.width) * horizontalAlignment);
			
			c.setLocation(x, y);
		}
	}
	protected Object getConstraints(Component c) {
		for (int i = 0; i < list.size(); i++) {
			Object obj = ((Entry) list.get(i)).matches(c);
			if (obj != null) {
				return obj;
			}
		}
		return null;
	}
}
